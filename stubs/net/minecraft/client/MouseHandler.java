// Stand-in for Minecraft's MouseHandler: the grab state, and the GLFW callbacks that mixins hook
// (this host applies no mixins, so they do nothing of the mod's).
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /**
     * Empty here; Minecraft's handler clicks key mappings bound to mouse buttons.
     */
    private void onButton(long window, MouseButtonInfo buttonInfo, int action) {
    }

    private void onScroll(long window, double xOffset, double yOffset) {
    }

    private void onMove(long window, double x, double y) {
    }
}
