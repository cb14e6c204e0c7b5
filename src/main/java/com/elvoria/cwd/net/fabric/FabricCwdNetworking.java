/*
 * Registers the payload type and codec once for both directions, serverbound for client updates
 * and clientbound for relays and snapshots; the flag makes repeated calls no-ops.
 */
package com.elvoria.cwd.net.fabric;

import com.elvoria.cwd.net.SyncDisplayStatePayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class FabricCwdNetworking {
    private static boolean registered;

    private FabricCwdNetworking() {
    }

    public static void registerPayloads() {
        if (registered) {
            return;
        }
        registered = true;

        PayloadTypeRegistry.serverboundPlay().register(SyncDisplayStatePayload.TYPE, SyncDisplayStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncDisplayStatePayload.TYPE, SyncDisplayStatePayload.CODEC);
    }
}
