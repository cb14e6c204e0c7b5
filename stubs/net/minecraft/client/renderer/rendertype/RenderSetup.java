// Stand-in for Minecraft's RenderSetup: the pipeline, bound textures and flags behind a render type.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final boolean useLightmap;
    private final boolean useOverlay;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final OutlineProperty outlineProperty;

    private RenderSetup(RenderSetupBuilder builder) {
        this.pipeline = builder.pipeline;
        this.textures = Collections.unmodifiableMap(new LinkedHashMap<>(builder.textures));
        this.useLightmap = builder.useLightmap;
        this.useOverlay = builder.useOverlay;
        this.affectsCrumbling = builder.affectsCrumbling;
        this.sortOnUpload = builder.sortOnUpload;
        this.outlineProperty = builder.outlineProperty;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    /** Bound textures by sampler name, in the order they were given. */
    public Map<String, Identifier> textures() {
        return textures;
    }

    public boolean useLightmap() {
        return useLightmap;
    }

    public boolean useOverlay() {
        return useOverlay;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public OutlineProperty outlineProperty() {
        return outlineProperty;
    }

    public enum OutlineProperty {
        NONE,
        IS_OUTLINE,
        AFFECTS_OUTLINE
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean affectsCrumbling;
        private boolean sortOnUpload;
        private OutlineProperty outlineProperty = OutlineProperty.NONE;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            this.textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            this.affectsCrumbling = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetupBuilder setOutline(OutlineProperty outlineProperty) {
            this.outlineProperty = outlineProperty;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
