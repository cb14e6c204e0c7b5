// Stand-in for java-cef's CefChannelLayout: the channel layouts this project meets.
package org.cef.misc;

public enum CefChannelLayout {
    CEF_CHANNEL_LAYOUT_NONE,
    CEF_CHANNEL_LAYOUT_UNSUPPORTED,
    CEF_CHANNEL_LAYOUT_MONO,
    CEF_CHANNEL_LAYOUT_STEREO
}
