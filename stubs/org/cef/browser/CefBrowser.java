// Stand-in for java-cef's CefBrowser: only the members the mod calls through this type.
package org.cef.browser;

public interface CefBrowser {
    /** A number that tells this browser apart from every other one. */
    int getIdentifier();

    /** The URL of the page the browser shows. */
    String getURL();
}
