package com.ralreza.server.listener.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A simple client-proxy used to traverse remote file systems via the specified
 * {@link FtpRemotePolicy}. This <code>FtpClient</code> is meant for use by the
 * {@link ProxyFtpConnection}.
 * 
 */
public class ProxyFtpClient implements FtpClient {

    /**
     * Command to request break in the session.
     */
    private static final FtpCommand QUIT_COMMAND = new FtpCommand("quit");

    /**
     * Command to put the transfer in PASSIVE mode.
     */
    @SuppressWarnings("unused")
    private static final FtpCommand PASSIVE_COMMAND =
            new FtpCommand("passive");

    /**
     * Command to put the transfer in BINARY mode.
     */
    private static final FtpCommand BINARY_COMMAND =
            new FtpCommand("binary");

    /**
     * Command to put the transfer in ASCII mode.
     */
    private static final FtpCommand ASCII_COMMAND =
            new FtpCommand("ascii");

    /**
     * Command to display the current working directory.
     */
    private static final FtpCommand PWD_COMMAND =
            new FtpCommand("pwd");

    /**
     * The connection used to forward requests to the remote server.
     */
    private final ProxyFtpConnection connection;

    /**
     * Create a new <code>ProxyFtpClient</code> connected to the remote server
     * associated with the provided <code>FtpRemotePolicy</code>.
     * 
     * @param remotePolicy
     *            the <code>FtpRemotePolicy</code> defining the remote server to
     *            traverse.
     * @throws IOException
     *             upon error connecting to the indicated remote server.
     */
    public ProxyFtpClient(final FtpRemotePolicy remotePolicy)
            throws IOException {
        // The remote connection is opened inside the constructor. If it fails, no client object
        // exists and no close is needed.
        FtpListenerConfig config = new FtpListenerConfig(remotePolicy);
        connection = new ProxyFtpConnection(config);

        String remoteServerName = remotePolicy.getDisplayName();
        String remoteServerIp = remotePolicy.getNormalizedRemoteServerIp();
        int remoteServerPort = remotePolicy.getRemoteServerPort();
        // All later commands go through this single connection until quit closes it.
        connection.connectToRemote(remoteServerName,
                remoteServerIp,
                remoteServerPort);
    }

    /** {@inheritDoc} */
    @Override
    public final void put(
            final InputStream input,
            final String remotePath,
            final Object destinationFile) throws IOException, ProxyException {
        // The path is added to the command text exactly as given, including any spaces.
        // destinationFile is not used by this implementation.
        FtpCommand command = new FtpCommand("put " + remotePath);

        OutputStream output = null;

        try {
            output =
                    connection.openOutputStream(command,
                            ProxyFtpConnection.Direction.OUTBOUND);
            connection.copyTransfer(ProxyFtpConnection.Direction.OUTBOUND,
                    false,
                    input,
                    output);
        } finally {
            // Both streams are closed, including the caller's input. A stream passed to put cannot
            // be reused afterwards.
            StreamCloser.closeQuietly(input);
            StreamCloser.closeQuietly(output);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void get(
            final String remotePath,
            final OutputStream output) throws IOException, ProxyException {
        InputStream input = null;

        FtpCommand command = new FtpCommand("get " + remotePath);

        try {
            input =
                    connection.openInputStream(command,
                            ProxyFtpConnection.Direction.INBOUND);
            connection.copyTransfer(ProxyFtpConnection.Direction.INBOUND,
                    false,
                    input,
                    output);
        } finally {
            StreamCloser.closeQuietly(input);
            // The caller's output stream is closed here as well, even after a failed transfer.
            StreamCloser.closeQuietly(output);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setAsciiMode() throws IOException {
        connection.forwardCommand(ASCII_COMMAND, true);
    }

    /** {@inheritDoc} */
    @Override
    public final void changeDirectory(final String remotePath)
            throws IOException {
        FtpCommand command = new FtpCommand("cd " + remotePath);

        connection.forwardCommand(command, true);
    }

    /** {@inheritDoc} */
    @Override
    public final void makeDirectory(final String remotePath)
            throws IOException {
        FtpCommand command = new FtpCommand("mkdir " + remotePath);

        connection.forwardCommand(command, true);
    }

    /**
     * Does nothing.
     * 
     * @throws IOException
     *             never thrown by this implementation
     */
    public final void reset() throws IOException {
    }

    /** {@inheritDoc} */
    @Override
    public final void setBinaryMode() throws IOException {
        connection.forwardCommand(BINARY_COMMAND, true);
    }

    /** {@inheritDoc} */
    @Override
    public final String printWorkingDirectory() throws IOException {
        // The forwarded command's response string is returned as the working directory.
        return connection.forwardCommand(PWD_COMMAND, true);
    }

    /** {@inheritDoc} */
    @Override
    public final void quit() throws IOException {
        connection.forwardCommand(QUIT_COMMAND, true);
        // close runs only if the quit command did not throw.
        connection.close();
    }

    /** {@inheritDoc} */
    @Override
    public final void createLink(final String source, final String destination)
            throws IOException {
        // Source and destination are joined by one space, so a path that contains spaces is not
        // kept apart from the other argument.
        FtpCommand command = new FtpCommand("ln " + source + " " + destination);

        connection.forwardCommand(command, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String list() throws Exception {
        // An empty path sends "ls " with a trailing space.
        return list("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String list(String path) throws Exception {
        return connection.forwardCommand(new FtpCommand("ls " + path), true);
    }

    /** {@inheritDoc} */
    @Override
    public final void rename(final String from, final String to)
            throws IOException {
        FtpCommand command = new FtpCommand("rename " + from + " " + to);

        connection.forwardCommand(command, true);
    }

    /** {@inheritDoc} */
    @Override
    public final void removeDirectory(final String remotePath)
            throws IOException {
        FtpCommand command = new FtpCommand("rmdir " + remotePath);

        connection.forwardCommand(command, true);
    }

    /** {@inheritDoc} */
    @Override
    public final void deleteFile(final String remotePath) throws IOException {
        FtpCommand command = new FtpCommand("rm " + remotePath);

        connection.forwardCommand(command, true);
    }
}
