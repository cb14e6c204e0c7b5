/*
 * Client-side actions that create, move, resize, rotate, pin, unpin, retarget, remove and change
 * access for in-world browser display entities, plus a CEF popup handler that turns browser popups
 * into new displays. Most target actions follow one path: getTarget resolves the entity, an owner
 * or permission check runs through the sync object, the entity is changed, the change is sent (an
 * UPSERT, a URL or an access message), DisplayPersistence.saveCurrent writes it to disk, and a
 * chat message reports the result. Public methods return 1 on success and 0 when a check fails.
 * Popups share a static placement counter so successive ones fan out around the player.
 */
package com.elvoria.cwd;

import com.cinemamod.mcef.MCEF;
import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.core.DisplayVisibility;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLifeSpanHandlerAdapter;

final class BrowserDisplayActions {
    /**
     * Distance from the player's eye to each popup's centre.
     */
    private static final double POPUP_RADIUS = 3.0;
    /**
     * Eight steps of 45 degrees make a full turn, so the ninth popup (index 8) takes the same
     * direction as the first.
     */
    private static final double POPUP_ANGLE_STEP = 45.0;
    /**
     * Set on the first call so repeated registration requests neither add the handler twice nor
     * schedule a second init callback.
     */
    private static boolean popupHandlerRegistered;
    /**
     * Increases by one for each popup, so each new popup is turned a further 45 degrees around the
     * player.
     */
    private static int nextPopupPlacementIndex;
    private static CefLifeSpanHandlerAdapter popupHandler;

    private BrowserDisplayActions() {
    }

    /**
     * The flag is set before installation, so if MCEF init is still pending a second call does
     * nothing; if init reports failure, the handler is not installed and later calls do not retry.
     */
    static void registerPopupHandler() {
        if (popupHandlerRegistered) {
            return;
        }
        popupHandlerRegistered = true;
        if (MCEF.isInitialized()) {
            installPopupHandler();
        } else {
            MCEF.scheduleForInit(success -> {
                if (success) {
                    installPopupHandler();
                }
            });
        }
    }

    private static void installPopupHandler() {
        // One handler instance is created lazily and reused for every install.
        if (popupHandler == null) {
            popupHandler = new CefLifeSpanHandlerAdapter() {
                @Override
                public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String targetUrl, String targetFrameName) {
                    // Returning true tells CEF not to open its own popup window. Instead a 2.0 by
                    // 1.125 display (a 16:9 ratio, 2 / 1.125 ≈ 1.78) is queued through
                    // minecraft.execute, so it is built on the client's main thread.
                    Minecraft minecraft = Minecraft.getInstance();
                    // Returning false leaves a popup with no URL, or one opened outside a world,
                    // to CEF's default handling.
                    if (targetUrl == null || targetUrl.isBlank() || minecraft.level == null || minecraft.player == null) {
                        return false;
                    }
                    minecraft.execute(() -> createAroundPlayer(targetUrl, 2.0, 1.125));
                    return true;
                }
            };
        }
        MCEF.getClient().getHandle().addLifeSpanHandler(popupHandler);
    }

    /**
     * The new display is owned by the local player and is public unless PRIVATE is requested.
     * Returns 0 without side effects when there is no level or player.
     */
    static int create(String url, double width, double height, DisplayVisibility visibility) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return 0;
        }
        DisplayEntity entity = new DisplayEntity(CwdFabricClient.DISPLAY_ENTITY_TYPE, minecraft.level);
        entity.setAccess(visibility == DisplayVisibility.PRIVATE
                ? DisplayAccess.privateFor(minecraft.player.getUUID())
                : DisplayAccess.publicFor(minecraft.player.getUUID()));
        // The size must be set before placeInFront, because placement lowers the display by half
        // its height.
        entity.setDisplaySize(width, height);
        entity.setUrl(url);
        placeInFront(entity);
        CwdFabricClient.controller.addEntity(entity);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message(visibility == DisplayVisibility.PRIVATE ? "Created private browser window" : "Created browser window");
        return 1;
    }

    /**
     * controlsTarget only has to exist; the window that is moved is whatever getTarget resolves,
     * which can be a looked-at window instead of the controls target.
     */
    static int moveTarget() {
        if (BrowserWindowManager.controlsTarget == null) {
            BrowserWindowManager.message("Show controls for a browser first");
            return 0;
        }
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!canEdit(entity, DisplayPermission.MOVE)) {
            return 0;
        }
        placeInFront(entity);
        // Recomputes the pin data from the new position and rotation before the state is sent and
        // saved.
        entity.refreshPinFromCurrentTransform();
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message("Moved browser window");
        return 1;
    }

    /**
     * Resizing needs the MOVE permission, not a separate one. The position is kept, so the display
     * is not re-centred on the view line as placeInFront does.
     */
    static int resizeTarget(double width, double height) {
        if (BrowserWindowManager.controlsTarget == null) {
            BrowserWindowManager.message("Show controls for a browser first");
            return 0;
        }
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!canEdit(entity, DisplayPermission.MOVE)) {
            return 0;
        }
        entity.setDisplaySize(width, height);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message("Resized browser window");
        return 1;
    }

    /**
     * Unlike move and resize, this does not require a controls target, checks CONTENT instead of
     * MOVE, and sends only the URL rather than a full state upsert.
     */
    static int setTargetUrl(String url) {
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!canEdit(entity, DisplayPermission.CONTENT)) {
            return 0;
        }
        entity.setUrl(url);
        // The URL is marked as locally set, and URL sync is held back for 4 ticks (200 ms) so an
        // echo of an older URL does not overwrite it.
        CwdFabricClient.getSync().markLocalUrlAuthority(entity);
        CwdFabricClient.getSync().suppressUrlSync(entity, 4L);
        CwdFabricClient.getSync().sendUrl(entity);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message("Changed browser URL");
        return 1;
    }

    /**
     * Removal is limited to the owner; granted permissions do not allow it. Teardown, including
     * any saving, is left to closeEntity.
     */
    static int removeTarget() {
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!CwdFabricClient.getSync().isLocalOwner(entity)) {
            BrowserWindowManager.message("Only the owner can remove this browser");
            return 0;
        }
        BrowserWindowManager.closeEntity(entity);
        return 1;
    }

    /**
     * Yaw is applied unclamped. Pitch is optional and clamped to ±80 degrees, so a requested pitch
     * of 95 becomes 80; a null pitch keeps the current one.
     */
    static int rotateTarget(double yaw, Double pitch) {
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!canEdit(entity, DisplayPermission.MOVE)) {
            return 0;
        }
        entity.setYRot((float) yaw);
        if (pitch != null) {
            entity.setXRot(Mth.clamp(pitch.floatValue(), -80.0F, 80.0F));
        }
        entity.refreshPinFromCurrentTransform();
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message("Rotated browser window");
        return 1;
    }

    /**
     * A local player is required because the display is pinned to that player.
     */
    static int pinTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return 0;
        }
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!canEdit(entity, DisplayPermission.MOVE)) {
            return 0;
        }
        entity.pinToPlayer(minecraft.player);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message("Pinned browser window to player");
        return 1;
    }

    static int unpinTarget() {
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!canEdit(entity, DisplayPermission.MOVE)) {
            return 0;
        }
        entity.unpinFromPlayer();
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message("Unpinned browser window");
        return 1;
    }

    /**
     * Priority: the window under the crosshair, then the controls target, then the keyboard
     * target. The last two are skipped once removed. When all three fail, the player is told to
     * look at a window and null is returned.
     */
    private static DisplayEntity getTarget() {
        DisplayEntity.Hit hit = BrowserWindowManager.findLookHit();
        if (hit != null) {
            return hit.entity();
        }
        if (BrowserWindowManager.controlsTarget != null && !BrowserWindowManager.controlsTarget.isRemoved()) {
            return BrowserWindowManager.controlsTarget;
        }
        if (BrowserWindowManager.activeKeyboardTarget != null && !BrowserWindowManager.activeKeyboardTarget.isRemoved()) {
            return BrowserWindowManager.activeKeyboardTarget;
        }
        BrowserWindowManager.message("Look at a browser window first");
        return null;
    }

    /**
     * Popup displays are always public and owned by the local player. Unlike create, they are
     * placed on a circle around the player rather than straight ahead.
     */
    private static void createAroundPlayer(String url, double width, double height) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        DisplayEntity entity = new DisplayEntity(CwdFabricClient.DISPLAY_ENTITY_TYPE, minecraft.level);
        entity.setAccess(DisplayAccess.publicFor(minecraft.player.getUUID()));
        entity.setDisplaySize(width, height);
        entity.setUrl(url);
        placeAroundPlayer(entity, nextPopupPlacementIndex++);
        CwdFabricClient.controller.addEntity(entity);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message("Opened browser popup");
    }

    /**
     * Only visibility changes; owner and grants carry over through withVisibility. The access
     * message goes out before the state upsert.
     */
    static int setTargetVisibility(DisplayVisibility visibility) {
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (!CwdFabricClient.getSync().isLocalOwner(entity)) {
            BrowserWindowManager.message("Only the owner can change access");
            return 0;
        }
        entity.setAccess(entity.getAccess().withVisibility(visibility));
        CwdFabricClient.getSync().sendAccess(entity);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message(visibility == DisplayVisibility.PRIVATE ? "Browser is private" : "Browser is public");
        return 1;
    }

    /**
     * A null permission grants every permission. The target is resolved before the player is
     * checked, so with no target the look-at message is shown rather than "Unknown player!".
     */
    static int grantTarget(UUID playerId, DisplayPermission permission) {
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (playerId == null) {
            BrowserWindowManager.message("Unknown player!");
            return 0;
        }
        if (!CwdFabricClient.getSync().isLocalOwner(entity)) {
            BrowserWindowManager.message("Only the owner can change access");
            return 0;
        }
        entity.setAccess(permission == null ? entity.getAccess().grantAll(playerId) : entity.getAccess().grant(playerId, permission));
        CwdFabricClient.getSync().sendAccess(entity);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message(permission == null ? "Granted all access" : "Granted " + permission.name().toLowerCase() + " access");
        return 1;
    }

    /**
     * Mirrors grantTarget: a null permission revokes everything the player holds, and only the
     * owner may revoke.
     */
    static int revokeTarget(UUID playerId, DisplayPermission permission) {
        DisplayEntity entity = getTarget();
        if (entity == null) {
            return 0;
        }
        if (playerId == null) {
            BrowserWindowManager.message("Unknown player!");
            return 0;
        }
        if (!CwdFabricClient.getSync().isLocalOwner(entity)) {
            BrowserWindowManager.message("Only the owner can change access");
            return 0;
        }
        entity.setAccess(permission == null ? entity.getAccess().revokeAll(playerId) : entity.getAccess().revoke(playerId, permission));
        CwdFabricClient.getSync().sendAccess(entity);
        CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
        DisplayPersistence.saveCurrent();
        BrowserWindowManager.message(permission == null ? "Revoked all access" : "Revoked " + permission.name().toLowerCase() + " access");
        return 1;
    }

    /**
     * On denial the player sees the permission's lowercase name, for example "You do not have move
     * access".
     */
    private static boolean canEdit(DisplayEntity entity, DisplayPermission permission) {
        if (CwdFabricClient.getSync().canLocal(entity, permission)) {
            return true;
        }
        BrowserWindowManager.message("You do not have " + permission.name().toLowerCase() + " access");
        return false;
    }

    /**
     * The display is centred 3 blocks along the view vector, lowered by half its height (0.5625
     * for a height of 1.125). It is turned by yaw + 180 so it faces the player, and its pitch is
     * reset to level.
     */
    private static void placeInFront(DisplayEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 look = minecraft.player.getViewVector(1.0F).normalize();
        Vec3 center = eye.add(look.scale(3.0)).subtract(0.0, entity.getDisplayHeight() / 2.0, 0.0);
        entity.setPos(center.x, center.y, center.z);
        entity.setYRot(minecraft.player.getYRot() + 180.0F);
        entity.setXRot(0.0F);
    }

    /**
     * The view vector is flattened to the horizontal plane, and a perpendicular vector is made
     * from it. Index i turns the direction i × 45 degrees from forward toward that perpendicular.
     * Index 0 is straight ahead, index 1 is halfway to the side, and index 2 is fully to the side.
     */
    private static void placeAroundPlayer(DisplayEntity entity, int placementIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 look = minecraft.player.getViewVector(1.0F);
        Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves almost no horizontal component, so the direction
        // comes from the player's yaw alone.
        if (horizontalLook.lengthSqr() < 0.00001) {
            Vec3 fallbackLook = Vec3.directionFromRotation(0.0F, minecraft.player.getYRot());
            horizontalLook = new Vec3(fallbackLook.x, 0.0, fallbackLook.z);
        }
        horizontalLook = horizontalLook.normalize();
        Vec3 horizontalRight = new Vec3(-horizontalLook.z, 0.0, horizontalLook.x);
        double angle = Math.toRadians(placementIndex * POPUP_ANGLE_STEP);
        Vec3 direction = horizontalLook.scale(Math.cos(angle))
                .add(horizontalRight.scale(Math.sin(angle)))
                .normalize();
        Vec3 center = eye.add(direction.scale(POPUP_RADIUS)).subtract(0.0, entity.getDisplayHeight() / 2.0, 0.0);
        entity.setPos(center.x, center.y, center.z);
        // atan2(x, -z) gives the yaw that faces the display back toward the eye. For index 0 this
        // matches placeInFront's player yaw + 180.
        entity.setYRot((float) Math.toDegrees(Math.atan2(direction.x, -direction.z)));
        entity.setXRot(0.0F);
    }
}
