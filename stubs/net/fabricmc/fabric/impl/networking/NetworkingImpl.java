// Stand-in for Fabric API's networking internals (a working replacement): a payload is encoded with
// the codec registered for its direction, decoded, and handed to the receiver on the other side.
package net.fabricmc.fabric.impl.networking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class NetworkingImpl {
    public static final Map<CustomPacketPayload.Type<?>, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new HashMap<>();
    public static final Map<CustomPacketPayload.Type<?>, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new HashMap<>();

    private NetworkingImpl() {
    }

    /**
     * What goes over the wire: the payload written with the direction's codec and read back.
     */
    static <T extends CustomPacketPayload> T transfer(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, T payload) {
        @SuppressWarnings("unchecked")
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registry.get((CustomPacketPayload.Type<T>) payload.type());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }

    /**
     * A player's client sends a payload to the server: the local client, or a remote player's.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void sendToServer(ServerPlayer sender, T payload) {
        T received = transfer(PayloadTypeRegistry.serverboundPlay(), payload);
        ServerPlayNetworking.PlayPayloadHandler<T> handler = (ServerPlayNetworking.PlayPayloadHandler<T>) SERVER_RECEIVERS.get(payload.type());
        if (handler != null) {
            handler.receive(received, new ServerPlayNetworking.Context(sender.server, sender));
        }
    }

    /**
     * The server sends a payload to a player: the local client applies it, a remote player keeps it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void sendToClient(ServerPlayer receiver, T payload) {
        T received = transfer(PayloadTypeRegistry.clientboundPlay(), payload);
        if (!receiver.isLocal()) {
            receiver.received().add(received);
            return;
        }
        ClientPlayNetworking.PlayPayloadHandler<T> handler = (ClientPlayNetworking.PlayPayloadHandler<T>) CLIENT_RECEIVERS.get(payload.type());
        if (handler != null) {
            Minecraft client = Minecraft.getInstance();
            handler.receive(received, new ClientPlayNetworking.Context(client, client.player));
        }
    }
}
