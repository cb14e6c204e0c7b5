/*
 * Defines the closed set of display sync messages and how each one's body is laid out in binary.
 * Every record carries a display id and an owner id plus its own fields. writeBody emits only the
 * body, and the static readBody rebuilds a message from a header the caller has already decoded,
 * dispatched by action through DisplaySyncMessageReaders. Bodies carry no field tags, so each
 * record's write order and read order must match field for field. Compact constructors turn null
 * owner, pinned player, URL and access values into defaults before anything is written.
 */
package com.elvoria.cwd.sync;

import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayAction;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.core.DisplayVisibility;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Sealing keeps the set of message kinds closed. A new record needs its own action and an entry in
 * DisplaySyncMessageReaders, whose init check fails on any action left without a reader.
 */
public sealed interface DisplaySyncMessage permits
        DisplaySyncMessage.Upsert,
        DisplaySyncMessage.Remove,
        DisplaySyncMessage.MouseMove,
        DisplaySyncMessage.MouseButton,
        DisplaySyncMessage.MouseWheel,
        DisplaySyncMessage.KeyPress,
        DisplaySyncMessage.KeyType,
        DisplaySyncMessage.SimpleAction,
        DisplaySyncMessage.SetUrl,
        DisplaySyncMessage.SetAccess,
        DisplaySyncMessage.Media {
    /**
     * Used in place of a null owner or pinned-player id. ownerOrNone maps null to it, and
     * writeOptionalOwner treats it the same as null.
     */
    UUID NO_OWNER = new UUID(0L, 0L);
    /**
     * Limit counts UTF-8 bytes, not characters, and both writeString and readString check it. A
     * URL of 3000 three-byte characters is 9000 bytes and is rejected.
     */
    int MAX_URL_LENGTH = 8192;

    DisplayAction action();

    UUID displayId();

    UUID ownerId();

    /**
     * Returns a copy with only the owner replaced. Passing null yields NO_OWNER through each
     * record's compact constructor.
     */
    DisplaySyncMessage withOwner(UUID ownerId);

    /**
     * Writes only the fields after the header. Action, display id and owner are not written here;
     * the caller reads them and hands them back to readBody.
     */
    void writeBody(DisplaySyncWriter writer) throws IOException;

    /**
     * Decodes a body once the caller has read the action, display id and owner. An action with no
     * reader raises IOException.
     */
    static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
            throws IOException {
        return DisplaySyncMessageReaders.read(action, displayId, ownerId, reader);
    }

    static UUID ownerOrNone(UUID ownerId) {
        return ownerId == null ? NO_OWNER : ownerId;
    }

    /**
     * Snapshot of a display's position, rotation, size, pinning, render flags and access. Every
     * component except displayId and ownerId goes into the body, in declaration order.
     */
    record Upsert(
            UUID displayId,
            UUID ownerId,
            String url,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            double width,
            double height,
            boolean pinnedToPlayer,
            UUID pinnedPlayerId,
            double pinnedOffsetX,
            double pinnedOffsetY,
            double pinnedOffsetZ,
            float pinnedYawOffset,
            float pinnedPitch,
            boolean renderOnTop,
            boolean fullBright,
            boolean inputLocked,
            boolean spatialAudio,
            DisplayAccess access
    ) implements DisplaySyncMessage {
        /**
         * Null owner and pinned player become NO_OWNER, a null URL becomes empty, and null access
         * becomes public access for NO_PLAYER. This lets writeBody serialise these fields without
         * null checks of its own.
         */
        public Upsert {
            ownerId = ownerOrNone(ownerId);
            pinnedPlayerId = ownerOrNone(pinnedPlayerId);
            url = url == null ? "" : url;
            access = access == null ? DisplayAccess.publicFor(DisplayAccess.NO_PLAYER) : access;
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.UPSERT;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new Upsert(displayId, ownerId, url, x, y, z, yaw, pitch, width, height,
                    pinnedToPlayer, pinnedPlayerId, pinnedOffsetX, pinnedOffsetY, pinnedOffsetZ,
                    pinnedYawOffset, pinnedPitch, renderOnTop, fullBright, inputLocked, spatialAudio, access);
        }

        /**
         * Replaces access only. A null argument is normalised by the compact constructor.
         */
        public Upsert withAccess(DisplayAccess access) {
            return new Upsert(displayId, ownerId, url, x, y, z, yaw, pitch, width, height,
                    pinnedToPlayer, pinnedPlayerId, pinnedOffsetX, pinnedOffsetY, pinnedOffsetZ,
                    pinnedYawOffset, pinnedPitch, renderOnTop, fullBright, inputLocked, spatialAudio, access);
        }

        /**
         * Changes URL and owner together. The given owner replaces the current one, and null
         * becomes NO_OWNER.
         */
        public Upsert withUrl(String url, UUID ownerId) {
            return new Upsert(displayId, ownerId, url, x, y, z, yaw, pitch, width, height,
                    pinnedToPlayer, pinnedPlayerId, pinnedOffsetX, pinnedOffsetY, pinnedOffsetZ,
                    pinnedYawOffset, pinnedPitch, renderOnTop, fullBright, inputLocked, spatialAudio, access);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            // The order here is the wire format and must match the argument order in readBody.
            // Swapping two adjacent doubles would still decode, but it would silently exchange
            // their values.
            writer.writeString(url, MAX_URL_LENGTH);
            writer.writeDouble(x);
            writer.writeDouble(y);
            writer.writeDouble(z);
            writer.writeFloat(yaw);
            writer.writeFloat(pitch);
            writer.writeDouble(width);
            writer.writeDouble(height);
            writer.writeBoolean(pinnedToPlayer);
            writer.writeUuid(pinnedPlayerId);
            writer.writeDouble(pinnedOffsetX);
            writer.writeDouble(pinnedOffsetY);
            writer.writeDouble(pinnedOffsetZ);
            writer.writeFloat(pinnedYawOffset);
            writer.writeFloat(pinnedPitch);
            writer.writeBoolean(renderOnTop);
            writer.writeBoolean(fullBright);
            writer.writeBoolean(inputLocked);
            writer.writeBoolean(spatialAudio);
            writeAccess(writer, access);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            // Java evaluates arguments left to right, so these reader calls consume the stream in
            // the same order writeBody produced it.
            return new Upsert(
                    displayId, ownerId, reader.readString(MAX_URL_LENGTH),
                    reader.readDouble(), reader.readDouble(), reader.readDouble(),
                    reader.readFloat(), reader.readFloat(), reader.readDouble(), reader.readDouble(),
                    reader.readBoolean(), reader.readUuid(), reader.readDouble(), reader.readDouble(),
                    reader.readDouble(), reader.readFloat(), reader.readFloat(), reader.readBoolean(), reader.readBoolean(),
                    reader.readBoolean(), reader.readBoolean(), readAccess(reader));
        }
    }

    /**
     * Header-only message. Its body is empty, so readBody consumes no bytes.
     */
    record Remove(UUID displayId, UUID ownerId) implements DisplaySyncMessage {
        public Remove {
            ownerId = ownerOrNone(ownerId);
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.REMOVE;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new Remove(displayId, ownerId);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) {
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader) {
            return new Remove(displayId, ownerId);
        }
    }

    /**
     * Pointer coordinates are sent as VarInts. A negative value still round-trips, but it costs
     * five bytes.
     */
    record MouseMove(UUID displayId, UUID ownerId, int x, int y) implements DisplaySyncMessage {
        public MouseMove {
            ownerId = ownerOrNone(ownerId);
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.MOUSE_MOVE;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new MouseMove(displayId, ownerId, x, y);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writer.writeVarInt(x);
            writer.writeVarInt(y);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new MouseMove(displayId, ownerId, reader.readVarInt(), reader.readVarInt());
        }
    }

    /**
     * Holds its action as a component because one record serves both press and release. The
     * constructor rejects any other action, so a reader mapped to the wrong action fails with
     * IllegalArgumentException instead of IOException.
     */
    record MouseButton(DisplayAction action, UUID displayId, UUID ownerId, int x, int y, int button) implements DisplaySyncMessage {
        public MouseButton {
            ownerId = ownerOrNone(ownerId);
            if (action != DisplayAction.MOUSE_PRESS && action != DisplayAction.MOUSE_RELEASE) {
                throw new IllegalArgumentException("MouseButton action must be press or release");
            }
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new MouseButton(action, displayId, ownerId, x, y, button);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writer.writeVarInt(x);
            writer.writeVarInt(y);
            writer.writeVarInt(button);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new MouseButton(action, displayId, ownerId, reader.readVarInt(), reader.readVarInt(), reader.readVarInt());
        }
    }

    /**
     * Position is sent as VarInts and the scroll amount as an eight-byte double, which keeps
     * fractional values.
     */
    record MouseWheel(UUID displayId, UUID ownerId, int x, int y, double scrollY) implements DisplaySyncMessage {
        public MouseWheel {
            ownerId = ownerOrNone(ownerId);
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.MOUSE_WHEEL;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new MouseWheel(displayId, ownerId, x, y, scrollY);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writer.writeVarInt(x);
            writer.writeVarInt(y);
            writer.writeDouble(scrollY);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new MouseWheel(displayId, ownerId, reader.readVarInt(), reader.readVarInt(), reader.readDouble());
        }
    }

    /**
     * As with MouseButton, one record covers both key press and release and rejects any other
     * action. Key, scancode and modifiers are all VarInts.
     */
    record KeyPress(DisplayAction action, UUID displayId, UUID ownerId, int key, int scancode, int modifiers) implements DisplaySyncMessage {
        public KeyPress {
            ownerId = ownerOrNone(ownerId);
            if (action != DisplayAction.KEY_PRESS && action != DisplayAction.KEY_RELEASE) {
                throw new IllegalArgumentException("KeyPress action must be press or release");
            }
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new KeyPress(action, displayId, ownerId, key, scancode, modifiers);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writer.writeVarInt(key);
            writer.writeVarInt(scancode);
            writer.writeVarInt(modifiers);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new KeyPress(action, displayId, ownerId, reader.readVarInt(), reader.readVarInt(), reader.readVarInt());
        }
    }

    /**
     * Sends one code point as a VarInt, so characters above the 16-bit range fit in a single
     * message. For example, 0x1F600 takes three bytes.
     */
    record KeyType(UUID displayId, UUID ownerId, int codepoint) implements DisplaySyncMessage {
        public KeyType {
            ownerId = ownerOrNone(ownerId);
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.KEY_TYPE;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new KeyType(displayId, ownerId, codepoint);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writer.writeVarInt(codepoint);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new KeyType(displayId, ownerId, reader.readVarInt());
        }
    }

    /**
     * Header-only navigation command. The action (back, forward or reload) is the whole payload,
     * and the constructor rejects any other action.
     */
    record SimpleAction(DisplayAction action, UUID displayId, UUID ownerId) implements DisplaySyncMessage {
        public SimpleAction {
            ownerId = ownerOrNone(ownerId);
            if (action != DisplayAction.BACK && action != DisplayAction.FORWARD && action != DisplayAction.RELOAD) {
                throw new IllegalArgumentException("SimpleAction action must be back, forward, or reload");
            }
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new SimpleAction(action, displayId, ownerId);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) {
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader) {
            return new SimpleAction(action, displayId, ownerId);
        }
    }

    /**
     * A null URL becomes empty. The body is the URL alone, bounded by MAX_URL_LENGTH bytes on both
     * the writing and reading side.
     */
    record SetUrl(UUID displayId, UUID ownerId, String url) implements DisplaySyncMessage {
        public SetUrl {
            ownerId = ownerOrNone(ownerId);
            url = url == null ? "" : url;
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.SET_URL;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new SetUrl(displayId, ownerId, url);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writer.writeString(url, MAX_URL_LENGTH);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new SetUrl(displayId, ownerId, reader.readString(MAX_URL_LENGTH));
        }
    }

    /**
     * Access-only update. Its body uses the same encoding as the last part of an Upsert body.
     */
    record SetAccess(UUID displayId, UUID ownerId, DisplayAccess access) implements DisplaySyncMessage {
        public SetAccess {
            ownerId = ownerOrNone(ownerId);
            access = access == null ? DisplayAccess.publicFor(DisplayAccess.NO_PLAYER) : access;
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.SET_ACCESS;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new SetAccess(displayId, ownerId, access);
        }

        public SetAccess withAccess(DisplayAccess access) {
            return new SetAccess(displayId, ownerId, access);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writeAccess(writer, access);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new SetAccess(displayId, ownerId, readAccess(reader));
        }
    }

    /**
     * Playback position as a double plus a paused flag, which makes a nine-byte body.
     */
    record Media(UUID displayId, UUID ownerId, double time, boolean paused) implements DisplaySyncMessage {
        public Media {
            ownerId = ownerOrNone(ownerId);
        }

        @Override
        public DisplayAction action() {
            return DisplayAction.MEDIA_SYNC;
        }

        @Override
        public DisplaySyncMessage withOwner(UUID ownerId) {
            return new Media(displayId, ownerId, time, paused);
        }

        @Override
        public void writeBody(DisplaySyncWriter writer) throws IOException {
            writer.writeDouble(time);
            writer.writeBoolean(paused);
        }

        static DisplaySyncMessage readBody(DisplayAction action, UUID displayId, UUID ownerId, DisplaySyncReader reader)
                throws IOException {
            return new Media(displayId, ownerId, reader.readDouble(), reader.readBoolean());
        }
    }

    /**
     * Encoding order: owner UUID, visibility ordinal, public permission mask, grant count, then
     * one UUID and mask per grant in the map's iteration order. Visibility travels as an ordinal,
     * so reordering DisplayVisibility changes what each id decodes to.
     */
    private static void writeAccess(DisplaySyncWriter writer, DisplayAccess access) throws IOException {
        // Null access falls back to the same public default that the record constructors use.
        DisplayAccess safeAccess = access == null ? DisplayAccess.publicFor(DisplayAccess.NO_PLAYER) : access;
        writer.writeUuid(safeAccess.ownerId());
        writer.writeVarInt(safeAccess.visibility().ordinal());
        writer.writeVarInt(DisplayAccess.toMask(safeAccess.publicPermissions()));
        writer.writeVarInt(safeAccess.playerPermissions().size());
        for (Map.Entry<UUID, Set<DisplayPermission>> entry : safeAccess.playerPermissions().entrySet()) {
            writer.writeUuid(entry.getKey());
            writer.writeVarInt(DisplayAccess.toMask(entry.getValue()));
        }
    }

    /**
     * Reverses writeAccess. An out-of-range visibility ordinal raises IOException before the
     * permission data is read.
     */
    private static DisplayAccess readAccess(DisplaySyncReader reader) throws IOException {
        UUID ownerId = reader.readUuid();
        int visibilityId = reader.readVarInt();
        DisplayVisibility[] visibilities = DisplayVisibility.values();
        if (visibilityId < 0 || visibilityId >= visibilities.length) {
            throw new IOException("Invalid display visibility id: " + visibilityId);
        }

        Set<DisplayPermission> publicPermissions = DisplayAccess.fromMask(reader.readVarInt());
        int grants = reader.readVarInt();
        // Caps per-player grants so a malformed packet cannot force a huge read loop.
        if (grants < 0 || grants > 256) {
            throw new IOException("Invalid display access grant count: " + grants);
        }

        // LinkedHashMap keeps grants in wire order. A repeated UUID overwrites the earlier entry,
        // so the map can end up smaller than the count read.
        Map<UUID, Set<DisplayPermission>> playerPermissions = new LinkedHashMap<>();
        for (int i = 0; i < grants; i++) {
            playerPermissions.put(reader.readUuid(), DisplayAccess.fromMask(reader.readVarInt()));
        }
        return new DisplayAccess(ownerId, visibilities[visibilityId], publicPermissions, playerPermissions);
    }
}
