package com.elvoria.cwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEFBrowser;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SpatialAudioTest {
    /** The sound device's file (see stubs/asound.conf): 16-bit little-endian stereo frames. */
    private static final Path OUT = Path.of(System.getenv("CWD_AUDIO_OUT"));
    /**
     * 4800 frames is 0.1 s at 48000 Hz.
     */
    private static final int FRAMES = 4800;

    @Test
    void aDisplaysSoundIsPannedAttenuatedAndScaledByTheVolumeSetting() throws Exception {
        // The settings are read once, on the first mix, so the file goes first.
        writeSettings("browser-volume=0.5\n");
        Minecraft minecraft = TestGame.join();
        assertTrue(TestGame.command("cwd create public \"https://example.org\" 2 1"));
        DisplayEntity display = CwdFabricClient.controller.streamDisplayEntities().findFirst().orElseThrow();
        // Six blocks away, 45 degrees to the right (-X at yaw 0), its middle at eye height.
        Vec3 eye = minecraft.player.getEyePosition();
        double side = 6.0 * Math.sqrt(0.5);
        display.setPos(eye.x - side, eye.y - 0.5, eye.z + side);
        TestGame.tick(1);

        // Volume 0.5 x attenuation 3/6; constant-power pan of sin(45 degrees) to the right.
        double angle = (1.0 + Math.sqrt(0.5)) * Math.PI / 4.0;
        short[][] near = play(display.getBrowser());
        assertEquals(FRAMES, near.length);
        for (short[] frame : near) {
            // The square wave flips sign, so magnitudes are compared; 2 allows for rounding.
            assertEquals(16384 * 0.25 * Math.cos(angle), Math.abs(frame[0]), 2.0);
            assertEquals(16384 * 0.25 * Math.sin(angle), Math.abs(frame[1]), 2.0);
        }

        // Beyond twice 32 blocks nothing is heard.
        display.setPos(eye.x - 70.0, eye.y - 0.5, eye.z);
        short[][] far = play(display.getBrowser());
        assertEquals(FRAMES, far.length);
        for (short[] frame : far) {
            assertEquals(0, frame[0]);
            assertEquals(0, frame[1]);
        }
    }

    static void writeSettings(String text) throws IOException {
        Path config = TestGame.gameDir().resolve("config");
        Files.createDirectories(config);
        Files.writeString(config.resolve("cwd-client.properties"), text);
    }

    /**
     * The page plays 0.1 s of a 1 kHz square wave, its left channel at 0.75 and its right at 0.25
     * (0.5 once mixed to mono); returns the frames the device got, as {left, right}.
     */
    static short[][] play(MCEFBrowser browser) throws Exception {
        return play(browser, () -> { });
    }

    /** As play(browser), running whileStarted once the stream has started. */
    static short[][] play(MCEFBrowser browser, Runnable whileStarted) throws Exception {
        // The device file only grows; the frames of this play are those written after mark.
        long mark = Files.exists(OUT) ? Files.size(OUT) : 0;
        assertTrue(browser.startAudio(48000, 2, 480));
        whileStarted.run();
        // The tick sets the gains before the playback thread writes.
        TestGame.tick(1);
        float[][] tone = new float[2][FRAMES];
        for (int i = 0; i < FRAMES; i++) {
            // The sign flips every 24 frames, a 48-frame period: 48000 / 48 = 1000 Hz.
            float sign = i / 24 % 2 == 0 ? 1.0F : -1.0F;
            tone[0][i] = 0.75F * sign;
            tone[1][i] = 0.25F * sign;
        }
        browser.audioPacket(tone);
        // Stopping drops what is still queued: wait until the line holds the rest (sampleRate / 5 bytes).
        awaitOutput(mark + FRAMES * 4 - 9600);
        browser.stopAudio();
        awaitOutput(mark + FRAMES * 4);
        Thread.sleep(100);
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(OUT)).order(ByteOrder.LITTLE_ENDIAN);
        data.position((int) mark);
        // 4 bytes per frame: two 16-bit samples, left then right.
        short[][] frames = new short[data.remaining() / 4][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[] {data.getShort(), data.getShort()};
        }
        return frames;
    }

    private static void awaitOutput(long size) throws Exception {
        // Gives up after about 300 · 10 ms = 3 s without failing; the frame-count assertions then
        // catch it.
        for (int i = 0; i < 300 && (!Files.exists(OUT) || Files.size(OUT) < size); i++) {
            Thread.sleep(10);
        }
    }
}
