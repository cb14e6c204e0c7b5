/*
 * Checks how displays are written to per-world tab-separated files under cwd-displays when the
 * player leaves, and read back on the next join of the same world. Each line holds a display UUID,
 * a URL-safe Base64 URL, position, rotation and size, then optional later fields for pinning,
 * display flags and a Base64 access string. File names combine the server address, player UUID and
 * dimension. The tests also write lines by hand to probe how the loader treats short, foreign and
 * malformed lines.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Only the first test carries an Order; JUnit runs the unannotated ones after it, so that test is
 * the one that sees MCEF before initialization.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PersistenceTest {
    /**
     * The colon in host:port becomes an underscore in the file name, as in
     * server-play.example.net_25565-<uuid>-minecraft-overworld.tsv below.
     */
    private static final String SERVER = "play.example.net:25565";

    @Test
    @Order(1)
    void leavingBeforeMcefIsReadyKeepsTheSavedDisplays() throws IOException {
        // The first test of this JVM: the mods have loaded, MCEF is still initializing.
        TestGame.start();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinServer("early.example.net", "Alex");
        // Written under the name the client derives for this server, player and dimension, so this
        // join would find it.
        Path file = Files.createDirectories(TestGame.gameDir().resolve("cwd-displays"))
                .resolve("server-early.example.net-" + minecraft.player.getUUID() + "-minecraft-overworld.tsv");
        UUID id = UUID.randomUUID();
        Files.writeString(file, line(id) + "\n");
        TestGame.tick(1);
        // The leave happens with no displays in the world yet; the next line shows the file was
        // left as written rather than replaced by that empty state.
        TestGame.leave();
        assertEquals(List.of(line(id)), Files.readAllLines(file));

        // Once MCEF is up, the same join loads the line as a live display.
        MCEF.initialize();
        minecraft.joinServer("early.example.net", "Alex");
        TestGame.tick(1);
        assertEquals(List.of(id), displays().stream().map(DisplayEntity::getDisplayId).toList());
    }

    @Test
    void leavingSavesTheDisplaysAndRejoiningTheWorldBringsThemBack() throws IOException {
        Minecraft minecraft = TestGame.join();
        TestGame.leave();
        minecraft.joinSingleplayer("kept", "Alex");
        minecraft.addRemotePlayer("Steve");
        TestGame.tick(1);
        TestGame.command("cwd create private \"https://example.org/kept\" 1.5 1");
        TestGame.command("cwd pin");
        TestGame.command("cwd rotate 170 10");
        TestGame.command("cwd access grant Steve input");
        assertEquals(List.of("[CWD] Created private browser window", "[CWD] Pinned browser window to player",
                "[CWD] Rotated browser window", "[CWD] Granted input access"), TestGame.chat());
        DisplayEntity display = displays().get(0);
        // Each setter moves a flag away from the default the last test shows (spatial audio on,
        // the rest off), so a flag that failed to round-trip would show in the comparison.
        display.setRenderOnTop(true);
        display.setFullBright(true);
        display.setInputLocked(true);
        display.setSpatialAudio(false);
        // describe captures identity, URL, position, rotation, size, pin data, the four flags and
        // access for a field-by-field comparison after the rejoin.
        List<Object> before = describe(display);

        TestGame.leave();
        // Leaving removes the entities from the controller; only the file keeps them.
        assertTrue(displays().isEmpty());
        try (Stream<Path> files = Files.list(TestGame.gameDir().resolve("cwd-displays"))) {
            // Any file in the directory may match, since the file name for this singleplayer world
            // is not spelled out here.
            assertTrue(files.anyMatch(file -> read(file).contains(display.getDisplayId().toString())));
        }

        minecraft.joinSingleplayer("kept", "Alex");
        TestGame.tick(1);
        assertEquals(List.of(before), displays().stream().map(PersistenceTest::describe).toList());
    }

    @Test
    void onAServerOnlyOwnDisplaysAreKeptAndTheyAreSentAgainOnRejoin() throws IOException {
        Minecraft minecraft = TestGame.join();
        TestGame.leave();
        minecraft.joinServer(SERVER, "Alex");
        TestGame.tick(1);
        UUID alex = minecraft.player.getUUID();
        TestGame.command("cwd create \"https://example.org/own\" 2 1");
        DisplayEntity own = displays().get(0);
        // One of Steve's displays that Alex's client was sent.
        DisplayEntity steves = new DisplayEntity(CwdFabricClient.DISPLAY_ENTITY_TYPE, minecraft.level);
        steves.setAccess(DisplayAccess.publicFor(Player.createPlayerUUID("Steve")));
        CwdFabricClient.controller.addEntity(steves);
        TestGame.leave();

        // This one file for the server, player and dimension must hold just Alex's own display,
        // not the one owned by Steve.
        Path file = TestGame.gameDir().resolve("cwd-displays/server-play.example.net_25565-" + alex + "-minecraft-overworld.tsv");
        List<String> lines = Files.readAllLines(file);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith(own.getDisplayId() + "\t"));
        // A line of Steve's in the file (written by another client version) is not loaded either.
        String[] fields = lines.get(0).split("\t", -1);
        fields[0] = UUID.randomUUID().toString();
        // The last field is the access string; replacing it with Steve's makes a well-formed line
        // owned by someone else.
        fields[fields.length - 1] = base64(steves.getAccess().toStorageString());
        Files.writeString(file, lines.get(0) + "\n" + String.join("\t", fields) + "\n");

        minecraft.joinServer(SERVER, "Alex");
        minecraft.addRemotePlayer("Steve");
        TestGame.tick(1);
        assertEquals(List.of(own.getDisplayId()), displays().stream().map(DisplayEntity::getDisplayId).toList());
        // On rejoin the loaded own display is upserted to Steve again, and it is the only upsert
        // with Alex as owner.
        assertEquals(List.of(own.getDisplayId()), TestGame.received("Steve").stream()
                .filter(message -> message instanceof DisplaySyncMessage.Upsert upsert && upsert.ownerId().equals(alex))
                .map(message -> ((DisplaySyncMessage.Upsert) message).displayId()).toList());
    }

    @Test
    void olderShorterLinesLoadAndBadLinesAreSkipped() throws IOException {
        Minecraft minecraft = TestGame.join();
        TestGame.leave();
        Path dir = Files.createDirectories(TestGame.gameDir().resolve("cwd-displays"));
        // Files left by earlier tests are remembered so that the one created for the legacy world
        // can be singled out.
        List<Path> known = list(dir);
        minecraft.joinSingleplayer("legacy", "Alex");
        TestGame.tick(1);
        UUID alex = minecraft.player.getUUID();
        UUID steve = Player.createPlayerUUID("Steve");
        TestGame.leave();
        List<Path> files = list(dir);
        files.removeAll(known);
        assertEquals(1, files.size());

        // The pin fields of an unpinned display: the flag, an empty player id and five zeros; each
        // longer line below adds one more field after them.
        String unpinned = "false\t\t0.0\t0.0\t0.0\t0.0\t0.0";
        UUID[] ids = Stream.generate(UUID::randomUUID).limit(6).toArray(UUID[]::new);
        Files.write(files.get(0), List.of(
                line(ids[0]),
                line(ids[1], "true\t" + alex + "\t0.0\t0.0\t3.0\t0.0\t0.0"),
                line(ids[2], unpinned, "true"),
                line(ids[3], unpinned, "false", "true"),
                line(ids[4], unpinned, "false", "false", "true"),
                // 20 fields: the last is the access string, not the spatial audio flag.
                line(ids[5], unpinned, "false", "false", "false", base64(DisplayAccess.privateFor(steve).toStorageString())),
                "garbage",
                line(ids[0]).replace(ids[0].toString(), "not-a-uuid")));

        minecraft.joinSingleplayer("legacy", "Alex");
        TestGame.tick(1);
        Map<UUID, DisplayEntity> loaded = displays().stream().collect(Collectors.toMap(DisplayEntity::getDisplayId, Function.identity()));
        // Eight lines were written; the garbage line and the one with an unparsable UUID are
        // skipped, leaving six.
        assertEquals(6, loaded.size());
        DisplayEntity base = loaded.get(ids[0]);
        assertEquals(List.of("https://example.org/old", 1.0, 65.0, 4.0, 180.0F, 5.0F, 1.5, 1.0),
                List.of(base.getUrl(), base.getX(), base.getY(), base.getZ(), base.getYRot(), base.getXRot(), base.getDisplayWidth(), base.getDisplayHeight()));
        assertFalse(base.isPinnedToPlayer());
        // A line without an access field loads as public and owned by the loading player.
        assertEquals(DisplayAccess.publicFor(alex), base.getAccess());
        assertTrue(loaded.get(ids[1]).isPinnedToPlayer());
        assertEquals(alex, loaded.get(ids[1]).getPinnedPlayerId());
        // The extra flag fields set render on top, full bright and input locked in turn, while
        // spatial audio, absent from every line, stays on.
        assertEquals(List.of(true, false, false, true), flags(loaded.get(ids[2])));
        assertEquals(List.of(false, true, false, true), flags(loaded.get(ids[3])));
        assertEquals(List.of(false, false, true, true), flags(loaded.get(ids[4])));
        assertEquals(DisplayAccess.publicFor(alex), loaded.get(ids[4]).getAccess());
        assertEquals(List.of(false, false, false, true), flags(loaded.get(ids[5])));
        // The 20-field line takes its last field as access, so this display is private to Steve.
        assertEquals(DisplayAccess.privateFor(steve), loaded.get(ids[5]).getAccess());
    }

    /**
     * Nine base fields (id, Base64 URL, x, y, z, yaw, pitch, width, height), followed by any extra
     * fields in order.
     */
    private static String line(UUID id, String... more) {
        List<String> fields = new ArrayList<>(List.of(id.toString(), base64("https://example.org/old"), "1.0", "65.0", "4.0", "180.0", "5.0", "1.5", "1.0"));
        fields.addAll(List.of(more));
        return String.join("\t", fields);
    }

    private static List<Boolean> flags(DisplayEntity display) {
        return List.of(display.shouldRenderOnTop(), display.isFullBright(), display.isInputLocked(), display.isSpatialAudio());
    }

    /**
     * Arrays.asList is used because the pinned player id can be null, which List.of rejects.
     */
    private static List<Object> describe(DisplayEntity display) {
        return Arrays.asList(display.getDisplayId(), display.getUrl(), display.getX(), display.getY(), display.getZ(),
                display.getYRot(), display.getXRot(), display.getDisplayWidth(), display.getDisplayHeight(),
                display.isPinnedToPlayer(), display.getPinnedPlayerId(), display.getPinnedOffset(), display.getPinnedYawOffset(),
                display.getPinnedPitch(), flags(display), display.getAccess());
    }

    private static List<DisplayEntity> displays() {
        return CwdFabricClient.controller.streamDisplayEntities().toList();
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Copied into an ArrayList because Stream.toList is unmodifiable and the caller runs
            // removeAll on the result.
            return new ArrayList<>(files.toList());
        }
    }

    private static String read(Path file) {
        // Rethrows unchecked so the method can be used inside the anyMatch lambda.
        try {
            return Files.readString(file);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String base64(String text) {
        // Uses the URL-safe alphabet with padding, the encoding the file's URL and access fields
        // are expected in.
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
