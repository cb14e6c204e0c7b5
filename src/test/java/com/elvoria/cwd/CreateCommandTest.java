/*
 * Creates a private display by command and checks its URL, size, owner, placement and chat reply.
 * It also checks that the server withholds the display from Steve, who cannot view it.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.core.DisplayVisibility;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class CreateCommandTest {
    @Test
    void typedCreateMakesAnOwnedPrivateDisplayThatTheServerHolds() {
        Minecraft minecraft = TestGame.join("Steve");

        // A true result means the command succeeded and the display is registered locally.
        assertTrue(TestGame.command("cwd create private \"https://example.org\" 2 1"));

        List<DisplayEntity> displays = CwdFabricClient.controller.streamDisplayEntities().toList();
        assertEquals(1, displays.size());
        DisplayEntity display = displays.get(0);
        assertEquals("https://example.org", display.getUrl());
        assertEquals("https://example.org", display.getBrowser().getURL());
        assertEquals(2.0, display.getDisplayWidth());
        assertEquals(1.0, display.getDisplayHeight());
        assertEquals(DisplayVisibility.PRIVATE, display.getAccess().visibility());
        assertTrue(display.getAccess().isOwner(minecraft.player.getUUID()));
        // Three blocks ahead of the eyes, turned to face the player.
        assertEquals(minecraft.player.getZ() + 3.0, display.getZ(), 1.0E-6);
        // Yaw 180 turns the display back along -z, toward the player standing three blocks behind
        // it.
        assertEquals(180.0F, display.getYRot());
        assertEquals(List.of("[CWD] Created private browser window"), TestGame.chat());

        // The server keeps the UPSERT: Steve, who may not view the display, is told to drop it.
        assertEquals(List.of(new DisplaySyncMessage.Remove(display.getDisplayId(), minecraft.player.getUUID())), TestGame.received("Steve"));
    }
}
