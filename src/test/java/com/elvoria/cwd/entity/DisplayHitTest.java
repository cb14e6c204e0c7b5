package com.elvoria.cwd.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elvoria.cwd.TestGame;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class DisplayHitTest {
    private static final Vec3 FORWARD = new Vec3(0.0, 0.0, 1.0);

    /**
     * A display at the origin with yaw 0: page right is +X, page up +Y.
     */
    private static DisplayEntity display(double width, double height) {
        TestGame.join();
        DisplayEntity display = new DisplayEntity(CwdFabricClient.DISPLAY_ENTITY_TYPE, Minecraft.getInstance().level);
        display.setDisplaySize(width, height);
        return display;
    }

    /**
     * Looks along +Z from 2 blocks before the page point x blocks right of the left edge, y below the top.
     */
    private static DisplayEntity.Hit at(DisplayEntity display, double x, double y, boolean controls) {
        // The page is centred on x = 0 and rises from y = 0, so x from the left edge becomes x -
        // width / 2 and y below the top becomes height - y. The ray starts at z = -2, so it hits
        // at distance 2.
        return display.hit(new Vec3(x - display.getDisplayWidth() / 2.0, display.getDisplayHeight() - y, -2.0), FORWARD, controls);
    }

    private static List<Object> pixel(DisplayEntity.Hit hit) {
        return List.of(hit.x(), hit.y(), hit.control());
    }

    @Test
    void pagePointsBecomeBrowserPixelsClampedToThePage() {
        DisplayEntity display = display(2.0, 1.0);
        DisplayEntity.Hit hit = at(display, 0.5, 0.25, false);
        // A 2 by 1 display maps to 1280 by 640 pixels, 640 per block: 0.5 gives 320 and 0.25 gives
        // 160.
        assertEquals(List.of(320, 160, DisplayEntity.Control.NONE), pixel(hit));
        assertEquals(2.0, hit.distance(), 1.0E-9);
        assertEquals(List.of(320, 160, DisplayEntity.Control.MOVE), pixel(at(display, 0.5, 0.25, true)));
        // The far corner clamps to the last pixel, 1279 by 639.
        assertEquals(List.of(1279, 639, DisplayEntity.Control.NONE), pixel(at(display, 2.0, 1.0, false)));
        // The margin around the page counts only while controls are shown; its hits clamp to the edge.
        assertNull(at(display, 2.05, 0.5, false));
        assertEquals(List.of(1279, 320, DisplayEntity.Control.NONE), pixel(at(display, 2.05, 0.5, true)));

        // Pitched 90 degrees the page lies flat with its top towards +Z.
        display.setXRot(90.0F);
        // The ray comes straight down from y = 2. With the top at z = 1, z = 0.75 is 0.25 below
        // the top, and x = -0.5 is 0.5 from the left edge.
        assertEquals(List.of(320, 160, DisplayEntity.Control.NONE), pixel(display.hit(new Vec3(-0.5, 2.0, 0.75), new Vec3(0.0, -1.0, 0.0), false)));

        // 16 x 0.25 blocks: at most 1920 pixels wide, at least 160 high.
        display = display(16.0, 0.25);
        // At 640 per block, 16 blocks would be 10240 pixels, so the width is capped at 1920 (120
        // per block). 0.25 blocks at 120 would be 30 pixels, so the height is raised to 160. 8.0
        // then gives 960 and 0.125 gives 80.
        assertEquals(List.of(960, 80, DisplayEntity.Control.NONE), pixel(at(display, 8.0, 0.125, false)));
        assertEquals(List.of(1919, 159, DisplayEntity.Control.NONE), pixel(at(display, 16.0, 0.25, false)));
    }

    @Test
    void controlsAddToolbarButtonsAboveThePageAndHandlesOnIt() {
        DisplayEntity display = display(2.0, 1.0);
        // 0.2 wide buttons with 0.024 gaps; back, forward and reload take their gaps, the right group does not.
        double[] xs = {0.1, 0.21, 0.548, 0.66, 0.78, 1.004, 1.228, 1.452, 1.676, 1.79, 1.9};
        List<DisplayEntity.Control> controls = List.of(DisplayEntity.Control.BACK, DisplayEntity.Control.FORWARD,
                DisplayEntity.Control.RELOAD, DisplayEntity.Control.NONE, DisplayEntity.Control.PIN, DisplayEntity.Control.OVERLAY,
                DisplayEntity.Control.BRIGHT, DisplayEntity.Control.SPATIAL_AUDIO, DisplayEntity.Control.INPUT_LOCK,
                DisplayEntity.Control.NONE, DisplayEntity.Control.CLOSE);
        for (int i = 0; i < xs.length; i++) {
            // A y of -0.16 is 0.16 above the top edge, in the toolbar row. 0.66 lies between the
            // two groups, and 1.79 lies between INPUT_LOCK and CLOSE.
            assertEquals(controls.get(i), at(display, xs[i], -0.16, true).control(), "x " + xs[i]);
        }
        // With controls hidden, the toolbar row is not hit.
        assertNull(at(display, 1.0, -0.16, false));
        // 0.6 above the top is beyond the toolbar.
        assertNull(at(display, 1.0, -0.6, true));
        // Where the toolbar and the top-left corner handle overlap, the button wins.
        assertEquals(DisplayEntity.Control.BACK, at(display, 0.02, -0.06, true).control());

        DisplayEntity.Hit corner = at(display, 0.02, 0.02, true);
        // At the top-left corner the resize directions are -1 horizontal and 1 vertical; at the
        // bottom-right, reached in the margin at 2.05 by 1.05, they are the opposite.
        assertEquals(List.of(DisplayEntity.Control.RESIZE, -1, 1), List.of(corner.control(), corner.resizeHorizontal(), corner.resizeVertical()));
        corner = at(display, 2.05, 1.05, true);
        assertEquals(List.of(DisplayEntity.Control.RESIZE, 1, -1), List.of(corner.control(), corner.resizeHorizontal(), corner.resizeVertical()));
        assertEquals(DisplayEntity.Control.ROTATE, at(display, 1.05, 0.95, true).control());
        assertEquals(DisplayEntity.Control.MOVE_ROTATE, at(display, 0.95, 0.55, true).control());
        assertEquals(DisplayEntity.Control.MOVE, at(display, 1.0, 0.35, true).control());
    }

    @Test
    void raysBehindParallelOrBeyondReachMiss() {
        DisplayEntity display = display(2.0, 1.0);
        // The ray points away from the page.
        assertNull(display.hit(new Vec3(0.0, 0.5, -2.0), new Vec3(0.0, 0.0, -1.0)));
        // The ray runs parallel to the page.
        assertNull(display.hit(new Vec3(0.0, 0.5, -2.0), new Vec3(1.0, 0.0, 0.0)));
        // The reach limit lies between 15.9 and 16.1 blocks.
        assertNull(display.hit(new Vec3(0.0, 0.5, -16.1), FORWARD));
        assertEquals(15.9, display.hit(new Vec3(0.0, 0.5, -15.9), FORWARD).distance(), 1.0E-9);
    }
}
