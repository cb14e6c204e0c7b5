/*
 * Maps each DisplayAction to the readBody of the record that decodes it, built once when the class
 * loads. Actions that share a record, such as press and release, point at the same reader, and the
 * action is passed through so the record keeps it. The table is checked for completeness and then
 * frozen into an unmodifiable map.
 */
package com.elvoria.cwd.sync;

import com.elvoria.cwd.core.DisplayAction;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

final class DisplaySyncMessageReaders {
    /**
     * Built during class initialisation. If createReaders throws, the class fails to load and
     * later read calls fail as well.
     */
    private static final Map<DisplayAction, BodyReader> READERS = createReaders();

    private DisplaySyncMessageReaders() {
    }

    /**
     * Looks up the reader for the action and delegates to it, passing the header values through
     * unchanged.
     */
    static DisplaySyncMessage read(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
            throws IOException {
        BodyReader bodyReader = READERS.get(action);
        if (bodyReader == null) {
            throw new IOException("Unsupported display sync action: " + action);
        }
        return bodyReader.read(action, displayId, ownerId, reader);
    }

    private static Map<DisplayAction, BodyReader> createReaders() {
        // EnumMap gives a fixed table indexed by enum constant for the registration step.
        EnumMap<DisplayAction, BodyReader> readers = new EnumMap<>(DisplayAction.class);
        readers.put(DisplayAction.UPSERT, DisplaySyncMessage.Upsert::readBody);
        readers.put(DisplayAction.REMOVE, DisplaySyncMessage.Remove::readBody);
        readers.put(DisplayAction.MOUSE_MOVE, DisplaySyncMessage.MouseMove::readBody);
        readers.put(DisplayAction.MOUSE_PRESS, DisplaySyncMessage.MouseButton::readBody);
        readers.put(DisplayAction.MOUSE_RELEASE, DisplaySyncMessage.MouseButton::readBody);
        readers.put(DisplayAction.MOUSE_WHEEL, DisplaySyncMessage.MouseWheel::readBody);
        readers.put(DisplayAction.KEY_PRESS, DisplaySyncMessage.KeyPress::readBody);
        readers.put(DisplayAction.KEY_RELEASE, DisplaySyncMessage.KeyPress::readBody);
        readers.put(DisplayAction.KEY_TYPE, DisplaySyncMessage.KeyType::readBody);
        readers.put(DisplayAction.BACK, DisplaySyncMessage.SimpleAction::readBody);
        readers.put(DisplayAction.FORWARD, DisplaySyncMessage.SimpleAction::readBody);
        readers.put(DisplayAction.RELOAD, DisplaySyncMessage.SimpleAction::readBody);
        readers.put(DisplayAction.SET_URL, DisplaySyncMessage.SetUrl::readBody);
        readers.put(DisplayAction.SET_ACCESS, DisplaySyncMessage.SetAccess::readBody);
        readers.put(DisplayAction.MEDIA_SYNC, DisplaySyncMessage.Media::readBody);

        // Fail fast at class init if a new action was added without a reader.
        for (DisplayAction action : DisplayAction.values()) {
            if (!readers.containsKey(action)) {
                throw new IllegalStateException("Missing display sync reader for action: " + action);
            }
        }
        // Map.copyOf returns an unmodifiable copy, so the shared table cannot change after
        // initialisation.
        return Map.copyOf(readers);
    }

    /**
     * Has the same shape as each record's static readBody, so method references fit it directly.
     */
    @FunctionalInterface
    private interface BodyReader {
        DisplaySyncMessage read(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException;
    }
}
