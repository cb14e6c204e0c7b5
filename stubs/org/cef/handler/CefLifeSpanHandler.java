// Stand-in for java-cef's CefLifeSpanHandler: asked before a page opens a popup.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public interface CefLifeSpanHandler {
    /** Returns true when the handler takes the popup over, so the browser opens none itself. */
    boolean onBeforePopup(CefBrowser browser, CefFrame frame, String target_url, String target_frame_name);
}
