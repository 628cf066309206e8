package com.ralreza.util.comm;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.SystemUtil;

import java.io.IOException;
import java.net.SocketException;

/**
 * Implementation for a Unix Domain Socket class.
 * <p>
 * The native implementation does not use a Stream, just the fd, so we can keep that as a member
 * variable, and build the streams as needed.
 */
@ManagedOperation(enabled = false)
public class DomainSocketImpl {
    /**
     * Declared before the static block, so it is already set when a library load failure is logged
     * there.
     */
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * The file descriptor backing this socket.
     */
    @ManagedOperation
    private int _fd = -1;

    static {
        try {
            // The library is loaded only on Linux. Elsewhere, and after a failed load, each native
            // method throws UnsatisfiedLinkError when first called.
            if (SystemUtil.isLinux()) {
                System.loadLibrary("jds");
            }
        } catch ( UnsatisfiedLinkError e ) {
            // Logged and not rethrown, so class initialization still succeeds and the failure
            // shows only at the first native call.
            LOGGER.severe("CLI_FAILED_TO_LOAD_JDS", e);
        }
    }

    /**
     * Create a socket object from a file descriptor. Used for accept().
     *
     * @param fd The file descriptor.
     */
    private DomainSocketImpl(int fd) {
        // Takes over a descriptor already opened by nativeAccept; no new socket is created.
        _fd = fd;
    }

    /**
     * Create a new empty Domain Socket.
     *
     * @throws IOException
     */
    protected DomainSocketImpl() throws IOException {
        _fd = createSocket();
    }

    public int getFd() {
        return _fd;
    }

    /**
     * Creates the Native socket. Invoked as we construct new endpoints.
     *
     * @return The file descriptor.
     * @throws IOException
     */
    @ManagedOperation
    protected native static int createSocket() throws IOException;

    /**
     * Bind an address to this socket.
     *
     * @param address The address that we wish to bind to.
     * @throws IOException
     */
    @ManagedOperation
    protected native void bind(final String address) throws IOException;

    /**
     * @param maxQueue The maximum queue size before the socket goes into backlog.
     * @throws IOException
     */
    @ManagedOperation
    protected native void listen(int maxQueue) throws IOException;

    @ManagedOperation
    protected native void setSoTimeout(int timeout) throws SocketException;

    /**
     * Wait for a new socket connection.
     *
     * @return A new domain socket, upon success.
     * @throws IOException
     */
    protected DomainSocketImpl accept() throws IOException {
        // The accepted connection gets its own instance and descriptor, while this listening
        // socket stays open.
        return new DomainSocketImpl(nativeAccept());
    }

    @ManagedOperation
    private native int nativeAccept() throws IOException;

    /**
     * Establish a connection to an endpoint.
     *
     * @param address The address we wish to connect to.
     * @throws IOException
     */
    @ManagedOperation
    protected native void connect(String address) throws IOException;

    @ManagedOperation
    protected native void close() throws IOException;

    @ManagedOperation
    protected native void shutdownInput() throws IOException;

    @ManagedOperation
    protected native void shutdownOutput() throws IOException;

    protected DomainSocketInputStream getInputStream() throws IOException {
        // Each call wraps this same descriptor in a new stream; streams are not cached and all
        // share the one socket.
        return new DomainSocketInputStream(this);
    }

    protected DomainSocketOutputStream getOutputStream() throws IOException {
        return new DomainSocketOutputStream(this);
    }
}
