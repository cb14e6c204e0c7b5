// Stand-in for java-cef's CefFrame: a frame of a page, passed to handlers; the mod reads nothing
// from it.
package org.cef.browser;

public interface CefFrame {
}
