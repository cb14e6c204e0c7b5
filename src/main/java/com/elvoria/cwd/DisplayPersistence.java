/*
 * Saves and restores browser displays per world, dimension and player. Each key maps to one
 * tab-separated file under the game directory, with one line per display. tick runs each client
 * tick. It derives the key, and when the key changes it saves the old file, clears displays and
 * resets sync, then loads the new file once MCEF is initialized, and after that saves every 100
 * game ticks. saveCurrent is also called after each display change elsewhere. In multiplayer only
 * displays owned by the local player are written or read back, and the ones read back are
 * announced to the server again with an UPSERT.
 */
package com.elvoria.cwd;

import com.cinemamod.mcef.MCEF;
import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class DisplayPersistence {
    /**
     * Null while no level is loaded; it names the file that saveCurrent writes.
     */
    private static String currentKey;
    private static UUID currentPlayerId;
    private static boolean currentMultiplayer;
    /**
     * Game time of the last periodic save.
     */
    private static long lastSaveTick;
    /**
     * Gates both loading and saving for the current key, so a file is never overwritten before it
     * has been read.
     */
    private static boolean loadedCurrent;

    private DisplayPersistence() {
    }

    static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        String key = persistenceKey();
        // Leaving the world still saves first, while the old key, player and flags are intact, and
        // only then clears displays and state.
        if (key == null) {
            saveCurrent();
            CwdFabricClient.controller.clearDisplayEntities();
            CwdFabricClient.getSync().reset();
            currentKey = null;
            currentPlayerId = null;
            currentMultiplayer = false;
            loadedCurrent = false;
            lastSaveTick = 0L;
            return;
        }
        if (currentKey == null) {
            CwdFabricClient.controller.clearDisplaysOutsideCurrentLevel();
            CwdFabricClient.getSync().reset();
            currentKey = key;
            currentPlayerId = localPlayerId();
            currentMultiplayer = isCurrentConnectionMultiplayer();
            loadedCurrent = false;
        } else if (!key.equals(currentKey)) {
            saveCurrent();
            CwdFabricClient.controller.clearDisplaysOutsideCurrentLevel();
            CwdFabricClient.getSync().reset();
            currentKey = key;
            currentPlayerId = localPlayerId();
            currentMultiplayer = isCurrentConnectionMultiplayer();
            loadedCurrent = false;
        } else {
            currentPlayerId = localPlayerId();
        }

        if (!loadedCurrent) {
            // Loading waits for MCEF. Until it runs, loadedCurrent stays false, so saveCurrent
            // writes nothing.
            if (!MCEF.isInitialized()) {
                return;
            }
            loadCurrent();
            loadedCurrent = true;
        }
        // Saves every 100 game ticks, about five seconds at 20 ticks per second.
        if (minecraft.level != null && minecraft.level.getGameTime() - lastSaveTick >= 100L) {
            lastSaveTick = minecraft.level.getGameTime();
            saveCurrent();
        }
    }

    public static void saveCurrent() {
        // Without a known player the multiplayer owner filter cannot be applied, and before the
        // key's file is loaded it would be overwritten without its stored displays, so nothing is
        // written.
        if (currentKey == null || currentPlayerId == null || !loadedCurrent) {
            return;
        }
        Path path = savePath(currentKey);
        try {
            Files.createDirectories(path.getParent());
            // The file is truncated and fully rewritten on each save, and an IOException is
            // ignored, so the previous contents may be lost on failure.
            try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Iterates over a list taken from the stream rather than the live stream.
                for (DisplayEntity entity : CwdFabricClient.controller.streamDisplayEntities().toList()) {
                    if (!shouldSaveEntity(entity)) {
                        continue;
                    }
                    writer.write(serialize(entity));
                    writer.newLine();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void loadCurrent() {
        if (currentKey == null || Minecraft.getInstance().level == null) {
            return;
        }
        Path path = savePath(currentKey);
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                DisplayEntity entity = deserialize(line);
                // Lines that fail to parse, belong to another owner in multiplayer, or match a
                // display id already present are skipped, so reloading does not duplicate displays
                // still in the world.
                if (entity == null || !shouldLoadEntity(entity) || CwdFabricClient.controller.findDisplayEntity(entity.getDisplayId()) != null) {
                    continue;
                }
                CwdFabricClient.controller.addEntity(entity);
                if (isMultiplayerServer()) {
                    CwdFabricClient.getSync().sendState(entity, DisplayAction.UPSERT);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes 21 tab-separated fields in the exact order deserialize reads them. The URL and access
     * string are URL-safe Base64, so a tab or newline inside them cannot break the line format.
     */
    private static String serialize(DisplayEntity entity) {
        String url = Base64.getUrlEncoder().encodeToString(entity.getUrl().getBytes(StandardCharsets.UTF_8));
        String access = Base64.getUrlEncoder().encodeToString(entity.getAccess().toStorageString().getBytes(StandardCharsets.UTF_8));
        return String.join("\t",
                entity.getDisplayId().toString(),
                url,
                Double.toString(entity.getX()),
                Double.toString(entity.getY()),
                Double.toString(entity.getZ()),
                Float.toString(entity.getYRot()),
                Float.toString(entity.getXRot()),
                Double.toString(entity.getDisplayWidth()),
                Double.toString(entity.getDisplayHeight()),
                Boolean.toString(entity.isPinnedToPlayer()),
                entity.getPinnedPlayerId() == null ? "" : entity.getPinnedPlayerId().toString(),
                Double.toString(entity.getPinnedOffset().x),
                Double.toString(entity.getPinnedOffset().y),
                Double.toString(entity.getPinnedOffset().z),
                Float.toString(entity.getPinnedYawOffset()),
                Float.toString(entity.getPinnedPitch()),
                Boolean.toString(entity.shouldRenderOnTop()),
                Boolean.toString(entity.isFullBright()),
                Boolean.toString(entity.isInputLocked()),
                Boolean.toString(entity.isSpatialAudio()),
                access
        );
    }

    private static DisplayEntity deserialize(String line) {
        // A limit of -1 keeps trailing empty fields, such as an empty pinned player id or an empty
        // access field.
        String[] parts = line.split("\t", -1);
        // Accepted field counts: 9 is the base transform and size; 16 adds pin data; 17, 18 and 19
        // add render-on-top, full-bright and input lock; 20 adds access at index 19; 21 puts
        // spatial audio at 19 and access at 20.
        if ((parts.length != 9 && parts.length != 16 && parts.length != 17 && parts.length != 18 && parts.length != 19 && parts.length != 20 && parts.length != 21) || Minecraft.getInstance().level == null) {
            return null;
        }
        try {
            DisplayEntity entity = new DisplayEntity(CwdFabricClient.DISPLAY_ENTITY_TYPE, Minecraft.getInstance().level);
            entity.setDisplayId(UUID.fromString(parts[0]));
            entity.setDisplaySize(Double.parseDouble(parts[7]), Double.parseDouble(parts[8]));
            entity.setUrl(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            entity.setPos(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
            entity.setYRot(Float.parseFloat(parts[5]));
            entity.setXRot(Float.parseFloat(parts[6]));
            // The pin is restored only when the flag is true and a player id is present.
            if (parts.length >= 16 && Boolean.parseBoolean(parts[9]) && !parts[10].isBlank()) {
                entity.setPinnedState(
                        true,
                        UUID.fromString(parts[10]),
                        new Vec3(Double.parseDouble(parts[11]), Double.parseDouble(parts[12]), Double.parseDouble(parts[13])),
                        Float.parseFloat(parts[14]),
                        Float.parseFloat(parts[15])
                );
            }
            if (parts.length >= 17) {
                entity.setRenderOnTop(Boolean.parseBoolean(parts[16]));
            }
            if (parts.length >= 18) {
                entity.setFullBright(Boolean.parseBoolean(parts[17]));
            }
            if (parts.length >= 19) {
                entity.setInputLocked(Boolean.parseBoolean(parts[18]));
            }
            if (parts.length >= 21) {
                entity.setSpatialAudio(Boolean.parseBoolean(parts[19]));
            }
            // For example, with 20 fields the access is read from index 19. With 19 fields, index
            // 19 does not exist, so the default branch below runs.
            int accessPart = parts.length >= 21 ? 20 : 19;
            if (parts.length > accessPart && !parts[accessPart].isBlank()) {
                String accessString = new String(Base64.getUrlDecoder().decode(parts[accessPart]), StandardCharsets.UTF_8);
                entity.setAccess(DisplayAccess.fromStorageString(accessString));
            } else if (Minecraft.getInstance().player != null) {
                entity.setAccess(DisplayAccess.publicFor(Minecraft.getInstance().player.getUUID()));
            }
            return entity;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static Path savePath(String key) {
        // Resolves to gameDirectory/cwd-displays/<sanitized key>.tsv.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("cwd-displays").resolve(sanitize(key) + ".tsv");
    }

    /**
     * Singleplayer worlds are keyed by a name-based UUID of the absolute world path, servers by
     * address and player id. The dimension is appended, so the overworld of a server ends in
     * "-minecraft-overworld" and each dimension gets its own file.
     */
    private static String persistenceKey() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        String world;
        if (minecraft.hasSingleplayerServer() && minecraft.getSingleplayerServer() != null) {
            Path worldPath = minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            world = "singleplayer-" + UUID.nameUUIDFromBytes(worldPath.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            ServerData serverData = minecraft.getCurrentServer();
            UUID playerId = localPlayerId();
            String player = playerId == null ? "unknown-player" : playerId.toString();
            world = serverData == null ? "local-" + player : "server-" + serverData.ip + "-" + player;
        }
        Identifier dimension = minecraft.level.dimension().identifier();
        return world + "-" + dimension.getNamespace() + "-" + dimension.getPath();
    }

    private static String sanitize(String key) {
        // Each run of disallowed characters collapses to one underscore, so the colon in host:port
        // becomes "_".
        return key.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    /**
     * In multiplayer only displays the current player owns are saved; removed entities are never
     * written.
     */
    private static boolean shouldSaveEntity(DisplayEntity entity) {
        if (entity == null || entity.isRemoved()) {
            return false;
        }
        if (!currentMultiplayer) {
            return true;
        }
        return entity.getAccess().isOwner(currentPlayerId);
    }

    private static boolean shouldLoadEntity(DisplayEntity entity) {
        if (entity == null) {
            return false;
        }
        if (!currentMultiplayer) {
            return true;
        }
        return entity.getAccess().isOwner(currentPlayerId);
    }

    /**
     * Falls back to the last known id while the player object is absent, so the key and owner
     * checks survive brief gaps.
     */
    private static UUID localPlayerId() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? currentPlayerId : minecraft.player.getUUID();
    }

    private static boolean isMultiplayerServer() {
        return currentMultiplayer;
    }

    private static boolean isCurrentConnectionMultiplayer() {
        Minecraft minecraft = Minecraft.getInstance();
        // A world hosted by this client's integrated server counts as not multiplayer.
        return minecraft.level != null && (!minecraft.hasSingleplayerServer() || minecraft.getSingleplayerServer() == null);
    }
}
