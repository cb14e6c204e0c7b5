/*
 * Keeps the browser audio volume, in the range 0 to 1, in a properties file in the Fabric config
 * directory. The value is loaded lazily on first access and written back on every set. The audio
 * mixer reads it as a float through getEffectiveVolume.
 */
package com.elvoria.cwd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class BrowserAudioSettings {
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("cwd-client.properties");
    private static final String KEY_VOLUME = "browser-volume";

    private static double volume = 1.0;
    private static boolean loaded;

    private BrowserAudioSettings() {
    }

    public static double getVolume() {
        ensureLoaded();
        return volume;
    }

    public static void setVolume(double value) {
        ensureLoaded();
        volume = clamp(value);
        save();
    }

    static float getEffectiveVolume() {
        ensureLoaded();
        return (float) volume;
    }

    /**
     * loaded is set before reading, so a failed read is not retried. A missing file, an unreadable
     * file or a non-numeric value leaves the volume at 1.0, and a stored 1.7 loads as 1.0.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }

        loaded = true;
        Properties properties = new Properties();
        if (Files.exists(PATH)) {
            try (InputStream input = Files.newInputStream(PATH)) {
                properties.load(input);
                volume = clamp(Double.parseDouble(properties.getProperty(KEY_VOLUME, "1.0")));
            } catch (IOException | NumberFormatException ignored) {
                volume = 1.0;
            }
        }
    }

    /**
     * Overwrites the file with only this key. Write errors are ignored, so the new value still
     * applies for the current session.
     */
    private static void save() {
        Properties properties = new Properties();
        properties.setProperty(KEY_VOLUME, Double.toString(volume));
        try {
            Files.createDirectories(PATH.getParent());
            try (OutputStream output = Files.newOutputStream(PATH)) {
                properties.store(output, "Client Web Displays client settings");
            }
        } catch (IOException ignored) {
        }
    }

    private static double clamp(double value) {
        return Math.clamp(value, 0.0, 1.0);
    }
}
