/*
 * Gives callers one object that builds a single DisplayClientSyncService from the given platform
 * and network and forwards every call to it unchanged, with no checks or state of its own. Callers
 * call tick regularly, pass incoming messages to applyRemote and use the send methods after local
 * changes. reset clears the service's ownership, window and throttle state.
 */
package com.elvoria.cwd.sync;

import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayPermission;

public final class BrowserSyncManager {
    private final DisplayClientSyncService service;

    /**
     * The service is created once here and kept for the manager's whole lifetime, so its owner
     * map, expiry windows and throttle ticks carry across calls until reset.
     */
    public BrowserSyncManager(DisplaySyncPlatform platform, DisplaySyncNetwork network) {
        this.service = new DisplayClientSyncService(platform, network);
    }

    public void reset() {
        service.reset();
    }

    /**
     * Any of the three targets may be null. The service only uses the non-null targets that are
     * not sync-removed for media sync, while its URL pass walks every display the platform
     * reports.
     */
    public void tick(SyncedBrowserDisplay activeKeyboardTarget,
                     SyncedBrowserDisplay controlsTarget,
                     SyncedBrowserDisplay lastHitTarget) {
        service.tick(activeKeyboardTarget, controlsTarget, lastHitTarget);
    }

    public void applyRemote(DisplaySyncMessage message) {
        service.applyRemote(message);
    }

    public void sendState(SyncedBrowserDisplay display, DisplayAction action) {
        service.sendState(display, action);
    }

    public void sendMouse(SyncedBrowserDisplay display,
                          DisplayAction action,
                          int x,
                          int y,
                          int button,
                          double scrollY) {
        service.sendMouse(display, action, x, y, button, scrollY);
    }

    public void sendKey(SyncedBrowserDisplay display,
                        DisplayAction action,
                        int key,
                        int scancode,
                        int modifiers,
                        int codepoint) {
        service.sendKey(display, action, key, scancode, modifiers, codepoint);
    }

    public void sendSimple(SyncedBrowserDisplay display, DisplayAction action) {
        service.sendSimple(display, action);
    }

    public void sendUrl(SyncedBrowserDisplay display) {
        service.sendUrl(display);
    }

    public void sendAccess(SyncedBrowserDisplay display) {
        service.sendAccess(display);
    }

    public void markLocalUrlAuthority(SyncedBrowserDisplay display) {
        service.markLocalUrlAuthority(display);
    }

    public void claimLocalOwnership(SyncedBrowserDisplay display) {
        service.claimLocalOwnership(display);
    }

    public boolean isLocalOwner(SyncedBrowserDisplay display) {
        return service.isLocalOwner(display);
    }

    public boolean canLocal(SyncedBrowserDisplay display, DisplayPermission permission) {
        return service.canLocal(display, permission);
    }

    public void suppressUrlSync(SyncedBrowserDisplay display, long ticks) {
        service.suppressUrlSync(display, ticks);
    }
}
