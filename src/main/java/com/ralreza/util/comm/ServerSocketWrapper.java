/*
 * Listens on a Unix domain socket at a file path using NIO channels. The constructor clears any
 * old socket file and binds; accept blocks for each client and wraps it in a SocketConnection;
 * close stops listening and deletes the file.
 */
package com.ralreza.util.comm;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.channels.ServerSocketChannel;

/**
 * A listening local (Unix domain) socket bound to a file system path. A socket file left at the
 * path by an earlier run is replaced; closing removes the file.
 */
public class ServerSocketWrapper {

    /**
     * Connections that may wait to be accepted.
     */
    private static final int BACKLOG = 50;

    private final Path path;

    private final ServerSocketChannel channel;

    /**
     * Binds a new socket to the given path and starts listening.
     *
     * @param path The file system path of the socket.
     * @throws IOException If the socket cannot be bound.
     */
    public ServerSocketWrapper(String path) throws IOException {
        this.path = Path.of(path);
        // Binding fails when the path already exists, so a leftover socket file is removed first;
        // any other file at that path is deleted too.
        Files.deleteIfExists(this.path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.bind(UnixDomainSocketAddress.of(this.path), BACKLOG);
        } catch (IOException e) {
            // Closing on a failed bind keeps the channel from leaking, since the constructor then
            // throws and nothing holds it.
            channel.close();
            throw e;
        }
    }

    /**
     * Waits for the next client.
     *
     * @return The connection to the client.
     * @throws IOException If the socket is closed while waiting, or the accept fails.
     */
    public SocketConnection accept() throws IOException {
        // The channel is blocking as opened, so accept waits; SocketConnection then switches the
        // accepted channel to non-blocking mode.
        return new SocketConnection(channel.accept());
    }

    /**
     * Stops listening and removes the socket file.
     */
    public void close() throws IOException {
        try {
            channel.close();
        } finally {
            // The file is deleted even when closing the channel throws.
            Files.deleteIfExists(path);
        }
    }
}
