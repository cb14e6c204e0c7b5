// Stand-in for Minecraft's InputConstants: key kinds and the GLFW codes of the keys the mod binds.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
    public static final int KEY_ENTER = GLFW.GLFW_KEY_ENTER;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
