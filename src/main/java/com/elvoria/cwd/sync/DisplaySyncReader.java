/*
 * Decodes body primitives from a DataInputStream using the same encodings DisplaySyncWriter
 * produces. These are big-endian numbers, UUIDs as two longs, UTF-8 strings with a VarInt length
 * prefix, and VarInts.
 */
package com.elvoria.cwd.sync;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DisplaySyncReader {
    private final DataInputStream in;

    DisplaySyncReader(DataInputStream in) {
        this.in = in;
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }

    /**
     * Most significant long first, the same order writeUuid uses.
     */
    public UUID readUuid() throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * One boolean flag, followed by a UUID only when the flag is set. A false flag decodes to
     * NO_OWNER.
     */
    public UUID readOptionalOwner() throws IOException {
        return readBoolean() ? readUuid() : DisplaySyncMessage.NO_OWNER;
    }

    public String readString(int maxLength) throws IOException {
        int length = readVarInt();
        // The length is checked before reading, so an oversized prefix cannot force a large
        // allocation. The limit is in bytes.
        if (length < 0 || length > maxLength) {
            throw new IOException("Invalid string length: " + length);
        }

        byte[] bytes = in.readNBytes(length);
        // readNBytes returns fewer bytes at end of stream instead of throwing, which is why the
        // length is checked here.
        if (bytes.length != length) {
            throw new IOException("Unexpected end of string");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // 7 data bits per byte, high bit set while more bytes follow; at most five bytes.
    public int readVarInt() throws IOException {
        int value = 0;
        // Positions 0, 7, 14, 21 and 28 allow five bytes, and the fifth byte contributes only its
        // low four bits. For example, FF FF FF FF 0F decodes to -1, and AC 02 decodes to 44 + (2
        // << 7) = 300.
        for (int position = 0; position < 32; position += 7) {
            int currentByte = in.readUnsignedByte();
            value |= (currentByte & 0x7F) << position;
            if ((currentByte & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt is too big");
    }
}
