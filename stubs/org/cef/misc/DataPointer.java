// Stand-in for java-cef's DataPointer: a pointer into native memory, modelled with plain Java. A
// block is either data (a ByteBuffer in native byte order) or a table of pointers (8 bytes each,
// held as an array of DataPointers). A view may be limited to a number of bytes and read elements
// of 1 << alignment bytes; reading past the view or the block throws IndexOutOfBoundsException.
package org.cef.misc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DataPointer {
    /** The size of one pointer in a pointer table, as on a 64-bit machine. */
    public static final int POINTER_SIZE = 8;

    private static final long UNKNOWN_CAPACITY = -1;

    private final ByteBuffer bytes;
    private final DataPointer[] pointers;
    private final long capacity;
    private final int alignment;

    private DataPointer(ByteBuffer bytes, DataPointer[] pointers, long capacity, int alignment) {
        this.bytes = bytes;
        this.pointers = pointers;
        this.capacity = capacity;
        this.alignment = alignment;
    }

    /** Host side: a pointer to a new block holding these 32-bit floats one after another. */
    public static DataPointer ofFloats(float... values) {
        ByteBuffer block = ByteBuffer.allocate(values.length * Float.BYTES).order(ByteOrder.nativeOrder());
        for (int i = 0; i < values.length; i++) {
            block.putFloat(i * Float.BYTES, values[i]);
        }
        return new DataPointer(block, null, UNKNOWN_CAPACITY, 0);
    }

    /** Host side: a pointer to a new block holding these pointers, POINTER_SIZE bytes each. */
    public static DataPointer ofPointers(DataPointer... targets) {
        return new DataPointer(null, targets.clone(), UNKNOWN_CAPACITY, 0);
    }

    /** A view of the same memory that may read only the first bytes bytes. */
    public DataPointer forCapacity(long bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("negative capacity: " + bytes);
        }
        return new DataPointer(this.bytes, pointers, bytes, alignment);
    }

    /** A view of the same memory whose elements are 1 << alignment bytes (2 means 4 bytes). */
    public DataPointer withAlignment(int alignment) {
        if (alignment < 0 || alignment > 3) {
            throw new IllegalArgumentException("alignment must be 0 to 3 (log2 of the element size): " + alignment);
        }
        return new DataPointer(bytes, pointers, capacity, alignment);
    }

    /** Reads the index-th pointer of a pointer table; the pointer it gives has no capacity set. */
    public DataPointer getData(long index) {
        if (pointers == null) {
            throw new UnsupportedOperationException("this memory holds data, not pointers");
        }
        long offset = checkRead(index * POINTER_SIZE, POINTER_SIZE);
        return pointers[(int) (offset / POINTER_SIZE)];
    }

    /** Reads the 32-bit float at element index (byte offset index << alignment). */
    public float getFloat(long index) {
        if (bytes == null) {
            throw new UnsupportedOperationException("this memory holds pointers, not data");
        }
        return bytes.getFloat((int) checkRead(index << alignment, Float.BYTES));
    }

    /** The number of bytes this view may read: its capacity, or the whole block when unset. */
    private long limit() {
        long blockSize = bytes != null ? bytes.capacity() : (long) pointers.length * POINTER_SIZE;
        return capacity == UNKNOWN_CAPACITY ? blockSize : Math.min(capacity, blockSize);
    }

    private long checkRead(long offset, int length) {
        long limit = limit();
        if (offset < 0 || offset > limit - length) {
            throw new IndexOutOfBoundsException(
                    "read of " + length + " bytes at offset " + offset + " past a capacity of " + limit + " bytes");
        }
        return offset;
    }

    @Override
    public String toString() {
        return "DataPointer[" + (bytes != null ? "data" : "pointers") + ", capacity=" + limit()
                + ", alignment=" + alignment + "]";
    }
}
