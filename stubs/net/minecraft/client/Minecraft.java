// Stand-in for Minecraft's client (the host program, plain): the world the client is in, its
// player, input handlers and the client tick. Joining a world starts the in-process server behind
// it (integrated for singleplayer, or standing in for a dedicated server) and connects the player.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Options options = new Options();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final List<RemotePlayer> remotePlayers = new ArrayList<>();
    private Window window;
    private ClientPacketListener connection;
    private MinecraftServer server;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private ServerPlayer localServerPlayer;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Queues a task for the client thread; queued tasks run at the start of the next tick.
     */
    public void execute(Runnable task) {
        // Always queued in this stub; Minecraft runs the task at once when called on its own
        // thread outside another task.
        tasks.add(task);
    }

    /**
     * One client tick: queued tasks, then the level's game time and level tick events, then the
     * end-of-tick events (fired with or without a level).
     */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (level != null) {
            level.setGameTime(level.getGameTime() + 1);
            // Only START_LEVEL_TICK and END_CLIENT_TICK fire here; with Fabric a client tick also
            // fires START_CLIENT_TICK and END_LEVEL_TICK.
            ClientTickEvents.START_LEVEL_TICK.invoker().onStartTick(level);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public Window getWindow() {
        if (window == null) {
            window = new Window(854, 480, "Minecraft");
        }
        return window;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /**
     * The server behind the current world, whichever kind it stands for.
     */
    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getLocalServerPlayer() {
        return localServerPlayer;
    }

    public void joinSingleplayer(String worldName, String username) {
        singleplayerServer = new IntegratedServer(gameDirectory.toPath().resolve("saves").resolve(worldName));
        join(singleplayerServer, username);
    }

    /**
     * Joins as to a dedicated server at the address; the in-process server stands behind it.
     */
    public void joinServer(String address, String username) {
        currentServer = new ServerData("Minecraft Server", address);
        join(new MinecraftServer(gameDirectory.toPath().resolve("server-world")), username);
    }

    private void join(MinecraftServer server, String username) {
        UUID id = Player.createPlayerUUID(username);
        this.server = server;
        level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer(level, id, username);
        player.setPos(0.5, 64.0, 0.5);
        level.addEntity(player);
        connection = new ClientPacketListener();
        ClientCommandInternals.finalizeInit();
        localServerPlayer = server.connect(id, username, true);
    }

    /**
     * Another player joins the server; the client's level shows them a few blocks to the side.
     */
    public RemotePlayer addRemotePlayer(String name) {
        UUID id = Player.createPlayerUUID(name);
        RemotePlayer remote = new RemotePlayer(level, id, name);
        remote.setPos(-2.5 - 2.0 * remotePlayers.size(), 64.0, 0.5);
        level.addEntity(remote);
        remotePlayers.add(remote);
        server.connect(id, name, false);
        return remote;
    }

    public void removeRemotePlayer(String name) {
        ServerPlayer leaving = server.getPlayerList().getPlayerByName(name);
        server.disconnect(leaving);
        remotePlayers.removeIf(remote -> {
            boolean match = remote.getUUID().equals(leaving.getUUID());
            if (match) {
                level.removeEntity(remote);
            }
            return match;
        });
    }

    /**
     * Leaves the world. A singleplayer world's server stops, so every player on it leaves too.
     */
    public void disconnect() {
        List<ServerPlayer> leaving = singleplayerServer != null
                ? new ArrayList<>(server.getPlayerList().getPlayers())
                : List.of(localServerPlayer);
        for (ServerPlayer serverPlayer : leaving) {
            server.disconnect(serverPlayer);
        }
        remotePlayers.clear();
        level = null;
        player = null;
        connection = null;
        server = null;
        singleplayerServer = null;
        currentServer = null;
        localServerPlayer = null;
    }
}
