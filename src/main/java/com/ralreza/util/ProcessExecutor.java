package com.ralreza.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to execute commands and get output.
 */
public final class ProcessExecutor {
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    // Static creation only
    private ProcessExecutor() {
    }

    // ------------------------------------------------------------------------
    // Support Methods
    // ------------------------------------------------------------------------

    public static final void pumpStreams(Process proc, OutputStream out, OutputStream err)
            throws InterruptedException {
        // Both pipes are drained on their own threads so the child never blocks on a full stdout
        // or stderr buffer. A null out or err means that stream is read and discarded.
        StreamGobbler inputStream = new StreamGobbler(proc.getInputStream(), out);
        StreamGobbler errorStream = new StreamGobbler(proc.getErrorStream(), err);

        inputStream.start();
        errorStream.start();

        // Joining both readers means all output has been copied before the exit value is read.
        inputStream.join();
        errorStream.join();
    }

    /**
     * Returns stderr followed by stdout. If scanForUsage is set, stderr is not empty, and either
     * appendStderr is set or stdout is empty, it throws an IOException carrying stderr instead.
     */
    private static final ProcessResult runProcess(String[] cmd, String[] environ, boolean scanForUsage, boolean appendStderr)
            throws IOException {
        // A null environ makes the child inherit this process's environment.
        Process proc = Runtime.getRuntime().exec(cmd, environ);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        int retval = 0;

        try {
            retval = runAndGetExitCode(proc, out, err);
        } catch (InterruptedException e) {
            // An interrupt is turned into exit code 1 with "Interrupted" in stderr. This makes
            // stderr non-empty, so with scanForUsage it ends as an IOException.
            err.write(StringUtils.getUtf8Bytes("Interrupted"));
            retval = 1;
        }

        // ByteArrayOutputStream.toString() decodes with the platform default charset.
        String stdout = out.toString();
        String stderr = err.toString();

        if (scanForUsage && !StringUtils.isEmpty(stderr)) {
            if (appendStderr || StringUtils.isEmpty(stdout)) {
                // Text from "Usage:" onward is dropped from the message, e.g. "bad flag\nUsage:
                // tool -x" gives "bad flag\n".
                int usagePos = stderr.indexOf("Usage:");

                if (usagePos >= 0)
                    stderr = stderr.substring(0, usagePos);

                throw new IOException(stderr);
            }
        }

        // The two streams are concatenated, not interleaved, so the order of their lines relative
        // to each other is lost.
        String fullstdout = stderr + stdout;
        return new ProcessResult(fullstdout, proc, retval);
    }

    public static final ProcessResult runProcessResult(String[] cmd, String[] environ, boolean scanForUsage)
            throws IOException {
        // appendStderr is always true here, so with scanForUsage any stderr output throws, even
        // when stdout is not empty.
        return runProcess(cmd, environ, scanForUsage, true);
    }

    /**
     * Execute a process with no streams attached.
     *
     * @param exec The program to execute.
     * @return The return value of the program.
     */
    public static final int execute(String exec) throws IOException, InterruptedException {
        return executeWithStreams(exec, null, null);
    }

    /**
     * Execute a process with streams attached as specified.
     *
     * @param exec The program and arguments to execute.
     * @param out  The OutputStream to attach to stdout. If null, no stream is attached.
     * @param err  The OutputStream to attach to stderr. If null, no stream is attached.
     * @return The return value of the program.
     */
    public static final int executeWithStreams(String exec, OutputStream out, OutputStream err)
            throws IOException, InterruptedException {
        Runtime r = Runtime.getRuntime();
        // Runtime.exec(String) splits the command on whitespace and does not honour quotes; use
        // executeArrayWithStreams for arguments that contain spaces.
        Process p = r.exec(exec);
        return runAndGetExitCode(p, out, err);
    }

    public static final int executeArrayWithStreams(String[] args, OutputStream out, OutputStream err)
            throws IOException, InterruptedException {
        Runtime r = Runtime.getRuntime();
        Process p = r.exec(args);
        return runAndGetExitCode(p, out, err);
    }

    /**
     * Takes a process that has been execed, attaches streams as specified, and
     * waits for the process to exit.
     *
     * @param p   The process to wait for.
     * @param out The OutputStream to attach to stdout. If null, no stream is attached.
     * @param err The OutputStream to attach to stderr. If null, no stream is attached.
     * @return Returns the exit value.
     * @throws InterruptedException if interrupted while waiting.
     */
    public static final int runAndGetExitCode(Process p, OutputStream out, OutputStream err)
            throws InterruptedException {
        // Streams are pumped to EOF before waitFor, so a child writing more than a pipe buffer can
        // still finish.
        pumpStreams(p, out, err);
        p.waitFor();
        return p.exitValue();
    }

    /**
     * Run the specified process and return output as a single string. This is
     * actually valid for short blocks of data. Defaults to not failing on exit
     * code. Even if an exit code is returned, the output is returned in the
     * return value. Exceptions can only be thrown for various exec problems.
     */
    public static final String runForOutput(String[] cmd) throws IOException {
        return runForOutputChecked(cmd, false);
    }

    /**
     * Run the specified process and return stderr followed by stdout. If
     * scanForUsage is set and stderr is not empty, an IOException carrying
     * stderr (cut off before any "Usage:") is thrown when appendStderr is set
     * or stdout is empty.
     *
     * @param cmd Command and args.
     * @return All data from stderr and stdout.
     * @throws IOException on exec problems or on output to stderr as described above.
     */
    public static final String runForOutputStrict(String[] cmd, boolean scanForUsage, boolean appendStderr)
            throws IOException {
        return runProcess(cmd, null, scanForUsage, appendStderr).getOutput();
    }

    /**
     * Run the specified process and return stderr followed by stdout. If
     * scanForUsage is set, an IOException carrying stderr (cut off before any
     * "Usage:") is thrown whenever stderr is not empty. The exit code does not
     * cause an exception.
     */
    public static final String runForOutputChecked(String[] cmd, boolean scanForUsage) throws IOException {
        return runProcessResult(cmd, null, scanForUsage).getOutput();
    }

    // ------------------------------------------------------------------------
    // Inner Classes
    // ------------------------------------------------------------------------

    /**
     * This class will gobble (by reading) a Process's stream, this ensuring
     * that it does not block on a full buffer.
     */
    static final class StreamGobbler extends Thread {
        private final InputStream _inputStream;
        private final OutputStream _outputStream;

        private StreamGobbler(InputStream inputStream, OutputStream outputStream) {
            // Daemon, so a reader left on a child that never closes its pipe does not keep the JVM
            // alive.
            super("Stream Reader Thread");
            setDaemon(true);

            _inputStream = new BufferedInputStream(inputStream, FileUtils2.BUFFER_SIZE);

            if (outputStream == null)
                _outputStream = null;
            else
                _outputStream = new BufferedOutputStream(outputStream, FileUtils2.BUFFER_SIZE);
        }

        /**
         * Reads the stream to its end, copying the data to the output stream if there is one.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[FileUtils2.BUFFER_SIZE];
            int count;

            try {
                // Write failures are swallowed inside the loop so reading continues to EOF and the
                // child is never left blocked on a full pipe.
                while ((count = _inputStream.read(buffer)) != -1) {
                    if (_outputStream != null) {
                        try {
                            _outputStream.write(buffer, 0, count);
                        } catch (IOException e) {
                            // Note intentional empty block
                        }
                    }
                }
            } catch (IOException ex) {
                // Do nothing here
            } finally {
                // Close streams
                try {
                    _inputStream.close();
                } catch (IOException e) {
                    // Ignore error.
                }

                if (_outputStream != null) {
                    try {
                        // Closing the buffered wrapper flushes the last bytes and also closes the
                        // caller's stream, so passed-in streams are closed when the process output
                        // ends.
                        _outputStream.close();
                    } catch (IOException e) {
                        // Ignore error.
                    }
                }
            }
        }
    }

    /**
     * Holds the combined output (stderr then stdout), the finished Process and its exit code.
     */
    public static final class ProcessResult {
        private final String output;
        private final Process process;
        private final int exitCode;

        public ProcessResult(String output, Process process, int exitCode) {
            this.output = output;
            this.process = process;
            this.exitCode = exitCode;
        }

        public final String getOutput() {
            return output;
        }

        public final Process getProcess() {
            return process;
        }

        public int getExitCode() {
            return exitCode;
        }
    }
}
