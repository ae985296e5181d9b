package org.zenrovel.acclerate;

/**
 * Times a task by running it again and again on the calling thread until a wall-clock duration
 * has passed, then reports the runs, the time per run and the runs per second.
 */
public class CodePerformanceTester {
    private static final long DEFAULT_DURATION_NS = 2_000_000_000L;
    private static final long CALIBRATION_DURATION_NS = 1_000_000_000L;

    /**
     * Cost of one pass of the timing loop itself, measured by calibrate on an empty task and taken
     * off every later time per run.
     */
    private static double loopCostNs = 0;

    private final String name;
    private final Runnable task;
    private final long durationNs;
    private long runCounter;
    private long elapsedNs;

    /**
     * Creates a tester that runs the task for two seconds.
     *
     * @param name name printed on the result line
     * @param task code to time
     */
    public CodePerformanceTester(String name, Runnable task) {
        this(name, task, DEFAULT_DURATION_NS);
    }

    /**
     * Creates a tester that runs the task for the given duration.
     *
     * @param name       name printed on the result line
     * @param task       code to time
     * @param durationNs wall time to keep running the task (nanoseconds)
     */
    public CodePerformanceTester(String name, Runnable task, long durationNs) {
        this.name = name;
        this.task = task;
        this.durationNs = durationNs;
    }

    /**
     * Runs the timing loop for about a second on an empty task, so that later measurements start
     * from a compiled loop, and keeps the loop's own cost per run.
     */
    public static void calibrate() {
        CodePerformanceTester empty = new CodePerformanceTester("calibrate", () -> {
        }, CALIBRATION_DURATION_NS);
        empty.measure();
        // Mean cost of one empty pass. Every tester shares it, so calling calibrate again changes
        // all later ns-per-run figures.
        loopCostNs = (double) empty.elapsedNs / empty.runCounter;
    }

    /**
     * Times the task and prints one line: name, runs, ns per run and runs per second.
     */
    public void run() {
        measure();
        System.out.printf("%s: %d runs, %.2f ns per run, %.0f runs per second%n",
                name, runCounter, nsPerRun(), getRunSpeedPerSecond());
    }

    /**
     * Times the task without printing anything; the getters then hold the result.
     */
    protected void measure() {
        long runs = 0;
        long start = System.nanoTime();
        // The deadline is fixed once, so time spent in the task counts toward it.
        long end = start + durationNs;
        long now;
        // A do-while runs the task at least once, so after measure runCounter is at least 1 and
        // the divisions have a nonzero divisor.
        do {
            task.run();
            runs++;
            now = System.nanoTime();
        } while (now - end < 0);
        runCounter = runs;
        elapsedNs = now - start;
    }

    private double nsPerRun() {
        // Noise can make a fast task's raw time fall below the calibrated loop cost, so the result
        // is clamped at zero.
        return Math.max(0, (double) elapsedNs / runCounter - loopCostNs);
    }

    public String getTestName() {
        return name;
    }

    public long getRunCounter() {
        return runCounter;
    }

    /**
     * @return nanoseconds per run, less the calibrated loop cost, rounded
     */
    public long getTimePerRun() {
        return Math.round(nsPerRun());
    }

    /**
     * @return runs per second of elapsed wall time
     */
    public double getRunSpeedPerSecond() {
        // This is raw wall-time throughput and does not take off the loop cost. Example: 4,000,000
        // runs in 2e9 ns gives 2,000,000 runs per second.
        return runCounter * 1e9 / elapsedNs;
    }
}
