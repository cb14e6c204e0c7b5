// Stand-in for Minecraft's server (a game's server, plain): one in-process server with a player
// list. Players join and leave through it, which fires Fabric's play connection events.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final Path worldPath;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    /**
     * The server runs on the game's own thread here, so a task runs at once.
     */
    public void execute(Runnable task) {
        task.run();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id());
    }

    public ServerPlayer connect(UUID uuid, String name, boolean local) {
        ServerPlayer player = new ServerPlayer(this, overworld, uuid, name, local);
        player.connection = new ServerGamePacketListenerImpl(player);
        playerList.getPlayers().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), this);
        return player;
    }

    public void disconnect(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        playerList.getPlayers().remove(player);
    }
}
