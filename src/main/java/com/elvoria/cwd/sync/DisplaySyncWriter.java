/*
 * Encodes body primitives onto a DataOutputStream in the layout DisplaySyncReader expects. It
 * writes NO_OWNER in place of a null UUID and an empty string in place of null text.
 */
package com.elvoria.cwd.sync;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DisplaySyncWriter {
    private final DataOutputStream out;

    DisplaySyncWriter(DataOutputStream out) {
        this.out = out;
    }

    public void writeBoolean(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public void writeDouble(double value) throws IOException {
        out.writeDouble(value);
    }

    public void writeFloat(float value) throws IOException {
        out.writeFloat(value);
    }

    public void writeUuid(UUID uuid) throws IOException {
        // A null id is written as NO_OWNER, so it reads back as NO_OWNER, not null.
        UUID safeUuid = uuid == null ? DisplaySyncMessage.NO_OWNER : uuid;
        out.writeLong(safeUuid.getMostSignificantBits());
        out.writeLong(safeUuid.getLeastSignificantBits());
    }

    public void writeOptionalOwner(UUID ownerId) throws IOException {
        // Null and NO_OWNER both collapse to a single false byte with no UUID after it.
        boolean hasOwner = ownerId != null && !ownerId.equals(DisplaySyncMessage.NO_OWNER);
        writeBoolean(hasOwner);
        if (hasOwner) {
            writeUuid(ownerId);
        }
    }

    public void writeString(String value, int maxLength) throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // The limit applies to the encoded UTF-8 bytes, matching the check in readString.
        if (bytes.length > maxLength) {
            throw new IOException("String is too long: " + bytes.length + " > " + maxLength);
        }
        writeVarInt(bytes.length);
        out.write(bytes);
    }

    // 7 data bits per byte, high bit set while more bytes follow.
    public void writeVarInt(int value) throws IOException {
        // The mask -128 keeps every bit above the low seven. The unsigned shift makes negative
        // values end after five bytes. For example, 300 is written as 0xAC then 0x02.
        while ((value & -128) != 0) {
            out.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
