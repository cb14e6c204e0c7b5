/*
 * Server entry point that relays display sync messages between players. It registers the payloads
 * and then three handlers, each of which runs its work on the server thread. Incoming client
 * states pass through DisplayServerSyncService and are sent on to the other players. A joining
 * player receives a snapshot, and when a player leaves, their displays are removed and the
 * removals broadcast. The single sync service instance holds the state that all three handlers
 * share.
 */
package com.elvoria.cwd.platform.fabric;

import com.elvoria.cwd.net.SyncDisplayStatePayload;
import com.elvoria.cwd.net.fabric.FabricCwdNetworking;
import com.elvoria.cwd.sync.DisplayServerSyncService;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public class CwdFabric implements ModInitializer {
    private final DisplayServerSyncService syncService = new DisplayServerSyncService();

    @Override
    public void onInitialize() {
        FabricCwdNetworking.registerPayloads();

        // Accept a client's display state and relay it to every other player
        ServerPlayNetworking.registerGlobalReceiver(SyncDisplayStatePayload.TYPE, (payload, context) -> {
            context.server().execute(() -> {
                // A null result from acceptFromClient drops the update; otherwise the result is
                // the state to relay.
                DisplaySyncMessage ownedState = syncService.acceptFromClient(context.player().getUUID(), payload.toSyncMessage());
                if (ownedState == null) return;
                for (ServerPlayer other : context.server().getPlayerList().getPlayers()) {
                    if (other == context.player()) continue;
                    // Each receiver gets its own message from messageForReceiver, and a null
                    // result skips that player; canSend skips clients without the channel.
                    DisplaySyncMessage state = syncService.messageForReceiver(other.getUUID(), ownedState);
                    if (state != null && ServerPlayNetworking.canSend(other, SyncDisplayStatePayload.TYPE)) {
                        ServerPlayNetworking.send(other, SyncDisplayStatePayload.fromSyncMessage(state));
                    }
                }
            });
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            server.execute(() -> {
                // A client that cannot receive the channel gets no snapshot at all.
                if (!ServerPlayNetworking.canSend(handler.player, SyncDisplayStatePayload.TYPE)) return;
                for (DisplaySyncMessage state : syncService.snapshotFor(handler.player.getUUID())) {
                    ServerPlayNetworking.send(handler.player, SyncDisplayStatePayload.fromSyncMessage(state));
                }
            });
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            server.execute(() -> {
                // Each removal payload is built once and sent to every remaining player that can
                // receive it.
                for (DisplaySyncMessage removed : syncService.removeOwnedBy(handler.player.getUUID())) {
                    SyncDisplayStatePayload payload = SyncDisplayStatePayload.fromSyncMessage(removed);
                    for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                        if (other == handler.player) continue;
                        if (ServerPlayNetworking.canSend(other, SyncDisplayStatePayload.TYPE)) {
                            ServerPlayNetworking.send(other, payload);
                        }
                    }
                }
            });
        });
    }
}
