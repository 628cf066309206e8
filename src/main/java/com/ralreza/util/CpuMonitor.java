/*
 * Estimates overall CPU load by running ps to print the %cpu of every process, summing the numeric
 * lines and dividing by the processor count. The result is an average per core in percent, and an
 * I/O failure yields 0.
 */
package com.ralreza.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class CpuMonitor {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    // Private to prevent instantiation
    private CpuMonitor() {
    }

    public static double getCpuUsage() {
        double cpu;
        try {
            String cpuUsage = ProcessExecutor.runForOutput(new String[]{"ps", "-A", "-o", "%cpu"});
            cpu = parseCpuUsage(cpuUsage);
        } catch (IOException e) {
            cpu = 0;
        }
        return cpu;
    }

    private static double parseCpuUsage(String output) throws IOException {
        if (StringUtils.isEmpty(output)) return 0.0D;
        BufferedReader reader = new BufferedReader(new StringReader(output));
        reader.readLine(); // header
        double sum = 0.0D;
        String line = reader.readLine();
        while (line != null) {
            try {
                // Lines that are not numbers are skipped; with 4 processors and values 50.0, 30.0
                // and 20.0 the result is 100 / 4 = 25.0.
                double value = Double.parseDouble(line);
                sum += value;
            } catch (NumberFormatException e) {
                // Ignore
            }
            line = reader.readLine();
        }
        return sum / cpuCount;
    }

}
