// Stand-in for Minecraft's LevelRenderer: renderLevel builds a frame graph, adds the late debug
// pass and executes it; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer {
    private final LevelTargetBundle targets = new LevelTargetBundle();

    public LevelRenderer() {
        RenderTarget mainTarget = new RenderTarget();
        this.targets.main = () -> mainTarget;
    }

    public void renderLevel(GraphicsResourceAllocator resourceAllocator, DeltaTracker deltaTracker, boolean renderOutline,
            CameraRenderState cameraState, Matrix4fc modelViewMatrix, GpuBufferSlice terrainFog, Vector4f fogColor,
            boolean shouldRenderSky, ChunkSectionsToRender chunkSectionsToRender) {
        // Only one pass, with an empty body, goes into the graph here; the game's renderLevel adds
        // many more, such as sky, terrain and entity passes.
        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        this.addLateDebugPass(frameGraphBuilder, cameraState, terrainFog, modelViewMatrix);
        frameGraphBuilder.execute(resourceAllocator);
    }

    private void addLateDebugPass(FrameGraphBuilder frameGraphBuilder, CameraRenderState cameraRenderState,
            GpuBufferSlice gpuBufferSlice, Matrix4fc matrix4fc) {
        frameGraphBuilder.addPass("late_debug").executes(() -> {
        });
    }
}
