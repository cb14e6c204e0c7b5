// Stand-in for Minecraft's Screen: an open menu; while one is open the world gets no input.
package net.minecraft.client.gui.screens;

public class Screen {
}
