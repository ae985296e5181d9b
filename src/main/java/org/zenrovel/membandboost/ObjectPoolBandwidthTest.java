/*
 * Measures how fast 8 KB buffers can be copied in three setups: one thread copying between two
 * fixed arrays, a producer passing a new array for each operation to a consumer thread through a
 * bounded queue, and a producer reusing arrays that the consumer hands back through a second
 * queue. Each setup method prepares static queues and the volatile running flag, starts a daemon
 * consumer if it needs one, and returns a BandwidthTest. main then runs and prints it. The setups
 * share those statics, so main runs them strictly in order. printComparison clears the flag and
 * turns the three measured rates into ratios, MB/s figures and verdicts.
 */
package org.zenrovel.membandboost;

import java.util.concurrent.ArrayBlockingQueue;

import org.zenrovel.acclerate.CodePerformanceTester;

/**
 * 内存带宽对比测试 - 缓存层级与GC影响分析
 *
 * 对比三种方案来理解缓存效应：
 * 1. 单线程直接复制 - 数据始终在L1/L2缓存中（热缓存）
 * 2. GC依赖模式 - 跨线程队列，数据从L3缓存或内存读取
 * 3. 对象池复用 - 跨线程队列，数据从L3缓存读取（有缓存命中）
 *
 * 关键洞察：
 *   - 单线程直接复制的性能 ≈ L1/L2缓存带宽 ≈ 内存带宽的极限
 *   - 跨线程队列会导致缓存一致性协议开销，数据可能从L3或主内存读取
 *   - 真正的GC开销是分配新对象时的内存清零和后续GC压力
 */
public class ObjectPoolBandwidthTest {

    // 测试配置
    private static final int BUFFER_SIZE = 8192; // 8KB per buffer
    private static final int QUEUE_CAPACITY = 100;
    /**
     * Ten seconds in nanoseconds (10_000_000_000 ns), passed to each BandwidthTest and printed as
     * 10 at startup.
     */
    private static final long TEST_TIME_NS = 10_000_000_000L; // 10秒

    // 共享队列
    private static ArrayBlockingQueue<byte[]> workQueue;
    /**
     * The consumer lambdas read these static fields again on every poll, so assigning new queues
     * in a later setup also changes which queue a still-running consumer reads.
     */
    private static ArrayBlockingQueue<byte[]> reuseQueue;

    // 控制标志
    private static volatile boolean running = true;

    public static void main(String[] args) {
        System.out.println("=".repeat(80));
        System.out.println("内存带宽对比测试 - 缓存层级性能分析");
        System.out.println("Buffer Size: " + BUFFER_SIZE + " bytes (" + (BUFFER_SIZE / 1024) + " KB)");
        System.out.println("Queue Capacity: " + QUEUE_CAPACITY);
        System.out.println("Test Time: " + (TEST_TIME_NS / 1_000_000_000L) + " seconds");
        System.out.println("=".repeat(80));

        System.out.println("\n[1/5] Calibrating...");
        CodePerformanceTester.calibrate();

        System.out.println("\n[2/5] Testing: 单线程直接复制 (L1/L2缓存命中)");
        BandwidthTest singleThreadTest = runSingleThreadTest();
        // The setup method only builds the test; run() performs the measurement that print() and
        // printComparison later read.
        singleThreadTest.run();
        singleThreadTest.print();

        System.out.println("\n[3/5] Testing: GC依赖模式 - 跨队列 (L3缓存/内存)");
        BandwidthTest gcTest = runGcDependentTest();
        gcTest.run();
        // Stop the GC test's consumer, so it takes nothing from the object-pool test's queue.
        running = false;
        gcTest.print();

        System.out.println("\n[4/5] Testing: 对象池复用模式 - 跨队列 (L3缓存)");
        BandwidthTest poolTest = runObjectPoolTest();
        poolTest.run();
        poolTest.print();

        printComparison(singleThreadTest, gcTest, poolTest);
    }

    /**
     * 方案1: 单线程直接复制
     * 数据始终在同一个线程的L1/L2缓存中，代表内存带宽的理论上限
     */
    private static BandwidthTest runSingleThreadTest() {
        byte[] src = new byte[BUFFER_SIZE];
        byte[] dst = new byte[BUFFER_SIZE];
        for (int i = 0; i < src.length; i++) {
            // Fills the source with a repeating 0..255 byte ramp; for example, index 300 gets 300
            // & 0xFF = 44.
            src[i] = (byte) (i & 0xFF);
        }

        return new BandwidthTest(
                "单线程直接复制 (L1/L2缓存)",
                size -> {
                    // The size argument is ignored; every call copies exactly BUFFER_SIZE bytes
                    // between the same two arrays, with no allocation and no other thread.
                    System.arraycopy(src, 0, dst, 0, BUFFER_SIZE);
                    // 读取结果避免JIT优化
                    // A write to a volatile field keeps the copy result observable, so the copy
                    // cannot be dropped as dead code.
                    blackhole = dst[0];
                },
                BUFFER_SIZE,
                TEST_TIME_NS
        );
    }

    /**
     * 方案2: GC依赖模式 - 跨线程队列
     * Producer分配新对象，Consumer处理后丢弃
     * 数据从L3缓存或主内存读取，可以观察到缓存降级的影响
     */
    private static BandwidthTest runGcDependentTest() {
        workQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        // Set back to true before the consumer starts; otherwise a flag cleared by an earlier
        // phase would make the new loop exit at once.
        running = true;

        // 用于消费的临时数组
        final byte[] target = new byte[BUFFER_SIZE];

        // 启动消费者线程
        Thread consumer = new Thread(() -> {
            while (running) {
                // poll does not block and returns null on an empty queue, so the loop yields and
                // checks running again, which lets the thread leave when the flag is cleared.
                byte[] arr = workQueue.poll();
                if (arr == null) {
                    Thread.yield();
                    continue;
                }
                // 模拟消费：复制数据（触发L3缓存读取）
                System.arraycopy(arr, 0, target, 0, BUFFER_SIZE);
                // 不回收，让GC处理
            }
        });
        // As a daemon the consumer cannot keep the JVM alive after main returns, even if it never
        // sees the flag change.
        consumer.setDaemon(true);
        consumer.start();

        // 用于填充的模式
        final byte[] pattern = new byte[BUFFER_SIZE];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = (byte) (i & 0xFF);
        }

        // Each operation allocates a new array, fills it from the pattern and queues it; the
        // consumer copies it into target and drops the reference, so every operation leaves one 8
        // KB array as garbage.
        return new BandwidthTest(
                "GC依赖模式 (跨队列)",
                size -> {
                    // Producer: 准备下一个数组（可能等待消费者）
                    while (workQueue.remainingCapacity() == 0) {
                        Thread.yield();
                    }
                    // 分配新对象（触发GC）
                    byte[] arr = MembandBoost.allocateUninitializedArray(BUFFER_SIZE);
                    // 复制数据
                    System.arraycopy(pattern, 0, arr, 0, BUFFER_SIZE);
                    // 放入队列
                    while (!workQueue.offer(arr)) {
                        Thread.yield();
                    }
                },
                BUFFER_SIZE,
                TEST_TIME_NS
        );
    }

    /**
     * 方案3: 对象池复用模式 - 跨线程队列
     * Producer从缓存池获取对象，Consumer处理后回收
     * 数据从L3缓存读取，对象复用减少分配开销
     */
    private static BandwidthTest runObjectPoolTest() {
        workQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        reuseQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        running = true;

        // 预填充复用队列
        for (int i = 0; i < QUEUE_CAPACITY / 2; i++) {
            // Fills the pool with QUEUE_CAPACITY / 2 = 50 arrays before the consumer starts, so
            // early producer calls can usually take a pooled array instead of allocating.
            byte[] arr = MembandBoost.allocateUninitializedArray(BUFFER_SIZE);
            reuseQueue.offer(arr);
        }

        // 用于消费的临时数组
        final byte[] target = new byte[BUFFER_SIZE];

        // 启动消费者线程
        Thread consumer = new Thread(() -> {
            while (running) {
                byte[] arr = workQueue.poll();
                if (arr == null) {
                    Thread.yield();
                    continue;
                }
                // 复制数据
                System.arraycopy(arr, 0, target, 0, BUFFER_SIZE);
                // 尝试回收
                while (!reuseQueue.offer(arr)) {
                    // Returns the array to the pool, spinning while the pool is full, so arrays
                    // move in a loop: pool to producer to workQueue to consumer and back to the
                    // pool.
                    Thread.yield();
                }
            }
        });
        consumer.setDaemon(true);
        consumer.start();

        // 用于填充的模式
        final byte[] pattern = new byte[BUFFER_SIZE];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = (byte) (i & 0xFF);
        }

        return new BandwidthTest(
                "对象池复用模式 (跨队列)",
                size -> {
                    // Producer: 从复用队列获取对象
                    while (workQueue.remainingCapacity() == 0) {
                        Thread.yield();
                    }
                    // 尝试从复用队列获取
                    byte[] arr = reuseQueue.poll();
                    // An empty pool falls back to allocation; the new array then joins the
                    // circulation once the consumer returns it.
                    if (arr == null) {
                        // 复用队列空，分配新对象（应该很少发生）
                        arr = MembandBoost.allocateUninitializedArray(BUFFER_SIZE);
                    }
                    // 复制数据
                    System.arraycopy(pattern, 0, arr, 0, BUFFER_SIZE);
                    // 放入工作队列
                    while (!workQueue.offer(arr)) {
                        Thread.yield();
                    }
                },
                BUFFER_SIZE,
                TEST_TIME_NS
        );
    }

    private static void printComparison(
            BandwidthTest singleThreadTest,
            BandwidthTest gcTest,
            BandwidthTest poolTest) {

        // 停止所有线程
        running = false;
        // The 100 ms sleep gives consumers spinning in poll/yield time to see the cleared flag and
        // leave their loops before the results are printed.
        try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        System.out.println("\n" + "=".repeat(80));
        System.out.println("测试结果对比 - 缓存层级性能分析");
        System.out.println("=".repeat(80));

        double singleOps = singleThreadTest.getRunSpeedPerSecond();
        double gcOps = gcTest.getRunSpeedPerSecond();
        double poolOps = poolTest.getRunSpeedPerSecond();

        // 计算带宽 MB/s
        double singleBandwidth = (singleThreadTest.getBandwidthBytes() / (1024.0 * 1024.0));
        // Divides by 1,048,576 to give the MB/s column; for example, 8,589,934,592 bytes per
        // second becomes 8192.00.
        double gcBandwidth = (gcTest.getBandwidthBytes() / (1024.0 * 1024.0));
        double poolBandwidth = (poolTest.getBandwidthBytes() / (1024.0 * 1024.0));

        System.out.printf("%-35s %12s %15s%n", "方案", "吞吐量 (ops/s)", "带宽 (MB/s)");
        System.out.println("-".repeat(65));
        System.out.printf("%-35s %12.0f %15.2f%n", "单线程直接复制 (L1/L2缓存):", singleOps, singleBandwidth);
        System.out.printf("%-35s %12.0f %15.2f%n", "GC依赖模式 (跨队列):", gcOps, gcBandwidth);
        System.out.printf("%-35s %12.0f %15.2f%n", "对象池复用模式 (跨队列):", poolOps, poolBandwidth);

        System.out.println("\n" + "=".repeat(40));
        System.out.println("缓存层级性能分析:");
        System.out.println("=".repeat(40));

        // L1/L2缓存 vs L3缓存对比
        double l1Vsl3 = singleOps / gcOps;
        // Example: single 4,000,000 ops/s against GC 1,000,000 ops/s gives a ratio of 4.0, and the
        // loss line prints (1 - 1/4) * 100 = 75%.
        System.out.printf("\n  L1/L2缓存 → 跨队列(L3):     %.1f 倍性能差距%n", l1Vsl3);
        if (singleOps > gcOps) {
            System.out.printf("   说明: 跨线程队列导致数据从 L1/L2 降级到 L3 缓存%n");
            System.out.printf("   性能损失: %d%%%n", (int)((1 - 1/l1Vsl3) * 100));
        }

        // 对象池 vs 纯GC
        double poolVsGc = poolOps / gcOps;
        // Example: pool 1,500,000 ops/s against GC 1,000,000 ops/s gives 1.5, and the gain line
        // prints (1.5 - 1) * 100 = 50%; a ratio of 1 or below skips both notes.
        System.out.printf("\n  对象池复用 → GC模式:       %.1f 倍性能提升%n", poolVsGc);
        if (poolVsGc > 1) {
            System.out.printf("   说明: 内存复用减少了分配和GC开销%n");
            System.out.printf("   性能提升: %d%%%n", (int)((poolVsGc - 1) * 100));
        }

        System.out.println("\n" + "-".repeat(40));
        System.out.println("理论极限分析:");

        // Divides the MB/s figures by 1024 to give GB/s; the loss line is the plain difference
        // between the single-thread and GC bandwidths.
        System.out.printf("  单线程L1/L2带宽: %.2f GB/s%n", singleBandwidth / 1024);
        System.out.printf("  跨队列L3带宽:   %.2f GB/s%n", gcBandwidth / 1024);
        System.out.printf("  缓存降级损失:   %.2f GB/s%n", (singleBandwidth - gcBandwidth) / 1024);

        System.out.println("\n" + "=".repeat(40));
        System.out.println("📊 结论:");
        System.out.println("=".repeat(40));

        // The degradation verdict needs the single-thread bandwidth to be more than 1.5 times the
        // GC-mode bandwidth; 1.4 times falls to the warning branch.
        if (singleBandwidth > gcBandwidth * 1.5) {
            System.out.println("  ✅ 跨线程队列确实导致了显著的缓存降级");
            System.out.println("  💡 建议: 尽量让数据在同一核心处理，避免跨核心传递");
        } else {
            System.out.println("  ⚠️ 缓存降级不明显，可能队列容量或测试时间不足");
        }

        // Any pool rate above the GC rate prints the recommendation, however small the margin;
        // otherwise nothing is printed for this comparison.
        if (poolOps > gcOps) {
            System.out.println("  ✅ 对象池复用有效，显著减少GC压力");
            System.out.println("  💡 建议: 在生产环境使用对象池或引用队列方案");
        }
    }

    // 防止JIT优化
    private static volatile long blackhole = 0;
}
