// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer for each render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /**
     * The immediate buffer source. This stand-in's consumer ignores every vertex and the end-batch
     * calls do nothing; subclass it to watch what is drawn.
     */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer IGNORING_CONSUMER = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int packedOverlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return IGNORING_CONSUMER;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
