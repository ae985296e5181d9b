package org.zenrovel.membandboost;

import java.util.function.Consumer;

import org.zenrovel.acclerate.CodePerformanceTester;

/**
 * A timed task that moves or allocates a fixed number of bytes per run, so its runs per second
 * give a bandwidth. The timing loop is CodePerformanceTester's.
 */
public class BandwidthTest extends CodePerformanceTester {
    private final String testName;
    private final long sizeBytes;

    /**
     * @param testName   name of the operation
     * @param task       code to time; it is given sizeBytes on every run
     * @param sizeBytes  bytes handled by one run
     * @param durationNs wall time to keep running the task (nanoseconds)
     */
    public BandwidthTest(String testName, Consumer<Long> task, long sizeBytes, long durationNs) {
        super(testName, () -> task.accept(sizeBytes), durationNs);
        this.testName = testName;
        this.sizeBytes = sizeBytes;
    }

    /**
     * Times the task and prints nothing; see print.
     */
    @Override
    public void run() {
        measure();
    }

    /**
     * Prints one line: name, size, runs, ns per run, runs per second and bandwidth per second.
     */
    public void print() {
        System.out.printf("%s [%s]: %d runs, %d ns per run, %.0f runs per second, %s/s%n",
                testName, MemoryBenchmarkReporter.formatSize(sizeBytes), getRunCounter(), getTimePerRun(),
                getRunSpeedPerSecond(), MemoryBenchmarkReporter.formatSize((long) getBandwidthBytes()));
    }

    public String getTestName() {
        return testName;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    /**
     * @return bytes per second: sizeBytes times runs per second
     */
    public double getBandwidthBytes() {
        return sizeBytes * getRunSpeedPerSecond();
    }
}
