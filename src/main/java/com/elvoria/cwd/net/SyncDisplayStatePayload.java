/*
 * Wraps one display sync message as a custom payload with the id cwd:sync_display. The codec turns
 * the message into bytes with DisplaySyncCodec and writes them as a length-prefixed array.
 * Decoding reads that array back, refusing any longer than the cap, and rebuilds the message from
 * it.
 */
package com.elvoria.cwd.net;

import com.elvoria.cwd.sync.DisplaySyncCodec;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncDisplayStatePayload(DisplaySyncMessage message) implements CustomPacketPayload {
    /**
     * Cap on the incoming array, 16 * 1024 = 16384 bytes, applied only when reading.
     */
    private static final int MAX_PAYLOAD_BYTES = 16 * 1024;
    public static final CustomPacketPayload.Type<SyncDisplayStatePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("cwd", "sync_display"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncDisplayStatePayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeByteArray(DisplaySyncCodec.encode(payload.message)),
                    buf -> new SyncDisplayStatePayload(DisplaySyncCodec.decode(buf.readByteArray(MAX_PAYLOAD_BYTES)))
            );

    public static SyncDisplayStatePayload fromSyncMessage(DisplaySyncMessage message) {
        return new SyncDisplayStatePayload(message);
    }

    public DisplaySyncMessage toSyncMessage() {
        return message;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
