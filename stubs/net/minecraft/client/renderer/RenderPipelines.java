// Stand-in for Minecraft's RenderPipelines: the shared pipeline snippets and the list of
// registered pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RenderPipelines {
    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withSampler("Sampler0")
            .withSampler("Sampler2")
            .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
            .buildSnippet();

    private RenderPipelines() {
    }

    /** Adds the pipeline to the registered list and returns it. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        synchronized (PIPELINES) {
            PIPELINES.add(pipeline);
        }
        return pipeline;
    }

    /** Every pipeline registered so far, in registration order. */
    public static List<RenderPipeline> getStaticPipelines() {
        synchronized (PIPELINES) {
            return Collections.unmodifiableList(new ArrayList<>(PIPELINES));
        }
    }
}
