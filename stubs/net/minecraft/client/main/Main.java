// Stand-in for the game's launcher (the start): does the host's part and no more. It reads
// fabric.mod.json, calls the mod's main and client entrypoints, opens a world for --username (with
// the remote players named by --players), then takes chat lines from standard input: a line that
// starts with / runs through the client command dispatcher. After each line the client ticks for
// one second of game time, and what the remote players received is printed. At the end of input
// it leaves the world, so the displays are saved, and exits.
package net.minecraft.client.main;

import com.cinemamod.mcef.MCEF;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public final class Main {
    private static final Map<ServerPlayer, Integer> PRINTED = new HashMap<>();

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("");
        String username = "Player";
        String server = null;
        List<String> players = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--username" -> username = args[i + 1];
                case "--players" -> players = List.of(args[i + 1].split(","));
                case "--server" -> server = args[i + 1];
                // Unknown options throw in this stub; Minecraft's launcher accepts and ignores
                // them.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }

        boot(gameDir);
        MCEF.initialize();
        Minecraft minecraft = Minecraft.getInstance();
        if (server == null) {
            minecraft.joinSingleplayer("world", username);
        } else {
            minecraft.joinServer(server, username);
        }
        for (String name : players) {
            minecraft.addRemotePlayer(name.trim());
        }
        tickOneSecond(minecraft);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            if (line.startsWith("/")) {
                ClientCommandInternals.executeCommand(line.substring(1));
            } else {
                System.out.println("<" + username + "> " + line);
            }
            tickOneSecond(minecraft);
        }
        minecraft.disconnect();
        minecraft.tick();
        System.exit(0);
    }

    /**
     * Starts the game in the folder with the mod's entrypoints from fabric.mod.json. MCEF
     * initializes later, once the mods have loaded: the caller calls MCEF.initialize().
     */
    public static void boot(Path gameDir) throws IOException {
        FabricLoader.getInstance().setGameDir(gameDir);
        new Minecraft(FabricLoader.getInstance().getGameDir().toFile());
        JsonObject entrypoints;
        try (InputStream in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json is not on the class path");
            }
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (Object entrypoint : instantiate(entrypoints, "main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : instantiate(entrypoints, "client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
    }

    private static List<Object> instantiate(JsonObject entrypoints, String kind) {
        List<Object> instances = new ArrayList<>();
        if (entrypoints == null || !entrypoints.has(kind)) {
            return instances;
        }
        for (JsonElement element : entrypoints.getAsJsonArray(kind)) {
            String className = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
            try {
                // Only a class name with a no-argument constructor works here; Fabric Loader also
                // accepts Class::member references and language adapters.
                instances.add(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot create entrypoint " + className, exception);
            }
        }
        return instances;
    }

    private static void tickOneSecond(Minecraft minecraft) {
        for (int i = 0; i < 20; i++) {
            minecraft.tick();
        }
        for (ServerPlayer player : minecraft.getServer().getPlayerList().getPlayers()) {
            List<?> received = player.received();
            for (int i = PRINTED.getOrDefault(player, 0); i < received.size(); i++) {
                System.out.println(player.getName().getString() + " received " + received.get(i));
            }
            PRINTED.put(player, received.size());
        }
    }
}
