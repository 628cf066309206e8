/*
 * Takes its whole measurement in the constructor. It reads the aggregate cpu line of /proc/stat,
 * waits a quarter second and reads it again. The differences become the user and system loads that
 * the getters return unchanged. Constructing one therefore blocks the caller for at least the
 * interval.
 */
package com.ralreza.server.monitoring;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Measures the CPU load over a short interval from the kernel's CPU counters (/proc/stat). A load
 * is the number of CPUs busy on average, so 2.0 means two CPUs fully busy.
 */
public class CpuSampler {
    private static final Path PROC_STAT = Paths.get("/proc/stat");
    private static final long INTERVAL_MILLIS = 250;

    private final double userLoad;
    private final double systemLoad;

    /**
     * Samples the counters twice, a short interval apart.
     *
     * @throws IOException when the counters cannot be read
     */
    public CpuSampler() throws IOException {
        long[] first = readTotals();
        try {
            Thread.sleep(INTERVAL_MILLIS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the second reading is taken at once, giving a
            // shorter interval rather than no result.
            Thread.currentThread().interrupt();
        }
        long[] second = readTotals();
        double total = second[2] - first[2];
        int cpus = Runtime.getRuntime().availableProcessors();
        // Each share of elapsed ticks is scaled by the CPU count: with 4 CPUs and 50 of 200
        // elapsed ticks in user mode, 4 * 50 / 200 = 1.0. No elapsed ticks gives 0 instead of a
        // division by zero.
        userLoad = total <= 0 ? 0 : cpus * (second[0] - first[0]) / total;
        systemLoad = total <= 0 ? 0 : cpus * (second[1] - first[1]) / total;
    }

    /**
     * @return the user and nice time, the system time and the total time of all CPUs, in ticks
     */
    private static long[] readTotals() throws IOException {
        List<String> lines = Files.readAllLines(PROC_STAT, StandardCharsets.US_ASCII);
        for (String line : lines) {
            // The trailing space picks the aggregate line and skips the per-CPU lines cpu0, cpu1
            // and so on.
            if (line.startsWith("cpu ")) {
                String[] fields = line.trim().split("\\s+");
                long total = 0;
                for (int i = 1; i < fields.length; i++) {
                    total += Long.parseLong(fields[i]);
                }
                long user = Long.parseLong(fields[1]) + Long.parseLong(fields[2]);
                long system = Long.parseLong(fields[3]);
                return new long[] { user, system, total };
            }
        }
        throw new IOException("No CPU totals in " + PROC_STAT);
    }

    public double getUserLoad() {
        return userLoad;
    }

    public double getSystemLoad() {
        return systemLoad;
    }
}
