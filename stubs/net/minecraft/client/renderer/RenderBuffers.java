// Stand-in for Minecraft's RenderBuffers: owns the shared immediate buffer source.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public RenderBuffers() {
    }

    /** The same buffer source on every call. */
    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
