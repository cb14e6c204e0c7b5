// Stand-in for Minecraft's KeyboardHandler: the GLFW callbacks that mixins hook; a key press counts
// toward the key mappings bound to it.
package net.minecraft.client;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    public void keyPress(long window, int action, KeyEvent event) {
        if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(event.key());
        }
    }

    /**
     * Empty here; Minecraft passes typed characters to the open screen.
     */
    public void charTyped(long window, CharacterEvent event) {
    }
}
