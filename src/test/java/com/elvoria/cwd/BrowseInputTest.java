/*
 * Drives the window manager's mouse handlers against real displays and checks three outcomes.
 * First, forwarded page input is logged by the display's browser in page pixels and relayed
 * through the server to Steve. Second, a locked display hands clicks and the wheel back to the
 * game. Third, a display the player may only view swallows them without forwarding. The browser
 * logs and Steve's inbox are compared again after the refused events, to show that nothing extra
 * got through.
 */
package com.elvoria.cwd;

import static com.elvoria.cwd.EditorInputTest.aim;
import static com.elvoria.cwd.EditorInputTest.left;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BrowseInputTest {
    @Test
    void pageClicksDragsAndWheelReachTheBrowserAndTheOthersUnlessLockedOrNotPermitted() {
        Minecraft minecraft = TestGame.join("Steve");
        TestGame.command("cwd create \"https://a.example\" 2 1");
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        UUID id = display.getDisplayId();
        UUID alex = minecraft.player.getUUID();
        // Clearing Steve's inbox drops the traffic from create, so only the input relays are
        // compared below.
        TestGame.remote("Steve").received().clear();

        // 2 x 1 blocks make a 1280 x 640 page: 640 pixels a block.
        aim(display, 0.5, 0.25);
        assertTrue(left(GLFW.GLFW_PRESS));
        // Moving the aim while the button is held becomes a move event on the next tick, at 1.0 x
        // 640 = 640 and 0.5 x 640 = 320.
        aim(display, 1.0, 0.5);
        TestGame.tick(1);
        // Looking away, the release still ends the press where the drag last was.
        minecraft.player.setYRot(90.0F);
        assertTrue(left(GLFW.GLFW_RELEASE));
        aim(display, 1.5, 0.75);
        assertTrue(BrowserWindowManager.handleMouseScroll(-1.0));
        // Each aim point times 640 gives the logged pixel: 0.5, 0.25 gives 320, 160 and 1.5, 0.75
        // gives 960, 480. The wheel keeps its raw offset.
        List<String> input = List.of("press 320 160 0", "move 640 320", "release 640 320 0", "wheel 960 480 -1.0");
        assertEquals(input, display.getBrowser().getInputLog());
        List<DisplaySyncMessage> relayed = List.of(
                new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_PRESS, id, alex, 320, 160, 0),
                new DisplaySyncMessage.MouseMove(id, alex, 640, 320),
                new DisplaySyncMessage.MouseButton(DisplayAction.MOUSE_RELEASE, id, alex, 640, 320, 0),
                new DisplaySyncMessage.MouseWheel(id, alex, 960, 480, -1.0));
        assertEquals(relayed, TestGame.received("Steve"));

        // A locked display passes clicks and the wheel on to the game.
        display.setInputLocked(true);
        // Drains earlier chat so the assertion further down sees only the refusal lines.
        TestGame.chat();
        // False means the press was not consumed and goes on to the game.
        assertFalse(left(GLFW.GLFW_PRESS));
        assertFalse(BrowserWindowManager.handleMouseScroll(1.0));

        // Steve's private display that Alex may only view, behind Alex.
        UUID theirsId = UUID.randomUUID();
        UUID steve = TestGame.remote("Steve").getUUID();
        NetworkingImpl.sendToServer(TestGame.remote("Steve"), SyncDisplayStatePayload.fromSyncMessage(new DisplaySyncMessage.Upsert(
                theirsId, steve, "https://b.example", 0.5, 65.12, -2.5, 0.0F, 0.0F, 2.0, 1.0, false, null, 0.0, 0.0, 0.0, 0.0F, 0.0F,
                false, false, false, true, DisplayAccess.privateFor(steve).grant(alex, DisplayPermission.VIEW))));
        TestGame.tick(1);
        DisplayEntity theirs = CwdFabricClient.controller.findDisplayEntity(theirsId);
        aim(theirs, 1.0, 0.5);
        // Unlike the locked case, both events are consumed (true) even though neither reaches the
        // page.
        assertTrue(left(GLFW.GLFW_PRESS));
        assertTrue(BrowserWindowManager.handleMouseScroll(1.0));

        // Two events hit each display, yet each refusal shows up in chat only once.
        assertEquals(List.of("[CWD] Browser input is locked", "[CWD] You do not have input access"), TestGame.chat());
        assertEquals(input, display.getBrowser().getInputLog());
        assertEquals(List.of(), theirs.getBrowser().getInputLog());
        // Neither refused display added relays, so Steve's inbox still holds just the four earlier
        // messages.
        assertEquals(relayed, TestGame.received("Steve"));
    }
}
