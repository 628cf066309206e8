// Stand-in for the Maverick SSH library (not served): runs a command and returns its output.
package com.maverick.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Process helpers.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * Runs a command and waits for it to end.
     *
     * @param command  the program and its arguments
     * @return what the command wrote to its standard output and standard error
     * @throws IOException if the command cannot be started or the wait is interrupted
     */
    public static String executeCommand(final String[] command) throws IOException {
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + command[0], e);
        }
        return out.toString(Charset.defaultCharset());
    }
}
