/*
 * Drives the registered entity renderer for a display made by the cwd create command and captures
 * what it submits in a Recorder, which keeps each buffer's render type, vertex positions and
 * light, plus every text label and its centre. The first test checks the page quad, the control
 * geometry, labels, lighting and that on-top displays are left to a separate camera-relative pass.
 * The second test casts rays from the eye through the drawn toolbar buttons and labels into
 * DisplayEntity.hit to show that what is drawn and what is hit agree.
 * BrowserWindowManager.controlsTarget decides whether controls are drawn.
 */
package com.elvoria.cwd.entity.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.BrowserWindowManager;
import com.elvoria.cwd.TestGame;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.entity.DisplayEntity.Control;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class RenderingTest {
    /**
     * Packed light with block level 15 in bits 4 to 7 and sky level 15 in bits 20 to 23, 15728880
     * in all.
     */
    private static final int FULL_LIGHT = 15 << 4 | 15 << 20;
    /**
     * Toolbar label texts in drawing order; entry i belongs to the button at index i of the list
     * in the second test.
     */
    private static final List<String> LABELS = List.of("<", ">", "R", "P", "O", "L", "S", "I", "X");

    @Test
    void theRendererDrawsPageAndControlsAndOnTopDisplaysGoToTheirOwnPass() {
        Minecraft minecraft = TestGame.join();
        // Creates a display 2 wide and 1 high, which the page bounds below confirm.
        TestGame.command("cwd create \"https://example.org\" 2 1");
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        BrowserWindowManager.controlsTarget = display;

        Recorder shown = submit(display);
        // The first buffer requested is the page, textured with the browser's texture.
        assertEquals(display.getBrowser().getTextureIdentifier(), shown.types.get(0).texture());
        // The page spans the width around the entity origin and the height above it.
        assertArrayEquals(new float[] {-1, 0, 0, 1, 1, 0}, bounds(shown.geometry.get(0)), 1.0E-5F);
        // Four frame strips, six handles and nine toolbar buttons.
        assertEquals(19 * 4, shown.geometry.get(1).size());
        assertEquals(LABELS, shown.labels);

        BrowserWindowManager.controlsTarget = null;
        Recorder hidden = submit(display);
        // Without a controls target only the page buffer is requested.
        assertEquals(1, hidden.types.size());
        assertTrue(hidden.labels.isEmpty());
        // The page takes the light the host finds at the display, unless it is full bright.
        int dark = 2 << 4 | 3 << 20;
        // Only the page is drawn here, so the four lights are its four vertices.
        assertEquals(List.of(dark, dark, dark, dark), submit(display, dark).lights);
        display.setFullBright(true);
        assertEquals(List.of(FULL_LIGHT, FULL_LIGHT, FULL_LIGHT, FULL_LIGHT), submit(display, dark).lights);
        display.setFullBright(false);

        display.setRenderOnTop(true);
        BrowserWindowManager.controlsTarget = display;
        // An on-top display submits nothing in the normal entity pass, even as the controls
        // target.
        Recorder skipped = submit(display);
        assertTrue(skipped.types.isEmpty() && skipped.labels.isEmpty());

        // The body of the pass LevelRendererMixin adds: world geometry relative to the camera.
        Recorder onTop = new Recorder();
        Vec3 camera = minecraft.player.getEyePosition();
        DisplayEntityRenderer.renderOnTopDisplays(new PoseStack(), onTop, camera, 1.0F);
        // The on-top pass requests see-through render types, the page first and then the controls.
        assertEquals(List.of("entity_solid_see_through", "text_background_see_through"), onTop.types.stream().map(RenderType::name).toList());
        assertEquals(display.getBrowser().getTextureIdentifier(), onTop.types.get(0).texture());
        // Vertices are camera-relative here, so the expected page bounds are the entity bounds
        // shifted by minus the camera position.
        Vec3 at = display.position().subtract(camera);
        assertArrayEquals(new float[] {(float) at.x - 1, (float) at.y, (float) at.z, (float) at.x + 1, (float) at.y + 1, (float) at.z},
                bounds(onTop.geometry.get(0)), 1.0E-5F);
        assertEquals(19 * 4, onTop.geometry.get(1).size());
    }

    @Test
    void toolbarLabelsAndButtonsSitWhereHitReportsThoseButtons() {
        Minecraft minecraft = TestGame.join();
        TestGame.command("cwd create \"https://example.org\" 1 0.6");
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        BrowserWindowManager.controlsTarget = display;
        Vec3 eye = minecraft.player.getEyePosition();
        List<Control> buttons = List.of(Control.BACK, Control.FORWARD, Control.RELOAD, Control.PIN, Control.OVERLAY,
                Control.BRIGHT, Control.SPATIAL_AUDIO, Control.INPUT_LOCK, Control.CLOSE);
        // Buttons scale with a narrow display; on a wide one they keep their largest size.
        for (double width : new double[] {1.0, 4.0}) {
            // Only the width changes between rounds, which moves and resizes the buttons while the
            // labels stay the same.
            display.setDisplaySize(width, 0.6);
            Recorder recorder = submit(display);
            assertEquals(LABELS, recorder.labels);
            // The nine toolbar buttons are the first quads of the controls.
            List<Vector3f> toolbar = recorder.geometry.get(1).subList(0, 9 * 4);
            for (int i = 0; i < 9; i++) {
                List<Vector3f> quad = toolbar.subList(i * 4, i * 4 + 4);
                // Averaging the four corners gives the button's centre.
                Vector3f middle = new Vector3f();
                quad.forEach(middle::add);
                middle.div(4.0F);
                // The label's centre, and each drawn corner of its button moved a tenth inwards.
                List<Vector3f> probes = new ArrayList<>(List.of(recorder.labelCentres.get(i)));
                // Pulling each corner a tenth towards the centre keeps the probe inside the button
                // instead of on an edge shared with a gap or a neighbour.
                quad.forEach(corner -> probes.add(new Vector3f(corner).lerp(middle, 0.1F)));
                for (Vector3f probe : probes) {
                    // Submitted vertices are relative to the entity origin, so adding its position
                    // gives a world point.
                    Vec3 point = display.position().add(probe.x, probe.y, probe.z);
                    // The ray runs from the player's eye through that point, with controls shown.
                    DisplayEntity.Hit hit = display.hit(eye, point.subtract(eye).normalize(), true);
                    assertEquals(buttons.get(i), hit.control(), LABELS.get(i) + " on a display " + width + " wide");
                }
            }
        }
    }

    private static Recorder submit(DisplayEntity display) {
        return submit(display, FULL_LIGHT);
    }

    /** Submits the display as the host does where it finds this packed light. */
    @SuppressWarnings("unchecked")
    private static Recorder submit(DisplayEntity display, int light) {
        // The unchecked cast types the looked-up renderer for DisplayEntity and its render state.
        EntityRenderer<DisplayEntity, DisplayEntityRenderState> renderer = (EntityRenderer<DisplayEntity, DisplayEntityRenderState>)
                EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context()).get(CwdFabricClient.DISPLAY_ENTITY_TYPE);
        Recorder recorder = new Recorder();
        DisplayEntityRenderState state = renderer.createRenderState(display, 1.0F);
        // Replaces the light set by createRenderState with the level the test chose.
        state.lightCoords = light;
        // A new PoseStack starts at identity, so recorded positions are relative to the entity
        // origin.
        renderer.submit(state, new PoseStack(), recorder, new CameraRenderState());
        return recorder;
    }

    /** Min x, y, z then max x, y, z. */
    private static float[] bounds(List<Vector3f> vertices) {
        assertEquals(4, vertices.size());
        // Seeding with the largest and the most negative float lets the first vertex set both;
        // Float.MIN_VALUE would not do for max because it is positive.
        Vector3f min = new Vector3f(Float.MAX_VALUE);
        Vector3f max = new Vector3f(-Float.MAX_VALUE);
        vertices.forEach(vertex -> {
            min.min(vertex);
            max.max(vertex);
        });
        return new float[] {min.x, min.y, min.z, max.x, max.y, max.z};
    }

    /** Takes submitted geometry and text, and what is drawn into it as a buffer source. */
    private static final class Recorder extends MultiBufferSource.BufferSource implements SubmitNodeCollector {
        /**
         * types and geometry grow together, one entry per getBuffer call, so one index names one
         * buffer; lights collects the vertices of all buffers in order.
         */
        final List<RenderType> types = new ArrayList<>();
        final List<List<Vector3f>> geometry = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<Vector3f> labelCentres = new ArrayList<>();
        final List<Integer> lights = new ArrayList<>();

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            // Custom geometry is drawn at once into a new buffer, so each submission becomes its
            // own entry.
            renderer.render(poseStack.last(), getBuffer(renderType));
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
            labels.add(text.text());
            // The centre of a glyph of about 6 by 8 font pixels drawn at x, y.
            labelCentres.add(poseStack.last().pose().transformPosition(x + 3.0F, y + 4.0F, 0.0F, new Vector3f()));
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // A new list even when the same render type is asked for again, so separate draws are
            // never merged.
            List<Vector3f> vertices = new ArrayList<>();
            types.add(renderType);
            geometry.add(vertices);
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    // Only positions are kept; colour, UV, overlay and normal are dropped.
                    vertices.add(new Vector3f(x, y, z));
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
                    lights.add(packedLight);
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    return this;
                }
            };
        }
    }
}
