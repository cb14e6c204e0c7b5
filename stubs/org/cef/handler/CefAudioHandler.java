// Stand-in for java-cef's CefAudioHandler: receives a browser's audio stream when it asks to
// capture it.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.misc.CefAudioParameters;
import org.cef.misc.DataPointer;

public interface CefAudioHandler {
    /** Returns true to capture the browser's audio with these parameters. */
    boolean getAudioParameters(CefBrowser browser, CefAudioParameters params);

    void onAudioStreamStarted(CefBrowser browser, CefAudioParameters params, int channels);

    /** data points at one pointer per channel, each to frames planar 32-bit floats. */
    void onAudioStreamPacket(CefBrowser browser, DataPointer data, int frames, long pts);

    void onAudioStreamStopped(CefBrowser browser);

    void onAudioStreamError(CefBrowser browser, String text);
}
