package org.zenrovel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: what a piece of code prints to System.out.
 */
public class StdoutCapture {

    /**
     * Runs the code with System.out sent to a buffer and returns what it printed.
     */
    public static String of(Runnable code) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer as it is written.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            code.run();
        } finally {
            // System.out is restored even when the code throws.
            System.setOut(original);
        }
        // UTF-8 on both sides, so non-ASCII names round-trip.
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
