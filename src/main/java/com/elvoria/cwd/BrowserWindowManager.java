/*
 * Routes the local player's mouse, scroll, key and character input to in-world browser displays,
 * and drives the in-world editing of those displays through static state read and written on the
 * client thread. Each client tick finds the display hit by the player's view ray, advances any
 * running edit drag or held-button drag, and re-grabs the mouse while a display is hit or
 * keyboard-captured. The input handlers check controlsTarget, activeKeyboardTarget, editDrag and
 * pressedMouseTarget to decide whether an event goes to a browser, starts an edit, or is
 * swallowed. An event that reaches a browser is applied to it locally and then mirrored through
 * the sync object. The public int-returning methods forward to BrowserDisplayActions.
 */
package com.elvoria.cwd;

import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.core.DisplayVisibility;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public final class BrowserWindowManager {
    /**
     * Change in grab distance for each scroll unit while moving a display; a scroll of +1 at
     * distance 3.0 gives 3.35.
     */
    private static final double EDIT_SCROLL_DISTANCE_STEP = 0.35D;
    /**
     * Lower and upper bounds for the grab distance after scrolling, applied with Math.clamp in
     * handleEditDragScroll.
     */
    private static final double MIN_EDIT_DISTANCE = 0.75D;
    private static final double MAX_EDIT_DISTANCE = 16.0D;
    /**
     * Display that receives key and character events. setKeyboardTarget clears controlsTarget and
     * editDrag when this is set, so keyboard capture and edit mode never hold at once.
     */
    public static DisplayEntity activeKeyboardTarget;
    /**
     * Display whose edit controls are shown. While it is non-null, clicks become edit actions and
     * look tests include the resize margin.
     */
    public static DisplayEntity controlsTarget;
    /**
     * Nearest look hit, refreshed every tick and read by isTargeted.
     */
    private static DisplayEntity.Hit lastHit;
    /**
     * Running move, rotate or resize drag. updateEditDrag drops it whenever controlsTarget is null
     * or its entity is removed.
     */
    private static EditDrag editDrag;
    /**
     * NaN means no earlier raw sample, so the first move event only records a position and
     * computes no delta.
     */
    private static double lastRawMouseX = Double.NaN;
    private static double lastRawMouseY = Double.NaN;
    /**
     * Virtual cursor, in browser pixels, for the keyboard-captured display. It is moved by raw
     * mouse deltas and clamped to the page.
     */
    private static int capturedMouseX;
    private static int capturedMouseY;
    /**
     * Display that got a browser mouse press not yet released, paired with its button. The button
     * is -1 when no press is held.
     */
    private static DisplayEntity pressedMouseTarget;
    private static int pressedMouseButton = -1;
    /**
     * Last pixel position of the held press, reused for the release when the view has left the
     * display.
     */
    private static int pressedMouseX;
    private static int pressedMouseY;

    private BrowserWindowManager() {
    }

    /**
     * Persistence and audio tick before any early return, so they still run when no world is
     * loaded.
     */
    public static void clientTick() {
        DisplayPersistence.tick();
        BrowserAudioManager.tick();

        Minecraft minecraft = Minecraft.getInstance();
        // With no player or level, every target and drag is dropped and the sync is reset, so
        // nothing carries over into the next world.
        if (minecraft.player == null || minecraft.level == null) {
            activeKeyboardTarget = null;
            controlsTarget = null;
            lastHit = null;
            editDrag = null;
            pressedMouseTarget = null;
            pressedMouseButton = -1;
            CwdFabricClient.getSync().reset();
            return;
        }

        // Each queued press of the editor key toggles the controls, so two presses queued in one
        // tick cancel each other.
        while (CwdFabricClient.DISPLAY_EDITOR_KEY.consumeClick()) {
            toggleControlsForLookedBrowser();
        }
        // The keyboard key only enables capture. Capture is left through Escape in handleKeyPress
        // or through setKeyboardTarget(null).
        while (CwdFabricClient.DISPLAY_KEYBOARD_KEY.consumeClick()) {
            if (activeKeyboardTarget == null) {
                enableKeyboardTargetForLookedBrowser();
            }
        }

        // When controls are shown, the look test includes the resize margin, so edge handles
        // outside the page can be hit.
        lastHit = findLookHit(controlsTarget != null);
        updateEditDrag();

        // While the captured display is looked at with no controls shown, the virtual cursor snaps
        // to the look point. handleMouseMove then adds raw deltas from there.
        if (lastHit != null && controlsTarget == null && lastHit.entity() == activeKeyboardTarget) {
            capturedMouseX = lastHit.x();
            capturedMouseY = lastHit.y();
        }
        updatePressedMouseDrag();

        // A captured display that was removed elsewhere is released here, because handlers only
        // check isRemoved in some paths.
        if (activeKeyboardTarget != null && activeKeyboardTarget.isRemoved()) {
            activeKeyboardTarget = null;
        }

        // Whenever a display is hit or captured and no screen is open, a released mouse is grabbed
        // again.
        if ((lastHit != null || activeKeyboardTarget != null) && minecraft.screen == null && !minecraft.mouseHandler.isMouseGrabbed()) {
            minecraft.mouseHandler.grabMouse();
        }

        // The sync receives the current keyboard target, controls target and looked-at entity once
        // per tick.
        CwdFabricClient.getSync().tick(activeKeyboardTarget, controlsTarget, lastHit == null ? null : lastHit.entity());
    }

    public static void registerBrowserHandlers() {
        BrowserDisplayActions.registerPopupHandler();
        BrowserAudioManager.registerAudioHandler();
    }

    /**
     * Returns true when the click is consumed. The two release checks come first, so a release
     * reaches the drag or display it began on even after the view has moved.
     */
    public static boolean handleMouseButton(final MouseButtonInfo buttonInfo, final int action) {
        if (buttonInfo == null || Minecraft.getInstance().player == null || Minecraft.getInstance().screen != null) {
            return false;
        }
        // Releasing left ends the edit drag and saves the final transform once, rather than on
        // every tick of the drag.
        if (editDrag != null && buttonInfo.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_RELEASE) {
            DisplayPersistence.saveCurrent();
            editDrag = null;
            return true;
        }
        if (pressedMouseTarget != null && buttonInfo.button() == pressedMouseButton && action == GLFW.GLFW_RELEASE) {
            sendBrowserMouseRelease();
            return true;
        }

        DisplayEntity.Hit hit = findLookHit(controlsTarget != null);
        // A click that hits nothing is swallowed only while keyboard capture is active.
        if (hit == null) {
            return activeKeyboardTarget != null;
        }
        // In controls mode every click is consumed. Only a left press on the controls target acts:
        // browser buttons are checked first, then the resize, move, rotate and move-rotate
        // handles.
        if (controlsTarget != null) {
            if (hit.entity() != controlsTarget) {
                return true;
            }
            if (buttonInfo.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) {
                if (handleBrowserControl(hit)) {
                    return true;
                }
                if (hit.control() == DisplayEntity.Control.RESIZE) {
                    editDrag = createResizeDrag(hit);
                    return true;
                }
                if (hit.control() == DisplayEntity.Control.MOVE) {
                    editDrag = createEditDrag(hit, DisplayEntity.Control.MOVE);
                    return true;
                }
                if (hit.control() == DisplayEntity.Control.ROTATE) {
                    editDrag = createEditDrag(hit, DisplayEntity.Control.ROTATE);
                    return true;
                }
                if (hit.control() == DisplayEntity.Control.MOVE_ROTATE) {
                    editDrag = createEditDrag(hit, DisplayEntity.Control.MOVE_ROTATE);
                    return true;
                }
            }
            return true;
        }

        // On a locked display a press shows a message but returns false, so the click passes on to
        // the game.
        if (hit.entity().isInputLocked()) {
            if (action == GLFW.GLFW_PRESS) {
                message("Browser input is locked");
            }
            return false;
        }
        // Without INPUT permission the click is consumed but never reaches the browser.
        if (!CwdFabricClient.getSync().canLocal(hit.entity(), DisplayPermission.INPUT)) {
            if (action == GLFW.GLFW_PRESS) {
                message("You do not have input access");
            }
            return true;
        }
        // A press goes to the local browser, marks local URL authority, is mirrored to sync, and
        // is remembered so ticks can send drag moves and the release can find its target.
        if (action == GLFW.GLFW_PRESS) {
            hit.entity().getBrowser().sendMousePress(hit.x(), hit.y(), buttonInfo.button());
            CwdFabricClient.getSync().markLocalUrlAuthority(hit.entity());
            CwdFabricClient.getSync().sendMouse(hit.entity(), DisplayAction.MOUSE_PRESS, hit.x(), hit.y(), buttonInfo.button(), 0.0D);
            hit.entity().getBrowser().setFocus(true);
            pressedMouseTarget = hit.entity();
            pressedMouseButton = buttonInfo.button();
            pressedMouseX = hit.x();
            pressedMouseY = hit.y();
        } else if (action == GLFW.GLFW_RELEASE) {
            hit.entity().getBrowser().sendMouseRelease(hit.x(), hit.y(), buttonInfo.button());
            CwdFabricClient.getSync().sendMouse(hit.entity(), DisplayAction.MOUSE_RELEASE, hit.x(), hit.y(), buttonInfo.button(), 0.0D);
            hit.entity().getBrowser().setFocus(true);
            pressedMouseTarget = null;
            pressedMouseButton = -1;
        }
        return true;
    }

    /**
     * Scrolling first adjusts an active move drag. Otherwise it goes to a looked-at display only
     * when controls are hidden. Only the vertical wheel is forwarded, with 0 as the horizontal
     * amount.
     */
    public static boolean handleMouseScroll(double scrollY) {
        if (Minecraft.getInstance().screen != null) {
            return false;
        }
        if (handleEditDragScroll(scrollY)) {
            return true;
        }
        DisplayEntity.Hit hit = findLookHit(false);
        if (hit == null || controlsTarget != null) {
            return false;
        }
        if (hit.entity().isInputLocked()) {
            return false;
        }
        if (!CwdFabricClient.getSync().canLocal(hit.entity(), DisplayPermission.INPUT)) {
            return true;
        }
        hit.entity().getBrowser().sendMouseWheel(hit.x(), hit.y(), scrollY, 0);
        CwdFabricClient.getSync().sendMouse(hit.entity(), DisplayAction.MOUSE_WHEEL, hit.x(), hit.y(), 0, scrollY);
        return true;
    }

    /**
     * The editor key and keyboard key are checked before the capture test, so they work with no
     * target. Every other key needs an active keyboard target.
     */
    public static boolean handleKeyPress(KeyEvent event, int action) {
        if (Minecraft.getInstance().screen != null) {
            return false;
        }
        if (event != null && CwdFabricClient.DISPLAY_EDITOR_KEY.matches(event) && action == GLFW.GLFW_PRESS) {
            toggleControlsForLookedBrowser();
            return true;
        }
        if (event != null && CwdFabricClient.DISPLAY_KEYBOARD_KEY.matches(event) && action == GLFW.GLFW_PRESS && activeKeyboardTarget == null) {
            enableKeyboardTargetForLookedBrowser();
            return true;
        }

        if (activeKeyboardTarget == null || event == null) {
            return false;
        }
        // Escape releases capture before the lock and permission checks, so the player can always
        // leave keyboard mode.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            setKeyboardTarget(null);
            return true;
        }
        if (activeKeyboardTarget.isInputLocked()) {
            if (action == GLFW.GLFW_PRESS) {
                message("Browser input is locked");
            }
            return false;
        }
        if (!CwdFabricClient.getSync().canLocal(activeKeyboardTarget, DisplayPermission.INPUT)) {
            if (action == GLFW.GLFW_PRESS) {
                message("You do not have input access");
            }
            return true;
        }

        // PRESS and REPEAT both send a key press, so holding a key repeats in the browser. Only
        // presses mark URL authority.
        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
            activeKeyboardTarget.getBrowser().sendKeyPress(event.key(), event.scancode(), event.modifiers());
            CwdFabricClient.getSync().markLocalUrlAuthority(activeKeyboardTarget);
            CwdFabricClient.getSync().sendKey(activeKeyboardTarget, DisplayAction.KEY_PRESS, event.key(), event.scancode(), event.modifiers(), 0);
        } else if (action == GLFW.GLFW_RELEASE) {
            activeKeyboardTarget.getBrowser().sendKeyRelease(event.key(), event.scancode(), event.modifiers());
            CwdFabricClient.getSync().sendKey(activeKeyboardTarget, DisplayAction.KEY_RELEASE, event.key(), event.scancode(), event.modifiers(), 0);
        }
        activeKeyboardTarget.getBrowser().setFocus(true);
        return true;
    }

    /**
     * Turns raw cursor deltas into virtual cursor moves on the captured display and always returns
     * false, so the game still sees the movement. The raw position is stored on every path, so the
     * first delta after capture starts does not jump.
     */
    public static boolean handleMouseMove(double rawX, double rawY) {
        if (activeKeyboardTarget == null || activeKeyboardTarget.isRemoved() || controlsTarget != null) {
            lastRawMouseX = rawX;
            lastRawMouseY = rawY;
            return false;
        }

        if (Double.isNaN(lastRawMouseX) || Double.isNaN(lastRawMouseY)) {
            lastRawMouseX = rawX;
            lastRawMouseY = rawY;
            return false;
        }

        double dx = rawX - lastRawMouseX;
        double dy = rawY - lastRawMouseY;
        lastRawMouseX = rawX;
        lastRawMouseY = rawY;
        if (dx == 0.0D && dy == 0.0D) {
            return false;
        }

        // Deltas are rounded and then clamped. At (640, 360) on a 1280x720 page, dx 12.4 and dy
        // -3.6 give (652, 356), and x never leaves 0 to 1279.
        capturedMouseX = Math.clamp(capturedMouseX + (int) Math.round(dx), 0, activeKeyboardTarget.getBrowserPixelWidth() - 1);
        capturedMouseY = Math.clamp(capturedMouseY + (int) Math.round(dy), 0, activeKeyboardTarget.getBrowserPixelHeight() - 1);
        // The cursor still tracks while the display is locked or lacks permission; only the
        // sending is skipped.
        if (activeKeyboardTarget.isInputLocked()) {
            return false;
        }
        if (!CwdFabricClient.getSync().canLocal(activeKeyboardTarget, DisplayPermission.INPUT)) {
            return false;
        }
        activeKeyboardTarget.getBrowser().sendMouseMove(capturedMouseX, capturedMouseY);
        CwdFabricClient.getSync().sendMouse(activeKeyboardTarget, DisplayAction.MOUSE_MOVE, capturedMouseX, capturedMouseY, 0, 0.0D);
        return false;
    }

    public static boolean shouldRenderControls(DisplayEntity entity) {
        // The removal check hides the controls of a display that was discarded before
        // controlsTarget was cleared.
        return controlsTarget == entity && entity != null && !entity.isRemoved();
    }

    public static boolean isTargeted(DisplayEntity entity) {
        return lastHit != null && lastHit.entity() == entity;
    }

    public static boolean handleCharTyped(CharacterEvent event) {
        if (Minecraft.getInstance().screen != null) {
            return false;
        }
        // A codepoint of 0 is ignored, as is any character typed while no display is captured.
        if (activeKeyboardTarget == null || event == null || event.codepoint() == 0) {
            return false;
        }
        if (activeKeyboardTarget.isInputLocked()) {
            return false;
        }
        if (!CwdFabricClient.getSync().canLocal(activeKeyboardTarget, DisplayPermission.INPUT)) {
            return true;
        }
        // The local browser takes the codepoint as UTF-16 chars, while sync receives the full int.
        for (char chr : Character.toChars(event.codepoint())) {
            activeKeyboardTarget.getBrowser().sendKeyTyped(chr, 0);
        }
        // URL authority is marked before the event is mirrored, in the same order used for clicks
        // and key presses.
        CwdFabricClient.getSync().markLocalUrlAuthority(activeKeyboardTarget);
        CwdFabricClient.getSync().sendKey(activeKeyboardTarget, DisplayAction.KEY_TYPE, 0, 0, 0, event.codepoint());
        activeKeyboardTarget.getBrowser().setFocus(true);
        return true;
    }

    /**
     * The short overload creates a PUBLIC display.
     */
    public static int create(String url, double width, double height) {
        return BrowserDisplayActions.create(url, width, height, DisplayVisibility.PUBLIC);
    }

    public static int create(String url, double width, double height, DisplayVisibility visibility) {
        return BrowserDisplayActions.create(url, width, height, visibility);
    }

    /**
     * The remaining wrappers return BrowserDisplayActions' status value unchanged.
     */
    public static int moveTarget() {
        return BrowserDisplayActions.moveTarget();
    }

    public static int resizeTarget(double width, double height) {
        return BrowserDisplayActions.resizeTarget(width, height);
    }

    public static int setTargetUrl(String url) {
        return BrowserDisplayActions.setTargetUrl(url);
    }

    public static int removeTarget() {
        return BrowserDisplayActions.removeTarget();
    }

    public static int rotateTarget(double yaw, Double pitch) {
        return BrowserDisplayActions.rotateTarget(yaw, pitch);
    }

    public static int pinTarget() {
        return BrowserDisplayActions.pinTarget();
    }

    public static int unpinTarget() {
        return BrowserDisplayActions.unpinTarget();
    }

    public static int setTargetVisibility(DisplayVisibility visibility) {
        return BrowserDisplayActions.setTargetVisibility(visibility);
    }

    public static int grantTarget(UUID player, DisplayPermission permission) {
        return BrowserDisplayActions.grantTarget(player, permission);
    }

    public static int revokeTarget(UUID player, DisplayPermission permission) {
        return BrowserDisplayActions.revokeTarget(player, permission);
    }

    /**
     * Looking at nothing leaves capture off without a message. A locked display or missing INPUT
     * permission shows the reason instead.
     */
    private static void enableKeyboardTargetForLookedBrowser() {
        DisplayEntity.Hit hit = findLookHit(false);
        if (hit == null) {
            return;
        }
        if (hit.entity().isInputLocked()) {
            message("Browser input is locked");
            return;
        }
        if (!CwdFabricClient.getSync().canLocal(hit.entity(), DisplayPermission.INPUT)) {
            message("You do not have input access");
            return;
        }
        setKeyboardTarget(hit.entity());
    }

    /**
     * Enabling capture hides the controls, cancels any drag, focuses the browser and centres the
     * virtual cursor; a 1280x720 page starts at (640, 360). Passing null only clears the field and
     * shows a message.
     */
    public static void setKeyboardTarget(DisplayEntity entity) {
        activeKeyboardTarget = entity;
        if (entity != null) {
            controlsTarget = null;
            editDrag = null;
            entity.getBrowser().setFocus(true);
            capturedMouseX = entity.getBrowserPixelWidth() / 2;
            capturedMouseY = entity.getBrowserPixelHeight() / 2;
            message("Browser keyboard input enabled");
        } else {
            message("Browser keyboard input disabled");
        }
    }

    /**
     * Casts a ray from the player's eyes along the normalized view vector, tests every display in
     * the player's current level, and keeps the hit with the smallest distance. Returns null when
     * there is no player or nothing is hit.
     */
    static DisplayEntity.Hit findLookHit(boolean includeResizeMargin) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return null;
        }
        Vec3 origin = minecraft.player.getEyePosition();
        Vec3 direction = minecraft.player.getViewVector(1.0F).normalize();

        return CwdFabricClient.controller.streamDisplayEntities()
                .filter(entity -> entity.level() == minecraft.level)
                .map(entity -> entity.hit(origin, direction, includeResizeMargin))
                .filter(Objects::nonNull)
                .min(Comparator.comparingDouble(DisplayEntity.Hit::distance))
                .orElse(null);
    }

    static DisplayEntity.Hit findLookHit() {
        return findLookHit(false);
    }

    /**
     * A resize direction of 0 counts as +1. The fixed corner is opposite the grabbed edge, at plus
     * or minus half the width along right and at 0 or the full height along up from the plane
     * origin. With horizontal +1 and width 2.0, fixedLocalRight is -1.0. Vertical +1 anchors at 0,
     * and -1 anchors at the height.
     */
    private static EditDrag createResizeDrag(DisplayEntity.Hit hit) {
        DisplayEntity entity = hit.entity();
        Minecraft minecraft = Minecraft.getInstance();
        int horizontal = hit.resizeHorizontal() == 0 ? 1 : hit.resizeHorizontal();
        int vertical = hit.resizeVertical() == 0 ? 1 : hit.resizeVertical();
        double fixedLocalRight = -horizontal * entity.getDisplayWidth() / 2.0D;
        double fixedLocalUp = vertical > 0 ? 0.0D : entity.getDisplayHeight();
        Vec3 fixedCorner = entity.getPlaneOrigin()
                .add(entity.getPlaneRight().scale(fixedLocalRight))
                .add(entity.getPlaneUp().scale(fixedLocalUp));
        return new EditDrag(entity, DisplayEntity.Control.RESIZE, hit.distance(), hit.localRight(), hit.localUp(),
                fixedCorner, horizontal, vertical, entity.getDisplayWidth(), entity.getDisplayHeight(),
                entity.getYRot(), entity.getXRot(), minecraft.player == null ? 0.0F : minecraft.player.getYRot());
    }

    /**
     * Move and rotate drags keep the hit distance and the grabbed point's local offset, so that
     * point stays under the crosshair. The resize fields are left at zero and null.
     */
    private static EditDrag createEditDrag(DisplayEntity.Hit hit, DisplayEntity.Control control) {
        Minecraft minecraft = Minecraft.getInstance();
        return new EditDrag(hit.entity(), control, hit.distance(), hit.localRight(), hit.localUp(), null, 0, 0, 0.0D, 0.0D,
                hit.entity().getYRot(), hit.entity().getXRot(), minecraft.player == null ? 0.0F : minecraft.player.getYRot());
    }

    /**
     * Each tick while a button is held, the look point on the same display is sent as a mouse
     * move, so the drag follows the view. Looking away sends nothing and keeps the last position.
     */
    private static void updatePressedMouseDrag() {
        if (pressedMouseTarget == null
                || pressedMouseTarget.isRemoved()
                || !CwdFabricClient.getSync().canLocal(pressedMouseTarget, DisplayPermission.INPUT)) {
            return;
        }
        if (pressedMouseTarget.isInputLocked()) {
            return;
        }

        DisplayEntity.Hit hit = findLookHit(false);
        if (hit == null || hit.entity() != pressedMouseTarget) {
            return;
        }

        pressedMouseX = hit.x();
        pressedMouseY = hit.y();
        pressedMouseTarget.getBrowser().sendMouseMove(pressedMouseX, pressedMouseY);
        CwdFabricClient.getSync().sendMouse(
                pressedMouseTarget, DisplayAction.MOUSE_MOVE,
                pressedMouseX, pressedMouseY, 0, 0.0D);
    }

    /**
     * The target and button are copied first because the record is cleared at the end on every
     * path. The position is refreshed only if the view is still on that display.
     */
    private static void sendBrowserMouseRelease() {
        DisplayEntity entity = pressedMouseTarget;
        int button = pressedMouseButton;
        if (entity == null || entity.isRemoved()) {
            pressedMouseTarget = null;
            pressedMouseButton = -1;
            return;
        }

        DisplayEntity.Hit hit = findLookHit(false);
        if (hit != null && hit.entity() == entity) {
            pressedMouseX = hit.x();
            pressedMouseY = hit.y();
        }

        if (!entity.isInputLocked()) {
            entity.getBrowser().sendMouseRelease(pressedMouseX, pressedMouseY, button);
        }
        if (!entity.isInputLocked() && CwdFabricClient.getSync().canLocal(entity, DisplayPermission.INPUT)) {
            CwdFabricClient.getSync().sendMouse(
                    entity, DisplayAction.MOUSE_RELEASE,
                    pressedMouseX, pressedMouseY, button, 0.0D);
        }
        if (!entity.isInputLocked()) {
            entity.getBrowser().setFocus(true);
        }
        pressedMouseTarget = null;
        pressedMouseButton = -1;
    }

    /**
     * Runs every tick and again after a distance scroll. MOVE puts the grabbed point at the stored
     * distance along the view ray. With distance 3, localRight 0.5 and localUp 0.2, the origin is
     * eye + 3·dir − 0.5·right − 0.2·up.
     */
    private static void updateEditDrag() {
        if (editDrag == null || editDrag.entity().isRemoved() || controlsTarget == null) {
            editDrag = null;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 direction = minecraft.player.getViewVector(1.0F).normalize();

        if (editDrag.control() == DisplayEntity.Control.MOVE) {
            if (!CwdFabricClient.getSync().canLocal(editDrag.entity(), DisplayPermission.MOVE)) {
                editDrag = null;
                message("You do not have move access");
                return;
            }
            Vec3 targetPoint = eye.add(direction.scale(editDrag.distance()));
            Vec3 newOrigin = targetPoint
                    .subtract(editDrag.entity().getPlaneRight().scale(editDrag.localRight()))
                    .subtract(editDrag.entity().getPlaneUp().scale(editDrag.localUp()));
            editDrag.entity().setPos(newOrigin.x, newOrigin.y, newOrigin.z);
            editDrag.entity().refreshPinFromCurrentTransform();
            CwdFabricClient.getSync().sendState(editDrag.entity(), DisplayAction.UPSERT);
            return;
        }

        if (editDrag.control() == DisplayEntity.Control.ROTATE || editDrag.control() == DisplayEntity.Control.MOVE_ROTATE) {
            if (!CwdFabricClient.getSync().canLocal(editDrag.entity(), DisplayPermission.MOVE)) {
                editDrag = null;
                message("You do not have move access");
                return;
            }
            // MOVE_ROTATE adds the wrapped change in player yaw to the start yaw; with a start yaw
            // of 90 and the player turning from 10 to 40, yaw becomes 120. ROTATE sets player yaw
            // + 180 so the display faces the player.
            float yaw = editDrag.control() == DisplayEntity.Control.MOVE_ROTATE
                    ? editDrag.startYaw() + Mth.wrapDegrees(minecraft.player.getYRot() - editDrag.startPlayerYaw())
                    : minecraft.player.getYRot() + 180.0F;
            // Pitch is the negated player pitch within ±80. Shift snaps both angles to 45 degrees,
            // and pitch is clamped again because -80 would snap to -90.
            float pitch = -Mth.clamp(minecraft.player.getXRot(), -80.0F, 80.0F);
            if (isShiftDown()) {
                yaw = snapToStep(yaw, 45.0F);
                pitch = Mth.clamp(snapToStep(pitch, 45.0F), -80.0F, 80.0F);
            }
            editDrag.entity().setYRot(yaw);
            editDrag.entity().setXRot(pitch);
            // The move happens after the rotation, so the stored offsets are applied along the new
            // plane axes.
            if (editDrag.control() == DisplayEntity.Control.MOVE_ROTATE) {
                Vec3 targetPoint = eye.add(direction.scale(editDrag.distance()));
                Vec3 newOrigin = targetPoint
                        .subtract(editDrag.entity().getPlaneRight().scale(editDrag.localRight()))
                        .subtract(editDrag.entity().getPlaneUp().scale(editDrag.localUp()));
                editDrag.entity().setPos(newOrigin.x, newOrigin.y, newOrigin.z);
            }
            editDrag.entity().refreshPinFromCurrentTransform();
            CwdFabricClient.getSync().sendState(editDrag.entity(), DisplayAction.UPSERT);
            return;
        }

        if (editDrag.control() != DisplayEntity.Control.RESIZE) {
            return;
        }
        if (!CwdFabricClient.getSync().canLocal(editDrag.entity(), DisplayPermission.MOVE)) {
            editDrag = null;
            message("You do not have move access");
            return;
        }

        // The view ray is projected onto the display plane up to 64 units away. A miss leaves the
        // size unchanged for this tick.
        DisplayEntity.PlanePoint point = editDrag.entity().projectToPlane(eye, direction, 64.0D);
        if (point == null) {
            return;
        }
        resizeFromAnchoredCorner(point);
        editDrag.entity().refreshPinFromCurrentTransform();
        CwdFabricClient.getSync().sendState(editDrag.entity(), DisplayAction.UPSERT);
    }

    /**
     * Only MOVE and MOVE_ROTATE drags use the wheel. A scroll of +1 at 16.0 stays at 16.0 after
     * clamping, and updateEditDrag runs at once so the new distance shows immediately.
     */
    private static boolean handleEditDragScroll(double scrollY) {
        if (editDrag == null || controlsTarget == null) {
            return false;
        }
        if (editDrag.control() != DisplayEntity.Control.MOVE && editDrag.control() != DisplayEntity.Control.MOVE_ROTATE) {
            return false;
        }
        if (!CwdFabricClient.getSync().canLocal(editDrag.entity(), DisplayPermission.MOVE)) {
            editDrag = null;
            message("You do not have move access");
            return true;
        }
        double distance = Math.clamp(
                editDrag.distance() + scrollY * EDIT_SCROLL_DISTANCE_STEP,
                MIN_EDIT_DISTANCE,
                MAX_EDIT_DISTANCE);
        editDrag = editDrag.withDistance(distance);
        updateEditDrag();
        return true;
    }

    /**
     * Measures from the corner fixed at drag start to the dragged point along the current plane
     * axes. The direction signs make outward drags grow the display, and each side is at least
     * 0.25. With horizontal and vertical +1 and a point 1.8 right of and 1.2 above the corner, the
     * size becomes 1.8 by 1.2. The new origin is the corner plus 0.9·right, so the anchored corner
     * stays put.
     */
    private static void resizeFromAnchoredCorner(DisplayEntity.PlanePoint draggedPoint) {
        DisplayEntity entity = editDrag.entity();
        Vec3 fixedCorner = editDrag.fixedCorner();
        if (fixedCorner == null) {
            return;
        }

        Vec3 draggedWorld = entity.getPlaneOrigin()
                .add(entity.getPlaneRight().scale(draggedPoint.localRight()))
                .add(entity.getPlaneUp().scale(draggedPoint.localUp()));
        Vec3 delta = draggedWorld.subtract(fixedCorner);
        double projectedWidth = delta.dot(entity.getPlaneRight()) * editDrag.resizeHorizontal();
        double projectedHeight = delta.dot(entity.getPlaneUp()) * editDrag.resizeVertical();
        double width = Math.max(0.25D, projectedWidth);
        double height = Math.max(0.25D, projectedHeight);
        double fixedLocalRight = -editDrag.resizeHorizontal() * width / 2.0D;
        double fixedLocalUp = editDrag.resizeVertical() > 0 ? 0.0D : height;
        Vec3 newOrigin = fixedCorner
                .subtract(entity.getPlaneRight().scale(fixedLocalRight))
                .subtract(entity.getPlaneUp().scale(fixedLocalUp));
        entity.setDisplaySize(width, height);
        entity.setPos(newOrigin.x, newOrigin.y, newOrigin.z);
    }

    /**
     * Any toggle cancels the current drag. Looking at nothing, or at the display already shown,
     * hides the controls. Looking at another display shows its controls and ends keyboard capture.
     */
    private static void toggleControlsForLookedBrowser() {
        editDrag = null;
        DisplayEntity.Hit hit = findLookHit(true);
        if (hit == null) {
            controlsTarget = null;
            message("Browser controls hidden");
        } else if (controlsTarget == hit.entity()) {
            controlsTarget = null;
            message("Browser controls hidden");
        } else {
            controlsTarget = hit.entity();
            setKeyboardTarget(null);
            message("Browser controls shown");
        }
    }

    /**
     * Returns true for every recognized button, even when permission is missing, so the click
     * never falls through to the move or resize handles. Back and forward are mirrored even when
     * the local browser cannot navigate.
     */
    private static boolean handleBrowserControl(DisplayEntity.Hit hit) {
        if (hit.control() == DisplayEntity.Control.BACK) {
            if (!CwdFabricClient.getSync().canLocal(hit.entity(), DisplayPermission.CONTENT)) {
                message("You do not have content access");
                return true;
            }
            if (hit.entity().getBrowser().canGoBack()) {
                hit.entity().getBrowser().goBack();
            }
            CwdFabricClient.getSync().markLocalUrlAuthority(hit.entity());
            CwdFabricClient.getSync().sendSimple(hit.entity(), DisplayAction.BACK);
            return true;
        }
        if (hit.control() == DisplayEntity.Control.FORWARD) {
            if (!CwdFabricClient.getSync().canLocal(hit.entity(), DisplayPermission.CONTENT)) {
                message("You do not have content access");
                return true;
            }
            if (hit.entity().getBrowser().canGoForward()) {
                hit.entity().getBrowser().goForward();
            }
            CwdFabricClient.getSync().markLocalUrlAuthority(hit.entity());
            CwdFabricClient.getSync().sendSimple(hit.entity(), DisplayAction.FORWARD);
            return true;
        }
        if (hit.control() == DisplayEntity.Control.RELOAD) {
            if (!CwdFabricClient.getSync().canLocal(hit.entity(), DisplayPermission.CONTENT)) {
                message("You do not have content access");
                return true;
            }
            hit.entity().getBrowser().reload();
            CwdFabricClient.getSync().sendSimple(hit.entity(), DisplayAction.RELOAD);
            return true;
        }
        if (hit.control() == DisplayEntity.Control.PIN) {
            togglePin(hit.entity());
            return true;
        }
        if (hit.control() == DisplayEntity.Control.OVERLAY) {
            toggleRenderOnTop(hit.entity());
            return true;
        }
        if (hit.control() == DisplayEntity.Control.BRIGHT) {
            toggleFullBright(hit.entity());
            return true;
        }
        if (hit.control() == DisplayEntity.Control.INPUT_LOCK) {
            toggleInputLocked(hit.entity());
            return true;
        }
        if (hit.control() == DisplayEntity.Control.SPATIAL_AUDIO) {
            toggleSpatialAudio(hit.entity());
            return true;
        }
        if (hit.control() == DisplayEntity.Control.CLOSE) {
            closeEntity(hit.entity());
            return true;
        }
        return false;
    }

    /**
     * Pinning needs MOVE permission, while the other toggles below need CONTENT. Each toggle
     * mirrors the new state, saves, and reports the result.
     */
    private static void togglePin(DisplayEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (entity == null || minecraft.player == null) {
            return;
        }
        if (!CwdFabricClient.getSync().canLocal(entity, DisplayPermission.MOVE)) {
            message("You do not have move access");
            return;
        }
        if (entity.isPinnedToPlayer()) {
            entity.unpinFromPlayer();
            message("Unpinned browser window");
        } else {
            entity.pinToPlayer(minecraft.player);
            message("Pinned browser window to player");
        }
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
    }

    private static void toggleRenderOnTop(DisplayEntity entity) {
        if (entity == null) {
            return;
        }
        if (!CwdFabricClient.getSync().canLocal(entity, DisplayPermission.CONTENT)) {
            message("You do not have content access");
            return;
        }
        entity.setRenderOnTop(!entity.shouldRenderOnTop());
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        message(entity.shouldRenderOnTop() ? "Browser renders on top" : "Browser renders normally");
    }

    private static void toggleFullBright(DisplayEntity entity) {
        if (entity == null) {
            return;
        }
        if (!CwdFabricClient.getSync().canLocal(entity, DisplayPermission.CONTENT)) {
            message("You do not have content access");
            return;
        }
        entity.setFullBright(!entity.isFullBright());
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        message(entity.isFullBright() ? "Browser full brightness enabled" : "Browser full brightness disabled");
    }

    /**
     * Locking also ends keyboard capture and any held press on that display, so no later input
     * reaches it through those paths.
     */
    private static void toggleInputLocked(DisplayEntity entity) {
        if (entity == null) {
            return;
        }
        if (!CwdFabricClient.getSync().canLocal(entity, DisplayPermission.CONTENT)) {
            message("You do not have content access");
            return;
        }
        entity.setInputLocked(!entity.isInputLocked());
        if (entity.isInputLocked()) {
            if (entity == activeKeyboardTarget) {
                setKeyboardTarget(null);
            }
            if (entity == pressedMouseTarget) {
                pressedMouseTarget = null;
                pressedMouseButton = -1;
            }
        }
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        message(entity.isInputLocked() ? "Browser input locked" : "Browser input unlocked");
    }

    private static void toggleSpatialAudio(DisplayEntity entity) {
        if (entity == null) {
            return;
        }
        if (!CwdFabricClient.getSync().canLocal(entity, DisplayPermission.CONTENT)) {
            message("You do not have content access");
            return;
        }
        // Turning spatial audio on is refused while audio capture is disabled. Turning it off is
        // always allowed.
        if (!entity.isSpatialAudio() && !BrowserAudioManager.isCaptureEnabled()) {
            message("Browser spatial audio is disabled: CEF audio capture is unstable");
            return;
        }
        entity.setSpatialAudio(!entity.isSpatialAudio());
        BrowserAudioManager.updateCaptureState(entity);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        message(entity.isSpatialAudio() ? "Browser spatial audio enabled" : "Browser spatial audio disabled");
    }

    /**
     * Only the local owner may remove a display. Every reference is cleared before discard, and
     * REMOVE is sent while the entity is still intact.
     */
    static void closeEntity(DisplayEntity entity) {
        if (entity == null || entity.isRemoved()) {
            return;
        }
        if (!CwdFabricClient.getSync().isLocalOwner(entity)) {
            message("Only the owner can remove this browser");
            return;
        }
        if (entity == activeKeyboardTarget) {
            setKeyboardTarget(null);
        }
        if (entity == controlsTarget) {
            controlsTarget = null;
        }
        if (entity == pressedMouseTarget) {
            pressedMouseTarget = null;
            pressedMouseButton = -1;
        }
        if (editDrag != null && editDrag.entity() == entity) {
            editDrag = null;
        }
        CwdFabricClient.getSync().sendState(entity, DisplayAction.REMOVE);
        entity.discard();
        DisplayPersistence.saveCurrent();
        message("Removed browser window");
    }

    /**
     * Rounds to the nearest multiple of step; 100 with a step of 45 gives 2.22, which rounds to 2
     * and returns 90.
     */
    private static float snapToStep(float value, float step) {
        return Math.round(value / step) * step;
    }

    /**
     * Polls GLFW directly for either Shift key at the moment of the call.
     */
    private static boolean isShiftDown() {
        long window = Minecraft.getInstance().getWindow().handle();
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    /**
     * Shown as an overlay message with a fixed prefix. Nothing is shown when there is no player.
     */
    static void message(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.literal("[CWD] " + text));
        }
    }

    /**
     * Snapshot taken when a drag starts. During the drag only distance changes, through
     * withDistance, and the other fields keep their start values.
     */
    private record EditDrag(
            DisplayEntity entity,
            DisplayEntity.Control control,
            double distance,
            double localRight,
            double localUp,
            Vec3 fixedCorner,
            int resizeHorizontal,
            int resizeVertical,
            double startWidth,
            double startHeight,
            float startYaw,
            float startPitch,
            float startPlayerYaw
    ) {
        /**
         * Copies every other field unchanged, so the fixed corner and start angles survive
         * distance changes.
         */
        private EditDrag withDistance(double distance) {
            return new EditDrag(entity, control, distance, localRight, localUp, fixedCorner, resizeHorizontal,
                    resizeVertical, startWidth, startHeight, startYaw, startPitch, startPlayerYaw);
        }
    }
}
