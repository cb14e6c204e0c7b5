/*
 * Runs each cwd subcommand as the local player with Steve connected and checks every side it
 * touches. That means the chat reply, the display entity and its browser, the sync messages the
 * server forwards to Steve, and the tab-separated line saved under cwd-displays in the game
 * directory. Commands that change placement or size need the controls shown first, which
 * showControls does with the editor key. Helpers drain chat and Steve's inbox, so each assertion
 * sees only what the command under test produced. The last test places a display owned by Steve
 * and checks that every command is refused and nothing changes.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.core.DisplayVisibility;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.net.SyncDisplayStatePayload;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;
import com.elvoria.cwd.sync.DisplaySyncMessage.Remove;
import com.elvoria.cwd.sync.DisplaySyncMessage.SetAccess;
import com.elvoria.cwd.sync.DisplaySyncMessage.SetUrl;
import com.elvoria.cwd.sync.DisplaySyncMessage.Upsert;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CommandsTest {
    @Test
    void moveNeedsControlsThenPlacesTheDisplayInFrontAgain() throws IOException {
        Minecraft minecraft = TestGame.join("Steve");
        DisplayEntity display = create("cwd create public \"https://example.org\" 2 1");

        // With no controls shown for a display, move is refused with a hint and does nothing.
        TestGame.command("cwd move");
        assertEquals(List.of("[CWD] Show controls for a browser first"), TestGame.chat());
        showControls();
        // Yaw -90 looks along +x, so the display lands three blocks out at x 3.5 and turns to yaw
        // 90 to face the player.
        minecraft.player.setYRot(-90.0F);
        TestGame.command("cwd move");

        assertEquals(List.of("[CWD] Moved browser window"), TestGame.chat());
        assertEquals(3.5, display.getX(), 1.0E-6);
        assertEquals(0.5, display.getZ(), 1.0E-6);
        assertEquals(90.0F, display.getYRot());
        assertEquals(display.getX(), only(Upsert.class).x());
        // Field 2 of the saved line is x.
        assertEquals(3.5, Double.parseDouble(saved(display)[2]), 1.0E-6);
    }

    @Test
    void sizeNeedsControlsThenResizesTheDisplayAndItsBrowser() throws IOException {
        TestGame.join("Steve");
        DisplayEntity display = create("cwd create public \"https://example.org\" 2 1");

        TestGame.command("cwd size 4 1");
        assertEquals(List.of("[CWD] Show controls for a browser first"), TestGame.chat());
        showControls();
        // Width 17 makes the command fail outright, and the chat call after it drains its error.
        assertFalse(TestGame.command("cwd size 17 1"));
        TestGame.chat();
        TestGame.command("cwd size 4 1");

        assertEquals(List.of("[CWD] Resized browser window"), TestGame.chat());
        assertEquals(4.0, display.getDisplayWidth());
        assertEquals(1.0, display.getDisplayHeight());
        // 1920 / 4 = 480 pixels a block, under the 640 cap.
        assertEquals(1920, display.getBrowser().getWidth());
        assertEquals(480, display.getBrowser().getHeight());
        assertEquals(4.0, only(Upsert.class).width());
        // Field 7 holds the width as text.
        assertEquals("4.0", saved(display)[7]);
    }

    @Test
    void urlTakesTheRestOfTheLineAndSendsIt() throws IOException {
        TestGame.join("Steve");
        DisplayEntity display = create("cwd create public \"https://example.org\"");

        TestGame.command("cwd url example.org/search?q=a b:c");

        String url = "https://example.org/search?q=a b:c";
        assertEquals(List.of("[CWD] Changed browser URL"), TestGame.chat());
        assertEquals(url, display.getBrowser().getURL());
        assertEquals(List.of(new SetUrl(display.getDisplayId(), alex(), url)), sent());
        // Field 1 stores the URL base64url-encoded, so the stored field holds no tab even when the
        // URL has spaces.
        assertEquals(url, new String(Base64.getUrlDecoder().decode(saved(display)[1]), StandardCharsets.UTF_8));
    }

    @Test
    void rotateSetsYawAndKeepsThePitchWhenLeftOut() throws IOException {
        TestGame.join("Steve");
        DisplayEntity display = create("cwd create public \"https://example.org\"");

        TestGame.command("cwd rotate 45 20");
        // Giving the yaw alone leaves the pitch from the first rotate at 20.
        TestGame.command("cwd rotate 90");

        assertEquals(List.of("[CWD] Rotated browser window", "[CWD] Rotated browser window"), TestGame.chat());
        // Pitch 81 fails the command, so yaw and pitch keep their earlier values.
        assertFalse(TestGame.command("cwd rotate 0 81"));
        assertEquals(90.0F, display.getYRot());
        assertEquals(20.0F, display.getXRot());
        // Index 1 is the Upsert from rotate 90.
        Upsert last = (Upsert) sent().get(1);
        assertEquals(90.0F, last.yaw());
        assertEquals(20.0F, last.pitch());
        // Field 5 is the yaw.
        assertEquals("90.0", saved(display)[5]);
    }

    @Test
    void pinnedDisplayFollowsThePlayerUntilUnpinned() throws IOException {
        Minecraft minecraft = TestGame.join("Steve");
        DisplayEntity display = create("cwd create public \"https://example.org\"");
        double z = display.getZ();

        TestGame.command("cwd pin");
        assertTrue(only(Upsert.class).pinnedToPlayer());
        // Field 9 is the pinned flag.
        assertEquals("true", saved(display)[9]);
        minecraft.player.setPos(10.5, 64.0, 0.5);
        // Five ticks carry the pinned display to the player's new x, while its z stays where it
        // was.
        TestGame.tick(5);
        assertEquals(10.5, display.getX(), 1.0E-6);
        assertEquals(z, display.getZ(), 1.0E-6);

        TestGame.command("cwd unpin");
        assertFalse(only(Upsert.class).pinnedToPlayer());
        minecraft.player.setPos(20.5, 64.0, 0.5);
        // After unpin the display stays at 10.5, even though the player moved on to 20.5.
        TestGame.tick(5);
        assertEquals(10.5, display.getX(), 1.0E-6);
        assertEquals(List.of("[CWD] Pinned browser window to player", "[CWD] Unpinned browser window"), TestGame.chat());
        assertFalse(display.isPinnedToPlayer());
        assertEquals("false", saved(display)[9]);
    }

    @Test
    void removeDiscardsTheDisplayAndTellsTheOthers() throws IOException {
        TestGame.join("Steve");
        DisplayEntity display = create("cwd create public \"https://example.org\"");

        TestGame.command("cwd remove");

        assertEquals(List.of("[CWD] Removed browser window"), TestGame.chat());
        assertEquals(0, CwdFabricClient.controller.streamDisplayEntities().count());
        // Removal also closes the browser and deletes the saved line, so saved returns null.
        assertTrue(display.getBrowser().isClosed());
        assertEquals(List.of(new Remove(display.getDisplayId(), alex())), sent());
        assertNull(saved(display));
    }

    @Test
    void accessVisibilityHidesAndShowsTheDisplayToOthers() throws IOException {
        TestGame.join("Steve");
        DisplayEntity display = create("cwd create public \"https://example.org\"");
        UUID id = display.getDisplayId();

        TestGame.command("cwd access private");
        assertEquals(DisplayVisibility.PRIVATE, display.getAccess().visibility());
        // Steve may no longer view it, so the SET_ACCESS and the UPSERT reach him as removes.
        assertEquals(List.of(new Remove(id, alex()), new Remove(id, alex())), sent());
        assertEquals(DisplayVisibility.PRIVATE, savedAccess(display).visibility());

        TestGame.command("cwd access public");
        List<DisplaySyncMessage> messages = sent();
        // Going public sends the new access first, then an Upsert that lets Steve add the display
        // again.
        assertEquals(new SetAccess(id, alex(), DisplayAccess.publicFor(alex())), messages.get(0));
        assertTrue(messages.get(1) instanceof Upsert);
        assertEquals(List.of("[CWD] Browser is private", "[CWD] Browser is public"), TestGame.chat());
        assertEquals(DisplayVisibility.PUBLIC, savedAccess(display).visibility());
    }

    @Test
    void accessGrantAndRevokeChangeTheNamedPlayersPermissions() throws IOException {
        TestGame.join("Steve", "Bob");
        DisplayEntity display = create("cwd create private \"https://example.org\"");
        UUID steve = TestGame.remote("Steve").getUUID();
        UUID bob = TestGame.remote("Bob").getUUID();

        // One grant naming two players reports once per player, hence two chat lines.
        TestGame.command("cwd access grant steve,BOB move");
        assertTrue(display.getAccess().can(steve, DisplayPermission.MOVE));
        assertTrue(display.getAccess().can(bob, DisplayPermission.VIEW));
        // A move grant brings view with it but not content.
        assertFalse(display.getAccess().can(bob, DisplayPermission.CONTENT));
        List<DisplaySyncMessage> messages = sent();
        assertTrue(messages.get(messages.size() - 1) instanceof Upsert upsert && upsert.access().equals(display.getAccess()));

        // @p resolves to Steve. All strips every permission, view included, so each message he
        // gets is a Remove.
        TestGame.command("cwd access revoke @p all");
        assertFalse(display.getAccess().can(steve, DisplayPermission.VIEW));
        assertTrue(display.getAccess().can(bob, DisplayPermission.MOVE));
        assertTrue(sent().stream().allMatch(message -> message instanceof Remove));
        assertEquals(List.of("[CWD] Granted move access", "[CWD] Granted move access", "[CWD] Revoked all access"), TestGame.chat());
        // Field 20 is the base64url access string, which savedAccess decodes.
        assertEquals(display.getAccess(), savedAccess(display));
    }

    @Test
    void anotherPlayersDisplayRefusesEveryCommand() {
        Minecraft minecraft = TestGame.join("Steve");
        UUID steve = TestGame.remote("Steve").getUUID();
        UUID id = UUID.randomUUID();
        DisplayAccess viewOnly = DisplayAccess.privateFor(steve).grant(alex(), DisplayPermission.VIEW);
        // Half a block below eye height, 3.5 along z and turned by 180, the display is in view, so
        // showControls finds it.
        double y = minecraft.player.getEyePosition().y - 0.5;
        NetworkingImpl.sendToServer(TestGame.remote("Steve"), SyncDisplayStatePayload.fromSyncMessage(new Upsert(id, null,
                "https://steve.example", 0.5, y, 3.5, 180.0F, 0.0F, 2.0, 1.0, false, null, 0, 0, 0, 0, 0,
                false, false, false, false, viewOnly)));
        TestGame.tick(1);
        DisplayEntity display = CwdFabricClient.controller.findDisplayEntity(id);
        showControls();

        // Five placement commands, url, remove and three access changes, each of which gets
        // exactly one refusal line.
        for (String command : List.of("move", "size 3 1", "rotate 45", "pin", "unpin", "url other.example", "remove",
                "access public", "access grant Alex all", "access revoke Steve view")) {
            TestGame.command("cwd " + command);
        }

        String move = "[CWD] You do not have move access";
        String access = "[CWD] Only the owner can change access";
        assertEquals(List.of(move, move, move, move, move, "[CWD] You do not have content access",
                "[CWD] Only the owner can remove this browser", access, access, access), TestGame.chat());
        // Access, size, yaw, pin state and URL all still match what Steve sent.
        assertEquals(viewOnly, display.getAccess());
        assertEquals(2.0, display.getDisplayWidth());
        assertEquals(180.0F, display.getYRot());
        assertFalse(display.isPinnedToPlayer() || display.isRemoved());
        assertEquals("https://steve.example", display.getBrowser().getURL());
    }

    /**
     * The local player, named Alex in the server's relays and access checks.
     */
    private static UUID alex() {
        return Minecraft.getInstance().player.getUUID();
    }

    /**
     * Runs the create command, drains its chat and relays so each test starts from empty inboxes,
     * and returns the single display.
     */
    private static DisplayEntity create(String line) {
        assertTrue(TestGame.command(line));
        TestGame.chat();
        sent();
        return CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
    }

    /**
     * Presses the editor key while looking at the display, as the keyboard mixin does.
     */
    private static void showControls() {
        BrowserWindowManager.handleKeyPress(new KeyEvent(InputConstants.KEY_LALT, 0, 0), GLFW.GLFW_PRESS);
        List<String> chat = TestGame.chat();
        assertEquals("[CWD] Browser controls shown", chat.get(chat.size() - 1));
    }

    /**
     * What the server sent Steve since the last call.
     */
    private static List<DisplaySyncMessage> sent() {
        List<DisplaySyncMessage> messages = TestGame.received("Steve");
        TestGame.remote("Steve").received().clear();
        return messages;
    }

    /**
     * Asserts that exactly one message was sent and casts it, so a test fails when a command sends
     * extra updates.
     */
    private static <T> T only(Class<T> type) {
        List<DisplaySyncMessage> messages = sent();
        assertEquals(1, messages.size(), messages::toString);
        return type.cast(messages.get(0));
    }

    /**
     * The display's saved line split into its fields, or null when no save file holds it.
     */
    private static String[] saved(DisplayEntity display) throws IOException {
        // Every file under cwd-displays is scanned, since the test does not know which file holds
        // the display.
        try (Stream<Path> files = Files.list(TestGame.gameDir().resolve("cwd-displays"))) {
            for (Path file : files.toList()) {
                for (String line : Files.readAllLines(file)) {
                    if (line.startsWith(display.getDisplayId().toString())) {
                        // The -1 limit keeps trailing empty fields, so field positions stay fixed.
                        return line.split("\t", -1);
                    }
                }
            }
        }
        return null;
    }

    private static DisplayAccess savedAccess(DisplayEntity display) throws IOException {
        return DisplayAccess.fromStorageString(new String(Base64.getUrlDecoder().decode(saved(display)[20]), StandardCharsets.UTF_8));
    }
}
