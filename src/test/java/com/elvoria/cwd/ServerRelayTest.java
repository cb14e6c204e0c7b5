/*
 * Exercises the server's relay of display sync messages between connected players. The server
 * stamps the real sender as owner and sends each player only the displays that player may view, or
 * a Remove otherwise. It also drops changes from players without rights, replays viewable displays
 * to a joiner and removes a leaver's displays. TestGame.received returns every message a remote
 * player has got so far, which is why the expected lists only grow.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.net.SyncDisplayStatePayload;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.impl.networking.NetworkingImpl;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ServerRelayTest {
    @Test
    void serverRelaysWhatItAcceptsSnapshotsJoinersAndRemovesLeaversDisplays() {
        Minecraft minecraft = TestGame.join("Steve", "Bob");
        UUID alex = minecraft.player.getUUID();
        UUID steve = TestGame.remote("Steve").getUUID();
        UUID bob = TestGame.remote("Bob").getUUID();

        // Alex's public display reaches both remote players as the server stored it.
        assertTrue(TestGame.command("cwd create public \"https://example.org\""));
        UUID alexDisplay = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow().getDisplayId();
        List<DisplaySyncMessage> alexUpsert = TestGame.received("Steve");
        assertEquals(alexDisplay, alexUpsert.get(0).displayId());
        // The access in the relayed upsert names Alex as owner.
        assertTrue(((DisplaySyncMessage.Upsert) alexUpsert.get(0)).access().isOwner(alex));
        assertEquals(alexUpsert, TestGame.received("Bob"));

        // Steve's private display shown to Alex only; the owner Steve claims to be Bob is replaced.
        UUID steveDisplay = UUID.randomUUID();
        send("Steve", new DisplaySyncMessage.Upsert(steveDisplay, bob, "https://example.org/steve", 0.5, 64.0, -4.0,
                0F, 0F, 2.0, 1.125, false, null, 0, 0, 0, 0F, 0F, false, false, false, true,
                DisplayAccess.privateFor(bob).grant(alex, DisplayPermission.VIEW)));
        TestGame.tick(1);
        assertTrue(CwdFabricClient.controller.findDisplayEntity(steveDisplay).getAccess().isOwner(steve));
        DisplaySyncMessage.Remove steveRemove = new DisplaySyncMessage.Remove(steveDisplay, steve);
        assertEquals(List.of(alexUpsert.get(0), steveRemove), TestGame.received("Bob"));
        // Steve, the sender, is not sent his own upsert back.
        assertEquals(alexUpsert, TestGame.received("Steve"));

        // Bob may not remove Steve's display: nothing changes, nothing is relayed.
        send("Bob", new DisplaySyncMessage.Remove(steveDisplay, steve));
        TestGame.tick(1);
        assertNotNull(CwdFabricClient.controller.findDisplayEntity(steveDisplay));
        assertEquals(alexUpsert, TestGame.received("Steve"));
        // Bob still has only the two messages from before.
        assertEquals(2, TestGame.received("Bob").size());

        // A joining player gets only what it may view.
        minecraft.addRemotePlayer("Carl");
        // Carl may view Alex's public display but not Steve's private one, so his snapshot is a
        // single upsert.
        assertEquals(alexUpsert, TestGame.received("Carl"));

        // Steve leaves: his display is removed everywhere, Alex's stays.
        minecraft.removeRemotePlayer("Steve");
        TestGame.tick(1);
        assertNull(CwdFabricClient.controller.findDisplayEntity(steveDisplay));
        assertNotNull(CwdFabricClient.controller.findDisplayEntity(alexDisplay));
        // Carl never received Steve's display yet still gets its Remove, and Bob gets a second
        // one.
        assertEquals(List.of(alexUpsert.get(0), steveRemove), TestGame.received("Carl"));
        assertEquals(List.of(alexUpsert.get(0), steveRemove, steveRemove), TestGame.received("Bob"));
    }

    /**
     * Delivers the message to the server as though the named remote player had sent it.
     */
    private static void send(String player, DisplaySyncMessage message) {
        NetworkingImpl.sendToServer(TestGame.remote(player), SyncDisplayStatePayload.fromSyncMessage(message));
    }
}
