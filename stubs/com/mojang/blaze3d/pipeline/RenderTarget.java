// Stand-in for Minecraft's RenderTarget: a framebuffer the game draws into; here it holds nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
