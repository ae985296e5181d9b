/*
 * Runs each bandwidth method of MembandBenchmark once at 4096 bytes and checks the results. It
 * then checks the table and CSV that MemoryBenchmarkReporter prints from them, and the message for
 * an empty report. It also checks the per-thread blocked buffers from MembandBoost and the output
 * of ObjectPoolBandwidthTest.main. All output is caught through StdoutCapture and matched as text.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.function.LongFunction;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.zenrovel.StdoutCapture;

/**
 * Tests of the bandwidth suite, its reporter, the allocators and the object-pool comparison.
 */
class MembandboostTest {

    /**
     * Every public test method runs its operation; the suite's results make a full table and CSV,
     * with N/A for a size that has none.
     */
    @Test
    void suiteMethodsRunAndReport() {
        List<LongFunction<BandwidthTest>> methods = List.of(MembandBenchmark::testSwitchCopy,
                MembandBenchmark::testForCopy, MembandBenchmark::testArrayCopy,
                MembandBenchmark::testSwitchDirectBufferPut, MembandBenchmark::testDirectBufferPut,
                MembandBenchmark::testDirectBufferAllocate, MembandBenchmark::testHeapBufferAllocate,
                MembandBenchmark::testHeapBufferAllocatorAllocate,
                MembandBenchmark::testHeapBufferAllocatorAllocateBuffered);
        List<BandwidthTest> results = methods.stream().map(method -> method.apply(4096)).toList();
        for (BandwidthTest result : results) {
            assertTrue(result.getRunCounter() > 0, result.getTestName());
            // Bandwidth is sizeBytes times runs per second: 1000 runs per second at 4096 bytes
            // gives 4,096,000 bytes per second.
            assertEquals(4096 * result.getRunSpeedPerSecond(), result.getBandwidthBytes(), 1e-6);
        }
        String table = StdoutCapture.of(() -> MemoryBenchmarkReporter.printReport(results, List.of(4096L, 8192L), "T"));
        // The 4096 row must hold nine cells, one per result, each with a rate, a unit and a ns
        // time. The 8192 row, which no result has, must show nine N/A cells, followed by a closing
        // line of '='.
        assertTrue(table.matches("(?s).*\\n4\\.0 KB(\\s+\\| \\S+ [KMGT]?B/s \\d+ns\\s*){9}\\n8\\.0 KB(\\s+\\| N/A\\s*){9}\\n=+\\R"), table);
        // A locale that writes decimal commas must not split the CSV's numbers.
        Locale original = Locale.getDefault();
        // The German locale writes decimals with a comma, which would add a field to a CSV row.
        Locale.setDefault(Locale.GERMANY);
        String csv;
        try {
            csv = StdoutCapture.of(() -> MemoryBenchmarkReporter.printCSVReport(results, List.of(4096L, 8192L), "x.csv"));
        } finally {
            Locale.setDefault(original);
        }
        // Each row holds nine fields with dot decimals and two digits after the dot.
        assertTrue(csv.matches("(?s).*\\n4096(,\\d+\\.\\d\\d){9}\\n8192(,N/A){9}\\n\\R"), csv);
        // A size past Integer.MAX_VALUE yields null rather than a result.
        assertNull(MembandBenchmark.testArrayCopy(Integer.MAX_VALUE + 1L));
    }

    @Test
    void emptyReportSaysSo() {
        String out = StdoutCapture.of(() -> MemoryBenchmarkReporter.printReport(List.of(), List.of(1L), "T"));
        // An empty result list prints only this line and nothing else.
        assertEquals("No benchmark results to display." + System.lineSeparator(), out);
    }

    @Test
    void blockedBuffersShareNoBytes() {
        // A whole block first, so that the two small buffers start the next block together.
        MembandBoost.allocateUninitializedHeapBufferBlocked(1 << 20);
        ByteBuffer a = MembandBoost.allocateUninitializedHeapBufferBlocked(16);
        ByteBuffer b = MembandBoost.allocateUninitializedHeapBufferBlocked(16);
        // Both small buffers are slices of the same backing array.
        assertSame(a.array(), b.array());
        assertEquals(16, a.capacity());
        // clear sets position to 0 and limit to capacity, so the loop writes all 16 bytes.
        a.clear();
        while (a.hasRemaining()) {
            a.put((byte) 1);
        }
        b.put(0, (byte) 2);
        // a's first byte still reads 1 after the write to b, so b does not start where a starts.
        assertEquals(1, a.get(0));
        assertEquals(2, b.get(0));
        // One byte over a block gets an array of its own with exactly that length.
        ByteBuffer large = MembandBoost.allocateUninitializedHeapBufferBlocked((1 << 20) + 1);
        assertNotSame(a.array(), large.array());
        assertEquals((1 << 20) + 1, large.array().length);
    }

    /**
     * The program prints each of its three results once, then the comparison.
     */
    @Test
    void objectPoolProgramPrintsItsCasesAndComparison() {
        String out = StdoutCapture.of(() -> ObjectPoolBandwidthTest.main(new String[0]));
        for (String name : List.of("单线程直接复制 (L1/L2缓存)", "GC依赖模式 (跨队列)", "对象池复用模式 (跨队列)")) {
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of times "name [8.0 KB]: " occurs, which must be exactly one.
            assertEquals(1, out.split(Pattern.quote(name + " [8.0 KB]: "), -1).length - 1, out);
            // The comparison line for each name holds an integer and a number with two decimals.
            assertTrue(out.matches("(?s).*\\n" + Pattern.quote(name) + ":\\s+\\d+\\s+\\d+\\.\\d\\d\\n.*"), out);
        }
    }
}
