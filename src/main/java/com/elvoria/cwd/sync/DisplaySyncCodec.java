/*
 * Encodes a message as a version varint, an action-ordinal varint, the display UUID and an
 * optional owner, followed by an action-specific body that the message writes itself. decode reads
 * the same fields in the same order and hands the body to DisplaySyncMessage.readBody.
 * IOExceptions are wrapped as IllegalStateException on encode and IllegalArgumentException on
 * decode.
 */
package com.elvoria.cwd.sync;

import com.elvoria.cwd.core.DisplayAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Small versioned binary codec for display sync messages, built on plain Java data streams.
 */
public final class DisplaySyncCodec {
    /**
     * decode rejects every other version, so changing this value breaks exchange with peers that
     * still use the old one.
     */
    private static final int VERSION = 1;

    private DisplaySyncCodec() {
    }

    public static byte[] encode(DisplaySyncMessage message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            DataOutputStream dataOut = new DataOutputStream(bytes);
            DisplaySyncWriter writer = new DisplaySyncWriter(dataOut);

            writer.writeVarInt(VERSION);
            // The action is sent by enum ordinal, so reordering or inserting DisplayAction
            // constants changes the wire format.
            writer.writeVarInt(message.action().ordinal());
            writer.writeUuid(message.displayId());
            writer.writeOptionalOwner(message.ownerId());
            message.writeBody(writer);
            // Flushes the data stream so any buffered bytes reach the array before it is copied.
            dataOut.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to encode display sync message", exception);
        }
    }

    public static DisplaySyncMessage decode(byte[] bytes) {
        try {
            DisplaySyncReader reader = new DisplaySyncReader(new DataInputStream(new ByteArrayInputStream(bytes)));
            int version = reader.readVarInt();
            if (version != VERSION) {
                throw new IOException("Unsupported display sync codec version: " + version);
            }

            DisplayAction action = readAction(reader);
            UUID displayId = reader.readUuid();
            UUID ownerId = reader.readOptionalOwner();
            return DisplaySyncMessage.readBody(action, displayId, ownerId, reader);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Failed to decode display sync message", exception);
        }
    }

    private static DisplayAction readAction(DisplaySyncReader reader) throws IOException {
        int ordinal = reader.readVarInt();
        DisplayAction[] values = DisplayAction.values();
        // The range check turns a bad ordinal, such as -1 or values.length, into an IOException
        // instead of an ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IOException("Unknown display sync action: " + ordinal);
        }
        return values[ordinal];
    }
}
