package org.zenrovel.membandboost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reporter for memory bandwidth benchmark results.
 * Prints results to console in arrays format: Array of sizes x Array of operations.
 */
public class MemoryBenchmarkReporter {

    /**
     * Prints benchmark results in table format.
     *
     * @param results List of BandwidthTest results
     * @param sizes   List of test sizes in bytes
     * @param title   Title for the report
     */
    public static void printReport(List<BandwidthTest> results, List<Long> sizes, String title) {
        // An empty or null results list or sizes list prints a notice and no table.
        if (results == null || results.isEmpty() || sizes == null || sizes.isEmpty()) {
            System.out.println("No benchmark results to display.");
            return;
        }

        // Get unique operation names
        List<String> ops = new ArrayList<>();
        for (BandwidthTest result : results) {
            // Operation columns follow the order in which names first appear in results.
            if (!ops.contains(result.getTestName())) {
                ops.add(result.getTestName());
            }
        }

        // Create map for quick lookup: size -> operation -> result
        Map<Long, Map<String, BandwidthTest>> groupedResults = groupResultsBySizeAndOperation(results);

        // Print header
        printHeader(title);

        // Print table header
        printTableHeader(ops);

        // Print table body
        printTableBody(sizes, groupedResults, ops);

        // Print footer
        printFooter();
    }

    /**
     * Groups results by size and operation for easy lookup.
     */
    private static Map<Long, Map<String, BandwidthTest>> groupResultsBySizeAndOperation(List<BandwidthTest> results) {
        // Results are keyed by size and then name; a duplicate size and name pair keeps the first
        // result.
        return results.stream()
                .collect(Collectors.groupingBy(
                        result -> result.getSizeBytes(),
                        Collectors.toMap(
                                result -> result.getTestName(),
                                result -> result,
                                (existing, replacement) -> existing // Keep first on conflict
                        )
                ));
    }

    /**
     * Prints report header.
     */
    private static void printHeader(String title) {
        // The width is fixed whatever the number of columns, so wide reports can run past the rule
        // lines.
        int width = 180;
        System.out.println("\n" + "=".repeat(width));
        System.out.println(title);
        System.out.println("=".repeat(width));
    }


    /**
     * Prints table header.
     */
    private static void printTableHeader(List<String> ops) {
        // Print Size column header
        System.out.printf("%-15s", "Size");

        // Print each operation column header
        for (String op : ops) {
            System.out.printf(" | %-25s", op);
        }
        System.out.println();

        // Print separator line
        System.out.println("-".repeat(180));
    }

    /**
     * Prints table body with results.
     */
    private static void printTableBody(List<Long> sizes,
                                       Map<Long, Map<String, BandwidthTest>> groupedResults,
                                       List<String> ops) {

        // Print each size row
        for (long size : sizes) {
            // Print size column
            System.out.printf("%-15s", formatSize(size));

            // Print results for each operation for this size
            Map<String, BandwidthTest> sizeResults = groupedResults.get(size);
            for (String op : ops) {
                // A size with no results, or an operation missing for that size, prints N/A
                // instead of throwing.
                BandwidthTest result = sizeResults != null ? sizeResults.get(op) : null;
                // A run count of zero is treated as no data, so bandwidth is never shown for a
                // test that made no runs.
                if (result != null && result.getRunCounter() > 0) {
                    // Bandwidth is cast to long and formatted like a size, e.g. 3221225472 B/s
                    // prints as "3.0 GB/s".
                    System.out.printf(" | %-25s", formatSize((long) result.getBandwidthBytes()) + "/s " + result.getTimePerRun() + "ns");
                } else {
                    System.out.printf(" | %-25s", "N/A");
                }
            }
            System.out.println();
        }
    }

    /**
     * Prints report footer.
     */
    private static void printFooter() {
        System.out.println("=".repeat(180));
    }

    /**
     * Formats size in bytes to human-readable format (B, KB, MB, GB, TB).
     */
    static String formatSize(long bytes) {
        // Units are binary: 1536 prints as "1.5 KB", and 1048576 prints as "1.0 MB".
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", (double) bytes / 1024);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", (double) bytes / (1024 * 1024));
        } else if (bytes < 1024 * 1024 * 1024 * 1024L) {
            return String.format("%.1f GB", (double) bytes / (1024 * 1024 * 1024));
        } else {
            return String.format("%.1f TB", (double) bytes / (1024L * 1024 * 1024 * 1024));
        }
    }

    /**
     * Alternative method: Print results in a CSV-like format that can be easily copied to spreadsheets.
     */
    public static void printCSVReport(List<BandwidthTest> results, List<Long> sizes, String filename) {
        // Get unique operations
        List<String> ops = new ArrayList<>();
        for (BandwidthTest result : results) {
            if (!ops.contains(result.getTestName())) {
                ops.add(result.getTestName());
            }
        }

        StringBuilder csv = new StringBuilder();

        // Header row
        csv.append("Size (Bytes),");
        for (String op : ops) {
            csv.append(op).append(" (B/s),");
        }
        // Removes the comma after the last operation; with no operations it removes the comma
        // after the Size column.
        csv.deleteCharAt(csv.length() - 1); // Remove last comma
        csv.append("\n");

        // Data rows
        Map<Long, Map<String, BandwidthTest>> groupedResults = groupResultsBySizeAndOperation(results);

        for (long size : sizes) {
            csv.append(size).append(",");

            Map<String, BandwidthTest> sizeResults = groupedResults.get(size);
            for (String op : ops) {
                BandwidthTest result = sizeResults != null ? sizeResults.get(op) : null;
                if (result != null && result.getRunCounter() > 0) {
                    // Bandwidth is written with two decimals and a decimal point in every locale,
                    // so no comma inside the number breaks the columns.
                    csv.append(String.format(Locale.ROOT, "%.2f", result.getBandwidthBytes()));
                } else {
                    csv.append("N/A");
                }
                csv.append(",");
            }

            // Remove last comma and add newline
            csv.deleteCharAt(csv.length() - 1);
            csv.append("\n");
        }

        // Print to console
        System.out.println("\nCSV Report:");
        // The CSV goes only to the console; the filename parameter is never used.
        System.out.println(csv.toString());

    }
}
