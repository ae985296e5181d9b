package org.zenrovel.membandboost;

import java.nio.ByteBuffer;

import org.zenrovel.acclerate.FastLib;

/**
 * Bump allocator: ByteBuffers are handed out as slices of one shared byte array until it is full,
 * then a fresh block takes its place. It has no locking, so one thread should use it.
 */
class ByteArrayAllocator {
    private boolean uninit;

    private SegmentWrap wrap;
    private int pos = 0;

    private int blockSize;

    /**
     * create the allocator with configuration
     *
     * @param blocksize block size to allocate (bytes)
     */
    public ByteArrayAllocator(int blocksize) {
        this(blocksize, false);
    }

    public boolean isUninit() {
        return uninit;
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * create the allocator with configuration
     *
     * @param blocksize block size to allocate (bytes)
     * @param uninit    Allocate uninitialized blocks to avoid zeroing loops when not needed
     */
    public ByteArrayAllocator(int blocksize, boolean uninit) {
        this.uninit = uninit;
        this.blockSize = blocksize;
        // One block is allocated up front, so even a first small request gets a slice instead of a
        // new array.
        allocateNew(blocksize);
    }

    private void allocateNew(int newBlockSize) {
        byte[] segment = allocate0(newBlockSize);
        wrap = new SegmentWrap(segment);
        pos = 0;
    }

    private byte[] allocate0(int length) {
        // With uninit set, blocks are not zeroed, so a returned buffer may hold any bytes until
        // the caller writes them.
        if (uninit) {
            return FastLib.allocateUninitializedArray(length);
        } else {
            return new byte[length];
        }
    }

    private int allocatePos(int byteSize) {
        int opos = pos;
        int newpos = opos + byteSize;
        // Tail space in the old block is dropped, not reused. Buffers sliced from the old block
        // stay valid because they still refer to its array.
        if (newpos > blockSize) {
            allocateNew(blockSize);
            opos = pos;
            newpos = opos + byteSize;
        }
        pos = newpos;
        return opos;
    }

    public ByteBuffer allocateByteBuffer(int cap) {
        // Requests larger than a block get their own array and leave the current block and its
        // position as they are.
        if (cap > blockSize) {
            //allocate nonblocked
            return ByteBuffer.wrap(allocate0(cap));
        }
        int pos = allocatePos(cap);
        // The slice starts at position 0 with capacity cap, so it reaches no byte of another
        // slice of the shared array.
        return wrap.slice(pos, cap);
    }


    private class SegmentWrap {
        private byte[] segment; //memory block

        public SegmentWrap(byte[] bytes) {
            this.segment = bytes;
        }

        public ByteBuffer slice(int pos, int cap) {
            //wraps the byte array into the byte buffer
            return ByteBuffer.wrap(segment, pos, cap).slice();
        }
    }
}
