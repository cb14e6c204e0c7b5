// Stand-in for Minecraft's ServerLevel: the server's copy of a dimension.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public List<ServerPlayer> players() {
        // A fresh unmodifiable list here; the game returns the level's live list.
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }
}
