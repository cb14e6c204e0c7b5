/*
 * Host hooks the sync code uses for game time, the local player, finding and creating displays,
 * clearing interaction targets and saving displays.
 */
package com.elvoria.cwd.sync;

import java.util.UUID;

public interface DisplaySyncPlatform {
    long gameTime();

    UUID localPlayerId();

    Iterable<? extends SyncedBrowserDisplay> displays();

    SyncedBrowserDisplay findDisplay(UUID displayId);

    SyncedBrowserDisplay createDisplay(UUID displayId);

    void clearInteractionTargets(SyncedBrowserDisplay display);

    void saveDisplays();
}
