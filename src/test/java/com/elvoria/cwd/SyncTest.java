/*
 * Covers sync messages that reach the local client through the server, and the messages the local
 * client sends out. Remote messages are queued and applied on the next tick to the display's
 * browser, whose test double logs input, history, reloads and scripts. Lock, access and remove
 * updates decide which later messages still apply. In the other direction, a URL change is sent
 * only after the local player's own input or command, and video time only while the player looks
 * at the display.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEFBrowser;
import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.net.SyncDisplayStatePayload;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SyncTest {
    private static final String VIDEO = "https://www.youtube.com/watch?v=a";

    @Test
    void remoteUpsertCreatesTheDisplayAndItsMousePressReachesTheBrowser() {
        TestGame.join("Steve");
        UUID id = UUID.randomUUID();

        // Owner null, z -4 and unlocked; queued messages are not applied until the tick.
        send(upsert(id, "https://example.org/steve", -4.0, false, DisplayAccess.publicFor(null)));
        assertNull(CwdFabricClient.controller.findDisplayEntity(id));
        TestGame.tick(1);
        DisplayEntity display = CwdFabricClient.controller.findDisplayEntity(id);
        assertEquals("https://example.org/steve", display.getBrowser().getURL());
        assertEquals(-4.0, display.getZ());
        // The owner is filled in as the sender, Steve, rather than taken from the message.
        assertTrue(display.getAccess().isOwner(TestGame.remote("Steve").getUUID()));

        send(new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_PRESS, id, null, 640, 360, 0));
        TestGame.tick(1);
        assertEquals(List.of("press 640 360 0"), display.getBrowser().getInputLog());
        // A remote press also focuses the browser.
        assertTrue(display.getBrowser().isFocused());
    }

    @Test
    void remoteMessagesActOnTheDisplayUntilItIsLockedRemovedOrHidden() {
        Minecraft minecraft = TestGame.join("Steve");
        UUID id = UUID.randomUUID();
        DisplayAccess access = DisplayAccess.publicFor(null);
        send(upsert(id, VIDEO, -4.0, false, access));
        send(new DisplaySyncMessage.MouseMove(id, null, 1, 2));
        send(new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_RELEASE, id, null, 1, 2, 1));
        send(new DisplaySyncMessage.MouseWheel(id, null, 1, 2, -1.0));
        send(new DisplaySyncMessage.KeyPress(DisplayAction.KEY_PRESS, id, null, 65, 30, 2));
        send(new DisplaySyncMessage.KeyPress(DisplayAction.KEY_RELEASE, id, null, 65, 30, 2));
        send(new DisplaySyncMessage.KeyType(id, null, 'x'));
        send(new DisplaySyncMessage.SetUrl(id, null, VIDEO + "2"));
        send(new DisplaySyncMessage.SimpleAction(DisplayAction.BACK, id, null));
        send(new DisplaySyncMessage.SimpleAction(DisplayAction.RELOAD, id, null));
        send(new DisplaySyncMessage.SimpleAction(DisplayAction.FORWARD, id, null));
        send(new DisplaySyncMessage.Media(id, null, 30.0, false));
        // One tick applies all the queued messages in the order they were sent.
        TestGame.tick(1);
        DisplayEntity display = CwdFabricClient.controller.findDisplayEntity(id);
        MCEFBrowser browser = display.getBrowser();
        assertEquals(List.of("move 1 2", "release 1 2 1", "wheel 1 2 -1.0", "key 65 30 2", "keyup 65 30 2", "char x"), browser.getInputLog());
        // The browser starts on google.com; the upsert and SetUrl add two entries, and BACK then
        // FORWARD return to VIDEO2 without adding one.
        assertEquals(List.of("https://google.com", VIDEO, VIDEO + "2"), browser.getHistory());
        assertEquals(VIDEO + "2", browser.getURL());
        // The single RELOAD counts once, and the navigations do not add to the count.
        assertEquals(1, browser.getReloadCount());
        // A playing video is told where the sender will be once the message has arrived.
        String script = browser.getExecutedScripts().getLast().code();
        // The sent time 30.0 plus a lead of 0.35 gives the target 30.35, and paused false is
        // copied from the message.
        assertTrue(script.contains("const target = 30.35;") && script.contains("const paused = false;"), script);

        // An update moves it; once locked, remote input is dropped.
        send(upsert(id, VIDEO + "2", -6.0, true, access));
        send(new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_PRESS, id, null, 5, 5, 0));
        TestGame.tick(1);
        assertEquals(-6.0, display.getZ());
        // The log still has the six entries from before the lock.
        assertEquals(6, browser.getInputLog().size());

        // Access changes are applied, a display it may not view is dropped, so is a removed one.
        UUID alex = minecraft.player.getUUID();
        DisplayAccess shared = DisplayAccess.privateFor(null).grant(alex, DisplayPermission.INPUT);
        send(new DisplaySyncMessage.SetAccess(id, null, shared));
        TestGame.tick(1);
        // INPUT is granted to Alex while CONTENT is not, so the update replaced the earlier public
        // access.
        assertTrue(display.getAccess().can(alex, DisplayPermission.INPUT));
        assertFalse(display.getAccess().can(alex, DisplayPermission.CONTENT));
        // Straight from the server, as its per-player filtering would turn this into a REMOVE.
        UUID hidden = UUID.randomUUID();
        // Sent by the server straight to the local player, skipping the relay's filter; the client
        // must drop it itself, since only Steve may view it.
        NetworkingImpl.sendToClient(minecraft.getLocalServerPlayer(), SyncDisplayStatePayload.fromSyncMessage(
                upsert(hidden, VIDEO, -4.0, false, DisplayAccess.privateFor(TestGame.remote("Steve").getUUID()))));
        send(new DisplaySyncMessage.Remove(id, null));
        TestGame.tick(1);
        // Both the removed display and the one the player may not view are gone.
        assertEquals(0, CwdFabricClient.controller.streamDisplayEntities().count());
    }

    @Test
    void ownInputLetsPageNavigationAndVideoTimeReachOtherPlayers() {
        Minecraft minecraft = TestGame.join("Steve");
        assertTrue(TestGame.command("cwd create public \"https://example.org\""));
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        UUID id = display.getDisplayId();
        UUID alex = minecraft.player.getUUID();

        // The page navigating by itself is not sent.
        display.getBrowser().navigate("https://example.org/ad");
        TestGame.tick(10);
        assertEquals("https://example.org", display.getUrl());
        assertEquals(1, TestGame.received("Steve").size());

        // After Alex's click it is, at the next URL check.
        assertTrue(BrowserWindowManager.handleMouseButton(new MouseButtonInfo(0, 0), GLFW.GLFW_PRESS));
        assertTrue(BrowserWindowManager.handleMouseButton(new MouseButtonInfo(0, 0), GLFW.GLFW_RELEASE));
        display.getBrowser().navigate("https://example.org/next");
        TestGame.tick(10);
        assertEquals("https://example.org/next", display.getUrl());
        assertEquals(new DisplaySyncMessage.SetUrl(id, alex, "https://example.org/next"), TestGame.received("Steve").getLast());

        // Alex's own URL holds the check back only briefly.
        assertTrue(TestGame.command("cwd url example.org/own"));
        display.getBrowser().navigate("https://example.org/later");
        TestGame.tick(10);
        assertEquals(new DisplaySyncMessage.SetUrl(id, alex, "https://example.org/later"), TestGame.received("Steve").getLast());

        // The video time is sent only while the display is looked at.
        minecraft.player.setYRot(180.0F);
        // The fragment carries 12.50, which becomes 12.5 in the expected Media message.
        display.getBrowser().navigate(VIDEO + "#cwdt=12.50&cwdp=1");
        TestGame.tick(10);
        DisplaySyncMessage.Media media = new DisplaySyncMessage.Media(id, alex, 12.5, false);
        assertFalse(TestGame.received("Steve").contains(media));
        // Facing the display again, five ticks are enough for the time to go out.
        minecraft.player.setYRot(0.0F);
        TestGame.tick(5);
        assertTrue(TestGame.received("Steve").contains(media));
    }

    /**
     * Fixed position (0.5, 64, z), zero rotation and a 2.0 by 1.125 size with owner null; callers
     * vary only the url, z, the locked flag and access.
     */
    private static DisplaySyncMessage.Upsert upsert(UUID id, String url, double z, boolean locked, DisplayAccess access) {
        return new DisplaySyncMessage.Upsert(id, null, url, 0.5, 64.0, z, 0F, 0F, 2.0, 1.125,
                false, null, 0, 0, 0, 0F, 0F, false, false, locked, true, access);
    }

    /**
     * Sent as Steve through the server, so it comes back to the local client as relayed traffic.
     */
    private static void send(DisplaySyncMessage message) {
        NetworkingImpl.sendToServer(TestGame.remote("Steve"), SyncDisplayStatePayload.fromSyncMessage(message));
    }
}
