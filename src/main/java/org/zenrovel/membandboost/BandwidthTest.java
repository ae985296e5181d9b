package org.zenrovel.membandboost;

import java.util.function.Consumer;

import org.zenrovel.acclerate.CodePerformanceTester;

/**
 * A timed task that moves or allocates a fixed number of bytes per run, so its runs per second
 * give a bandwidth. The timing loop is CodePerformanceTester's.
 */
public class BandwidthTest extends CodePerformanceTester {
    private final long sizeBytes;

    /**
     * @param testName   name of the operation
     * @param task       code to time; it is given sizeBytes on every run
     * @param sizeBytes  bytes handled by one run
     * @param durationNs wall time to keep running the task (nanoseconds)
     */
    public BandwidthTest(String testName, Consumer<Long> task, long sizeBytes, long durationNs) {
        // The long size is boxed once, when it is passed to withSize.
        super(testName, withSize(task, sizeBytes), durationNs);
        this.sizeBytes = sizeBytes;
    }

    /**
     * The size is boxed once here, not on every run.
     */
    private static Runnable withSize(Consumer<Long> task, Long sizeBytes) {
        // Every run passes the same captured Long object.
        return () -> task.accept(sizeBytes);
    }

    /**
     * Times the task and prints nothing; see print.
     */
    @Override
    public void run() {
        // Timing and printing are kept apart, so a suite can time all tests first and report them
        // together.
        measure();
    }

    /**
     * Prints one line: name, size, runs, ns per run, runs per second and bandwidth per second.
     */
    public void print() {
        // The bandwidth is cut to a whole number of bytes before it is formatted.
        System.out.printf("%s [%s]: %d runs, %d ns per run, %.0f runs per second, %s/s%n",
                getTestName(), MemoryBenchmarkReporter.formatSize(sizeBytes), getRunCounter(), getTimePerRun(),
                getRunSpeedPerSecond(), MemoryBenchmarkReporter.formatSize((long) getBandwidthBytes()));
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    /**
     * @return bytes per second: sizeBytes times runs per second
     */
    public double getBandwidthBytes() {
        // Example: 4096 bytes at 2,000,000 runs per second gives 8,192,000,000 bytes per second.
        // The rate comes from raw runs per second, not the loop-corrected time.
        return sizeBytes * getRunSpeedPerSecond();
    }
}
