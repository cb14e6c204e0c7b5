/*
 * Adds a frame-graph pass that draws the displays meant to show on top of the world. The redirect
 * replaces the call to addLateDebugPass inside renderLevel. It first adds a pass that draws those
 * displays into the main target, then makes the original call, so the debug pass is still added,
 * right after the new one.
 */
package com.elvoria.cwd.mixin;

import com.elvoria.cwd.entity.render.DisplayEntityRenderer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * Shadow of the renderer's target bundle; the main handle is replaced by the one the pass
     * returns, so later passes see this pass's write.
     */
    @Shadow
    @Final
    private LevelTargetBundle targets;

    /**
     * Mixin binds this to the real method and its empty body is not used, so calling it adds the
     * vanilla late debug pass.
     */
    @Shadow
    private void addLateDebugPass(FrameGraphBuilder frameGraphBuilder, CameraRenderState cameraRenderState, GpuBufferSlice gpuBufferSlice, Matrix4fc matrix4fc) {
    }

    /**
     * The handler takes the redirected call's receiver and its four arguments, followed by all of
     * renderLevel's parameters; of those extra parameters only deltaTracker and cameraState are
     * used.
     */
    @Redirect(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;addLateDebugPass(Lcom/mojang/blaze3d/framegraph/FrameGraphBuilder;Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Matrix4fc;)V"
            )
    )
    private void cwd$addOnTopDisplayPass(
            LevelRenderer instance,
            FrameGraphBuilder frame,
            CameraRenderState lateCameraState,
            GpuBufferSlice lateTerrainFog,
            Matrix4fc lateModelViewMatrix,
            GraphicsResourceAllocator resourceAllocator,
            DeltaTracker deltaTracker,
            boolean renderOutline,
            CameraRenderState cameraState,
            Matrix4fc modelViewMatrix,
            GpuBufferSlice terrainFog,
            Vector4f fogColor,
            boolean shouldRenderSky,
            ChunkSectionsToRender chunkSectionsToRender
    ) {
        // Partial tick and camera position are read here and captured by the lambda, because the
        // pass body runs later, when the graph executes.
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = cameraState.pos;
        FramePass pass = frame.addPass("cwd_on_top_displays");
        // Declaring a read and write on the main target orders this pass against the other passes
        // that use it.
        this.targets.main = pass.readsAndWrites(this.targets.main);

        pass.executes(() -> {
            PoseStack poseStack = new PoseStack();
            MultiBufferSource.BufferSource immediate = Minecraft.getInstance().renderBuffers().bufferSource();
            DisplayEntityRenderer.renderOnTopDisplays(poseStack, immediate, cameraPos, partialTick);
        });
        addLateDebugPass(frame, lateCameraState, lateTerrainFog, lateModelViewMatrix);
    }
}
