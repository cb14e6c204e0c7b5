/*
 * Walks the in-world editor through one display. The editor key toggles controls, toolbar buttons
 * navigate, reload and flip display flags, and dragging the body, a corner or a handle moves,
 * resizes or turns the display. Each step aims the local player's view at a page point given in
 * blocks and sends left-button events through the window manager, as the mouse mixin would. It
 * then checks the display, its browser, chat and the last message relayed to Steve. The static aim
 * and left helpers are shared with BrowseInputTest.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class EditorInputTest {
    @Test
    void editorKeyShowsControlsWhoseButtonsAndHandlesEditTheDisplay() {
        Minecraft minecraft = TestGame.join("Steve");
        LocalPlayer player = minecraft.player;
        TestGame.command("cwd create \"https://a.example\" 2 1");
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        TestGame.remote("Steve").received().clear();
        TestGame.chat();

        aim(display, 0.5, 0.5);
        // Three presses toggle the controls shown, hidden, shown.
        for (int i = 0; i < 3; i++) {
            assertTrue(BrowserWindowManager.handleKeyPress(new KeyEvent(InputConstants.KEY_LALT, 0, 0), GLFW.GLFW_PRESS));
        }
        // Showing controls also leaves keyboard mode, which prints its own (overwritten) overlay line.
        assertEquals(List.of("[CWD] Browser controls shown", "[CWD] Browser controls hidden", "[CWD] Browser controls shown"),
                TestGame.chat().stream().filter(line -> line.contains("controls")).toList());

        // Toolbar button centres of a 2 block wide display: 0.2 wide buttons, 0.024 gaps.
        aim(display, 0.1, -0.16);
        assertTrue(left(GLFW.GLFW_PRESS));
        // The first button goes back, and the second goes forward to the page again.
        assertEquals("https://google.com", display.getBrowser().getURL());
        aim(display, 0.324, -0.16);
        assertTrue(left(GLFW.GLFW_PRESS));
        assertEquals("https://a.example", display.getBrowser().getURL());
        // Reload, pin, render on top, full brightness, spatial audio and input lock, one press
        // each.
        for (double x : new double[] {0.548, 0.78, 1.004, 1.228, 1.452, 1.676}) {
            aim(display, x, -0.16);
            assertTrue(left(GLFW.GLFW_PRESS));
        }
        // Reload sends a RELOAD message but no chat line, so six presses leave five chat lines.
        assertEquals(1, display.getBrowser().getReloadCount());
        assertEquals(List.of("[CWD] Pinned browser window to player", "[CWD] Browser renders on top",
                "[CWD] Browser full brightness enabled", "[CWD] Browser spatial audio disabled", "[CWD] Browser input locked"), TestGame.chat());
        List<DisplaySyncMessage> sent = TestGame.received("Steve");
        assertEquals(List.of(DisplayAction.BACK, DisplayAction.FORWARD, DisplayAction.RELOAD, DisplayAction.UPSERT, DisplayAction.UPSERT,
                DisplayAction.UPSERT, DisplayAction.UPSERT, DisplayAction.UPSERT), sent.stream().map(DisplaySyncMessage::action).toList());
        // Index 7 is the last of the five Upserts and carries every flag set so far.
        DisplaySyncMessage.Upsert state = (DisplaySyncMessage.Upsert) sent.get(7);
        assertTrue(state.pinnedToPlayer() && state.renderOnTop() && state.fullBright() && !state.spatialAudio() && state.inputLocked());

        // Move: the grabbed point follows the view at its distance; the wheel pushes it away.
        aim(display, 0.5, 0.5);
        DisplayEntity.Hit grab = look(display);
        // The middle of the page grabs for moving, which is told apart from the centre handle used
        // later.
        assertEquals(DisplayEntity.Control.MOVE, grab.control());
        assertTrue(left(GLFW.GLFW_PRESS));
        player.setYRot(player.getYRot() + 10.0F);
        player.setXRot(player.getXRot() - 5.0F);
        TestGame.tick(1);
        // After the view turns, the grabbed point sits at the same place on the display and at the
        // same distance.
        assertGrabbed(grab, 0.0, display);
        assertTrue(BrowserWindowManager.handleMouseScroll(2.0));
        // A wheel offset of 2.0 pushes the display 0.7 further, so 0.35 per unit.
        assertGrabbed(grab, 0.7, display);
        assertTrue(left(GLFW.GLFW_RELEASE));
        Vec3 placed = display.position();
        player.setYRot(player.getYRot() - 20.0F);
        TestGame.tick(1);
        // After release, turning the view no longer moves the display.
        assertEquals(placed, display.position());
        assertEquals(placed.z, ((DisplaySyncMessage.Upsert) last()).z());

        // Bottom-right corner: the top-left corner stays where it was.
        Vec3 topLeft = point(display, 0.0, 0.0);
        // This point is just inside the bottom-right corner of the 2 x 1 display, which acts as
        // the resize grip.
        aim(display, 1.98, 0.98);
        assertTrue(left(GLFW.GLFW_PRESS));
        aim(display, 2.5, 1.5);
        TestGame.tick(1);
        assertTrue(left(GLFW.GLFW_RELEASE));
        assertEquals(2.5, display.getDisplayWidth(), 1.0E-4);
        assertEquals(1.5, display.getDisplayHeight(), 1.0E-4);
        assertEquals(0.0, point(display, 0.0, 0.0).subtract(topLeft).length(), 1.0E-6);
        // At 640 pixels a block, 2.5 x 640 = 1600 and 1.5 x 640 = 960.
        assertEquals(List.of(1600, 960), List.of(display.getBrowser().getWidth(), display.getBrowser().getHeight()));
        assertEquals(2.5, ((DisplaySyncMessage.Upsert) last()).width(), 1.0E-4);

        // Bottom-centre handle: the display turns to face the player (shift is not held).
        aim(display, 1.25, 1.47);
        assertTrue(left(GLFW.GLFW_PRESS));
        player.setYRot(10.0F);
        TestGame.tick(1);
        assertTrue(left(GLFW.GLFW_RELEASE));
        // The display's yaw is the player's yaw plus 180, so 10 + 180 = 190, and its pitch is the
        // player's pitch negated.
        assertEquals(190.0F, display.getYRot());
        assertEquals(-player.getXRot(), display.getXRot());
        assertEquals(190.0F, ((DisplaySyncMessage.Upsert) last()).yaw());

        // Centre handle: turns with the player and keeps the grabbed point in view.
        aim(display, 1.25, 0.75);
        grab = look(display);
        // The centre of the resized 2.5 x 1.5 display is the move-and-rotate handle.
        assertEquals(DisplayEntity.Control.MOVE_ROTATE, grab.control());
        assertTrue(left(GLFW.GLFW_PRESS));
        player.setYRot(player.getYRot() + 15.0F);
        TestGame.tick(1);
        assertTrue(left(GLFW.GLFW_RELEASE));
        // 190 + 15 = 205: the display turns by the same amount as the view.
        assertEquals(205.0F, display.getYRot(), 1.0E-3);
        assertGrabbed(grab, 0.0, display);

        // A toolbar point further right on the wider display, which removes it.
        aim(display, 2.39, -0.16);
        assertTrue(left(GLFW.GLFW_PRESS));
        assertTrue(display.isRemoved());
        // A removed display no longer shows controls.
        assertFalse(BrowserWindowManager.shouldRenderControls(display));
        assertEquals(List.of("[CWD] Removed browser window"), TestGame.chat());
        assertEquals(new DisplaySyncMessage.Remove(display.getDisplayId(), player.getUUID()), last());
    }

    /**
     * Returns whether the manager consumed a left-button event sent with no modifiers.
     */
    static boolean left(int action) {
        return BrowserWindowManager.handleMouseButton(new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), action);
    }

    /**
     * Turns the player's view to the page point x blocks right of its left edge and y blocks below its top.
     */
    static void aim(DisplayEntity display, double x, double y) {
        LocalPlayer player = Minecraft.getInstance().player;
        Vec3 d = point(display, x, y).subtract(player.getEyePosition());
        // atan2(-dx, dz) follows the game's yaw, where 0 looks along +z and -90 along +x. Pitch is
        // positive when looking down, hence -dy.
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(Math.asin(-d.y / d.length())));
    }

    private static Vec3 point(DisplayEntity display, double x, double y) {
        // The plane origin acts as the middle of the bottom edge, since x = width / 2 and y =
        // height map to it. On a 2 x 1 display, point (0, 0) is one right-step to the left of the
        // origin and one up-step above it.
        return display.getPlaneOrigin()
                .add(display.getPlaneRight().scale(x - display.getDisplayWidth() / 2.0))
                .add(display.getPlaneUp().scale(display.getDisplayHeight() - y));
    }

    private static DisplayEntity.Hit look(DisplayEntity display) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Casts a ray from the eyes along the unit view vector.
        return display.hit(player.getEyePosition(), player.getViewVector(1.0F).normalize(), true);
    }

    private static void assertGrabbed(DisplayEntity.Hit grab, double farther, DisplayEntity display) {
        DisplayEntity.Hit now = look(display);
        assertEquals(grab.localRight(), now.localRight(), 1.0E-4);
        assertEquals(grab.localUp(), now.localUp(), 1.0E-4);
        // The grab holds when the local coordinates match within 1.0E-4 and the distance has grown
        // by exactly farther.
        assertEquals(grab.distance() + farther, now.distance(), 1.0E-4);
    }

    /**
     * Reads Steve's newest message without draining, so earlier entries stay in his list.
     */
    private static DisplaySyncMessage last() {
        List<DisplaySyncMessage> sent = TestGame.received("Steve");
        return sent.get(sent.size() - 1);
    }
}
