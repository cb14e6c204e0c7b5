// Stand-in for Minecraft's OverlayTexture: packed overlay coordinates for entity rendering.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed u 0, v 10: no hurt tint and no white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
