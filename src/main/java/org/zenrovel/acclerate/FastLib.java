package org.zenrovel.acclerate;

import jdk.internal.misc.Unsafe;

/**
 * Low-level array helpers on jdk.internal.misc.Unsafe; callers must run with
 * --add-exports java.base/jdk.internal.misc=ALL-UNNAMED.
 */
public class FastLib {
    private static final Unsafe UNSAFE = Unsafe.getUnsafe();

    /**
     * Copies shorter than this go byte by byte in switchArraycopy.
     */
    private static final int SWITCH_THRESHOLD = 16;

    /**
     * Allocates a byte array whose contents are not zeroed.
     *
     * @param length number of bytes
     * @return an array that may hold any bytes until written
     */
    public static byte[] allocateUninitializedArray(int length) {
        // The call returns Object, hence the cast. The bytes are whatever the memory held, so they
        // must be written before they are read.
        return (byte[]) UNSAFE.allocateUninitializedArray(byte.class, length);
    }

    /**
     * Copies a range, byte by byte for short lengths and through System.arraycopy otherwise.
     */
    public static void switchArraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        // Lengths 0 to 15 take the loop. A zero or negative length copies nothing there.
        if (length < SWITCH_THRESHOLD) {
            for (int i = 0; i < length; i++) {
                dst[dstPos + i] = src[srcPos + i];
            }
        } else {
            System.arraycopy(src, srcPos, dst, dstPos, length);
        }
    }

    /**
     * Copies a range with Unsafe.copyMemory; the range is not bounds-checked.
     */
    public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        // Byte elements are one byte wide, so an index adds straight onto the array's base offset.
        UNSAFE.copyMemory(src, Unsafe.ARRAY_BYTE_BASE_OFFSET + srcPos,
                dst, Unsafe.ARRAY_BYTE_BASE_OFFSET + dstPos, length);
    }
}
