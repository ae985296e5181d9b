/*
 * Checks the timing harness and the low-level helpers it and the bandwidth suite rest on. A
 * calibrated CodePerformanceTester must print one well-formed line and must report an empty task's
 * time per run well under its raw time. BufferedArena slices must stay aligned and keep their own
 * bytes across block changes, and both FastLib copies must match System.arraycopy. calibrate sets
 * a static loop cost that every tester shares, so each timing test calls it first.
 */
package org.zenrovel.acclerate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zenrovel.StdoutCapture;

/**
 * Tests of the timing harness and the helpers it and the bandwidth suite rest on.
 */
class AcclerateTest {

    /**
     * The harness's first case, as Test.main runs it, prints one result line.
     */
    @Test
    void harnessCasePrintsOneResultLine() {
        CodePerformanceTester.calibrate();
        Arena arena = BufferedArena.ofBuffered();
        String out = StdoutCapture.of(
                new CodePerformanceTester("Auto Arena", () -> arena.allocate(1024), 200_000_000L)::run);
        // The pattern needs at least one run and exactly two decimals for ns per run; runs per
        // second is printed with "%.0f", so it has no decimals.
        assertTrue(out.matches("Auto Arena: [1-9]\\d* runs, \\d+\\.\\d\\d ns per run, \\d+ runs per second\\R"), out);
    }

    @Test
    void calibrationTakesTheLoopCostOff() {
        CodePerformanceTester.calibrate();
        CodePerformanceTester empty = new CodePerformanceTester("empty", () -> {
        }, 200_000_000L);
        StdoutCapture.of(empty::run);
        // This is elapsed time over runs with no loop cost taken off: 200,000,000 ns over
        // 40,000,000 runs gives 5 ns.
        double rawNsPerRun = 1e9 / empty.getRunSpeedPerSecond();
        // Nearly all of an empty task's raw time is the loop's own cost.
        assertTrue(empty.getTimePerRun() >= 0 && empty.getTimePerRun() < rawNsPerRun / 2,
                empty.getTimePerRun() + " ns after calibration, " + rawNsPerRun + " ns raw");
    }

    @Test
    void bufferedArenaSlicesAreDisjointAndAlignedAcrossBlocks() {
        Arena arena = BufferedArena.ofBuffered();
        List<MemorySegment> slices = new ArrayList<>();
        // 3000 slices of 1000 bytes fill about three 1 MiB blocks.
        for (int i = 0; i < 3000; i++) {
            // Each slice starts at the next absolute 64-byte boundary, so consecutive slices sit
            // 1024 bytes apart, about 1024 fit one block, and the next one starts a fresh block.
            MemorySegment slice = arena.allocate(1000, 64);
            assertEquals(0, slice.address() % 64);
            assertEquals(1000, slice.byteSize());
            // Each slice is filled with its own index, so a later slice laid over an earlier one
            // would change that earlier slice's first or last byte, which the second loop reads.
            slice.fill((byte) i);
            slices.add(slice);
        }
        for (int i = 0; i < slices.size(); i++) {
            MemorySegment slice = slices.get(i);
            assertEquals((byte) i, slice.get(ValueLayout.JAVA_BYTE, 0));
            assertEquals((byte) i, slice.get(ValueLayout.JAVA_BYTE, 999));
        }
        // The default alignment is 1, so 4 MiB plus 1 exceeds the block size and the request gets
        // a segment of its own.
        assertEquals(4L << 20, arena.allocate(4L << 20).byteSize());
        assertThrows(UnsupportedOperationException.class, arena::close);
    }

    @Test
    void copiesTouchExactlyTheAskedRange() {
        byte[] src = new byte[64];
        for (int i = 0; i < src.length; i++) {
            src[i] = (byte) (i + 1);
        }
        // 5 bytes take the byte-by-byte branch, 40 the System.arraycopy one.
        for (int length : new int[]{5, 40}) {
            byte[] expected = new byte[64];
            // Every target array starts zeroed, so assertArrayEquals also proves that bytes
            // outside index 7 to 7 + length stayed zero.
            System.arraycopy(src, 3, expected, 7, length);
            byte[] switched = new byte[64];
            FastLib.switchArraycopy(src, 3, switched, 7, length);
            assertArrayEquals(expected, switched);
            byte[] unsafe = new byte[64];
            FastLib.arraycopy(src, 3, unsafe, 7, length);
            assertArrayEquals(expected, unsafe);
        }
        // Only the length is checked, since the contents are not zeroed and may hold anything.
        assertEquals(100, FastLib.allocateUninitializedArray(100).length);
    }
}
