// Stand-in for Fabric API's ClientPlayNetworking (a working replacement): the client's receivers and
// its sends to the server it is connected to.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return NetworkingImpl.CLIENT_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /**
     * True while connected, with the type registered toward the server and a server receiver for it.
     */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Looks at SERVER_RECEIVERS in this process. Fabric checks the channels the connected
        // server announced.
        return Minecraft.getInstance().getConnection() != null
                && PayloadTypeRegistry.serverboundPlay().get(type) != null
                && NetworkingImpl.SERVER_RECEIVERS.containsKey(type);
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        NetworkingImpl.sendToServer(client.getLocalServerPlayer(), payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player) {
    }
}
