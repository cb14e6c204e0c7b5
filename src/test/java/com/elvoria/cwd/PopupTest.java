/*
 * Checks that a page's popup request opens a new public display owned by the local player and
 * announces it to the remote player with an upsert. The display is placed on a ring three blocks
 * around the eyes, facing the player, and the second popup lands 45 degrees further round than the
 * first. A blank URL opens nothing.
 */
package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEFBrowser;
import com.elvoria.cwd.core.DisplayVisibility;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PopupTest {
    @Test
    void aPagePopupOpensAPublicDisplayOnTheRingAroundThePlayer() {
        Minecraft minecraft = TestGame.join("Steve");
        assertTrue(TestGame.command("cwd create private \"https://example.org\" 2 1"));
        MCEFBrowser opener = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow().getBrowser();
        TestGame.chat();

        // A blank URL is refused and creates nothing, so only two popups appear below.
        assertFalse(opener.openPopup(" ", "_blank"));
        assertTrue(opener.openPopup("https://example.org/a", "_blank"));
        assertTrue(opener.openPopup("https://example.org/b", "_blank"));
        // Popups are added to the world only after a tick.
        TestGame.tick(1);

        // Everything except the opener, sorted by URL so that index 0 is /a and index 1 is /b.
        List<DisplayEntity> popups = CwdFabricClient.controller.streamDisplayEntities().filter(d -> d.getBrowser() != opener)
                .sorted(Comparator.comparing(DisplayEntity::getUrl)).toList();
        assertEquals(List.of("https://example.org/a", "https://example.org/b"), popups.stream().map(DisplayEntity::getUrl).toList());
        assertEquals(List.of("[CWD] Opened browser popup", "[CWD] Opened browser popup"), TestGame.chat());
        // Three blocks from the eyes, middle at eye height: the first straight ahead (+Z), the
        // second 45 degrees on towards the player's right (-X), each facing the player.
        Vec3 eye = minecraft.player.getEyePosition();
        // 3 * sqrt(0.5) is about 2.121, the equal X and Z offsets of a point three blocks away at
        // 45 degrees.
        double side = 3.0 * Math.sqrt(0.5);
        assertPlaced(popups.get(0), eye.add(0.0, -0.5625, 3.0), 180.0F);
        // Yaw 180 faces back along -Z towards the player, and -135 faces back along the second,
        // diagonal direction.
        assertPlaced(popups.get(1), eye.add(-side, -0.5625, side), -135.0F);

        List<DisplaySyncMessage> received = TestGame.received("Steve");
        for (DisplayEntity popup : popups) {
            assertEquals(DisplayVisibility.PUBLIC, popup.getAccess().visibility());
            assertTrue(popup.getAccess().isOwner(minecraft.player.getUUID()));
            assertTrue(received.stream().anyMatch(m -> m instanceof DisplaySyncMessage.Upsert upsert
                    && upsert.displayId().equals(popup.getDisplayId()) && upsert.url().equals(popup.getUrl())));
        }
    }

    private static void assertPlaced(DisplayEntity display, Vec3 expected, float yaw) {
        assertEquals(expected.x, display.getX(), 1.0E-6);
        assertEquals(expected.y, display.getY(), 1.0E-6);
        assertEquals(expected.z, display.getZ(), 1.0E-6);
        // 180 and -180 face the same way.
        assertEquals(0.0F, Mth.wrapDegrees(display.getYRot() - yaw), 1.0E-3);
    }
}
