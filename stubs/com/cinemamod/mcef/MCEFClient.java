// Stand-in for MCEF's client: wraps the CefClient, keeps the audio handlers added to it and the
// browsers it made.
package com.cinemamod.mcef;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import org.cef.CefClient;
import org.cef.handler.CefAudioHandler;

public class MCEFClient {
    private final CefClient handle;
    private final List<CefAudioHandler> audioHandlers = new CopyOnWriteArrayList<>();
    private final List<MCEFBrowser> browsers = new CopyOnWriteArrayList<>();

    MCEFClient(CefClient handle) {
        this.handle = handle;
    }

    public CefClient getHandle() {
        return handle;
    }

    public void addAudioHandler(CefAudioHandler handler) {
        audioHandlers.add(Objects.requireNonNull(handler, "handler"));
    }

    /** The audio handlers added so far, in the order they were added. */
    public List<CefAudioHandler> getAudioHandlers() {
        return List.copyOf(audioHandlers);
    }

    /** Every browser this client made, closed ones too, in the order they were made. */
    public List<MCEFBrowser> getBrowsers() {
        return List.copyOf(browsers);
    }

    MCEFBrowser createBrowser(String url, boolean transparent, int width, int height) {
        MCEFBrowser browser = new MCEFBrowser(this, url, transparent, width, height);
        browsers.add(browser);
        return browser;
    }
}
