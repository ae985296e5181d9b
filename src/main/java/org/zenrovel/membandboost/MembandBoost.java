package org.zenrovel.membandboost;

import java.nio.ByteBuffer;

import org.zenrovel.acclerate.FastLib;

/**
 * Allocation helpers that skip zeroing: plain arrays, heap buffers wrapping them, and heap buffers
 * sliced from per-thread blocks.
 */
public class MembandBoost {
    /**
     * Capacities above this one-MiB block get an array of their own.
     */
    private static final int BLOCK_SIZE = 1024 * 1024;

    /**
     * ByteArrayAllocator has no locking, so each thread gets its own.
     */
    private static final ThreadLocal<ByteArrayAllocator> ALLOCATOR =
            ThreadLocal.withInitial(() -> new ByteArrayAllocator(BLOCK_SIZE, true));

    /**
     * @param length number of bytes
     * @return an array whose contents are not zeroed
     */
    public static byte[] allocateUninitializedArray(int length) {
        // Callers must write the bytes before reading them.
        return FastLib.allocateUninitializedArray(length);
    }

    /**
     * @param capacity number of bytes
     * @return a heap buffer wrapping an array whose contents are not zeroed
     */
    public static ByteBuffer allocateUninitializedHeapBuffer(int capacity) {
        // Position is 0, and limit and capacity equal the array length.
        return ByteBuffer.wrap(allocateUninitializedArray(capacity));
    }

    /**
     * @param capacity number of bytes
     * @return a heap buffer sliced from this thread's uninitialized block, or with an array of its
     * own when larger than a block
     */
    public static ByteBuffer allocateUninitializedHeapBufferBlocked(int capacity) {
        // Each thread slices from its own allocator, so no locking is needed.
        return ALLOCATOR.get().allocateByteBuffer(capacity);
    }
}
