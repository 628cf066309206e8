package com.ralreza.server.listener.ftp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.mortbay.util.InetAddrPort;

/**
 * This class handles the data connection to the client. This includes the PORT
 * and PASV commands as well as the Passive modes. It supports both normal and
 * SSL sockets.
 */
class FtpDataConnection {
    /**
     * The default number of bits per octet.
     */
    public static final int DEFAULT_BIT_WIDTH = 8;

    /**
     * The maximum octet value.
     */
    public static final int MAX_OCTET = 255;

    /**
     * The number of port argument parts.
     */
    public static final int PORT_ARGUMENT_PARTS = 6;

    /**
     * The number of IPv4 address octets.
     */
    public static final int IPV4_OCTET_COUNT = 4;

    /**
     * The number of IP address octets.
     */
    public static final int IPV4_OCTET_COUNT_ALT = 4;

    /**
     * The default number of octets when converting an address.
     */
    public static final int DEFAULT_LENGTH = 5;

    /**
     * The maximum value of a byte primitive data type.
     */
    public static final int MAX_BYTE_VALUE = 255;

    /**
     * The maximum number of port bind attempts.
     */
    public static final int MAX_BIND_ATTEMPTS = 100;

    /**
     * The Logger for FtpDataConnection.
     */
    private static final TypedLogger LOG =
            LoggingManager.getInstance().getSystemLogger();

    /**
     * The <code>Random</code> number generator used for allocating port
     * numbers.
     */
    private static final Random portRandom =
            new Random(System.currentTimeMillis());

    /**
     * The server socket.
     */
    private ServerSocket serverSocket;

    /**
     * The data socket.
     */
    private Socket dataSocket;

    /**
     * The remote address.
     */
    private InetAddress remoteAddress;

    /**
     * The address to use when the client doesn't provide one.
     */
    private InetAddress defaultLocalAddress;

    /**
     * The local address.
     */
    private InetAddress localAddress;

    /**
     * The remote port. This is the port we will send data to.
     */
    private int remotePort;

    /**
     * The local port. This is the port we will source active data from.
     */
    private int localPort;

    /**
     * The socket accept timeout.
     */
    private int acceptTimeout;

    /**
     * The data transfer timeout.
     */
    private int dataTimeout;

    /**
     * The active flag.
     */
    private boolean activeMode;

    /**
     * The passive ready flag.
     */
    private boolean passiveReady;

    /**
     * Constructs a new <code>FtpDataConnection</code> instance using the
     * provided configuration.
     * 
     * @param config
     *            the FTP side listener configuration
     */
    public FtpDataConnection(FtpListenerConfig config) {
        localAddress = config.getBindAddress();
        // The default active-mode source port is one below the listener port; for example, a
        // listener on 21 sends data from 20. The two-argument constructor overrides this.
        localPort = config.getPort() - 1;
        acceptTimeout = config.getConnectTimeout();
        dataTimeout = config.getDataTimeout();
        defaultLocalAddress = config.getLocalAddress();
    }

    /**
     * This constructor allows for setting a specific local data port.
     * 
     * @param config
     *            the FTP side listener configuration
     * @param dataPort
     *            the specific data port
     */
    public FtpDataConnection(FtpListenerConfig config, int dataPort) {
        this(config);
        localPort = dataPort;
    }

    /**
     * Reset the state of this object back to its originally constructed state.
     * This will close the data socket and the server socket if either are open.
     */
    public void reset() {
        // Each close failure is only logged, and the field is cleared anyway, so after reset the
        // object is always back in its constructed state.
        if (dataSocket != null) {
            try {
                dataSocket.close();
            } catch (Exception e) {
                LOG.warning(
                        "FTPDATACONN_RESET_DATA_SOCK_FAILED",
                        describeSocket(dataSocket),
                        e);
            }

            dataSocket = null;
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                LOG.warning(
                        "FTPDATACONN_RESET_SERV_SOCK_FAILED",
                        describeServerSocket(serverSocket),
                        e);
            }

            serverSocket = null;
        }

        remoteAddress = null;
        remotePort = 0;
        activeMode = false;
        passiveReady = false;
    }

    /**
     * This method is used to set the active endpoint to connect to on demand. A
     * connection will not be made until the {@link #openDataSocket(Socket)}
     * method is called.
     * 
     * @param inetAddr
     *            the address
     * @param port
     *            the port
     * @param defAdr
     *            the default local address
     */
    public void setActiveEndpoint(
            InetAddress inetAddr,
            int port,
            InetAddress defAdr) {
        // reset closes any earlier passive listener or data socket first, which leaves
        // passiveReady false while activeMode is true.
        reset();

        // set the parameters
        activeMode = true;
        remoteAddress = inetAddr;
        remotePort = port;
        // The configured bind address is replaced by defAdr as the source address for active
        // connections.
        localAddress = defAdr;
    }

    /**
     * Setup a server socket for the passive mode.
     * 
     * @param address
     *            the address to bind the server socket to
     * @param minPort
     *            the minimum port used to bind the socket
     * @param maxPort
     *            the maximum port used to bind the socket
     * @param sslPolicyName
     *            the name of SSL termination policy possibly associated with
     *            the local listener
     * @throws ProxyException
     *             if an error occurred while initializing the data listener
     */
    public void setupPassiveListener(
            InetAddress address,
            int minPort,
            int maxPort,
            String sslPolicyName)
            throws ProxyException {
        try {
            // reset any previous state
            reset();

            // In passive mode remoteAddress holds the local address the listener binds to.
            // getPortArgument reports it in the PASV reply.
            remoteAddress = address;

            if (LOG.isFineEnabled()) {
                LOG.fine("FTPDATACONN_SETUP_PASSIVE_LISTENER");
            }

            int portCount = 0;

            // open the data listener
            if (minPort == portCount) {
                serverSocket =
                        createServerSocket(
                                portCount,
                                remoteAddress,
                                sslPolicyName);
            } else {
                serverSocket =
                        createServerSocketInRange(
                                minPort,
                                maxPort,
                                remoteAddress,
                                sslPolicyName);
            }

            // The accept timeout keeps openDataSocket from waiting forever for the client. If the
            // timeout expires, openDataSocket returns null.
            serverSocket.setSoTimeout(acceptTimeout);

            // remotePort now holds the listening port, so getPortArgument advertises the port that
            // was actually bound.
            remotePort = serverSocket.getLocalPort();

            if (LOG.isFineEnabled()) {
                Object[] args =
                        {describeServerSocket(serverSocket),
                            remoteAddress.getHostAddress(),
                            Integer.toString(remotePort)};
                LOG.fine("FTPDATACONN_PASSIVE_LISTENER_READY", args);
            }

            // The flag is set only after binding and the timeout have both succeeded.
            passiveReady = true;
        } catch (Exception e) {
            LOG.warning(
                    "FTPDATACONN_SETUP_SERV_SOCK_FAILED",
                    new Object[]{
                            describeServerSocket(serverSocket),
                            address.toString()},
                    e);
            // Any setup failure, including an exhausted port range, reaches callers as a
            // ProxyException.
            throw new ProxyException(
                    ResourceBundleWrapper.LOGGING
                            .getString("PRXFTP_LISTENER_SETUP_FAILED"),
                    e,
                    false);
        }
    }

    /**
     * Return the remote address the data connection is set to.
     * 
     * @return the remote address the data connection is set to.
     */
    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Return the remote port the data connection is set to.
     * 
     * @return the remote port the data connection is set to.
     */
    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Return the passive state of for the data connection.
     * 
     * @return the passive state of for the data connection.
     */
    public boolean isPassiveReady() {
        return passiveReady;
    }

    /**
     * Return the active flag for the data connection.
     * 
     * @return the active flag for the data connection.
     */
    public boolean isActive() {
        return activeMode;
    }

    /**
     * Open a new data socket.
     * 
     * @param pendingSocket
     *            the unconnected socket used for an active connection.
     * @return the data socket, or <code>null</code> if none could be opened.
     */
    public Socket openDataSocket(final Socket pendingSocket) {
        // There are three outcomes. Active mode connects out, passive mode accepts, and with
        // neither mode any leftover socket is closed and null is returned.
        try {
            // check if we are a PORT connection
            if (activeMode) {
                if (LOG.isFineEnabled()) {
                    Object[] args =
                            {describeSocket(pendingSocket),
                                localAddress.getHostAddress(),
                                Integer.toString(localPort),
                                remoteAddress.getHostAddress(),
                                Integer.toString(remotePort)};
                    LOG.fine("FTPDATACONN_OPENING_ACTIVE_CONN", args);
                }

                try {
                    dataSocket = pendingSocket;
                    // SO_REUSEADDR must be set before bind, so the fixed source port can be bound
                    // again while an earlier connection from it is still in TIME_WAIT.
                    dataSocket.setReuseAddress(true);

                    dataSocket.bind(new InetSocketAddress(
                            localAddress,
                            localPort));
                    dataSocket.connect(new InetSocketAddress(
                            remoteAddress,
                            remotePort));
                } catch (BindException e) { // use any free port
                    LOG.fine("FTPDATACONN_BIND_FAILED_TO_PORT");
                    connectActive();
                }

                if (LOG.isFineEnabled()) {
                    LOG.config(
                            "FTPDATACONN_OPENED_DATA_CONN",
                            describeSocket(dataSocket));
                }
            } else if (passiveReady) { // a passive socket connection
                if (LOG.isFineEnabled()) {
                    Object[] args =
                            {describeServerSocket(serverSocket),
                                remoteAddress.getHostAddress(),
                                Integer.toString(remotePort)};
                    LOG.fine("FTPDATACONN_ACCEPTING_CONNECTION", args);
                }

                // yes, so accept a connection
                dataSocket = serverSocket.accept();

                if (LOG.isFineEnabled()) {
                    LOG.config(
                            "FTPDATACONN_SOCKET_ACCEPT_COMPLETED",
                            describeSocket(dataSocket));
                }
            } else if (dataSocket != null) {
                // The field is cleared before close, so this path always returns null.
                Socket oldSocket = dataSocket;
                dataSocket = null;
                oldSocket.close();
            }
        } catch (Exception e) {
            // Any failure closes and clears dataSocket, so callers get null instead of an
            // exception.
            if (dataSocket != null) {
                try {
                    dataSocket.close();
                } catch (Exception exception) {
                    // maybe, but we tried
                }

                LOG.warning(
                        "FTPDATACONN_GET_SOCK_FAILED",
                        describeSocket(dataSocket),
                        e);

                dataSocket = null;
            }
        }

        // set timeout for client data connection
        if (dataSocket != null) {
            try {
                dataSocket.setSoTimeout(dataTimeout);
            } catch (Exception e) {
                LOG.warning(
                        "FTPDATACONN_SET_TIMEOUT_FAILED",
                        describeSocket(dataSocket),
                        e);
            }
        }

        return dataSocket;
    }

    /**
     * This method connects the socket in active mode
     * 
     * @throws IOException
     *             if anything goes wrong
     */
    public void connectActive() throws IOException {
        try {
            // Local port 0 means any free port on localAddress. If that bind fails, the connection
            // is made without choosing a local address.
            dataSocket =
                    new Socket(remoteAddress, remotePort, localAddress, 0);
        } catch (BindException e) { // use any free port
            LOG.config(
                    "FTPDATACONN_BIND_FAILED_TO_NO_BIND",
                    describeSocket(dataSocket));
            dataSocket = new Socket(remoteAddress, remotePort);
        }
    }

    /**
     * Closes ServerSocket
     */
    void closeServerSocket() {
        // Only the socket is closed. The field and passiveReady stay as they are until reset.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOG.warning(
                        "FTPDATACONN_CLOSE_SERVER_SOCK_FAILED",
                        describeServerSocket(serverSocket),
                        e);
            }
        }
    }

    /**
     * This method returns the port arguments of the PORT or PASV command.
     * 
     * @return
     *         <ul>
     *         <li>If we are in active mode that means we are using the "PORT"
     *         command. Return the PORT arguments.</li>
     *         <li>Else If we are in passive mode that means we use the "PASV"
     *         command. Return the PASV arguments.</li>
     *         </ul>
     */
    public String getPortArgument() {
        // Before any PORT or PASV the default local address is used, and after reset remotePort is
        // 0.
        InetAddress remote =
                (remoteAddress != null) ? remoteAddress : defaultLocalAddress;
        return formatPortArgument(remote, remotePort);
    }

    /**
     * This method generates a port string from the given address that
     * represents the same.
     * 
     * @param address
     *            The address to generate
     * @return a string to send in a port command encapsulating host and port
     * @throws UnknownHostException
     *             if host cannot be resolved
     */
    public String toPortArgument(String address) throws UnknownHostException {
        // The resolved host is paired with the current remotePort, not with a port taken from the
        // string.
        return formatPortArgument(InetAddress.getByName(address), remotePort);
    }

    /**
     * This method creates the PORT/PASV argument from the given address and
     * port number.
     * 
     * @param inet
     *            the address
     * @param port
     *            the port
     * @return the PORT/PASV formatted IP and port information
     */
    public static String formatPortArgument(InetAddress inet, int port) {
        String address = inet.getHostAddress();
        address = address.replace('.', ',');

        int hi = port >> 8;
        int lo = port & 0xFF;
        return address + ',' + hi + ',' + lo;
    }

    /**
     * This method parses the argument of a PORT command, representing host and
     * port information, and returns the address and port it describes.
     * 
     * @param string
     *            the port command and host, port string
     * @return the parsed IP and port information
     */
    public static InetAddrPort parsePortArgument(String string) {
        InetAddrPort ip = new InetAddrPort();
        // Everything after the first space is used. Without a space, indexOf gives -1, so the
        // whole string is treated as the argument.
        int index = string.indexOf(" ");
        String address = string.substring(index + 1);

        // Every character except digits and commas is dropped, so parentheses and spaces are
        // accepted and minus signs disappear. The limit of six leaves any extra fields in the last
        // part. "1,2,3,4,5,6,7" then fails because "6,7" is not a number.
        String[] parts =
                address.replaceAll("[^\\d,]", "").split(",", PORT_ARGUMENT_PARTS);

        if (parts.length != PORT_ARGUMENT_PARTS) {
            throw new IllegalArgumentException();
        }

        byte[] octets = new byte[IPV4_OCTET_COUNT_ALT];

        int hi_data_bytes;
        int lo_data_bytes;

        try {
            // Each of the four address values must be between 0 and 255, and an empty field fails
            // to parse.
            for (int i = 0; i < IPV4_OCTET_COUNT; i++) {
                // Values from 128 to 255 wrap to negative bytes, and getByAddress reads them back
                // as unsigned.
                octets[i] = (byte) parseOctet(parts[i]);
            }

            hi_data_bytes = parseOctet(parts[4]);
            lo_data_bytes = parseOctet(parts[5]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException();
        }

        try {
            // getByAddress does no lookup. Its exception only signals a wrong array length, and
            // this array always holds four bytes.
            ip.setInetAddress(InetAddress.getByAddress(octets));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException();
        }

        // The port is the high byte times 256 plus the low byte; for example, "4,1" gives 1025.
        ip.setPort((hi_data_bytes << DEFAULT_BIT_WIDTH) | lo_data_bytes);

        return ip;
    }

    /**
     * This method converts a string value to an int octet value
     * 
     * @param octet
     *            The string to convert. This should be a numeric string.
     * @return The integer value of the string
     * @throws NumberFormatException
     *             If the expected value is more than 8 bits
     */
    public static int parseOctet(String octet) {
        int octetValue;
        octetValue = Integer.parseInt(octet);
        // The check is inclusive at both ends; a value outside 0 to 255 throws
        // NumberFormatException, which parsePortArgument turns into IllegalArgumentException.
        if ((octetValue >= 0) && (octetValue <= MAX_OCTET)) {
            return octetValue;
        }
        throw new NumberFormatException(
                ResourceBundleWrapper.LOGGING
                        .getString("FTPDATACONN_INVALID_OCTET", octet));
    }

    /**
     * This method creates a <code>ServerSocket</code> in the given port range.
     * 
     * @param minPort
     *            the minimum port number of the range
     * @param maxPort
     *            the maximum port number of the range
     * @param address
     *            the <code>InetAddress</code> to bind the socket to
     * @param sslPolicyName
     *            the name of SSL termination policy possibly associated with
     *            the local listener
     * @return a <code>ServerSocket</code> if successful
     * @throws IOException
     *             if the <code>ServerSocket</code> could not be created in the
     *             specified range
     */
    private ServerSocket createServerSocketInRange(
            final int minPort,
            final int maxPort,
            final InetAddress address,
            final String sslPolicyName)
            throws IOException {
        ServerSocket ss = null;
        int tries = 0;
        // The range includes both ends. If maxPort is below minPort, nextInt gets a bound that is
        // not positive and throws IllegalArgumentException.
        int range = maxPort - minPort + 1;

        while (ss == null) {
            int port;

            // One generator is shared by all instances, so access to it is serialized.
            synchronized (portRandom) {
                port = minPort + portRandom.nextInt(range);
            }

            try {
                ss = createServerSocket(port, address, sslPolicyName);
            } catch (IOException e) {
                // Ports are drawn with replacement, so the same port can be tried again. The
                // counter is compared before it is incremented, so the error is rethrown on the
                // 102nd failure.
                if (tries++ > MAX_BIND_ATTEMPTS) {
                    throw e;
                }
            }
        }

        return ss;
    }

    /**
     * Return a common socket description.
     * 
     * @param socket
     *            the subject socket.
     * @return a common socket name.
     */
    public static final String describeSocket(final Socket socket) {
        // Only SSL and plain are told apart; a null socket is described as plain.
        return describeProtocol(socket instanceof SSLSocket);
    }

    /**
     * Return a common server socket description.
     * 
     * @param socket
     *            the subject server socket.
     * @return a common socket description.
     */
    public static final String describeServerSocket(final ServerSocket socket) {
        return describeProtocol(socket instanceof SSLServerSocket);
    }

    /**
     * Return a common socket protocol description.
     * 
     * @param secure
     *            whether the protocol is secure.
     * @return a common socket description.
     */
    public static final String describeProtocol(final boolean secure) {
        // The bundle message gets 0 for a secure socket and 1 for a plain one.
        return ResourceBundleWrapper.LOGGING
                .getString("FTPDATACONN_FTP_OR_FTPS", secure ? 0 : 1);
    }

    /**
     * Create a Server Socket.
     * 
     * @param port
     *            the port number, or 0 to use any free port number.
     * @param address
     *            the local IP address to bind to, null means "any".
     * @param sslPolicyName
     *            the name of SSL termination policy possibly associated with
     *            the local listener
     * @return the Socket.
     * @throws IOException
     *             error creating socket.
     */
    public static final ServerSocket createServerSocket(
            final int port,
            final InetAddress address,
            final String sslPolicyName)
            throws IOException {
        // A backlog of one: each data listener expects a single connection.
        int backlog = 1;

        // A null or empty policy name gives a plain socket. Otherwise the named SSL termination
        // policy supplies the socket factory.
        if (StringUtils.isEmpty(sslPolicyName)) {
            // create an ordinary socket
            return new ServerSocket(port, backlog, address);
        } else {
            // create an SSL socket
            return SslUtils.createServerSocketFactory(
                    SecurityPolicyManager.getInstance()
                            .getSslTerminationPolicy(sslPolicyName))
                    .createServerSocket(port, backlog, address);
        }
    }
}
