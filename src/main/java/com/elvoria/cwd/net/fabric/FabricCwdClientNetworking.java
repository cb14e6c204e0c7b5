/*
 * Client side of the sync channel: one receiver applies incoming states, and send forwards a
 * payload to the server only while in a connected world.
 */
package com.elvoria.cwd.net.fabric;

import com.elvoria.cwd.net.SyncDisplayStatePayload;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public final class FabricCwdClientNetworking {
    private static boolean registered;

    private FabricCwdClientNetworking() {
    }

    /**
     * The static flag turns later calls into no-ops; the handler runs applyRemote on the client
     * thread through execute.
     */
    public static void registerClientReceiver() {
        if (registered) {
            return;
        }
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(SyncDisplayStatePayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        CwdFabricClient.getSync().applyRemote(payload.toSyncMessage())));
    }

    public static void send(SyncDisplayStatePayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Without a player or a connection the payload is dropped silently.
        if (client.player == null || client.getConnection() == null) {
            return;
        }
        try {
            // canSend is false if the server did not register the channel, and exceptions from
            // send are swallowed, so this method does not throw them.
            if (ClientPlayNetworking.canSend(SyncDisplayStatePayload.TYPE)) {
                ClientPlayNetworking.send(payload);
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {
        }
    }
}
