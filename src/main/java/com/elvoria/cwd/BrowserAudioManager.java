/*
 * Routes audio from the embedded Chromium browsers into Java Sound, so that each display's sound
 * can be panned and faded according to the player's position. A CEF audio handler is installed
 * once through MCEF. It accepts capture for a browser only while that browser's display has
 * spatial audio on, or while an already running stream is being kept. Each started stream gets a
 * Stream object, which turns planar float packets into mono 16-bit PCM on the callback thread and
 * queues them for its own playback thread. The client tick rebuilds the capture set, times out
 * starts that never arrive, closes streams whose display is gone and pushes new left/right gains
 * into each Stream.
 */
package com.elvoria.cwd;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.platform.fabric.CwdFabricClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefAudioHandler;
import org.cef.misc.CefAudioParameters;
import org.cef.misc.CefChannelLayout;
import org.cef.misc.DataPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BrowserAudioManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("CWD Browser Audio");
    /**
     * Caps the queued mono PCM per stream. At 2 bytes per sample this is 96000 samples, about two
     * seconds at 48000 Hz, and older packets are dropped to stay under it.
     */
    private static final int MAX_PENDING_BYTES = 192000;
    /**
     * Within the reference distance the volume is full. Beyond it the volume falls as 3/distance,
     * and past the max distance it also fades linearly, reaching silence at twice that distance.
     */
    private static final float SPATIAL_REFERENCE_DISTANCE = 3.0f;
    private static final float SPATIAL_MAX_DISTANCE = 32.0f;
    /**
     * Keyed by CEF browser identifier. These collections are written from CEF callbacks and read
     * by the client tick, which is why they are concurrent.
     */
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    /**
     * Maps a browser id to the wall-clock millis at which getAudioParameters accepted capture. The
     * entry is cleared when the stream starts, or after 8 seconds, when the browser moves to
     * failedCaptureBrowsers instead.
     */
    private static final Map<Integer, Long> pendingCaptureStarts = new ConcurrentHashMap<>();
    /**
     * Holds browsers whose capture never started. getAudioParameters declines them until spatial
     * audio is switched on again for that display or closeAll runs.
     */
    private static final Set<Integer> failedCaptureBrowsers = ConcurrentHashMap.newKeySet();
    /**
     * Holds browsers that turned spatial audio off while a stream was live or pending. They stay
     * captured, with unpanned gains, until that stream stops or errors.
     */
    private static final Set<Integer> retainedCaptureBrowsers = ConcurrentHashMap.newKeySet();
    /**
     * The set that getAudioParameters checks. refreshCaptureStates rebuilds it from the display
     * entities on every tick.
     */
    private static final Set<CefBrowser> spatialCaptureBrowsers = ConcurrentHashMap.newKeySet();
    private static boolean audioHandlerRegistered;
    private static CefAudioHandler audioHandler;

    private BrowserAudioManager() {
    }

    static boolean isCaptureEnabled() {
        return true;
    }

    /**
     * Applies a display's spatial-audio toggle to the capture sets right away, ahead of the next
     * tick's rebuild. A null browser yields id -1, which skips the id-keyed sets.
     */
    static void updateCaptureState(DisplayEntity entity) {
        if (entity == null) {
            return;
        }

        MCEFBrowser browser = entity.getBrowser();
        int browserId = browser == null ? -1 : browser.getIdentifier();
        if (entity.isSpatialAudio()) {
            // Turning spatial audio on clears an earlier timeout failure, so getAudioParameters
            // will try capture again.
            if (browserId >= 0) {
                retainedCaptureBrowsers.remove(browserId);
                failedCaptureBrowsers.remove(browserId);
            }
            if (browser != null) {
                spatialCaptureBrowsers.add(browser);
            }
            LOGGER.info("Browser {} spatial audio enabled: captureEnabled=true", browserId);
        } else {
            // Turning spatial audio off while capture is live or pending keeps the browser
            // captured through retainedCaptureBrowsers, and its stream plays on with flat gains.
            // Otherwise the browser leaves the capture set. Here browserId >= 0 implies that
            // browser is non-null.
            if (browserId >= 0 && (streams.containsKey(browserId) || pendingCaptureStarts.containsKey(browserId))) {
                retainedCaptureBrowsers.add(browserId);
                spatialCaptureBrowsers.add(browser);
            } else if (browser != null) {
                spatialCaptureBrowsers.remove(browser);
            }
            LOGGER.info("Browser {} spatial audio disabled", browserId);
        }
    }

    static void registerAudioHandler() {
        // The flag is set before MCEF may be ready, so a later call never schedules a second
        // install. If MCEF reports a failed init, the handler is never installed.
        if (audioHandlerRegistered) {
            return;
        }

        audioHandlerRegistered = true;
        LOGGER.info("Registering browser audio handler");
        if (MCEF.isInitialized()) {
            installAudioHandler();
        } else {
            MCEF.scheduleForInit(success -> {
                if (success) {
                    installAudioHandler();
                }
            });
        }
    }

    /**
     * Drives the manager on the client tick. With no world or player, every stream and capture set
     * is dropped. Otherwise the capture set is rebuilt first, so the handler sees the current
     * displays, and then timeouts and stream upkeep run.
     */
    static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            closeAll();
            return;
        }

        refreshCaptureStates();
        long now = System.currentTimeMillis();
        // ConcurrentHashMap views allow removal during iteration. Example: a start accepted at t=0
        // and still pending at t=8001 ms marks the browser as failed.
        for (var entry : pendingCaptureStarts.entrySet()) {
            if (now - entry.getValue() > 8_000L) {
                int browserId = entry.getKey();
                pendingCaptureStarts.remove(browserId);
                failedCaptureBrowsers.add(browserId);
                LOGGER.warn("Browser {} audio capture did not start; falling back to Chromium audio output", browserId);
            }
        }

        var iterator = streams.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // A stream whose display is no longer listed, or is removed, is closed and dropped.
            // Every remaining stream gets its gains for this tick.
            DisplayEntity entity = findEntity(entry.getKey());
            if (entity == null || entity.isRemoved()) {
                entry.getValue().close();
                iterator.remove();
                continue;
            }

            entry.getValue().updateSpatialMix(entity);
        }
    }

    private static void installAudioHandler() {
        LOGGER.info("Installing browser audio handler");
        // The handler is created lazily and then added to the MCEF client.
        if (audioHandler == null) {
            audioHandler = new CefAudioHandler() {
                // Decides per browser whether to capture. Only a browser in the spatial or
                // retained set that has not failed is accepted, and each acceptance starts the
                // 8-second timeout checked in tick. Returning false declines capture for that
                // browser.
                @Override
                public boolean getAudioParameters(CefBrowser browser, CefAudioParameters params) {
                    if (browser == null) {
                        return false;
                    }

                    int browserId = browser.getIdentifier();
                    if (!spatialCaptureBrowsers.contains(browser) && !retainedCaptureBrowsers.contains(browserId)) {
                        return false;
                    }

                    if (failedCaptureBrowsers.contains(browserId)) {
                        return false;
                    }

                    LOGGER.info(
                            "Browser {} audio capture requested: sampleRate={}, framesPerBuffer={}, layout={}",
                            browserId,
                            params == null ? -1 : params.sampleRate,
                            params == null ? -1 : params.framesPerBuffer,
                            params == null ? null : params.channelLayout
                    );
                    pendingCaptureStarts.put(browserId, System.currentTimeMillis());
                    return true;
                }

                @Override
                public void onAudioStreamStarted(CefBrowser browser, CefAudioParameters params, int channels) {
                    if (browser == null || params == null) {
                        return;
                    }

                    startStream(browser.getIdentifier(), params, channels);
                }

                // Does the same as the overload above but takes a raw browser id, and ignores a
                // negative id.
                public void onAudioStreamStarted(int browserId, CefAudioParameters params, int channels) {
                    if (params == null || browserId < 0) {
                        return;
                    }

                    startStream(browserId, params, channels);
                }

                // Clearing the pending entry keeps tick's timeout from marking this browser as
                // failed. Any earlier Stream for the browser is replaced and then closed, which
                // ends its playback thread.
                private void startStream(int browserId, CefAudioParameters params, int channels) {
                    pendingCaptureStarts.remove(browserId);
                    LOGGER.info(
                            "Browser {} audio stream started: sampleRate={}, channels={}, framesPerBuffer={}",
                            browserId,
                            params.sampleRate,
                            channels,
                            params.framesPerBuffer
                    );
                    // Example channel count: 6 reported channels become 2, so only the first two
                    // planes are mixed.
                    Stream previous = streams.put(browserId, new Stream(params.sampleRate, channelCount(params, channels), browserId));
                    if (previous != null) {
                        previous.close();
                    }
                }

                @Override
                public void onAudioStreamPacket(CefBrowser browser, DataPointer data, int frames, long pts) {
                    if (browser == null || data == null || frames <= 0) {
                        return;
                    }

                    addStreamPacket(browser.getIdentifier(), data, frames);
                }

                public void onAudioStreamPacket(int browserId, DataPointer data, int frames, long pts) {
                    if (browserId < 0 || data == null || frames <= 0) {
                        return;
                    }

                    addStreamPacket(browserId, data, frames);
                }

                // Packets for a browser that has no Stream, such as one already closed, are
                // dropped.
                private void addStreamPacket(int browserId, DataPointer data, int frames) {
                    Stream stream = streams.get(browserId);
                    if (stream != null) {
                        stream.addPacket(data, frames);
                    }
                }

                // Stop and error both tear the stream down and clear the retained flag, so a
                // browser kept only by that flag drops out of the capture set at the next tick's
                // rebuild.
                @Override
                public void onAudioStreamStopped(CefBrowser browser) {
                    LOGGER.info("Browser {} audio stream stopped", browser == null ? -1 : browser.getIdentifier());
                    closeStream(browser);
                }

                public void onAudioStreamStopped(int browserId) {
                    LOGGER.info("Browser {} audio stream stopped", browserId);
                    closeStream(browserId);
                }

                @Override
                public void onAudioStreamError(CefBrowser browser, String error) {
                    LOGGER.warn("Browser audio stream error: {}", error);
                    closeStream(browser);
                }

                public void onAudioStreamError(int browserId, String error) {
                    LOGGER.warn("Browser {} audio stream error: {}", browserId, error);
                    closeStream(browserId);
                }
            };
        }
        MCEF.getClient().addAudioHandler(audioHandler);
    }

    private static void closeStream(CefBrowser browser) {
        if (browser == null) {
            return;
        }

        closeStream(browser.getIdentifier());
    }

    /**
     * Leaves failedCaptureBrowsers untouched, so a timed-out browser stays declined.
     */
    private static void closeStream(int browserId) {
        pendingCaptureStarts.remove(browserId);
        retainedCaptureBrowsers.remove(browserId);
        Stream stream = streams.remove(browserId);
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Runs when no world is loaded. It also forgets failures, so capture is tried again
     * afterwards.
     */
    private static void closeAll() {
        for (Stream stream : streams.values()) {
            stream.close();
        }
        streams.clear();
        pendingCaptureStarts.clear();
        failedCaptureBrowsers.clear();
        retainedCaptureBrowsers.clear();
        spatialCaptureBrowsers.clear();
    }

    /**
     * The set is rebuilt from scratch, so displays that vanished, or that switched spatial audio
     * off without being retained, are declined at the next getAudioParameters call.
     */
    private static void refreshCaptureStates() {
        spatialCaptureBrowsers.clear();

        CwdFabricClient.controller.streamDisplayEntities()
                .filter(entity -> !entity.isRemoved())
                .filter(entity -> entity.isSpatialAudio() || retainedCaptureBrowsers.contains(entity.getBrowser().getIdentifier()))
                .map(DisplayEntity::getBrowser)
                .forEach(spatialCaptureBrowsers::add);
    }

    /**
     * A linear scan over the display entities. It returns null when no display uses this browser
     * id, which makes tick close the stream.
     */
    private static DisplayEntity findEntity(int browserId) {
        return CwdFabricClient.controller.streamDisplayEntities()
                .filter(entity -> entity.getBrowser().getIdentifier() == browserId)
                .findFirst()
                .orElse(null);
    }

    /**
     * Caps output at two channels. When no count is reported, a mono layout gives 1 and any other
     * layout gives 2.
     */
    private static int channelCount(CefAudioParameters params, int channels) {
        if (channels > 0) {
            return Math.min(channels, 2);
        }

        return params.channelLayout == CefChannelLayout.CEF_CHANNEL_LAYOUT_MONO ? 1 : 2;
    }

    /**
     * Represents one captured browser stream. The CEF callback thread fills pendingPackets with
     * mono PCM, the playback thread drains it into a stereo SourceDataLine, and the client tick
     * sets the gains and reads the counters for logging.
     */
    private static final class Stream {
        private final int sampleRate;
        private final int channels;
        private final int browserId;
        private final AudioFormat outputFormat;
        private final ConcurrentLinkedQueue<byte[]> pendingPackets = new ConcurrentLinkedQueue<>();
        /**
         * Mirrors the queued byte count, so the cap can be checked without walking the queue.
         */
        private final AtomicInteger pendingBytes = new AtomicInteger();
        private volatile boolean closed;
        /**
         * Written by the tick thread and read for each packet by the playback thread. volatile
         * makes new gains visible without locking.
         */
        private volatile float leftGain = 1.0f;
        private volatile float rightGain = 1.0f;
        private volatile long packetsReceived;
        private volatile long bytesReceived;
        private volatile long bytesWritten;
        /**
         * These fields are touched only by debugAudioFlow on the tick thread.
         */
        private long lastDebugMillis;
        private long lastDebugPackets;
        private long lastDebugReceivedBytes;
        private long lastDebugWrittenBytes;
        private SourceDataLine line;
        private Thread playbackThread;

        /**
         * The sample rate is floored at 8000 and channels are clamped to 1..2. Output is always
         * 16-bit signed little-endian stereo, and the playback thread starts before any packet
         * arrives.
         */
        private Stream(int sampleRate, int channels, int browserId) {
            this.sampleRate = Math.max(8_000, sampleRate);
            this.channels = Math.clamp(channels, 1, 2);
            this.browserId = browserId;
            this.outputFormat = new AudioFormat(this.sampleRate, 16, 2, true, false);
            startPlaybackThread();
        }

        /**
         * Runs on the CEF callback thread. Conversion errors are logged and the packet is skipped,
         * so a single bad packet does not end the stream.
         */
        private void addPacket(DataPointer data, int frames) {
            if (closed) {
                return;
            }

            try {
                byte[] packet = toMonoPcm16(data, frames);
                // Drop the oldest queued packets so the backlog stays bounded.
                while (pendingBytes.get() + packet.length > MAX_PENDING_BYTES) {
                    byte[] dropped = pendingPackets.poll();
                    if (dropped == null) {
                        // The queue is already empty here, so a packet larger than the cap is
                        // still queued whole.
                        break;
                    }
                    pendingBytes.addAndGet(-dropped.length);
                }

                pendingPackets.add(packet);
                pendingBytes.addAndGet(packet.length);
                packetsReceived++;
                bytesReceived += packet.length;
            } catch (Throwable exception) {
                LOGGER.warn("Failed to decode browser audio packet for browser {}", browserId, exception);
            }
        }

        /**
         * Called each tick. It first logs flow stats when they are due, then sets the gains from
         * the browser volume setting multiplied by the master sound volume.
         */
        private void updateSpatialMix(DisplayEntity entity) {
            debugAudioFlow();

            Minecraft minecraft = Minecraft.getInstance();
            float baseVolume = BrowserAudioSettings.getEffectiveVolume();
            if (minecraft.options != null) {
                baseVolume *= minecraft.options.getSoundSourceVolume(SoundSource.MASTER);
            }

            // Without spatial audio both channels get the full base volume, while a centred
            // spatial source gets about 0.707 per channel.
            if (!entity.isSpatialAudio() || minecraft.player == null) {
                leftGain = baseVolume;
                rightGain = baseVolume;
                return;
            }

            // The source is the display's vertical centre, and the listener is the player's eyes.
            Vec3 source = entity.position().add(0.0, entity.getDisplayHeight() * 0.5, 0.0);
            Vec3 listener = minecraft.player.getEyePosition();
            Vec3 delta = source.subtract(listener);
            double distance = delta.length();

            // Example: at distance 6 the attenuation is 3/6 = 0.5, and at 2 it is capped at 1.
            float attenuation = (float) Math.clamp(SPATIAL_REFERENCE_DISTANCE / Math.max(SPATIAL_REFERENCE_DISTANCE, distance), 0.0, 1.0);
            // Example: at 48 blocks the attenuation is 3/48 multiplied by (1 - 16/32), which gives
            // 0.03125. At 64 blocks or more it is 0.
            if (distance > SPATIAL_MAX_DISTANCE) {
                attenuation *= Math.max(0.0f, 1.0f - (float) ((distance - SPATIAL_MAX_DISTANCE) / SPATIAL_MAX_DISTANCE));
            }

            Vec3 horizontal = new Vec3(delta.x, 0.0, delta.z);
            float pan = 0.0f;
            // Pan stays 0 when the source is almost straight above or below, or when the player
            // looks almost straight up or down.
            if (horizontal.lengthSqr() > 1.0E-5) {
                Vec3 view = minecraft.player.getViewVector(1.0f);
                Vec3 forward = new Vec3(view.x, 0.0, view.z);
                if (forward.lengthSqr() > 1.0E-5) {
                    forward = forward.normalize();
                    // Turning forward (x, z) into (-z, x) gives the player's right side, so facing
                    // +z yields -x. The dot product with that vector makes pan the sine of the
                    // horizontal angle, with +1 fully right.
                    Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
                    pan = (float) Math.clamp(horizontal.normalize().dot(right), -1.0, 1.0);
                }
            }

            // Constant-power panning: pan -1..1 maps to an angle of 0..pi/2.
            double angle = (pan + 1.0) * Math.PI * 0.25;
            // Example: pan 0 gives cos = sin ≈ 0.707, and pan 1 gives left 0 and right at full
            // volume.
            leftGain = baseVolume * attenuation * (float) Math.cos(angle);
            rightGain = baseVolume * attenuation * (float) Math.sin(angle);
        }

        private void startPlaybackThread() {
            // The thread is a daemon, so it does not keep the JVM alive.
            playbackThread = new Thread(this::playbackLoop, "CWD-Browser-Audio-" + browserId);
            playbackThread.setDaemon(true);
            playbackThread.start();
        }

        /**
         * The line is opened on the playback thread. Its buffer of sampleRate/5 bytes holds
         * sampleRate/20 stereo 16-bit frames, for example 9600 bytes or 50 ms at 48000 Hz.
         * SourceDataLine.write blocks until the data fits, which paces the loop to the playback
         * rate, and an empty queue is polled every 5 ms.
         */
        private void playbackLoop() {
            try {
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, outputFormat);
                line = (SourceDataLine) AudioSystem.getLine(info);
                line.open(outputFormat, sampleRate / 5);
                line.start();

                while (!closed) {
                    byte[] packet = pendingPackets.poll();
                    if (packet == null) {
                        sleepQuietly(5L);
                        continue;
                    }

                    // The counter drops as soon as the packet leaves the queue, which frees space
                    // under the cap for addPacket.
                    pendingBytes.addAndGet(-packet.length);
                    byte[] stereo = monoToStereo(packet, leftGain, rightGain);
                    line.write(stereo, 0, stereo.length);
                    bytesWritten += stereo.length;
                }
            } catch (LineUnavailableException exception) {
                LOGGER.warn("Browser audio output line is unavailable", exception);
            } catch (Throwable exception) {
                LOGGER.warn("Browser audio playback failed", exception);
            } finally {
                // The line is released here whether the loop ended through close or through an
                // exception.
                if (line != null) {
                    line.stop();
                    line.flush();
                    line.close();
                    line = null;
                }
            }
        }

        /**
         * Doubles the length. Each little-endian mono sample becomes a left/right pair scaled by
         * the gains and clamped. Example: 10000 with gains 0.707 and 0.5 becomes 7070 and 5000.
         */
        private byte[] monoToStereo(byte[] mono, float left, float right) {
            ByteBuffer in = ByteBuffer.wrap(mono).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer out = ByteBuffer.allocate(mono.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (in.remaining() >= 2) {
                short sample = in.getShort();
                out.putShort((short) Math.clamp(Math.round(sample * left), Short.MIN_VALUE, Short.MAX_VALUE));
                out.putShort((short) Math.clamp(Math.round(sample * right), Short.MIN_VALUE, Short.MAX_VALUE));
            }
            return out.array();
        }

        /**
         * Can be called from the tick or from a CEF callback. Setting closed makes addPacket drop
         * new packets and ends the playback loop. The interrupt wakes that thread from its sleep,
         * and the thread then closes the line itself.
         */
        private void close() {
            LOGGER.info(
                    "Browser {} audio closed: packets={}, receivedBytes={}, writtenBytes={}, pendingBytes={}",
                    browserId,
                    packetsReceived,
                    bytesReceived,
                    bytesWritten,
                    pendingBytes.get()
            );
            closed = true;
            pendingPackets.clear();
            pendingBytes.set(0);
            if (playbackThread != null) {
                playbackThread.interrupt();
                playbackThread = null;
            }
        }

        // The packet is an array of per-channel pointers to planar float samples.
        private byte[] toMonoPcm16(DataPointer data, int frames) {
            // channels * 8 bytes covers one 64-bit pointer per channel, and each plane holds
            // frames 32-bit floats. Mono input reads the same plane twice. Example: left 0.5 and
            // right 1.0 mix to 0.75, which is stored as round(0.75 * 32767) = 24575. Floats
            // outside -1..1 clamp to the 16-bit limits.
            DataPointer channelPointers = data.forCapacity(channels * 8);
            DataPointer left = channelPointers.getData(0).withAlignment(2).forCapacity(frames * 4);
            DataPointer right = channels > 1
                    ? channelPointers.getData(1).withAlignment(2).forCapacity(frames * 4)
                    : left;

            ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int frame = 0; frame < frames; frame++) {
                float mixed = (left.getFloat(frame) + right.getFloat(frame)) * 0.5f;
                pcm.putShort((short) Math.clamp(Math.round(mixed * Short.MAX_VALUE), Short.MIN_VALUE, Short.MAX_VALUE));
            }

            return pcm.array();
        }

        /**
         * Logs at most once per 2 seconds. The deltas are halved to give per-second rates, and
         * byte deltas divided by 2048 give KB/s. lastDebugMillis starts at 0, so the first call
         * logs at once with the totals since start.
         */
        private void debugAudioFlow() {
            long now = System.currentTimeMillis();
            if (now - lastDebugMillis < 2000L) {
                return;
            }

            long packetDelta = packetsReceived - lastDebugPackets;
            long receivedDelta = bytesReceived - lastDebugReceivedBytes;
            long writtenDelta = bytesWritten - lastDebugWrittenBytes;
            LOGGER.info(
                    "Browser {} audio flow: packets/s={}, receivedKB/s={}, writtenKB/s={}, pendingKB={}, lineOpen={}, lineRunning={}",
                    browserId,
                    packetDelta / 2.0,
                    (receivedDelta / 2048.0),
                    (writtenDelta / 2048.0),
                    pendingBytes.get() / 1024,
                    line != null && line.isOpen(),
                    line != null && line.isRunning()
            );
            lastDebugMillis = now;
            lastDebugPackets = packetsReceived;
            lastDebugReceivedBytes = bytesReceived;
            lastDebugWrittenBytes = bytesWritten;
        }

        /**
         * Restores the interrupt flag. The loop itself stops only when closed is set.
         */
        private void sleepQuietly(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
