/*
 * Drives keyboard mode end to end: Enter over an aimed display makes it the keyboard target and
 * focuses its browser. While the mode lasts, mouse motion moves a virtual cursor by deltas, and
 * keys and typed characters go to the page; Escape ends the mode. Every forwarded event is checked
 * twice, in the browser's input log and as the sync messages the remote player Steve received,
 * with the local player's UUID as sender.
 */
package com.elvoria.cwd;

import static com.elvoria.cwd.EditorInputTest.aim;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;
import com.elvoria.cwd.sync.DisplaySyncMessage;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeyboardInputTest {
    @Test
    void enterGivesTheDisplayKeysCharactersAndAVirtualCursorUntilEscape() {
        Minecraft minecraft = TestGame.join("Steve");
        TestGame.command("cwd create \"https://a.example\" 2 1");
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        UUID id = display.getDisplayId();
        UUID alex = minecraft.player.getUUID();
        // Clears what Steve got from the create command so the final comparison holds only input
        // messages; the chat() call below drains the creation message in the same way.
        TestGame.remote("Steve").received().clear();
        TestGame.chat();
        KeyEvent enter = new KeyEvent(InputConstants.KEY_ENTER, 28, 0);
        KeyEvent a = new KeyEvent(GLFW.GLFW_KEY_A, 30, 2);

        aim(display, 0.3, 0.3);
        // The game reports motion outside keyboard mode as well; only later deltas move the cursor.
        assertFalse(BrowserWindowManager.handleMouseMove(100.0, 100.0));
        assertTrue(BrowserWindowManager.handleKeyPress(enter, GLFW.GLFW_PRESS));
        assertSame(display, BrowserWindowManager.activeKeyboardTarget);
        assertTrue(display.getBrowser().isFocused());

        // From the page centre (640, 320) by rounded deltas, clamped to the 1280 x 640 page.
        assertFalse(BrowserWindowManager.handleMouseMove(110.4, 95.0));
        assertFalse(BrowserWindowManager.handleMouseMove(5000.0, -5000.0));
        // A tick puts the cursor where the player looks.
        aim(display, 0.5, 0.25);
        TestGame.tick(1);
        // After the tick's reset the cursor sits at (320, 160), so this delta of (1, 1) from the
        // previous reading yields move 321 161.
        assertFalse(BrowserWindowManager.handleMouseMove(5001.0, -4999.0));

        // Press and repeat are both logged as key, and release as keyup, each keeping key 65,
        // scancode 30 and modifiers 2 unchanged.
        assertTrue(BrowserWindowManager.handleKeyPress(a, GLFW.GLFW_PRESS));
        assertTrue(BrowserWindowManager.handleKeyPress(a, GLFW.GLFW_REPEAT));
        assertTrue(BrowserWindowManager.handleKeyPress(a, GLFW.GLFW_RELEASE));
        assertTrue(BrowserWindowManager.handleCharTyped(new CharacterEvent('a', 0)));
        // Inside keyboard mode Enter is a key for the page.
        assertTrue(BrowserWindowManager.handleKeyPress(enter, GLFW.GLFW_PRESS));
        // Escape leaves keyboard mode without being forwarded: no Escape entry appears in the log
        // or in the messages.
        assertTrue(BrowserWindowManager.handleKeyPress(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 1, 0), GLFW.GLFW_PRESS));
        assertNull(BrowserWindowManager.activeKeyboardTarget);
        // With no target, keys and characters return false so the game handles them, and nothing
        // more is logged or sent.
        assertFalse(BrowserWindowManager.handleKeyPress(a, GLFW.GLFW_PRESS));
        assertFalse(BrowserWindowManager.handleCharTyped(new CharacterEvent('b', 0)));

        assertEquals(List.of("move 650 315", "move 1279 0", "move 321 161", "key 65 30 2", "key 65 30 2", "keyup 65 30 2",
                "char a", "key 257 28 0"), display.getBrowser().getInputLog());
        assertEquals(List.of(
                new DisplaySyncMessage.MouseMove(id, alex, 650, 315),
                new DisplaySyncMessage.MouseMove(id, alex, 1279, 0),
                new DisplaySyncMessage.MouseMove(id, alex, 321, 161),
                new DisplaySyncMessage.KeyPress(DisplayAction.KEY_PRESS, id, alex, 65, 30, 2),
                new DisplaySyncMessage.KeyPress(DisplayAction.KEY_PRESS, id, alex, 65, 30, 2),
                new DisplaySyncMessage.KeyPress(DisplayAction.KEY_RELEASE, id, alex, 65, 30, 2),
                new DisplaySyncMessage.KeyType(id, alex, 'a'),
                new DisplaySyncMessage.KeyPress(DisplayAction.KEY_PRESS, id, alex, 257, 28, 0)), TestGame.received("Steve"));
        assertEquals(List.of("[CWD] Browser keyboard input enabled", "[CWD] Browser keyboard input disabled"), TestGame.chat());
    }
}
