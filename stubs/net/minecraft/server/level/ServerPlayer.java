// Stand-in for Minecraft's ServerPlayer: a connected player as the server sees it. A player with no
// client in this process (a remote player) keeps the payloads the server sent it, decoded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final boolean local;
    private final List<CustomPacketPayload> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, boolean local) {
        super(level, uuid, name);
        this.server = server;
        this.local = local;
    }

    /**
     * True for the player whose client runs in this process.
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * What the server sent a remote player, decoded, oldest first.
     */
    public List<CustomPacketPayload> received() {
        return received;
    }
}
