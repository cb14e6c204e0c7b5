/*
 * Draws a browser display entity as a textured page quad, with an optional border, handles and
 * labelled toolbar around it. On the normal entity path, extractRenderState copies the entity into
 * a DisplayEntityRenderState and submit hands the geometry to the SubmitNodeCollector. Displays
 * set to render on top are skipped there. renderOnTopDisplays draws exactly those displays into a
 * buffer source, flushing each batch as it goes. Both paths share the quad builders and toolbar
 * layout, and three registered pipelines with memoized render types supply the full-bright and
 * see-through variants.
 */
package com.elvoria.cwd.entity.render;

import com.elvoria.cwd.BrowserWindowManager;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class DisplayEntityRenderer extends EntityRenderer<DisplayEntity, DisplayEntityRenderState> {
    /**
     * World units per font unit for the toolbar labels. Toolbar sizes are divided by it to get
     * font units, so a 0.2-wide button is 20 font units.
     */
    private static final float TEXT_SCALE = 0.01F;
    /**
     * Packed light value passed wherever full light is wanted: full-bright pages, every control
     * quad and all label text.
     */
    private static final int FULL_BRIGHT = 15728880;
    public static final RenderPipeline ENTITY_BRIGHT_SOLID_PIPELINE;

    public static final RenderPipeline ENTITY_BRIGHT_SEE_THROUGH_PIPELINE;
    public static final RenderPipeline ENTITY_SOLID_SEE_THROUGH_PIPELINE;

    private static final Function<Identifier, RenderType> ENTITY_SOLID_SEE_THROUGH;
    private static final Function<Identifier, RenderType> ENTITY_BRIGHT_SOLID;
    private static final Function<Identifier, RenderType> ENTITY_BRIGHT_SEE_THROUGH;

    static {
        // Entity shaders with the EMISSIVE, NO_OVERLAY and NO_CARDINAL_LIGHTING defines,
        // depth-tested with LESS_THAN_OR_EQUAL. Used for full-bright pages on the normal path.
        ENTITY_BRIGHT_SOLID_PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation("pipeline/entity_bright_solid")
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withSampler("Sampler0")
                .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
                .build());

        // Same shader setup as the bright solid pipeline, but with an empty depth-stencil state.
        // Used for full-bright pages drawn by renderOnTopDisplays.
        ENTITY_BRIGHT_SEE_THROUGH_PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation("pipeline/entity_bright_see_through")
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withSampler("Sampler0")
                .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
                .withDepthStencilState(Optional.empty())
                .build());

        // Built on the stock entity snippet, adding Sampler1 and an empty depth-stencil state. Its
        // render type below requests lightmap and overlay, so a page drawn on top still takes
        // world light.
        ENTITY_SOLID_SEE_THROUGH_PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                .withLocation("pipeline/entity_solid_see_through")
                .withSampler("Sampler1")
                .withDepthStencilState(Optional.empty())
                .build());

        // Util.memoize keeps one RenderType per texture identifier, so later frames reuse the type
        // built the first time a browser texture was seen instead of creating a new one each call.
        ENTITY_SOLID_SEE_THROUGH = Util.memoize((identifier) -> {
            RenderSetup state = RenderSetup.builder(ENTITY_SOLID_SEE_THROUGH_PIPELINE)
                    .withTexture("Sampler0", identifier)
                    .useLightmap()
                    .useOverlay()
                    .affectsCrumbling()
                    .sortOnUpload()
                    .setOutline(RenderSetup.OutlineProperty.NONE)
                    .createRenderSetup();
            return RenderType.create("entity_solid_see_through", state);
        });
        // Unlike ENTITY_SOLID_SEE_THROUGH, the two bright types request no lightmap or overlay,
        // only the page texture and sorting on upload.
        ENTITY_BRIGHT_SOLID = Util.memoize((identifier) -> {
            RenderSetup state = RenderSetup.builder(ENTITY_BRIGHT_SOLID_PIPELINE)
                    .withTexture("Sampler0", identifier)
                    .sortOnUpload()
                    .createRenderSetup();
            return RenderType.create("entity_bright_solid", state);
        });
        ENTITY_BRIGHT_SEE_THROUGH = Util.memoize((identifier) -> {
            RenderSetup state = RenderSetup.builder(ENTITY_BRIGHT_SEE_THROUGH_PIPELINE)
                    .withTexture("Sampler0", identifier)
                    .sortOnUpload()
                    .createRenderSetup();
            return RenderType.create("entity_bright_see_through", state);
        });
    }

    public DisplayEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public DisplayEntityRenderState createRenderState() {
        return new DisplayEntityRenderState();
    }

    @Override
    public void submit(DisplayEntityRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // forceOnTop is false here, so a display with renderOnTop set draws nothing on this path
        // and is left to renderOnTopDisplays.
        submitDisplay(state, poseStack, submitNodeCollector, false);
    }

    /**
     * Draws every display whose shouldRenderOnTop is true into the given buffer source, outside
     * the entity submit path. extractRenderState does not run here, so each entity gets a fresh
     * state, and the pose is made camera-relative by hand.
     */
    public static void renderOnTopDisplays(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPosition, float partialTick) {
        CwdFabricClient.controller.streamDisplayEntities()
                .filter(DisplayEntity::shouldRenderOnTop)
                .forEach(entity -> {
                    Identifier texture = entity.getBrowser().getTextureIdentifier();
                    DisplayEntityRenderState state = new DisplayEntityRenderState();
                    extractState(entity, state);
                    // The entity dispatcher fills the light on the normal path; here it is looked
                    // up for the display.
                    state.lightCoords = Minecraft.getInstance().getEntityRenderDispatcher().getPackedLightCoords(entity, partialTick);

                    // The interpolated entity position minus the camera position gives the
                    // camera-relative translation for this display.
                    Vec3 entityPosition = entity.getPosition(partialTick);
                    poseStack.pushPose();
                    poseStack.translate(
                            entityPosition.x - cameraPosition.x,
                            entityPosition.y - cameraPosition.y,
                            entityPosition.z - cameraPosition.z);
                    // Rotation uses the entity's partial-tick yaw and pitch rather than state.yaw
                    // and state.pitch, with the same signs as submitDisplay.
                    poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot(partialTick)));
                    poseStack.mulPose(Axis.XP.rotationDegrees(entity.getXRot(partialTick)));

                    // A browser with no texture yet skips the page but can still show its
                    // controls.
                    if (texture != null) {
                        // Full-bright pages use the bright see-through type and the rest use the
                        // lit see-through type. Neither type has a depth-stencil state.
                        RenderType browserRenderType = state.fullBright
                                ? ENTITY_BRIGHT_SEE_THROUGH.apply(texture)
                                : ENTITY_SOLID_SEE_THROUGH.apply(texture);
                        VertexConsumer vertexConsumer = bufferSource.getBuffer(browserRenderType);
                        poseStack.pushPose();
                        // The page is turned 180° around Y before its quad is added, matching
                        // submitDisplay, so both paths put the page on the same face.
                        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                        addBrowserQuad(poseStack.last(), vertexConsumer, state.width, state.height, pageLight(state));
                        poseStack.popPose();
                        // Flushing this render type at once draws the page now, before any later
                        // geometry from the same buffer source.
                        bufferSource.endBatch(browserRenderType);
                    }
                    // Controls and labels on this path use see-through types and flush themselves;
                    // see renderControls and renderToolbarText.
                    if (state.controlsVisible) {
                        renderControls(state, poseStack, bufferSource);
                        renderToolbarText(state, poseStack, bufferSource);
                    }
                    poseStack.popPose();
                });
    }

    /**
     * Shared body of the normal path. When renderOnTop is set and forceOnTop is false, both the
     * page and the controls are skipped, leaving only the pushed and popped pose.
     */
    private static void submitDisplay(DisplayEntityRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, boolean forceOnTop) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(state.pitch));

        if (state.texture != null && (!state.renderOnTop || forceOnTop)) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            // Render type choice: full-bright and not forced uses ENTITY_BRIGHT_SOLID. Forced uses
            // ENTITY_SOLID_SEE_THROUGH even when full-bright, though pageLight still supplies full
            // light. Otherwise the page uses vanilla entitySolid with world light.
            if (state.fullBright && !forceOnTop) {
                submitNodeCollector.submitCustomGeometry(
                        poseStack,
                        ENTITY_BRIGHT_SOLID.apply(state.texture),
                        (pose, vertexConsumer) -> addBrowserQuad(pose, vertexConsumer, state.width, state.height, pageLight(state)));
            } else {
                submitNodeCollector.submitCustomGeometry(
                        poseStack,
                        forceOnTop ? ENTITY_SOLID_SEE_THROUGH.apply(state.texture) : RenderTypes.entitySolid(state.texture),
                        (pose, vertexConsumer) -> addBrowserQuad(pose, vertexConsumer, state.width, state.height, pageLight(state)));
            }
            poseStack.popPose();
        }

        if (state.controlsVisible && (!state.renderOnTop || forceOnTop)) {
            submitControls(state, poseStack, submitNodeCollector);
            submitToolbarText(state, poseStack, submitNodeCollector);
        }

        poseStack.popPose();
    }

    /**
     * Adds one quad spanning -width/2 to width/2 in X and 0 to height in Y at Z 0, so the entity
     * origin sits at the page's bottom centre. U runs from 1 at -halfWidth to 0 at +halfWidth, and
     * V from 0 at y = height to 1 at y = 0, so the texture's top row is at the top edge. All four
     * vertices share white colour, no overlay, the given light and a +Z normal.
     */
    private static void addBrowserQuad(PoseStack.Pose pose, VertexConsumer vertexConsumer, float width, float height, int light) {
        float halfWidth = width / 2.0F;
        int overlay = OverlayTexture.NO_OVERLAY;
        vertexConsumer.addVertex(pose, -halfWidth, height, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(1.0F, 0.0F)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
        vertexConsumer.addVertex(pose, halfWidth, height, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(0.0F, 0.0F)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
        vertexConsumer.addVertex(pose, halfWidth, 0.0F, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(0.0F, 1.0F)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
        vertexConsumer.addVertex(pose, -halfWidth, 0.0F, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(1.0F, 1.0F)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /**
     * The page takes the world's light at the display, or full light when the display is full
     * bright.
     */
    private static int pageLight(DisplayEntityRenderState state) {
        return state.fullBright ? FULL_BRIGHT : state.lightCoords;
    }

    /**
     * Immediate counterpart of submitControls: the same geometry on the see-through text
     * background type, flushed at once.
     */
    private static void renderControls(DisplayEntityRenderState state, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource) {
        RenderType renderType = RenderTypes.textBackgroundSeeThrough();
        VertexConsumer vertexConsumer = bufferSource.getBuffer(renderType);
        addControlsGeometry(state, poseStack.last(), vertexConsumer);
        bufferSource.endBatch(renderType);
    }

    private static void renderToolbarText(DisplayEntityRenderState state, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource) {
        Font font = Minecraft.getInstance().font;
        // Moves the origin to the toolbar's bottom-left corner, just in front of the buttons (Z
        // 0.035 against 0.016). It then scales to font units with Y negated, so font Y, which
        // grows downward, runs down the display.
        poseStack.pushPose();
        poseStack.translate(-state.width / 2.0F, state.height + state.toolbarGap, 0.035F);
        poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);

        // Layout mirrors addToolbar in font units. For example, with width 2 and toolbarHeight
        // 0.2: buttonPx = min(0.22, 0.2) / 0.01 = 20, gapPx = min(0.035, 0.024) / 0.01 = 2.4, and
        // toolbarHeightPx = 20.
        float toolbarHeightPx = state.toolbarHeight / TEXT_SCALE;
        float buttonPx = Math.min(0.22F, state.width * 0.10F) / TEXT_SCALE;
        float gapPx = Math.min(0.035F, state.width * 0.012F) / TEXT_SCALE;
        float groupStartPx = toolbarGroupStart(state.width, buttonPx * TEXT_SCALE, gapPx * TEXT_SCALE) / TEXT_SCALE;
        // Negative font Y is above the toolbar bottom. Starting 4 units past the middle roughly
        // centres a one-character label vertically; for toolbarHeightPx 20 this gives -14.
        float textY = -(toolbarHeightPx * 0.5F + 4.0F);
        Matrix4f matrix = poseStack.last().pose();

        // Each label sits at its button's centre minus 3 font units, about half a glyph. With the
        // numbers above, '<' lands at 7, '>' at 29.4 and 'R' at 51.8.
        drawText(font, bufferSource, matrix, buttonPx * 0.5F - 3.0F, textY, "<", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        drawText(font, bufferSource, matrix, buttonPx + gapPx + buttonPx * 0.5F - 3.0F, textY, ">", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        drawText(font, bufferSource, matrix, (buttonPx + gapPx) * 2.0F + buttonPx * 0.5F - 3.0F, textY, "R", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);

        // The five labels follow the five group buttons of addToolbar in order: pinned,
        // renderOnTop, fullBright, spatialAudio, inputLocked. Adding or moving a button means
        // changing addToolbar and both text methods together.
        drawText(font, bufferSource, matrix, groupStartPx + buttonPx * 0.5F - 3.0F, textY, state.pinned ? "U" : "P", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        drawText(font, bufferSource, matrix, groupStartPx + (buttonPx + gapPx) + buttonPx * 0.5F - 3.0F, textY, "O", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        drawText(font, bufferSource, matrix, groupStartPx + (buttonPx + gapPx) * 2.0F + buttonPx * 0.5F - 3.0F, textY, "L", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        drawText(font, bufferSource, matrix, groupStartPx + (buttonPx + gapPx) * 3.0F + buttonPx * 0.5F - 3.0F, textY, "S", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        drawText(font, bufferSource, matrix, groupStartPx + (buttonPx + gapPx) * 4.0F + buttonPx * 0.5F - 3.0F, textY, "I", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        // Centred on the close button flush with the right edge: 2 / 0.01 - 10 - 3 = 187 for width
        // 2.
        drawText(font, bufferSource, matrix, state.width / TEXT_SCALE - buttonPx * 0.5F - 3.0F, textY, "X", 0xFFFFFFFF, Font.DisplayMode.SEE_THROUGH);
        poseStack.popPose();
        // Flushes every pending batch of the source, not only the text types, so the labels are
        // drawn at this point.
        bufferSource.endBatch();
    }

    private static void drawText(Font font, MultiBufferSource bufferSource, Matrix4f matrix, float x, float y, String text, int color, Font.DisplayMode displayMode) {
        // Draws without a shadow, with background colour 0 and full light.
        font.drawInBatch(Component.literal(text).getVisualOrderText(), x, y, color, false, matrix, bufferSource, displayMode, 0, FULL_BRIGHT);
    }

    private static void submitControls(DisplayEntityRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        // Normal-path controls use the plain text background type, while renderControls uses the
        // see-through one.
        submitNodeCollector.submitCustomGeometry(
                poseStack,
                RenderTypes.textBackground(),
                (pose, vertexConsumer) -> addControlsGeometry(state, pose, vertexConsumer));
    }

    /**
     * Builds the frame around the page: the toolbar, a border of four strips and six square
     * handles. Line thickness is 18% of the margin with a floor of 0.018, so margin 0.05 gives
     * 0.018 and margin 0.2 gives 0.036. A targeted display switches every colour to a variant with
     * higher alpha.
     */
    private static void addControlsGeometry(DisplayEntityRenderState state, PoseStack.Pose pose, VertexConsumer vertexConsumer) {
        float halfWidth = state.width / 2.0F;
        float margin = state.controlMargin;
        float line = Math.max(0.018F, margin * 0.18F);
        int border = state.targeted ? 0xEE46B4FF : 0xAAFFFFFF;
        int handle = state.targeted ? 0xEEF5C542 : 0xDDCFCFCF;
        int rotate = state.targeted ? 0xEE6FE37B : 0xDDAEDFB2;
        int moveRotate = state.targeted ? 0xEE46B4FF : 0xDDA9D7F2;
        // Controls sit 0.01 along +Z, off the page plane at Z 0, and the toolbar sits a further
        // 0.006 out.
        float z = 0.01F;

        addToolbar(state, pose, vertexConsumer, z + 0.006F);

        // The strips lie outside the page edges. The side strips span only 0 to height, so the
        // corners are covered by the corner handles instead.
        addQuad(pose, vertexConsumer, -halfWidth, -line, halfWidth, 0.0F, z, border);
        addQuad(pose, vertexConsumer, -halfWidth, state.height, halfWidth, state.height + line, z, border);
        addQuad(pose, vertexConsumer, -halfWidth - line, 0.0F, -halfWidth, state.height, z, border);
        addQuad(pose, vertexConsumer, halfWidth, 0.0F, halfWidth + line, state.height, z, border);

        // Corner handles are squares of half-size margin centred on each page corner. The
        // mid-height centre handle and the bottom-centre handle use 0.9 × margin.
        addHandle(pose, vertexConsumer, -halfWidth, 0.0F, margin, z, handle);
        addHandle(pose, vertexConsumer, halfWidth, 0.0F, margin, z, handle);
        addHandle(pose, vertexConsumer, -halfWidth, state.height, margin, z, handle);
        addHandle(pose, vertexConsumer, halfWidth, state.height, margin, z, handle);
        addHandle(pose, vertexConsumer, 0.0F, state.height * 0.5F, margin * 0.9F, z, moveRotate);
        addHandle(pose, vertexConsumer, 0.0F, 0.0F, margin * 0.9F, z, rotate);
    }

    /**
     * Lays out nine buttons in the strip from height + toolbarGap up to that plus toolbarHeight.
     * Three plain buttons start at the left edge, five state buttons start at toolbarGroupStart,
     * and a close button sits flush with the right edge. Button width is 10% of the display width
     * capped at 0.22, and the gap is 1.2% capped at 0.035, so width 2 gives 0.2 and 0.024.
     */
    private static void addToolbar(DisplayEntityRenderState state, PoseStack.Pose pose, VertexConsumer vertexConsumer, float z) {
        float halfWidth = state.width / 2.0F;
        float toolbarBottom = state.height + state.toolbarGap;
        float toolbarTop = toolbarBottom + state.toolbarHeight;
        float button = Math.min(0.22F, state.width * 0.10F);
        float gap = Math.min(0.035F, state.width * 0.012F);
        float x = -halfWidth;

        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, 0xEE2B3038);
        x += button + gap;
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, 0xEE2B3038);
        x += button + gap;
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, 0xEE2B3038);

        x = -halfWidth + toolbarGroupStart(state.width, button, gap);
        // The group offset is measured from the left edge, hence -halfWidth plus it. Each state
        // button takes its accent colour only while its flag is set, and the shared dark colour
        // otherwise.
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, state.pinned ? 0xEE2E6F43 : 0xEE2B3038);
        x += button + gap;
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, state.renderOnTop ? 0xEE2E5F8F : 0xEE2B3038);
        x += button + gap;
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, state.fullBright ? 0xEEE0C247 : 0xEE2B3038);
        x += button + gap;
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, state.spatialAudio ? 0xEE4C6FB1 : 0xEE2B3038);
        x += button + gap;
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, state.inputLocked ? 0xEE7A342E : 0xEE2B3038);

        x = halfWidth - button;
        addButton(pose, vertexConsumer, x, toolbarBottom, x + button, toolbarTop, z, 0xEE5E252A);
    }

    /**
     * Submit-path twin of renderToolbarText, with the same layout and labels but NORMAL display
     * mode and no flush. Any layout change must go into both.
     */
    private static void submitToolbarText(DisplayEntityRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        poseStack.pushPose();
        poseStack.translate(-state.width / 2.0F, state.height + state.toolbarGap, 0.035F);
        poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);

        float toolbarHeightPx = state.toolbarHeight / TEXT_SCALE;
        float buttonPx = Math.min(0.22F, state.width * 0.10F) / TEXT_SCALE;
        float gapPx = Math.min(0.035F, state.width * 0.012F) / TEXT_SCALE;
        float groupStartPx = toolbarGroupStart(state.width, buttonPx * TEXT_SCALE, gapPx * TEXT_SCALE) / TEXT_SCALE;
        float textY = -(toolbarHeightPx * 0.5F + 4.0F);

        submitText(submitNodeCollector, poseStack, buttonPx * 0.5F - 3.0F, textY, "<", 0xFFFFFFFF, Font.DisplayMode.NORMAL);
        submitText(submitNodeCollector, poseStack, buttonPx + gapPx + buttonPx * 0.5F - 3.0F, textY, ">", 0xFFFFFFFF, Font.DisplayMode.NORMAL);
        submitText(submitNodeCollector, poseStack, (buttonPx + gapPx) * 2.0F + buttonPx * 0.5F - 3.0F, textY, "R", 0xFFFFFFFF, Font.DisplayMode.NORMAL);

        submitText(submitNodeCollector, poseStack, groupStartPx + buttonPx * 0.5F - 3.0F, textY, state.pinned ? "U" : "P", 0xFFFFFFFF, Font.DisplayMode.NORMAL);
        submitText(submitNodeCollector, poseStack, groupStartPx + (buttonPx + gapPx) + buttonPx * 0.5F - 3.0F, textY, "O", 0xFFFFFFFF, Font.DisplayMode.NORMAL);
        submitText(submitNodeCollector, poseStack, groupStartPx + (buttonPx + gapPx) * 2.0F + buttonPx * 0.5F - 3.0F, textY, "L", 0xFFFFFFFF, Font.DisplayMode.NORMAL);
        submitText(submitNodeCollector, poseStack, groupStartPx + (buttonPx + gapPx) * 3.0F + buttonPx * 0.5F - 3.0F, textY, "S", 0xFFFFFFFF, Font.DisplayMode.NORMAL);
        submitText(submitNodeCollector, poseStack, groupStartPx + (buttonPx + gapPx) * 4.0F + buttonPx * 0.5F - 3.0F, textY, "I", 0xFFFFFFFF, Font.DisplayMode.NORMAL);

        submitText(submitNodeCollector, poseStack, state.width / TEXT_SCALE - buttonPx * 0.5F - 3.0F, textY, "X", 0xFFFFFFFF, Font.DisplayMode.NORMAL);
        poseStack.popPose();
    }

    // Offset of the five-button group: right-aligned next to the close button, but never overlapping the left buttons.
    private static float toolbarGroupStart(float width, float button, float gap) {
        float groupWidth = button * 5.0F + gap * 4.0F;
        float leftControlsMax = button * 3.0F + gap * 3.0F;
        float closeMin = width - button;
        // For width 2, button 0.2 and gap 0.024: groupWidth is 1.096, leftControlsMax is 0.672 and
        // closeMin is 1.8, so 1.8 - 0.024 - 1.096 = 0.68 wins. For widths up to 2.2, both sizes
        // scale with width, and the right-aligned term is 0.34 × width against 0.336 × width.
        return Math.max(leftControlsMax, closeMin - gap - groupWidth);
    }

    private static void submitText(SubmitNodeCollector submitNodeCollector, PoseStack poseStack, float x, float y, String text, int color, Font.DisplayMode displayMode) {
        // Unshadowed, full-light text with background colour 0, as in drawText.
        submitNodeCollector.submitText(poseStack, x, y, Component.literal(text).getVisualOrderText(), false, displayMode, FULL_BRIGHT, color, 0, 0);
    }

    private static void addButton(PoseStack.Pose pose, VertexConsumer vertexConsumer, float minX, float minY, float maxX, float maxY, float z, int color) {
        // Shrinks the slot by 12% of its height on every side, X included. For toolbarHeight 0.2
        // and button 0.2 the inset is 0.024, leaving a 0.152 square.
        float inset = (maxY - minY) * 0.12F;
        addQuad(pose, vertexConsumer, minX + inset, minY + inset, maxX - inset, maxY - inset, z, color);
    }

    private static void addHandle(PoseStack.Pose pose, VertexConsumer vertexConsumer, float x, float y, float size, float z, int color) {
        addQuad(pose, vertexConsumer, x - size, y - size, x + size, y + size, z, color);
    }

    /**
     * Corners go in the order (minX,maxY), (minX,minY), (maxX,minY), (maxX,maxY). Only position,
     * packed ARGB colour and full light are set.
     */
    private static void addQuad(PoseStack.Pose pose, VertexConsumer vertexConsumer, float minX, float minY, float maxX, float maxY, float z, int color) {
        vertexConsumer.addVertex(pose, minX, maxY, z).setColor(color).setLight(FULL_BRIGHT);
        vertexConsumer.addVertex(pose, minX, minY, z).setColor(color).setLight(FULL_BRIGHT);
        vertexConsumer.addVertex(pose, maxX, minY, z).setColor(color).setLight(FULL_BRIGHT);
        vertexConsumer.addVertex(pose, maxX, maxY, z).setColor(color).setLight(FULL_BRIGHT);
    }

    @Override
    public void extractRenderState(DisplayEntity entity, DisplayEntityRenderState state, float partialTicks) {
        // super runs first so the base state fields are set before the display fields are copied
        // in.
        super.extractRenderState(entity, state, partialTicks);
        extractState(entity, state);
    }

    /**
     * Copies the entity into the state without interpolation: rotations are the current values and
     * the double sizes are narrowed to float. Both paths call it, and controlsVisible and targeted
     * come from BrowserWindowManager rather than the entity.
     */
    private static void extractState(DisplayEntity entity, DisplayEntityRenderState state) {
        state.texture = entity.getBrowser().getTextureIdentifier();
        state.yaw = entity.getYRot();
        state.pitch = entity.getXRot();
        state.width = (float) entity.getDisplayWidth();
        state.height = (float) entity.getDisplayHeight();
        state.controlMargin = (float) entity.getControlMargin();
        state.toolbarHeight = (float) entity.getToolbarHeight();
        state.toolbarGap = (float) entity.getToolbarGap();
        state.controlsVisible = BrowserWindowManager.shouldRenderControls(entity);
        state.targeted = BrowserWindowManager.isTargeted(entity);
        state.pinned = entity.isPinnedToPlayer();
        state.renderOnTop = entity.shouldRenderOnTop();
        state.fullBright = entity.isFullBright();
        state.inputLocked = entity.isInputLocked();
        state.spatialAudio = entity.isSpatialAudio();
    }
}
