// Stand-in for the Maverick SSH server (not served): a "session" channel (shell, or the channel of a subsystem), run as an Apache MINA SSHD Command.
package com.maverick.sshd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/**
 * A session channel. As a shell it reads the client's input in a thread of its own and hands it to
 * {@link #processStdinData(byte[])}; subclasses answer with {@link #sendChannelData(byte[])}. The
 * base class offers no shell: {@link #startShell()} refuses.
 */
public class SessionChannel extends Channel implements Command {

    private static final int BUFFER_SIZE = 8192;

    private InputStream in;
    private OutputStream out;
    private OutputStream err;
    private ExitCallback exitCallback;
    private volatile boolean closed;

    @Override
    public void setInputStream(final InputStream in) {
        this.in = in;
    }

    @Override
    public void setOutputStream(final OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(final OutputStream err) {
        this.err = err;
    }

    @Override
    public void setExitCallback(final ExitCallback callback) {
        this.exitCallback = callback;
    }

    /**
     * Binds the channel to the MINA channel of a subsystem (which owns the input).
     */
    void attach(final ChannelSession channel, final OutputStream out, final OutputStream err,
            final ExitCallback exitCallback) {
        this.connection = Connection.of(channel.getServerSession());
        this.out = out;
        this.err = err;
        this.exitCallback = exitCallback;
    }

    /**
     * Starts the shell: terminal and environment from the client's requests, then
     * {@link #startShell()}, {@link #onSessionOpen()} and the input loop.
     */
    @Override
    public void start(final ChannelSession channel, final Environment env) throws IOException {
        this.connection = Connection.of(channel.getServerSession());
        final Map<String, String> vars = env.getEnv();
        for (Map.Entry<String, String> var : vars.entrySet()) {
            if (!Environment.ENV_TERM.equals(var.getKey()) && !Environment.ENV_COLUMNS.equals(var.getKey())
                    && !Environment.ENV_LINES.equals(var.getKey())) {
                setEnvironmentVariable(var.getKey(), var.getValue());
            }
        }
        if (vars.containsKey(Environment.ENV_TERM)) {
            allocatePseudoTerminal(vars.get(Environment.ENV_TERM), intOf(vars.get(Environment.ENV_COLUMNS)),
                    intOf(vars.get(Environment.ENV_LINES)), 0, 0, encodeModes(env.getPtyModes()));
        }
        env.addSignalListener((c, signal) -> {
            if (signal == Signal.WINCH) {
                changeWindowDimensions(intOf(env.getEnv().get(Environment.ENV_COLUMNS)),
                        intOf(env.getEnv().get(Environment.ENV_LINES)), 0, 0);
            } else {
                processSignal(signal.name());
            }
        });
        if (!startShell()) {
            throw new IOException("No shell on this channel");
        }
        final Thread reader = new Thread(this::readInput, "SSH session " + connection.getSessionId());
        reader.setDaemon(true);
        reader.start();
    }

    private void readInput() {
        try {
            onSessionOpen();
            final byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while (!closed && (n = in.read(buf)) >= 0) {
                if (n > 0) {
                    processStdinData(Arrays.copyOf(buf, n));
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
        }
    }

    private static int intOf(final String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the terminal modes as the pty-req request encodes them (opcode byte, uint32 value, ..., 0)
     */
    private static byte[] encodeModes(final Map<PtyMode, Integer> modes) {
        final byte[] encoded = new byte[modes.size() * 5 + 1];
        int i = 0;
        for (Map.Entry<PtyMode, Integer> mode : modes.entrySet()) {
            final int value = mode.getValue();
            encoded[i++] = (byte) mode.getKey().toInt();
            encoded[i++] = (byte) (value >>> 24);
            encoded[i++] = (byte) (value >>> 16);
            encoded[i++] = (byte) (value >>> 8);
            encoded[i++] = (byte) value;
        }
        encoded[i] = 0;
        return encoded;
    }

    @Override
    public void destroy(final ChannelSession channel) {
        closed = true;
        onChannelClosed();
    }

    /**
     * Sends data to the client's standard output. A failure closes the channel.
     */
    public void sendChannelData(final byte[] data) {
        try {
            synchronized (this) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    /**
     * Sends data to the client's standard error.
     */
    public void sendStderrData(final byte[] data) throws IOException {
        synchronized (this) {
            err.write(data);
            err.flush();
        }
    }

    /**
     * Ends the channel: no more data is sent and the client is told the channel closed.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        onLocalEOF();
        if (exitCallback != null) {
            exitCallback.onExit(0);
        }
    }

    /**
     * @return whether the terminal was accepted
     */
    protected boolean allocatePseudoTerminal(final String term, final int columns, final int rows, final int width,
            final int height, final byte[] modes) {
        return false;
    }

    /**
     * The client's terminal changed size.
     */
    protected void changeWindowDimensions(final int width, final int height, final int widthpx, final int heightpx) {
        // the base channel has no terminal to resize
    }

    /**
     * The client sent a signal (its name without "SIG").
     */
    protected void processSignal(final String signal) {
        close();
    }

    /**
     * @return whether the variable was accepted
     */
    protected boolean setEnvironmentVariable(final String name, final String value) {
        return false;
    }

    /**
     * @return whether a shell was started
     */
    protected boolean startShell() {
        return false;
    }

    /**
     * @return whether the command was run
     */
    protected boolean executeCommand(final String command) {
        return false;
    }

    /**
     * Input typed by the client.
     */
    protected void processStdinData(final byte[] data) {
        // the base channel has no shell that reads input
    }

    /**
     * The shell is ready: called once before the input is read.
     */
    protected void onSessionOpen() {
        // nothing to greet the client with
    }

    /**
     * The server has sent its last data.
     */
    protected void onLocalEOF() {
        // nothing left to flush
    }

    /**
     * The channel is gone.
     */
    protected void onChannelClosed() {
        // nothing to release
    }
}
