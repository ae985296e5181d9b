/*
 * Runs a series of micro-benchmarks, each a `Runnable` handed to `CodePerformanceTester` after one
 * `calibrate()` call. The series covers arena allocation, `unpark` cost against three kinds of
 * waiting thread, four ways to increment a counter, and `sin`/`sqrt` whose results are stored in
 * the volatile field `d`. `ThreadParker` is a single-owner park/unpark gate built from two
 * volatile flags. It calls `LockSupport.unpark` only when its owner has declared that it is
 * parking. The private `test*` helpers each time one batch with `System.nanoTime` and print a rate
 * scaled by 1024·1024.
 */
package org.zenrovel.acclerate;

import java.lang.foreign.Arena;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class Test {
    /**
     * Results of `Math.sin` and `Math.sqrt` are written here so that each call has a visible
     * effect through a volatile store.
     */
    public static volatile double d;

    public static void main(String[] args) throws InterruptedException {

        // Called once, before the first tester is built.
        CodePerformanceTester.calibrate();

        Arena arena = BufferedArena.ofBuffered();
        new CodePerformanceTester("Auto Arena", new Runnable() {
            @Override
            public void run() {
                arena.allocate(1024);
            }
        }, 60000000000L).run();

        // The target thread parks for up to 1 ms and then spins, so `unpark` calls reach it both
        // while it waits and while it runs. `x` starts at 0, so `x += x` keeps it at 0.
        Thread t = new Thread(() -> {
            int x = 0;
            while (true) {
                LockSupport.parkNanos(1000000);
                for (int i = 0; i < 5000; i++) {
                    x += x;
                }
            }
        });
        t.start();

        new CodePerformanceTester("NativeThread unpark", new Runnable() {
            @Override
            public void run() {
                LockSupport.unpark(t);
            }
        }).run();
        System.out.println();

        // Same workload as the first `unpark` test, but waits and wakes go through `ThreadParker`.
        // Calls made before the thread first parks only set the signal, and that signal makes the
        // next park return at once.
        ThreadParker parker = new ThreadParker();
        Thread parkerThread = new Thread(() -> {
            int x = 0;
            while (true) {
                parker.parkNanos(1000000);
                for (int i = 0; i < 5000; i++) {
                    x += x;
                }
            }
        });
        parkerThread.start();
        new CodePerformanceTester("NativeThread unpark", new Runnable() {
            @Override
            public void run() {
                parker.unpark();
            }
        }).run();
        System.out.println();


        // Virtual-thread version of the same park-and-spin loop. Here `x` is reset to 0 on every
        // pass.
        Thread tv = Thread.ofVirtual().start(() -> {
            while (true) {
                int x = 0;
                LockSupport.parkNanos(1000000);
                for (int i = 0; i < 5000; i++) {
                    x += x;
                }
            }
        });
        new CodePerformanceTester("VirtualThread unpark", new Runnable() {
            @Override
            public void run() {
                LockSupport.unpark(tv);
            }
        }).run();
        System.out.println();

        new CodePerformanceTester("IntInc", new Runnable() {
            int x = 0;

            @Override
            public void run() {
                x++;
            }
        }).run();
        System.out.println();

        new CodePerformanceTester("VolatileIntInc", new Runnable() {
            volatile int x = 0;

            @Override
            public void run() {
                x++;
            }
        }).run();
        System.out.println();

        new CodePerformanceTester("AtomicIntInc", new Runnable() {
            AtomicInteger x = new AtomicInteger(0);

            @Override
            public void run() {
                x.incrementAndGet();
            }
        }).run();
        System.out.println();

        new CodePerformanceTester("AtomicIntCAS", new Runnable() {
            AtomicInteger x = new AtomicInteger(0);

            @Override
            public void run() {
                // The compare uses a fresh `get()`. If no other thread changes `x` between the two
                // reads, the CAS succeeds and adds one.
                x.compareAndSet(x.get(), x.get() + 1);
            }
        }).run();
        System.out.println();

        new CodePerformanceTester("sin", new Runnable() {
            @Override
            public void run() {
                d = Math.sin(Math.PI / 3);
            }
        }).run();
        System.out.println();

        new CodePerformanceTester("sqrt", new Runnable() {
            @Override
            public void run() {
                d = Math.sqrt(Math.PI / 3);
            }
        }).run();
        System.out.println();

    }

    /**
     * Pairs a wake-up signal with an in-park flag so that a wake-up is lost neither before nor
     * during a park.
     */
    private static class ThreadParker {
        /**
         * Set by the first thread to park and never replaced. `unpark` always targets this thread,
         * even if another thread parks later.
         */
        private volatile Thread parkedThread;
        private volatile boolean signal = false;
        private volatile boolean inpark = false;

        public void park() {
            if (parkedThread == null) {
                parkedThread = Thread.currentThread();
            }
            // A signal set before this check makes park return at once and clears the signal. As in
            // parkNanos, inpark is set before signal is read, so a later unpark wakes the owner.
            inpark = true;
            if (!signal) {
                LockSupport.park();
            }
            inpark = false;
            signal = false;
        }

        /**
         * `inpark` is written before `signal` is read, while `unpark` writes `signal` before
         * reading `inpark`. Since both are volatile, either the owner sees the signal and skips
         * parking, or `unpark` sees `inpark` and wakes it.
         */
        public void parkNanos(long nanos) {
            if (parkedThread == null) {
                parkedThread = Thread.currentThread();
            }
            inpark = true;
            if (!signal) {
                LockSupport.parkNanos(nanos);
            }
            // Both flags are cleared after any return, whether from a wake-up, a timeout or an
            // early signal. Each signal is therefore consumed once.
            inpark = false;
            signal = false;
        }

        public void unpark() {
            signal = true;
            // `inpark` becomes true only after `parkedThread` is set, so the thread passed here is
            // non-null.
            if (inpark) {
                LockSupport.unpark(parkedThread);
            }
        }
    }


    private static void testArrayCopySpeed(int i) {
        byte[] a = new byte[i];
        byte[] b = new byte[i];

        long start = System.nanoTime();
        System.arraycopy(a, 0, b, 0, i);
        long time = System.nanoTime() - start;   //ns for n bytes
        // Multiplying by a long literal keeps `i` · 10^9 from overflowing int. For example,
        // 1,048,576 bytes in 100,000 ns gives 10,485,760,000 B/s, which prints as 10000 MB/s. If
        // `time` is 0, the division throws `ArithmeticException`.
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " MB/s");
    }

    private static void testFastLibArrayCopySpeed(int i) {
        byte[] a = new byte[i];
        byte[] b = new byte[i];

        long start = System.nanoTime();
        FastLib.arraycopy(a, 0, b, 0, i);
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " MB/s");
    }

    private static void testByteBufferCopySpeed(int i) {
        ByteBuffer a = ByteBuffer.allocateDirect(i);
        ByteBuffer b = ByteBuffer.allocateDirect(i);

        long start = System.nanoTime();
        // Both buffers start at position 0 with limit `i`, so one `put` copies all `i` bytes.
        b.put(a);
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " MB/s");
    }


    private static void testArrayListSpeed(int i) {
        ArrayList<Integer> list = new ArrayList<>(i);
        long start = System.nanoTime();
        Integer element = 0;
        for (int j = 0; j < i; j++) {
            list.add(element);
        }
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        // The count here is of added elements, not bytes. Dividing by 1024·1024 reports millions
        // of adds per second in units of 2^20.
        System.out.println(speed / 1024 / 1024 + " M/s");
    }

    private static void testLinkedListSpeed(int i) {
        LinkedList<Integer> list = new LinkedList<>();
        long start = System.nanoTime();
        Integer element = 0;
        for (int j = 0; j < i; j++) {
            list.add(element);
        }
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " M/s");
    }

    private static void testConcurrentLinkedQueueSpeed(int i) {
        ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
        long start = System.nanoTime();
        Integer element = 0;
        // Each add is followed at once by a poll, so the queue holds at most one element during
        // the loop.
        for (int j = 0; j < i; j++) {
            queue.add(element);
            queue.poll();
        }
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " M/s");
    }

    private static void testArrayBlockingQueueSpeed(int i) {
        // Capacity is `i`. With `i` of 0 the constructor throws `IllegalArgumentException`.
        ArrayBlockingQueue<Integer> queue = new ArrayBlockingQueue<>(i);
        long start = System.nanoTime();
        Integer element = 0;
        for (int j = 0; j < i; j++) {
            queue.add(element);
            queue.poll();
        }
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " M/s");
    }

    private static void testNativeThreadUnparkSpeed(int i) {
        Thread t = new Thread(() -> {
            while (true) {
                LockSupport.parkNanos(1000000);
            }
        });
        t.start();
        // Timing starts right after `start()`, so early `unpark` calls may land before the thread
        // first parks.
        long start = System.nanoTime();
        for (int j = 0; j < i; j++) {
            LockSupport.unpark(t);
        }
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " M/s");
    }

    private static void testVirtualThreadUnparkSpeed(int i) {
        Thread t = Thread.ofVirtual().start(() -> {
            while (true) {
                LockSupport.parkNanos(1000000);
            }
        });
        long start = System.nanoTime();
        // Each `unpark` on a parked virtual thread resubmits it to its scheduler. The loop
        // measures only the call rate, not how soon the thread resumes.
        for (int j = 0; j < i; j++) {
            LockSupport.unpark(t);
        }
        long time = System.nanoTime() - start;   //ns for n bytes
        long speed = (i * 1000000000L) / time; //speed b/s
        System.out.println(speed / 1024 / 1024 + " M/s");
    }

}
