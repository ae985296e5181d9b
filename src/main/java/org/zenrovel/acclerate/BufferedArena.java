package org.zenrovel.acclerate;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Arena that hands out aligned slices of one native block until it is full, then a fresh block
 * takes its place and the old tail is dropped. Each block comes from its own automatic arena, so
 * the GC frees a block once none of its slices is reachable. It has no locking, so one thread
 * should use it.
 */
public class BufferedArena implements Arena {
    /**
     * One MiB. A request whose size plus alignment exceeds this gets its own segment rather than a
     * slice.
     */
    private static final long BLOCK_SIZE = 1024 * 1024;

    private MemorySegment block;
    private long pos;

    private BufferedArena() {
        allocateNew();
    }

    /**
     * @return a new buffered arena
     */
    public static Arena ofBuffered() {
        return new BufferedArena();
    }

    private void allocateNew() {
        block = Arena.ofAuto().allocate(BLOCK_SIZE);
        pos = 0;
    }

    /**
     * Requests that could not fit a fresh block once aligned get a segment of their own and leave
     * the current block as it is.
     */
    @Override
    public MemorySegment allocate(long byteSize, long byteAlignment) {
        // Padding is at most byteAlignment - 1 bytes, so a request that passes this check always
        // fits a fresh block once aligned.
        if (byteSize + byteAlignment > BLOCK_SIZE) {
            return Arena.ofAuto().allocate(byteSize, byteAlignment);
        }
        long offset = alignedOffset(byteAlignment);
        if (offset + byteSize > BLOCK_SIZE) {
            // The old tail is left unused. Earlier slices keep the old block reachable until they
            // are dropped.
            allocateNew();
            offset = alignedOffset(byteAlignment);
        }
        pos = offset + byteSize;
        return block.asSlice(offset, byteSize, byteAlignment);
    }

    private long alignedOffset(long byteAlignment) {
        long address = block.address() + pos;
        // This aligns the absolute address, not the offset, since the block base may be less
        // aligned than the request. The mask needs a power-of-two alignment. Example: address
        // 0x1010 with alignment 64 rounds up to 0x1040.
        return ((address + byteAlignment - 1) & -byteAlignment) - block.address();
    }

    @Override
    public MemorySegment.Scope scope() {
        // This is the scope of the current block only, and it changes each time a new block
        // replaces it.
        return block.scope();
    }

    /**
     * Blocks are freed by the GC, so the arena cannot be closed.
     */
    @Override
    public void close() {
        throw new UnsupportedOperationException("Buffered arena cannot be closed");
    }
}
