/*
 * Gives the shared sync code access to the Fabric client: game time, local player, display lookup
 * and creation, input cleanup and saving. Lookup and creation both go through
 * CwdFabricClient.controller, so a display created here can be found by later displays and
 * findDisplay calls.
 */
package com.elvoria.cwd.net.fabric;

import com.elvoria.cwd.BrowserWindowManager;
import com.elvoria.cwd.DisplayPersistence;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncPlatform;
import com.elvoria.cwd.sync.SyncedBrowserDisplay;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class FabricDisplaySyncPlatform implements DisplaySyncPlatform {
    @Override
    public long gameTime() {
        Minecraft client = Minecraft.getInstance();
        // -1 stands for no loaded level.
        return client.level == null ? -1L : client.level.getGameTime();
    }

    @Override
    public UUID localPlayerId() {
        Minecraft client = Minecraft.getInstance();
        // Null when there is no local player, such as before joining a world.
        return client.player == null ? null : client.player.getUUID();
    }

    @Override
    public Iterable<? extends SyncedBrowserDisplay> displays() {
        // toList copies the stream, so callers iterate a snapshot.
        return CwdFabricClient.controller.streamDisplayEntities().toList();
    }

    @Override
    public SyncedBrowserDisplay findDisplay(UUID displayId) {
        return CwdFabricClient.controller.findDisplayEntity(displayId);
    }

    @Override
    public SyncedBrowserDisplay createDisplay(UUID displayId) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return null;
        }
        // The entity gets the given id before it is added to the controller.
        DisplayEntity entity = new DisplayEntity(CwdFabricClient.DISPLAY_ENTITY_TYPE, client.level);
        entity.setDisplayId(displayId);
        CwdFabricClient.controller.addEntity(entity);
        return entity;
    }

    @Override
    public void clearInteractionTargets(SyncedBrowserDisplay display) {
        // Keyboard focus is cleared through setKeyboardTarget, while the controls target is simply
        // set to null.
        if (display instanceof DisplayEntity entity) {
            if (entity == BrowserWindowManager.activeKeyboardTarget) {
                BrowserWindowManager.setKeyboardTarget(null);
            }
            if (entity == BrowserWindowManager.controlsTarget) {
                BrowserWindowManager.controlsTarget = null;
            }
        }
    }

    @Override
    public void saveDisplays() {
        DisplayPersistence.saveCurrent();
    }
}
