// Stand-in for Minecraft's RenderTypes: the game's built-in render types.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class RenderTypes {
    /**
     * These pipelines are never passed to RenderPipelines.register, so getStaticPipelines omits
     * them; the game registers its pipelines there.
     */
    private static final RenderPipeline ENTITY_SOLID_PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation("pipeline/entity_solid")
            .withSampler("Sampler1")
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .build();
    private static final RenderPipeline TEXT_BACKGROUND_PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation("pipeline/text_background")
            .withVertexShader("core/rendertype_text_background")
            .withFragmentShader("core/rendertype_text_background")
            .withSampler("Sampler2")
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
            .build();
    private static final RenderPipeline TEXT_BACKGROUND_SEE_THROUGH_PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation("pipeline/text_background_see_through")
            .withVertexShader("core/rendertype_text_background_see_through")
            .withFragmentShader("core/rendertype_text_background_see_through")
            .withSampler("Sampler2")
            .withDepthStencilState(Optional.empty())
            .build();

    private static final Function<Identifier, RenderType> ENTITY_SOLID = Util.memoize(texture -> RenderType.create(
            "entity_solid",
            RenderSetup.builder(ENTITY_SOLID_PIPELINE)
                    .withTexture("Sampler0", texture)
                    .useLightmap()
                    .useOverlay()
                    .affectsCrumbling()
                    .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                    .createRenderSetup()));
    private static final RenderType TEXT_BACKGROUND = RenderType.create(
            "text_background",
            RenderSetup.builder(TEXT_BACKGROUND_PIPELINE).useLightmap().sortOnUpload().createRenderSetup());
    private static final RenderType TEXT_BACKGROUND_SEE_THROUGH = RenderType.create(
            "text_background_see_through",
            RenderSetup.builder(TEXT_BACKGROUND_SEE_THROUGH_PIPELINE).useLightmap().sortOnUpload().createRenderSetup());

    private RenderTypes() {
    }

    /** One instance per texture. */
    public static RenderType entitySolid(Identifier texture) {
        return ENTITY_SOLID.apply(texture);
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType textBackgroundSeeThrough() {
        return TEXT_BACKGROUND_SEE_THROUGH;
    }
}
