// Stand-in for Fabric API's ServerPlayNetworking (a working replacement): the server's receivers and
// its sends to one player.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /**
     * Unlike Fabric, which throws, this stub does not check that the type is registered
     * serverbound.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return NetworkingImpl.SERVER_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /**
     * True while the player is connected, with the type registered toward clients and a receiver
     * for it on the player's side (a remote player's client always keeps what it is sent).
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.server.getPlayerList().getPlayers().contains(player)
                && PayloadTypeRegistry.clientboundPlay().get(type) != null
                && (!player.isLocal() || NetworkingImpl.CLIENT_RECEIVERS.containsKey(type));
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkingImpl.sendToClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
