/*
 * Adapts the shared send to Fabric by wrapping each message in a payload and passing it to the
 * client sender.
 */
package com.elvoria.cwd.net.fabric;

import com.elvoria.cwd.net.SyncDisplayStatePayload;
import com.elvoria.cwd.sync.DisplaySyncMessage;
import com.elvoria.cwd.sync.DisplaySyncNetwork;

public final class FabricDisplaySyncNetwork implements DisplaySyncNetwork {
    @Override
    public void send(DisplaySyncMessage message) {
        FabricCwdClientNetworking.send(SyncDisplayStatePayload.fromSyncMessage(message));
    }
}
