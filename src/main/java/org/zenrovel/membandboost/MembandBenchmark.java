package org.zenrovel.membandboost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zenrovel.acclerate.CodePerformanceTester;
import org.zenrovel.acclerate.FastLib;

/**
 * Benchmark suite for measuring memory bandwidth across various operations and buffer sizes.
 * Tests include in-heap/off-heap allocations, buffer operations, and different memory copy methods.
 */
public class MembandBenchmark {

    /**
     * Each test runs for five seconds.
     */
    private static final long TEST_DURATION_NS = TimeUnit.SECONDS.toNanos(5);
    public static volatile Object preventOptimization;


    /**
     * Tests FastLib.switchArraycopy performance for transferring data between byte arrays.
     *
     * @param size Size of the arrays in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testSwitchCopy(long size) {
        // Java arrays and ByteBuffers are indexed by int, so sizes above Integer.MAX_VALUE return
        // null instead of a result.
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        int intSize = (int) size;
        byte[] src = new byte[intSize];
        byte[] dst = new byte[intSize];

        BandwidthTest bwt = new BandwidthTest("switchcopy", bytes -> {
            FastLib.switchArraycopy(src, 0, dst, 0, intSize);
        }, size, TEST_DURATION_NS);
        // Publishing dst to a volatile field keeps the copy target live, so its writes are not
        // eliminated.
        preventOptimization = dst;
        bwt.run();
        return bwt;
    }

    /**
     * Tests a plain for-loop copy performance for transferring data between byte arrays.
     *
     * @param size Size of the arrays in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testForCopy(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        int intSize = (int) size;
        byte[] src = new byte[intSize];
        byte[] dst = new byte[intSize];

        BandwidthTest bwt = new BandwidthTest("forcopy", bytes -> {
            // The loop bound comes from the lambda argument, which is expected to equal intSize; a
            // larger value would overrun the arrays.
            for (int i = 0; i < bytes; i++) {
                dst[i] = src[i];
            }
        }, size, TEST_DURATION_NS);
        preventOptimization = dst;
        bwt.run();
        return bwt;
    }

    /**
     * Tests System.arraycopy performance for transferring data between byte arrays.
     *
     * @param size Size of the arrays in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testArrayCopy(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        int intSize = (int) size;
        byte[] src = new byte[intSize];
        byte[] dst = new byte[intSize];

        BandwidthTest bwt = new BandwidthTest("System.arraycopy", bytes -> {
            System.arraycopy(src, 0, dst, 0, bytes.intValue());
        }, size, TEST_DURATION_NS);
        preventOptimization = dst;
        bwt.run();
        return bwt;
    }

    /**
     * Tests bulk ByteBuffer put operation between two direct buffers, reported as "ByteBuffer.switchPut".
     *
     * @param size Size of the buffers in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testSwitchDirectBufferPut(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        int intSize = (int) size;
        ByteBuffer src = ByteBuffer.allocateDirect(intSize);
        ByteBuffer dst = ByteBuffer.allocateDirect(intSize);

        BandwidthTest test = new BandwidthTest("ByteBuffer.switchPut", bytes -> {
            // Both buffers are rewound each run, because the previous put left src with nothing
            // remaining and dst full.
            src.rewind();
            dst.rewind();
            dst.put(src);
        }, size, TEST_DURATION_NS);

        test.run();

        return test;
    }


    /**
     * Tests bulk ByteBuffer put operation between two direct buffers.
     *
     * @param size Size of the buffers in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testDirectBufferPut(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        int intSize = (int) size;
        ByteBuffer src = ByteBuffer.allocateDirect(intSize);
        ByteBuffer dst = ByteBuffer.allocateDirect(intSize);

        BandwidthTest test = new BandwidthTest("ByteBuffer.put", bytes -> {
            src.rewind();
            dst.rewind();
            dst.put(src);
        }, size, TEST_DURATION_NS);

        test.run();

        return test;
    }

    /**
     * Tests direct buffer allocation performance.
     *
     * @param size Size to allocate in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testDirectBufferAllocate(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        BandwidthTest bwt = new BandwidthTest("ByteBuffer.allocateDirect", bytes -> {
            // The new buffer is stored in the volatile field so the allocation cannot be optimised
            // away. Each earlier buffer becomes garbage at once, so GC or Cleaner cost is part of
            // the measurement.
            preventOptimization = ByteBuffer.allocateDirect(bytes.intValue());
        }, size, TEST_DURATION_NS);
        bwt.run();
        return bwt;
    }

    /**
     * Tests heap buffer allocation performance.
     *
     * @param size Size to allocate in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testHeapBufferAllocate(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        BandwidthTest bwt = new BandwidthTest("ByteBuffer.allocate", bytes -> {
            preventOptimization = ByteBuffer.allocate(bytes.intValue());
        }, size, TEST_DURATION_NS);
        bwt.run();
        return bwt;
    }

    /**
     * Tests uninitialized heap buffer allocation performance.
     *
     * @param size Size to allocate in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testHeapBufferAllocatorAllocate(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        BandwidthTest bwt = new BandwidthTest("allocateUninitializedHeapBuffer", bytes -> {
            preventOptimization = MembandBoost.allocateUninitializedHeapBuffer(bytes.intValue());
        }, size, TEST_DURATION_NS);
        bwt.run();
        return bwt;
    }


    /**
     * Tests blocked uninitialized heap buffer allocation performance.
     *
     * @param size Size to allocate in bytes
     * @return BandwidthTest object containing performance metrics
     */
    public static BandwidthTest testHeapBufferAllocatorAllocateBuffered(long size) {
        if (size > Integer.MAX_VALUE) {
            return null;
        }
        BandwidthTest bwt = new BandwidthTest("allocateUninitializedHeapBufferBlocked", bytes -> {
            preventOptimization = MembandBoost.allocateUninitializedHeapBufferBlocked(bytes.intValue());
        }, size, TEST_DURATION_NS);
        bwt.run();
        return bwt;
    }


    // ==================== Full Benchmark Suite ====================

    /**
     * Runs a comprehensive benchmark suite across multiple buffer sizes.
     * Tests all benchmark types and generates detailed reports.
     */
    private static void runFullBenchmark() {
        // Test sizes: from 1 byte to 1 MB (2^0 to 2^20)
        List<Long> sizes = new ArrayList<>();
        // Power-of-two sizes from 1 B to 1 MiB give 21 rows.
        long maxsize = 1024L * 1024;
        for (long size = 1; size <= maxsize; size *= 2) {
            sizes.add(size);
        }

        // List to store all benchmark results
        List<BandwidthTest> allResults = new ArrayList<>();

        // Run benchmarks for each size
        for (long size : sizes) {
            System.out.printf("Testing size: %s bytes%n", MemoryBenchmarkReporter.formatSize(size));

            // Test various operations


            allResults.add(testHeapBufferAllocatorAllocate(size));
            // Only the two heap-allocator tests are in the suite; the other test methods are not
            // called here.
            allResults.add(testHeapBufferAllocatorAllocateBuffered(size));


            // Add small delay between tests to avoid memory pressure
            if (size >= 16 * 1024 * 1024) {
                // The collect and 100 ms pause only fire at 16 MiB or more, which is above
                // maxsize, so it never runs with the present sizes.
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Print the comprehensive report
        MemoryBenchmarkReporter.printReport(allResults, sizes, "MEMORY BANDWIDTH BENCHMARK RESULTS");

        // Also print CSV for easy import to spreadsheets
        MemoryBenchmarkReporter.printCSVReport(allResults, sizes, "memory_benchmark.csv");
    }

    /**
     * Main entry point for the benchmark suite.
     * Runs all benchmarks and generates reports.
     */
    public static void benchmark() {
        // Calibrate CodePerformanceTester (if needed)
        CodePerformanceTester.calibrate();

        // Print benchmark information
        System.out.println("Starting Memory Bandwidth Benchmark...");
        System.out.println("Each test will run for " + TimeUnit.NANOSECONDS.toSeconds(TEST_DURATION_NS) + " seconds");
        System.out.println("This may take several minutes to complete...");

        try {
            // Run the full benchmark suite
            runFullBenchmark();
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Results
            // gathered before the failure are not printed.
            e.printStackTrace();
            System.err.println("Out of memory error occurred. Some large size tests were skipped.");
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Benchmark failed!");
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        benchmark();
    }
}
