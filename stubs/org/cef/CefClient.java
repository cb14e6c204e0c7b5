// Stand-in for java-cef's CefClient: keeps the life-span handlers added to it, in order, for the
// browser stand-in to ask about popups. It talks to no Chromium.
package org.cef;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import org.cef.handler.CefLifeSpanHandler;

public class CefClient {
    private final List<CefLifeSpanHandler> lifeSpanHandlers = new CopyOnWriteArrayList<>();

    /**
     * Keeps all; java-cef's CefClient keeps only the first.
     */
    public CefClient addLifeSpanHandler(CefLifeSpanHandler handler) {
        lifeSpanHandlers.add(Objects.requireNonNull(handler, "handler"));
        return this;
    }

    /** The life-span handlers added so far, in the order they were added. */
    public List<CefLifeSpanHandler> getLifeSpanHandlers() {
        return List.copyOf(lifeSpanHandlers);
    }
}
