package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEFBrowser;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import org.junit.jupiter.api.Test;

class AudioCaptureTest {
    @Test
    void onlySpatialDisplaysAreCapturedAndTurningItOffKeepsTheRunningCapture() throws Exception {
        // An unreadable volume counts as full volume.
        SpatialAudioTest.writeSettings("browser-volume=loud\n");
        TestGame.join();
        assertTrue(TestGame.command("cwd create public \"https://example.org\" 2 1"));
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        MCEFBrowser browser = display.getBrowser();

        display.setSpatialAudio(false);
        TestGame.tick(1);
        assertFalse(browser.startAudio(48000, 2, 480));

        display.setSpatialAudio(true);
        TestGame.tick(1);
        // Turned off as the toolbar's toggle does while the page plays: the sound still comes
        // through, now unpanned at full volume.
        short[][] frames = SpatialAudioTest.play(browser, () -> {
            display.setSpatialAudio(false);
            BrowserAudioManager.updateCaptureState(display);
        });
        assertEquals(4800, frames.length);
        for (short[] frame : frames) {
            assertEquals(16384, Math.abs(frame[0]), 1);
            assertEquals(16384, Math.abs(frame[1]), 1);
        }

        // Once that stream has stopped, the display is left to Chromium.
        TestGame.tick(1);
        assertFalse(browser.startAudio(48000, 2, 480));
    }
}
