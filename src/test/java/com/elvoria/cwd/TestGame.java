package com.elvoria.cwd;

import com.cinemamod.mcef.MCEF;
import com.elvoria.cwd.net.SyncDisplayStatePayload;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the game as the launcher does (fabric.mod.json, the entrypoints, MCEF) once per test JVM,
 * joins worlds, types commands and reads what the chat and the remote players got.
 */
public final class TestGame {
    /**
     * Everything written to System.out after start() collects here until chat() drains it,
     * including output from before and outside any world.
     */
    private static final ByteArrayOutputStream CHAT = new ByteArrayOutputStream();
    private static Path gameDir;
    private static int worlds;

    private TestGame() {
    }

    /**
     * Leaves any world, then joins a new singleplayer world as Alex with the named remote players.
     */
    public static Minecraft join(String... remotePlayers) {
        boot();
        Minecraft minecraft = Minecraft.getInstance();
        leave();
        // The counter gives each join a new world name, so no world is joined twice in one test
        // JVM.
        minecraft.joinSingleplayer("world" + ++worlds, "Alex");
        for (String name : remotePlayers) {
            minecraft.addRemotePlayer(name);
        }
        // One tick lets the join finish; the chat() after it discards the join's output, so a
        // test's next chat() holds only what the test caused.
        tick(1);
        chat();
        return minecraft;
    }

    public static Path gameDir() {
        start();
        return gameDir;
    }

    public static void boot() {
        start();
        MCEF.initialize();
    }

    /**
     * Starts the game as the launcher does, up to the mods' entrypoints: MCEF is not initialized yet.
     */
    public static void start() {
        // The game boots once per JVM, and a set gameDir marks that it has started.
        if (gameDir != null) {
            return;
        }
        try {
            gameDir = Files.createTempDirectory("cwd-game");
            PrintStream console = System.out;
            // The console is teed before Main.boot, so the boot output is copied into CHAT as well
            // as printed.
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    CHAT.write(b);
                }
            }, true, StandardCharsets.UTF_8));
            Main.boot(gameDir);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Leaves the world (the displays are saved) and lets the client tick once without it.
     */
    public static void leave() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            minecraft.disconnect();
        }
        // This tick runs even without a world, so the client handles the disconnect before the
        // next join.
        minecraft.tick();
    }

    public static boolean command(String line) {
        return ClientCommandInternals.executeCommand(line);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Minecraft.getInstance().tick();
        }
    }

    /**
     * The lines printed to the chat since the last call.
     */
    public static List<String> chat() {
        String text = CHAT.toString(StandardCharsets.UTF_8);
        CHAT.reset();
        // \R splits on any line break; blank lines are dropped, so an empty buffer gives an empty
        // list.
        return Arrays.stream(text.split("\\R")).filter(line -> !line.isBlank()).toList();
    }

    public static ServerPlayer remote(String name) {
        return Minecraft.getInstance().getServer().getPlayerList().getPlayerByName(name);
    }

    /**
     * What the server sent a remote player, as sync messages, oldest first.
     */
    public static List<DisplaySyncMessage> received(String name) {
        // Every payload a remote player received must be a SyncDisplayStatePayload; any other type
        // fails the cast.
        return remote(name).received().stream().map(payload -> ((SyncDisplayStatePayload) payload).toSyncMessage()).toList();
    }
}
