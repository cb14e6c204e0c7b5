// Stand-in for java-cef's CefAudioParameters: the format of a browser's audio stream.
package org.cef.misc;

public class CefAudioParameters {
    public CefChannelLayout channelLayout;
    public int sampleRate;
    public int framesPerBuffer;

    public CefAudioParameters(CefChannelLayout channelLayout, int sampleRate, int framesPerBuffer) {
        this.channelLayout = channelLayout;
        this.sampleRate = sampleRate;
        this.framesPerBuffer = framesPerBuffer;
    }

    @Override
    public String toString() {
        return "CefAudioParameters[" + channelLayout + ", sampleRate=" + sampleRate
                + ", framesPerBuffer=" + framesPerBuffer + "]";
    }
}
