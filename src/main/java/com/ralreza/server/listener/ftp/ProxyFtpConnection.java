/*
 * Relays one client's FTP control session to a remote FTP server, either forwarding commands as
 * typed or handling login, data-channel setup and TLS on the proxy side. run() reads client lines
 * and hands each to processCommand, which answers USER, PASS, TYPE, PORT, PASV/EPSV and the
 * transfer commands itself and forwards the rest, copying the remote's replies back. USER and PASS
 * collect credentials, authenticateUser picks a matching user policy (remote host, credentials,
 * compression, PGP), and loginToRemote opens and logs in the remote control connection. Each
 * transfer runs on its own thread through runTransfer, which opens both data sockets, optionally
 * compresses, converts ASCII, applies PGP or routes the data through the request processor, and
 * finishes in cleanupTransfer. The transferInProgress flag and transferLock let the control loop
 * keep reading ABOR or QUIT while a transfer is running and wait for it to finish.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.ftp.CompressionUtils.CompressionMode;
import com.ralreza.server.listener.ftp.FtpPolicy.FtpUserMode;
import com.ralreza.server.listener.ftp.FtpPolicy.FtpsMode;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pgp.PgpDecryptor;
import com.ralreza.server.security.pgp.PgpEncryptor;
import com.ralreza.server.security.pgp.PgpException;
import com.ralreza.server.security.pgp.PgpSignEncryptor;
import com.ralreza.server.security.pgp.PgpSigner;
import com.ralreza.server.security.pgp.PgpVerifier;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLSocket;

import org.mortbay.util.InetAddrPort;

/**
 * One instance serves one client control connection and owns both control sockets, the two data
 * channels and the per-session policy choices; it is not shared between clients, but the control
 * thread and one transfer thread both use its fields.
 */
public class ProxyFtpConnection implements Runnable {

    /**
     * Attribute keys under which createProcessState records a counted transfer's details on the
     * ProcessState for logging.
     */
    public static final String DESTINATION_HOSTNAME = "destination hostname";
    public static final String SOURCE_HOSTNAME = "source hostname";
    public static final String FILE_NAME = "filename";
    public static final String FTP_USER = "ftp user";
    private static final String DESTINATION_IP = "destination ip"; // Needed for search by destination

    public static final String COMMAND_LINE = "command line";

    /**
     * Reply codes are used as int arguments to FtpStatus.getResponse, as literal prefixes of
     * client replies, and, via Integer.toString, to test the start of remote reply lines.
     */
    public static final int REPLY_FILE_STATUS_OK = 150;
    public static final int REPLY_OK = 200;
    public static final int REPLY_SERVICE_READY = 220;
    public static final int REPLY_CLOSING = 221;
    public static final int REPLY_PASSIVE = 227;
    public static final int REPLY_EXTENDED_PASSIVE = 229;
    public static final int REPLY_LOGGED_IN = 230;
    public static final int REPLY_NEED_PASSWORD = 331;
    public static final int REPLY_SERVICE_UNAVAILABLE = 421;
    public static final int REPLY_LOCAL_ERROR = 451;
    public static final int REPLY_SYNTAX_ERROR = 500;
    public static final int REPLY_ARG_SYNTAX_ERROR = 501;
    public static final int REPLY_BAD_SEQUENCE = 503;
    public static final int REPLY_NOT_LOGGED_IN = 530;
    public static final int REPLY_FILE_UNAVAILABLE = 550;
    public static final int REPLY_PROT_UNSUPPORTED = 521;
    public static final int REPLY_AUTH_OK = 234;
    public static final int REPLY_MECHANISM_UNSUPPORTED = 534;

    public static final int FTPS_MODE_CODE_3 = 3;
    public static final int FTPS_MODE_CODE_4 = 4;

    /**
     * dispatchCommand waits at most this long on transferLock after forwarding ABOR or QUIT, and
     * then relays the remote's reply whether or not the transfer has finished.
     */
    public static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10); // Time to wait for a running transfer to finish

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * Used by processTransfer to run counted transfers on a process-as-XML listener through the
     * request pipeline instead of a plain copy.
     */
    private static final RequestProcessor CONNECTION_MANAGER = RequestProcessor.getInstance();

    /**
     * This inner class allows us to represent a transfer direction. For this class, inbound means from remote to
     * client.
     */
    public enum Direction {
        /**
         * INBOUND selects the remote data socket as input, the GET compression and PGP settings,
         * and a RESPONSE/GET process state; OUTBOUND selects the opposite side and the PUT
         * settings.
         */
        INBOUND, OUTBOUND;

        public boolean isInbound() {
            return this == INBOUND;
        }
    }

    /**
     * Passed as the last log parameter in copyTransfer to flag the direction: ONE for inbound,
     * ZERO for outbound.
     */
    private static final Integer ZERO = 0;
    private static final Integer ONE = 1;
    /**
     * Strips qualified exception class prefixes from PGP error text; for "org.x.PgpException: bad
     * key" the groups match "org.x.", "Pgp" and "Exception:", leaving " bad key".
     */
    private static final String ERROR_PATTERN = "((\\w*)\\.)+(.*)(Exception|Error):";
    private static final String SPACE = " ";

    private static final String ANONYMOUS_USER = "anonymous";
    /**
     * Direction labels from the logging bundle, added as the last item of every PGP log parameter
     * list.
     */
    private static final String PUT_LABEL = ResourceBundleWrapper.LOGGING.getString("PRXFTP_PUT");
    private static final String GET_LABEL = ResourceBundleWrapper.LOGGING.getString("PRXFTP_GET");

    /**
     * Command names are compared with getCommandName(); most checks use equals, but ABOR, QUIT and
     * PASS are also checked with endsWith, so a name with extra leading characters still matches
     * those three.
     */
    private static final String CMD_ABOR = "ABOR";
    private static final String CMD_PASS = "PASS";
    private static final String CMD_PASV = "PASV";
    private static final String CMD_EPSV = "EPSV";
    private static final String CMD_PORT = "PORT";
    private static final String CMD_QUIT = "QUIT";
    private static final String CMD_RETR = "RETR";
    private static final String CMD_USER = "USER";
    private static final String CMD_LIST = "LIST";
    private static final String CMD_NLST = "NLST";
    static final String CMD_STOR = "STOR";
    private static final String CMD_STOU = "STOU";
    private static final String CMD_APPE = "APPE";
    private static final String CMD_TYPE = "TYPE";
    private static final String CMD_AUTH = "AUTH";
    private static final String CMD_PBSZ = "PBSZ";
    private static final String CMD_PROT = "PROT";

    private static final String CRLF = "\r\n";

    /**
     * protocolMatches accepts TLS or TLS-C as the AUTH argument when TLS is chosen, and SSL or
     * SSL-P when SSL is chosen.
     */
    private static final String PROTOCOL_TLS = "TLS";
    private static final String PROTOCOL_TLS_C = "TLS-C";
    private static final String PROTOCOL_SSL = "SSL";
    private static final String PROTOCOL_SSL_P = "SSL-P";

    /**
     * ZERO_ARG is the only PBSZ value accepted from the client and the value sent to the remote;
     * PROT P is accepted from the client and requested from the remote, while PROT C is refused.
     */
    private static final String ZERO_ARG = "0";
    private static final String PROT_PRIVATE = "P";
    private static final String PROT_CLEAR = "C";

    /**
     * Initial capacity of responseBuffer and of the StringWriter that captures remote PASV
     * replies; both grow past it as needed.
     */
    public static final int BUFFER_SIZE = 256; // Client/server communication buffer
    private static final boolean ENABLED = true;
    public static final boolean DISABLED = false;

    /**
     * Handed to CONNECTION_MANAGER.process for filtered transfers; the socket-less constructor
     * leaves it null.
     */
    private FtpProtocolHandler session;

    private final FtpListenerConfig serverContext;
    /**
     * Formats client replies from a status code, the command and optional arguments.
     */
    private final FtpStatus responseBuilder;
    /**
     * Shared listener counters: connection count, logins, transfer starts and ends, and bytes in
     * and out.
     */
    private final TransferStats transferStats;
    /**
     * Data connection to the client; it is set up by PORT or PASV/EPSV and reset after every
     * transfer and on close.
     */
    private FtpDataConnection dataChannel;

    /**
     * Replaced by an SSLSocket when handleAuth secures the control channel; the reader and writer
     * below are rebuilt at the same time.
     */
    private Socket controlSocket;
    /**
     * Set only by close(); it ends the run() loop and stops cleanupTransfer from resetting data
     * channels that close() already released.
     */
    private boolean closed;
    private InetAddress clientAddress;

    /**
     * Holds the client-supplied name until authenticateUser matches a policy, after which it holds
     * the remote user name that is sent in USER.
     */
    private String userName;
    private String password;

    /**
     * getSessionDuration returns closeTime minus connectTime, so it is only meaningful once
     * close() has set closeTime.
     */
    private long connectTime;
    private long closeTime;
    /**
     * Zero means not authenticated; loginToRemote sets it when the remote accepts the login and
     * close() clears it.
     */
    private long authTime;
    private int transferCount;
    /**
     * Data connection to the remote server, rebuilt for each transfer by sendPasv or sendPort
     * whichever mode is used.
     */
    private FtpDataConnection passiveDataChannel;

    /**
     * Non-null once connectToRemote has created it; isRemoteConnected tests only this, and USER
     * and PASS are forwarded to the remote from then on.
     */
    private Socket remoteSocket;
    private Writer remoteWriter; // Control writer
    private Writer controlWriter; // Control writer

    private BufferedReader controlReader; // Control reader
    private BufferedReader remoteReader; // Control reader

    /**
     * Local end of the remote control connection; remote data connections are bound to or listen
     * on this address.
     */
    private InetAddress localAddress;
    private int localPort = -1;

    /**
     * Sink for remote replies the client must not see (greeting, USER/PASS during proxy login,
     * AUTH/PBSZ/PROT, PORT and failed transfer replies).
     */
    private final CharArrayWriter responseBuffer = new CharArrayWriter(BUFFER_SIZE); // Used to retain responses
    private PgpPolicy getPgpPolicy;
    private PgpPolicy putPgpPolicy;
    private String remoteHost;
    private int remotePort;
    /**
     * Volatile so the control thread can read it without the lock; it is set under transferLock
     * before the transfer thread starts and cleared under the lock in cleanupTransfer.
     */
    private volatile boolean transferInProgress;
    private final Object transferLock = new Object();
    /**
     * Updated only by handleType after a 2xx reply; used for ASCII conversion, to refuse
     * compression, and by the PGP operations.
     */
    private boolean asciiMode = true; // Default ascii transfer flag
    private AccessUser accessSession;
    private FtpUserPolicy userPolicy;
    /**
     * Document identification key taken in beginRequest and installed on the transfer and acceptor
     * threads so their log output shares the session's context.
     */
    private String docId = ""; // Processing key
    /**
     * clientDataSecure: the client's data channel needs TLS (PROT P after PBSZ 0, or AUTH SSL);
     * dataSslEnabled: the remote's data channel needs TLS, set by negotiateTls.
     */
    private boolean clientDataSecure;
    private boolean dataSslEnabled;
    private boolean pbszReceived;
    private CompressionMode getCompression = CompressionMode.NONE;
    private CompressionMode putCompression = CompressionMode.NONE;
    /**
     * Control socket read timeout from loadPolicies; it stays 0 when the listener is not
     * configured, which Socket.setSoTimeout treats as no timeout.
     */
    private int soTimeout;

    /**
     * Creates a connection for a client that connected on the given socket.
     *
     * @param listenerConfig
     *            the listener configuration
     * @param socket
     *            the client socket
     * @param session
     *            the dispatch handler
     */

    public ProxyFtpConnection(FtpListenerConfig listenerConfig, Socket socket, FtpProtocolHandler session) {
        // connectTime is taken here rather than in run(), so the session duration includes any
        // time spent waiting for a thread.
        serverContext = listenerConfig;
        this.session = session;
        responseBuilder = serverContext.getStatus();
        transferStats = serverContext.getHandler();
        controlSocket = socket;
        connectTime = System.currentTimeMillis();
    }

    /**
     * Creates a connection without a client socket.
     *
     * @param listenerConfig
     *            the listener configuration
     */

    public ProxyFtpConnection(FtpListenerConfig listenerConfig) {
        // Leaves controlSocket, clientAddress and session unset; setControlSocket and
        // setClientAddress supply the first two, and the data channel is created up front because
        // run() is not the entry point here.
        serverContext = listenerConfig;
        responseBuilder = serverContext.getStatus();
        transferStats = serverContext.getHandler();
        dataChannel = new FtpDataConnection(serverContext);
    }

    /**
     * This method is where the "work" of this class resides. It is where the FTP connection is established with the
     * remote server, and the user is authenticated. After the authentication is accomplished, commands are sent and the
     * appliance services them.
     */

    @Override
    public void run() {
        clientAddress = controlSocket.getInetAddress();
        // A fresh client data channel for this session; close() later nulls it.
        dataChannel = new FtpDataConnection(serverContext);
        ConnectionService connectionService = serverContext.getConnectionService();
        // Registers the session so closeConnection can end it from any path; closeResources
        // deregisters it on exit.
        connectionService.addConnection(this);
        // Tracks whether the client control channel is secured: true from the start for an
        // implicit-FTPS listener, and set later when handleAuth upgrades the socket.
        boolean implicitTls = isLocalFtpsMode(FtpsMode.IMPLICIT);
        FtpUserMode mode = serverContext.getUserMode();

        // Without a configured listener the PGP and compression settings stay at their defaults
        // and soTimeout stays 0.
        if (serverContext.isConfigured()) {
            loadPolicies();
        }

        try {
            controlSocket.setSoTimeout(soTimeout);

            final InputStream inputStream = controlSocket.getInputStream();
            controlReader = new BufferedReader(new InputStreamReader(inputStream));

            final OutputStream outputStream = controlSocket.getOutputStream();
            controlWriter = new BufferedWriter(new OutputStreamWriter(outputStream));

            // Pass-through case: the client cannot name a host and no user policy can apply, so
            // the proxy connects to the fixed remote at once and relays its greeting; because
            // remoteSocket is then set, the client's own USER and PASS go straight to the remote.
            if (serverContext.isPreventUserHostSyntax() && (mode == FtpUserMode.IGNORED || (mode == FtpUserMode.OPTIONAL && !serverContext.hasUserPolicies()))) {
                AbstractListenerPolicy aclPolicy = serverContext.getPolicy();

                // IP ACL check against the client address, with the listener's virtual directory
                // as context when one applies.
                if (aclPolicy instanceof FtpPolicy && !AclManager.isIpAllowed(clientAddress.getHostAddress(), ((FtpPolicy) aclPolicy).getIpAclPolicy(), getVirtualDirectory())) {
                    sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Connection Closed");
                    return;
                }

                try {
                    remoteHost = GlobalVariables.resolveVariables(serverContext.getRemoteServerIp());
                    remotePort = serverContext.getRemoteServerPort();

                    connectToRemote(serverContext.getDisplayName(), remoteHost, remotePort);
                    // Copies the remote greeting, including any 1xx lines, straight to the client
                    // instead of sending the proxy's own welcome.
                    readFinalResponse(controlWriter);
                } catch (UnknownHostException e) {
                    sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Proxy unable to resolve server address for " + remoteHost);
                    return;
                } catch (IOException e) {
                    sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Proxy unable to connect to server " + remoteHost);
                    return;
                }

                discardRemoteResponses();
            } else {
                // Proxy-login case: advance the document key, check the ACL, then greet the client
                // with the proxy's own 220 reply.
                beginRequest();
                AbstractListenerPolicy policy = serverContext.getPolicy();

                if (policy instanceof FtpPolicy) {
                    String ipAclPolicy = ((FtpPolicy) policy).getIpAclPolicy();
                    VirtualDirectory directory = getVirtualDirectory();

                    if (!AclManager.isIpAllowed(clientAddress.getHostAddress(), ipAclPolicy, directory)) {
                        sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Connection Closed");
                        closeResources(connectionService);
                        return;
                    }
                }

                sendWelcome();
            }

            String line = null;

            // Each iteration reads one client line; a read timeout is ignored while a transfer is
            // running, so long transfers do not end the session, but otherwise it ends the loop.
            do {
                try {
                    line = controlReader.readLine();
                } catch (SocketTimeoutException e) {
                    if (transferInProgress) {
                        continue;
                    }

                    LOG.warning("PRXFTP_SESSION_TIMEOUT");
                    break;
                }

                // At this point, line is either a valid string, or null.
                if (line == null) {
                    LOG.warning("PRXFTP_CLIENT_CLOSED_CONTROL");
                    break;
                }

                // Blank lines are skipped without a reply.
                if ("".equals(line)) {
                    continue;
                }

                final FtpCommand command = new FtpCommand(line);

                // Until the control channel is secured, every command is offered to handleAuth;
                // when it upgrades the socket, the command has been answered and the loop reads
                // the next line over TLS.
                if (!implicitTls) {
                    implicitTls = handleAuth(command);

                    if (implicitTls) {
                        continue;
                    }
                }

                // PROT and PBSZ are answered by the proxy only on a secure listener whose control
                // channel is already secured; PBSZ 0 is what later allows PROT P.
                if (serverContext.isSecureListener() && implicitTls) {
                    final String commandName = command.getCommandName();

                    if (CMD_PROT.equals(commandName)) {
                        handleProt(command);
                        continue;
                    } else if (CMD_PBSZ.equals(commandName)) {
                        final String arg = command.hasArgument() ? command.getArgument() : "";

                        if (arg.equals(ZERO_ARG)) {
                            pbszReceived = true;
                            sendControl(responseBuilder.getResponse(REPLY_OK, command, null));
                            implicitTls = true;
                            continue;
                        } else {
                            sendControl(responseBuilder.getResponse(REPLY_ARG_SYNTAX_ERROR, command, null));
                        }
                    }
                }

                // Before the remote connection exists only USER and PASS are accepted; everything
                // else, including QUIT, gets 530.
                if (!isAllowedBeforeRemote(command)) {
                    sendControl(REPLY_NOT_LOGGED_IN + " " + "Access denied");
                    continue;
                }

                processCommand(command);
            } while (!closed);
        } catch (final Exception e) {
            // Any exception ends the session; the finally block still releases the streams and
            // deregisters the connection.
            LOG.severe("PRXFTP_GENERAL_EXCEPTION", e); // just log the exception
        } finally {
            closeResources(connectionService);
        }
    }

    /**
     * Returns the node named by the listener's value only when the listener processes as XML and
     * that node is a VirtualDirectory, and null otherwise; the result is the context for the IP
     * ACL checks.
     */
    private VirtualDirectory getVirtualDirectory() {
        VirtualDirectory directory = null;

        if (serverContext.isProcessAsXml()) {
            Integer nodeId = serverContext.getValue();
            Node node = NamespaceManager.getInstance().getNodeById(nodeId);

            if (node instanceof VirtualDirectory) {
                directory = (VirtualDirectory) node;
            }
        }

        return directory;
    }

    /**
     * Closes each stream separately and swallows failures, so one broken stream cannot keep the
     * rest open or skip deregistration and clearing of the document context.
     */
    private void closeResources(final ConnectionService connectionService) {
        if (controlReader != null) {
            try {
                controlReader.close();
            } catch (final Throwable t) {
            }
        }

        if (controlWriter != null) {
            try {
                controlWriter.close();
            } catch (final Throwable t) {
            }
        }

        if (remoteReader != null) {
            try {
                remoteReader.close();
            } catch (final Throwable t) {
            }
        }

        if (remoteWriter != null) {
            try {
                remoteWriter.close();
            } catch (final Throwable t) {
            }
        }

        connectionService.closeConnection(this);

        try {
            DocIdentificationManager.clearContext();
        } catch (final Throwable t) {
        }
    }

    /**
     * Connects to a remote host.
     *
     * @param remoteHostName
     *            The hostname of the remote host to connect to.
     * @param remoteAddress
     *            The remote host address to connect to.
     * @param port
     *            The port to connect to on the remote host.
     * @throws java.io.IOException
     *             If a socket connection to the remote host cannot be established.
     */

    void connectToRemote(final String remoteHostName, final String remoteAddress,
            final int port) throws IOException {

        // For implicit FTPS an unconnected SSL socket comes from the initiation policy's factory,
        // so the connection is TLS from its first byte; explicit FTPS starts in plain text and
        // negotiateTls upgrades it after the greeting.
        final boolean implicit = isRemoteFtpsMode(FtpsMode.IMPLICIT);

        if (LOG.isFineEnabled()) {
            LOG.fine("PRXFTP_FTP_CONNECT_TO_REMOTE", new Object[] { FtpDataConnection.describeProtocol(implicit), remoteAddress, Integer.toString(port), remoteHostName });
        }

        try {
            if (implicit) {
                remoteSocket = wrapSsl(null, true, getRemoteSslInitiation());
            } else {
                remoteSocket = new Socket();
            }

            // Reuse of the local address is set before connect, since it has no effect once the
            // socket is bound.
            remoteSocket.setReuseAddress(true);
            remoteSocket.connect(new InetSocketAddress(remoteAddress, port));

            final InputStream inputStream = remoteSocket.getInputStream();
            remoteReader = new BufferedReader(new InputStreamReader(inputStream));

            final OutputStream outputStream = remoteSocket.getOutputStream();
            remoteWriter = new BufferedWriter(new OutputStreamWriter(outputStream));

            // Recorded for data connections: sendPort listens on this address and sendPasv binds
            // outgoing connections to it, and the proxy's port is given to each new remote data
            // channel.
            localAddress = remoteSocket.getLocalAddress();
            localPort = remoteSocket.getLocalPort();

        } catch (final IOException e) {
            if (LOG.isFineEnabled()) {
                LOG.fine("PRXFTP_CONN_FAILED", new Object[] { remoteAddress, Integer.toString(port), e.getMessage() });
            }

            throw e;
        }

        LOG.warning("PRXFTP_CONN_SUCCEEDED");
    }

    /**
     * Determines whether or not there is a connection to the remote server.
     *
     * @return true if this session has a connection to the remote server.
     */

    private boolean isRemoteConnected() {
        return remoteSocket != null;
    }

    /**
     * This method is called from the method run(), and is designed to process FTP requests. Commands the proxy handles
     * itself are dispatched to the matching handler; all others are forwarded to the remote server. Pending remote
     * responses are discarded before and after the command unless a transfer is running.
     *
     * @param command
     *            the issued FTP command
     */

    void processCommand(final FtpCommand command) throws IOException {
        // The snapshot decides both the dispatch and whether stale remote replies are drained
        // first, because the transfer thread may clear the live flag while this command is being
        // handled.
        final boolean wasTransferring = transferInProgress; // Snapshot the transferInProgress flag
        String logLine = "";

        if (LOG.isFineEnabled()) {
            logLine = command.getCommandLine();

            if (command.getCommandName().endsWith(CMD_PASS)) {
                logLine = "PASS ********";
            }

            LOG.fine("PRXFTP_PROCESS_COMMAND", logLine);
        }

        // Drains replies left over from earlier commands so they are not taken as the reply to
        // this one; skipped during a transfer because the transfer thread is then reading the
        // remote control stream.
        if (!wasTransferring) {
            discardRemoteResponses();
        }

        if (!dispatchCommand(command, wasTransferring)) {
            forwardCommand(command, true);
        }

        // Drained again afterwards unless this command started a transfer, whose thread now owns
        // the remote reply stream.
        if (!transferInProgress) {
            discardRemoteResponses();
        }

        if (LOG.isFineEnabled()) {
            LOG.fine("PRXFTP_DONE_PROCESS_COMMAND", logLine);
        }
    }

    /**
     * Collects whatever characters the remote has already sent, without blocking, since ready()
     * only reports buffered or available input; a reply starting "421" (for example "421 Timeout")
     * is reported to the client and the session is closed, and anything else is only logged.
     */
    private void discardRemoteResponses() throws IOException {
        if (remoteReader != null) {
            StringBuilder sb = null;

            while (remoteReader.ready()) {
                if (sb == null) {
                    sb = new StringBuilder();
                }

                sb.append((char) remoteReader.read());
            }

            if (sb != null) {
                if (sb.substring(0, 3).equals(Integer.toString(REPLY_SERVICE_UNAVAILABLE))) {
                    LOG.warning("PRXFTP_REMOTE_CLOSED");
                    sendControl(REPLY_SERVICE_UNAVAILABLE + " " + ResourceBundleWrapper.LOGGING.getString("PRXFTP_REMOTE_CLOSED"));

                    ConnectionService connectionService = serverContext.getConnectionService();

                    if (connectionService != null) {
                        connectionService.closeConnection(this);
                    }
                }

                if (LOG.isFineEnabled()) {
                    LOG.fine("PRXFTP_DISCARDING_RESPONSE", sb);
                }
            }
        }
    }

    /**
     * Returns true when the proxy handled the command and false when processCommand must forward
     * it. During a transfer only ABOR and QUIT are allowed: they go to the remote at once, the
     * control thread waits up to TIMEOUT_MILLIS for cleanupTransfer's notifyAll, and then relays
     * the remote's reply; any other command gets 503.
     */
    boolean dispatchCommand(final FtpCommand command, final boolean wasTransferring)
            throws IOException {
        final String commandName = command.getCommandName();

        if (wasTransferring) {
            if (commandName.endsWith(CMD_ABOR) || commandName.endsWith(CMD_QUIT)) {
                // Don't wait for any request in progress to complete
                sendRaw(command.getCommandLine());

                // Wait for in progress request to clean up
                synchronized (transferLock) {
                    if (transferInProgress) {
                        try {
                            transferLock.wait(TIMEOUT_MILLIS);
                        } catch (final InterruptedException e) {
                            // Continue on to read FTP response below...
                        }
                    }
                }

                readFinalResponse(controlWriter);
            } else {
                sendControl(responseBuilder.getResponse(REPLY_BAD_SEQUENCE, command, null));
            }
        } else if (commandName.equals(CMD_QUIT)) {
            handleQuit(command);
        } else if (commandName.equals(CMD_PASV) || commandName.equals(CMD_EPSV)) {
            handlePasv(command);
        } else if (commandName.equals(CMD_PORT)) {
            handlePort(command);
        } else if (isListCommand(commandName)) {
            startDataTransfer(command, Direction.INBOUND, false);
        } else if (commandName.equals(CMD_RETR)) {
            startDataTransfer(command, Direction.INBOUND, true);
        } else if (commandName.equals(CMD_STOR) || commandName.equals(CMD_STOU) || commandName.equals(CMD_APPE)) {
            startDataTransfer(command, Direction.OUTBOUND, true);
        } else if (commandName.equals(CMD_USER) && !isRemoteConnected()) {
            handleUser(command);
        } else if (commandName.equals(CMD_PASS) && !isRemoteConnected()) {
            handlePass(command);
        } else if (commandName.equals(CMD_TYPE)) {
            handleType(command);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sends the command line to the remote; when expectResponse is true it copies every reply
     * line, 1xx included, to the client and returns the final one. prepareDataChannel passes false
     * because openRemoteDataSocket reads the preliminary reply itself.
     */
    String forwardCommand(final FtpCommand command, final boolean expectResponse) throws IOException {
        final String commandName = command.getCommandName();
        String commandLine; // A STOR is forwarded with the name the stored file gets on the remote server

        if (commandName.equals(CMD_STOR)) {
            commandLine = commandName + " " + getTransferFileName(command);
        } else {
            commandLine = command.getCommandLine();
        }

        if (LOG.isFinestEnabled()) {
            LOG.finest("cmdLine: " + (commandName.endsWith(CMD_PASS) ? "PASS ********" : commandLine));
        }

        sendRaw(commandLine);

        if (LOG.isFineEnabled()) {
            if (command.getCommandName().endsWith(CMD_PASS)) {
                commandLine = "PASS ********";
            }

            LOG.fine("PRXFTP_REQ_CLIENT_TO_SERVER", commandLine);
        }

        return expectResponse ? readFinalResponse(controlWriter) : null;
    }

    /**
     * For STOR the name is extended to match what is written: with a PGP put policy its formatted
     * extension is added, then ".zip" for ZIP compression or ".gz" for any other compressing mode;
     * e.g. "a.txt" with ZIP and no PGP becomes "a.txt.zip". RETR names are returned unchanged and
     * any other command throws IllegalArgumentException.
     */
    private String getTransferFileName(final FtpCommand command) { // Only STOR and RETR are accepted
        final String commandName = command.getCommandName();
        final boolean isStor = CMD_STOR.equals(commandName);
        final boolean isRetr = CMD_RETR.equals(commandName);
        String fileName = command.getArgument();

        if (!isStor && !isRetr) {
            throw new IllegalArgumentException(commandName);
        }

        if (isRetr) {
            return fileName;
        }

        if (putPgpPolicy != null) {
            fileName += putPgpPolicy.getFormattedFileExtension();
        }

        final CompressionMode mode = putCompression;

        if (CompressionUtils.canCompress(mode)) {
            return mode == CompressionMode.ZIP_COMPRESS ? fileName + ".zip" : fileName + ".gz";
        }

        return fileName;
    }

    /*
     * Read responses from the remote server until one is not a 1xx response and return the final line of that
     * response.
     */

    private String readFinalResponse(final Writer writer) throws IOException {
        // Skips preliminary 1xx replies: for "150 Opening" followed by "226 Done" both are copied
        // to the writer and "226 Done" is returned.
        String response;

        do {
            response = readResponse(writer);
        } while (response.charAt(0) == '1');

        return response;
    }

    /*
     * Read one FTP response from the remote server, copying its lines to the writer, and return its final line. A
     * final line begins with the response code followed by a space.
     */

    private String readResponse(final Writer writer) throws IOException {
        // The first line of four or more characters fixes the reply code; a hyphen in column four
        // starts a multi-line reply, which ends at a line beginning with that code and a space.
        // For "230-Hi", "text", "230 OK" all three lines are copied and "230 OK" is returned.
        // Shorter lines are copied but never end the reply.
        String response;
        String responseCode = null;
        boolean initialLine = true;

        while (true) {
            response = remoteReader.readLine();

            if (LOG.isFineEnabled()) {
                LOG.fine("PRXFTP_REMOTE_RESPONSE", response);
            }

            // If null, the connection is closed. No more data is returned from the reader, so
            // return.
            if (response == null) {
                break;
            }

            // Send the response line to the writer
            writeLine(writer, response);

            if (response.length() < 4) {
                continue;
            }

            if (initialLine) {
                initialLine = false;
                responseCode = response.substring(0, 3);

                if (response.charAt(3) == '-') {
                    continue;
                }
            } else if (response.charAt(3) != ' ' || !response.startsWith(responseCode)) {
                continue;
            }

            break;
        }

        writer.flush();

        // End of stream before any code line means the remote sent no reply; end of stream after
        // one means the reply was cut off.
        if (response == null && initialLine) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_NO_RESPONSE"));
        }

        if (response == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_INCOMPLETE_RESPONSE", ""));
        }

        return response;
    }

    /**
     * Closes this session: resets the data channel, closes the client and remote sockets and resets the policy log
     * configuration.
     */

    public void close() {
        final boolean logging = LOG.isFineEnabled();

        // Set first so the run() loop and a finishing transfer thread see the session as closed
        // before its resources go away.
        closed = true;

        if (dataChannel != null) {
            dataChannel.reset();
            dataChannel = null;
        }

        // Closing the control socket also unblocks the control thread's readLine; closeTime is
        // recorded only when a control socket was present.
        if (controlSocket != null) {
            try {
                controlSocket.close();
            } catch (final Exception ignored) {
            }

            controlSocket = null;
            closeTime = System.currentTimeMillis();
        }

        if (isAuthenticated()) {
            resetAuthTime();
        }

        if (remoteSocket != null) {
            try {
                if (logging) {
                    LOG.warning("PRXFTP_CLOSING_SOCKET");
                }

                remoteSocket.close();
            } catch (final Exception ignored) {
            }

            remoteSocket = null;
        }

        // Clears any user-policy log override that authenticateUser installed.
        TypedLogger.setPolicyConfig((PolicyLogConfig) null);
    }

    /**
     * Used by run() to decide whether this command will be permitted before connecting to the remote server. These
     * commands may be used before authentication.
     *
     * @param command
     *            the command object.
     * @return true if this command is permitted before authentication.
     */

    boolean isAllowedBeforeRemote(final FtpCommand command) {
        // Once remoteSocket exists every command passes; before that only USER and PASS, since
        // nothing else can be served or forwarded.
        final String commandName = command.getCommandName();

        return isRemoteConnected() || commandName.equals(CMD_USER) || commandName.equals(CMD_PASS);
    }

    /**
     * Return the currently logged in user, if any. The return is null if no user is currently logged on.
     *
     * @return the name of the currently logged in user.
     */

    public String getUser() {
        return userName;
    }

    /**
     * Determines whether the user is currently authenticated.
     *
     * @return true if the user has already authenticated this session.
     */

    public boolean isAuthenticated() {
        return authTime != 0L;
    }

    /**
     * @return true if this connection is currently active, false otherwise.
     */

    public boolean isActive() {
        // Always returns true in this class.
        return true;
    }

    /**
     * Return true if the current user is anonymous.
     *
     * @return true if the user is anonymous.
     */

    public boolean isAnonymous() {
        return ANONYMOUS_USER.equals(userName);
    }

    /**
     * @return the duration of the current session in milliseconds
     */

    public long getSessionDuration() {
        return closeTime - connectTime;
    }

    /**
     * @return the number of counted transfers started on this session.
     */

    public int getTransferCount() {
        return transferCount;
    }

    /**
     * reset the authentication time stamp
     */

    void resetAuthTime() {
        authTime = 0L;
    }

    /**
     * Connects to the remote server and logs in there with the recorded username and password. If the login fails, an
     * error message is sent to the client and the connection is closed.
     *
     * @param displayName
     *            - The display name of the Proxy.
     * @param remoteHostName
     *            - The remote server name.
     * @param port
     *            - The port to use when connecting to the remote server.
     * @param command
     *            - The client command that triggered the login.
     */

    private void loginToRemote(final String displayName, final String remoteHostName, final int port, final FtpCommand command)
            throws IOException {
        // Steps: connect, check the greeting, negotiate TLS, then USER and possibly PASS. The
        // greeting and the USER/PASS replies go to responseBuffer because the client has already
        // had the proxy's own greeting and prompt; only the final login status is sent to the
        // client, built from the remote's reply code.
        final ConnectionService connectionService = serverContext.getConnectionService();
        final String[] userArgs = new String[] { userName };
        boolean success;
        String finalResponse = null;
        String errorMessage = null;
        int statusCode = REPLY_LOGGED_IN;
        FtpCommand effectiveCommand = command;

        // Check for null username, in which case we have no commands to send
        if (userName == null) {
            sendControl(responseBuilder.getResponse(REPLY_NOT_LOGGED_IN, effectiveCommand, userArgs));

            if (connectionService != null) {
                connectionService.closeConnection(this);
            }

            return;
        }

        // Connect to the remote server
        try {
            connectToRemote(displayName, remoteHostName, port);
        } catch (UnknownHostException e) {
            sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Proxy unable to resolve server address for " + remoteHostName);

            if (connectionService != null) {
                connectionService.closeConnection(this);
            }

            return;
        } catch (IOException e) {
            sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Proxy unable to connect to server " + remoteHostName);

            if (connectionService != null) {
                connectionService.closeConnection(this);
            }

            return;
        }

        // Read the greeting, then send the USER command to the remote
        try {
            finalResponse = readFinalResponse(responseBuffer);

            // Any greeting that is not 2xx, such as a 421 from a busy server, ends the session
            // with a 421 naming the remote host.
            if (finalResponse.charAt(0) != '2') {
                sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Invalid response from server " + remoteHostName);

                if (connectionService != null) {
                    connectionService.closeConnection(this);
                }

                return;
            }

            discardRemoteResponses();
            negotiateTls();

            // In explicit mode a remote socket that is still not an SSLSocket means negotiateTls
            // failed and abortRemoteConnect has already sent 421, so the session is only closed
            // here.
            if (isRemoteFtpsMode(FtpsMode.EXPLICIT) && !(remoteSocket instanceof SSLSocket)) {
                if (connectionService != null) {
                    connectionService.closeConnection(this);
                }

                return;
            }

            sendRaw(CMD_USER + " " + userName);

            finalResponse = readFinalResponse(responseBuffer);

            // A 2xx or 332 reply to USER counts as logged in and 4xx or 5xx as failed. Any other
            // reply (such as 331) counts as success when no password was collected, so the
            // remote's prompt reaches the client and its PASS is forwarded; otherwise the stored
            // password is sent.
            if (finalResponse.charAt(0) == '2' || finalResponse.startsWith("332")) {
                success = true;
            } else if (finalResponse.charAt(0) == '4' || finalResponse.charAt(0) == '5') {
                success = false;
            } else if (password == null) {
                success = true;
            } else { // Send the PASS command
                discardRemoteResponses();
                sendRaw(CMD_PASS + " " + password);
                finalResponse = readFinalResponse(responseBuffer);

                if (finalResponse.charAt(0) == '2' || finalResponse.startsWith("332")) {
                    success = true;
                } else {
                    success = false;
                }
            }
        } catch (IOException e) {
            LOG.warning("PRXFTP_SECURE_CLIENT_FAILED", e);
            success = false;
            errorMessage = ResourceBundleWrapper.LOGGING.getString("PRXFTP_SECURE_CLIENT_FAILED");
        }

        if (success) {
            if (LOG.isFineEnabled()) {
                LOG.fine("PRXFTP_AUTH_SUCCEEDED", new Object[] { clientAddress.getHostAddress(), userName });
            }

            // A nonzero authTime is what isAuthenticated reports; it is set only after the remote
            // accepted the login.
            authTime = System.currentTimeMillis();
            transferStats.recordLogin(isAnonymous());

            try {
                // The remote's code becomes the client's status: for "230 User logged in" the
                // client gets 230, and a reply whose first three characters are not a number keeps
                // the 230 default.
                statusCode = Integer.parseInt(finalResponse.substring(0, 3));
            } catch (final NumberFormatException e) {
                // Stick with the 230 default...
            }

            // An anonymous login still waiting for a password gets a reply built from a command
            // whose line is the user name instead of the client's command.
            if (statusCode == REPLY_NEED_PASSWORD && isAnonymous()) {
                effectiveCommand = new FtpCommand(userName);
            }

            sendControl(responseBuilder.getResponse(statusCode, effectiveCommand, userArgs));
        } else {
            if (LOG.isFineEnabled()) {
                LOG.fine("PRXFTP_AUTH_FAILED", new Object[] { clientAddress.getHostAddress(), userName });
            }

            if (errorMessage != null) {
                sendControl(REPLY_NOT_LOGGED_IN + " " + errorMessage);
            } else {
                // Without a local error message the remote's own failure code is relayed, e.g.
                // "530 Login incorrect" gives 530; a reply of three characters or fewer, or one
                // without a numeric code, gives 530.
                int status = REPLY_NOT_LOGGED_IN;

                if (finalResponse != null && finalResponse.length() > 3) {
                    try {
                        status = Integer.parseInt(finalResponse.substring(0, 3));
                    } catch (final NumberFormatException e) {
                        // Ignore
                    }
                }

                sendControl(responseBuilder.getResponse(status, effectiveCommand, userArgs));
            }

            if (connectionService != null) {
                connectionService.closeConnection(this);
            }
        }
    }

    /**
     * Write failures are swallowed; a broken remote connection then shows up as an IOException on
     * the next read of its reply.
     */
    private void sendRaw(final String line) {
        try {
            writeLine(remoteWriter, line);
        } catch (final IOException e) {
        }
    }

    /**
     * In explicit mode sends AUTH TLS or AUTH SSL, requires 234, upgrades the existing socket as a
     * TLS client, and rebuilds the reader and writer so no later I/O bypasses TLS. After AUTH SSL
     * the data channel is marked secure with no PBSZ/PROT exchange; after AUTH TLS, PBSZ 0 must
     * get 200 before PROT P. In implicit mode the response stays empty and only PROT P is sent.
     * dataSslEnabled is set only by SSL or a 200 to PROT P.
     */
    private void negotiateTls() {
        String response = "";

        if (isRemoteFtpsMode(FtpsMode.EXPLICIT)) {
            final String initiationName = getRemoteSslInitiation();
            final String protocol = chooseSslProtocol(SecurityPolicyManager.getInstance().getSslInitiationPolicy(initiationName).getEnabledProtocols());

            try {
                sendRaw(CMD_AUTH + SPACE + protocol);
                response = readFinalResponse(responseBuffer);
            } catch (IOException e) {
                LOG.severe("PRXFTP_CMD_ERROR", CMD_AUTH + SPACE + protocol);
            }

            // Covers both a refusal and a read failure, since response keeps its empty starting
            // value when readFinalResponse throws.
            if (!response.startsWith(Integer.toString(REPLY_AUTH_OK))) {
                abortRemoteConnect();
                return;
            }

            try {
                SSLSocket socket = wrapSsl(remoteSocket, true, initiationName);

                if (socket != null) {
                    remoteSocket = socket;
                    final InputStream inputStream = remoteSocket.getInputStream();
                    remoteReader = new BufferedReader(new InputStreamReader(inputStream));

                    final OutputStream outputStream = remoteSocket.getOutputStream();
                    remoteWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
                } else {
                    abortRemoteConnect();
                    return;
                }
            } catch (Exception e) {
                abortRemoteConnect();
                return;
            }

            if (PROTOCOL_SSL.equals(protocol)) {
                dataSslEnabled = true;
                return;
            }

            try {
                sendRaw(CMD_PBSZ + SPACE + ZERO_ARG);
                response = readFinalResponse(responseBuffer);
            } catch (IOException e) {
                LOG.severe("PRXFTP_CMD_ERROR", CMD_PBSZ + SPACE + ZERO_ARG);
                return;
            }
        }

        if (response.startsWith(Integer.toString(REPLY_OK)) || isRemoteFtpsMode(FtpsMode.IMPLICIT)) {
            try {
                sendRaw(CMD_PROT + SPACE + PROT_PRIVATE);
                response = readFinalResponse(responseBuffer);
            } catch (IOException e) {
                LOG.severe("PRXFTP_CMD_ERROR", CMD_PROT + SPACE + PROT_PRIVATE);
            }

            if (response.startsWith(Integer.toString(REPLY_OK))) {
                dataSslEnabled = true;
            }
        }
    }

    /**
     * The first enabled TLS version name wins: for {"SSLv3", "TLSv1.2"} the result is "TLS", while
     * a list with only SSL names or no entries gives "SSL".
     */
    private String chooseSslProtocol(final String[] protocols) {
        for (String protocol : protocols) {
            switch (protocol) {
            case "TLSv1":
            case "TLSv1.1":
            case "TLSv1.2":
            case "TLSv1.3":
                return PROTOCOL_TLS;
            }
        }

        return PROTOCOL_SSL;
    }

    /**
     * Sends QUIT to the remote and 421 to the client but closes nothing; callers decide whether
     * the session ends.
     */
    private void abortRemoteConnect() {
        sendRaw(CMD_QUIT);

        try {
            sendControl(REPLY_SERVICE_UNAVAILABLE + " " + "Proxy unable to connect to server");
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only when no user policy matches and the listener requires one. Login failures
     * from LoginManager are swallowed, which leaves loginAccessUser null so that no policy can
     * match, and then the listener's remote host and port apply.
     */
    boolean authenticateUser() {
        final boolean logging = LOG.isFineEnabled();

        // Clears any log override left from an earlier attempt before a new policy may install its
        // own.
        TypedLogger.setPolicyConfig((PolicyLogConfig) null); // Reset logging
        FtpUserPolicy policy = null; // The matching policy, or null if none matches
        LoginManager loginManager = LoginManager.getInstance();
        String sgid = "";
        String tenantId = "";
        LoginCredentials loginCredentials = new LoginCredentials("ftp", userName, password, "", "");
        AccessManager accessManager = AccessManager.getInstance();
        AccessUser loginAccessUser = null;
        try {
            loginAccessUser = loginManager.authenticate(loginCredentials, new ProcessState());
        } catch (LoginException | ConstraintException | LowMemoryException ignored) {
        }
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        String[] userReferences = serverContext.getFtpUserReferenceNames();

        // Policies are tried in the listener's order and the first one with local auth mode 0
        // whose local user equals the authenticated user wins.
        for (final String reference : userReferences) {
            FtpUserPolicy candidate;

            candidate = communicationManager.getFtpUserPolicy(reference);

            if (candidate.getLocalAuthMode() == 0) {
                if (logging) {
                    LOG.fine("PRXFTP_CHECKING_USER_POL", candidate.getDisplayName());
                }

                final UserPolicy localUserPolicy = accessManager.getUserPolicy(candidate.getLocalUserName());

                if (loginAccessUser != null && loginAccessUser.equals(localUserPolicy)) {
                    this.accessSession = loginAccessUser;
                    userPolicy = candidate;
                    policy = candidate;
                    break;
                }
            }
        }

        if (policy != null) {
            if (policy.isOverrideLogSettings()) {
                TypedLogger.setPolicyConfig(policy.getPolicyLogConfig());
            }

            if (logging) {
                LOG.fine("PRXFTP_MATCHED_USER_POL", policy.getDisplayName());
            }

            userName = policy.getRemoteUserName();

            // Remote auth mode 0 passes the client's own password on to the remote, taken
            // normalized from the authenticated user; any other mode uses the password stored in
            // the policy.
            switch (policy.getRemoteAuthMode()) {
            case 0:
                password = this.accessSession.getNormalizedPassword();
                break;
            default:
                password = policy.getRemotePassword();
                break;
            }

            remoteHost = policy.getRemoteServerIp();
            remotePort = policy.getRemoteServerPort();

            // A matched policy replaces the listener-wide compression and PGP settings set by
            // loadPolicies; isRemoteFtpsMode and the SSL policy lookups also switch to this policy
            // from here on.
            getCompression = policy.getGetCompressionModeEnum();
            putCompression = policy.getPutCompressionModeEnum();

            final SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
            getPgpPolicy = securityPolicyManager.getPgpPolicy(policy.getGetPgpPolicy());
            putPgpPolicy = securityPolicyManager.getPgpPolicy(policy.getPutPgpPolicy());
        } else {
            if (logging) {
                LOG.fine("PRXFTP_USER_POL_NO_MATCH", userName);
            }

            final FtpUserMode mode = serverContext.getUserMode();
            remoteHost = GlobalVariables.resolveVariables(serverContext.getRemoteServerIp());
            remotePort = serverContext.getRemoteServerPort();

            if (mode == FtpUserMode.REQUIRED) {
                LOG.warning("PRXFTP_USER_POL_REQ_NO_MATCH");
                return false;
            }
        }

        return true;
    }

    /**
     * This method handles the PASS command. If the username and password are not valid, then an error message is set to
     * the client.
     *
     * @param command
     *            the PASS command
     */

    public void handlePass(final FtpCommand command) throws IOException {
        final ConnectionService connectionService;

        // A PASS without an argument is treated as an empty password; this path is only reached
        // before the remote connection exists.
        password = command.hasArgument() ? command.getArgument() : "";

        if (authenticateUser()) {
            loginToRemote(serverContext.getDisplayName(), remoteHost, remotePort, command);
        } else {
            final String[] userArgs = new String[] { userName };
            sendControl(responseBuilder.getResponse(REPLY_NOT_LOGGED_IN, command, userArgs));
            connectionService = serverContext.getConnectionService();

            if (connectionService != null) {
                connectionService.closeConnection(this);
            }
        }
    }

    /**
     * Handles the client's PASV or EPSV command: opens a passive listener for the client's data connection and replies
     * with its address (EPSV: its port).
     *
     * @param command
     *            the PASV or EPSV command
     */

    public void handlePasv(final FtpCommand command) throws IOException {
        // The passive listener uses the local address the client connected to, so the data port is
        // reachable on the same interface, within the listener's configured PASV port range.
        final InetAddress localInetAddress = controlSocket.getLocalAddress();

        final boolean implicit = isLocalFtpsMode(FtpsMode.IMPLICIT);
        String terminationPolicy = "";

        if (implicit) {
            terminationPolicy = serverContext.getListenerTerminationPolicy();
        }

        // With an implicit-FTPS listener the passive listener is given the listener's termination
        // policy; a setup failure is answered with 550 and no data channel.
        try {
            dataChannel.setupPassiveListener(localInetAddress, serverContext.getStartPasvPort(),
                    serverContext.getEndPasvPort(), terminationPolicy);
        } catch (final ProxyException e) {
            sendControl(responseBuilder.getResponse(REPLY_FILE_UNAVAILABLE, command, null));
            return;
        }

        // The EPSV reply carries only the port, so the override PASV IP does not apply to it.
        if (command.getCommandName().equals(CMD_EPSV)) { // the extended reply names the port alone
            sendControl(responseBuilder.getResponse(REPLY_EXTENDED_PASSIVE, command,
                    new String[] { Integer.toString(dataChannel.getRemotePort()) }));
            return;
        }

        String portArgument;

        // When isOverridePasvIp is set the advertised address is the configured one instead of the
        // interface address, keeping the port the listener actually bound.
        if (serverContext.isOverridePasvIp()) {
            final String pasvIp = serverContext.getPasvIp();
            portArgument = dataChannel.toPortArgument(pasvIp);
        } else {
            portArgument = dataChannel.getPortArgument();
        }

        final String args[] = { portArgument };

        sendControl(responseBuilder.getResponse(REPLY_PASSIVE, command, args));
    }

    /**
     * This method sends a PASV command to the remote server and parses the result. The remote data channel is then set
     * up to connect to the address the remote server returned.
     */

    private void sendPasv() throws IOException, ProxyException {
        // The remote's reply is captured in a local StringWriter and never relayed. A 421 and a
        // non-227 reply raise different ProxyExceptions, and a 227 whose address cannot be parsed
        // raises a third.
        InetAddress remoteInetAddress;
        int remotePort;

        // Issue the PASV command to the remote server
        writeLine(remoteWriter, CMD_PASV);

        if (LOG.isFineEnabled()) {
            LOG.warning("PRXFTP_SENT_PASV");
        }

        final StringWriter responseWriter = new StringWriter(BUFFER_SIZE);
        final String response = readFinalResponse(responseWriter);
        final String rawResponse = responseWriter.toString();

        if (!response.startsWith(Integer.toString(REPLY_PASSIVE))) {
            if (response.startsWith(Integer.toString(REPLY_SERVICE_UNAVAILABLE))) {
                throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_REMOTE_CONTROL_TIMED_OUT"), false, true);
            }

            // We got a response, but it wasn't the 227 passive response we expected
            if (LOG.isFineEnabled()) {
                LOG.fine("PRXFTP_UNEXPECTED_PASV_RESP", rawResponse);
            }

            throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_UNEXPECTED_PASV_RESP", response), false);
        }

        try { // See if the passive response is well formed.
            final InetAddrPort inetAddrPort = FtpDataConnection.parsePortArgument(response);
            remoteInetAddress = inetAddrPort.getInetAddress();
            remotePort = inetAddrPort.getPort();
        } catch (final IllegalArgumentException e) {
            // Here, we got a 227 response, but it wasn't recognizable
            if (LOG.isFineEnabled()) {
                LOG.fine("PRXFTP_MALFORMED_PASV_RESP", response);
            }

            throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_MALFORMED_PASV_RESP", response), false, true);
        }

        // Unless isUsePasvIp is set the address in the 227 reply is replaced by the configured
        // remote server address (the matched user policy's if any), keeping only the port; this is
        // the address the proxy connects to.
        if (!serverContext.isUsePasvIp()) {
            if (userPolicy == null) {
                remoteInetAddress = InetAddress.getByName(serverContext.getRemoteServerIp());
            } else {
                remoteInetAddress = InetAddress.getByName(userPolicy.getRemoteServerIp());
            }
        }

        // Set the remote's passive address in the passiveDataChannel.
        if (passiveDataChannel != null) {
            passiveDataChannel.reset();
        }

        // A new remote data channel is created for every transfer, set to connect out to the
        // remote's passive port from the proxy's control-connection address.
        passiveDataChannel = new FtpDataConnection(serverContext, localPort);
        passiveDataChannel.setActiveEndpoint(remoteInetAddress, remotePort, localAddress);
    }

    /**
     * Handles the client's PORT command.
     *
     * @param command
     *            the PORT command
     */

    public void handlePort(final FtpCommand command) throws IOException {
        if (!command.hasArgument()) {
            sendControl(responseBuilder.getResponse(REPLY_ARG_SYNTAX_ERROR, command, null));
            return;
        }

        final String argument = command.getArgument();
        final String[] userArgs = new String[] { argument };
        final InetAddress inetAddress;
        final int port;

        try {
            final InetAddrPort inetAddrPort = FtpDataConnection.parsePortArgument(argument);
            inetAddress = inetAddrPort.getInetAddress();
            port = inetAddrPort.getPort();
        } catch (final IllegalArgumentException e) {
            sendControl(responseBuilder.getResponse(REPLY_ARG_SYNTAX_ERROR, command, userArgs));
            return;
        }

        // The data connection may only be opened back to the host of the control connection.
        if (!inetAddress.equals(clientAddress)) {
            sendControl(responseBuilder.getResponse(REPLY_ARG_SYNTAX_ERROR, command, userArgs));
            return;
        }

        // The proxy will connect out to the client's port from the listener's bind address; the
        // connection is made only when a transfer opens the data socket.
        dataChannel.setActiveEndpoint(inetAddress, port, serverContext.getBindAddress());
        sendControl(responseBuilder.getResponse(REPLY_OK, command, null));
    }

    /**
     * Issue the port command to the remote server.
     */

    private void sendPort() throws IOException, ProxyException {
        // The remote side is put in active mode: the proxy listens on the control connection's
        // local address, passing 0 as both ends of the port range, and sends the listener's
        // address and port in PORT.
        if (passiveDataChannel != null) {
            passiveDataChannel.reset();
        }

        // Port to the local ip/port
        passiveDataChannel = new FtpDataConnection(serverContext, localPort);

        final boolean implicit = isRemoteFtpsMode(FtpsMode.IMPLICIT);
        String terminationPolicy = "";

        // With implicit remote FTPS the proxy accepts the remote's data connection, so it acts as
        // the TLS server and uses a termination policy here.
        if (implicit) {
            terminationPolicy = getRemoteSslTermination();
        }

        passiveDataChannel.setupPassiveListener(localAddress, 0, 0, terminationPolicy);

        String portArgument = passiveDataChannel.getPortArgument();
        writeLine(remoteWriter, CMD_PORT + " " + portArgument);

        if (LOG.isFineEnabled()) {
            LOG.fine("PRXFTP_SENT_PORT", portArgument);
        }

        // If the response is not a 2xx response code then an error occurred.
        final String response = readFinalResponse(responseBuffer);

        if (response.charAt(0) != '2') {
            if (response.startsWith(Integer.toString(REPLY_SERVICE_UNAVAILABLE))) {
                throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_REMOTE_CONTROL_TIMED_OUT"), false, true);
            }

            throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_REMOTE_PORT_FAILED"), false);
        }
    }

    /**
     * Prepare data channel for data transfer.
     *
     * @param command
     *            STOR or RETR Command
     * @throws IOException
     *             Socket errors
     * @throws ProxyException
     *             Proxy errors
     */

    private void prepareDataChannel(final FtpCommand command) throws IOException, ProxyException {
        // The remote data mode follows the client's: PASV to the remote when the client set up a
        // passive listener, PORT otherwise. The transfer command is sent last, without reading its
        // reply.
        if (dataChannel.isPassiveReady()) {
            sendPasv();
        } else {
            sendPort();
        }

        forwardCommand(command, false);
    }

    /**
     * This method is called from the method run(). It handles the USER command, which is the first to be issued from the
     * client.
     *
     * @param command
     *            the USER command issued first.
     */

    public void handleUser(final FtpCommand command) throws IOException {
        // Accepts "user@host", "user@host:port", "user*host" and "user*host*port"; for
        // "alice@server1:2121" the user is alice, the host server1 and the port 2121. The last '@'
        // is used, so "a@b@server1" gives user "a@b"; a ':' before the '@' is ignored; a missing
        // or non-numeric port gives 21. These host and port locals are passed only to
        // loginToRemote and leave the fields unchanged.
        if (!command.hasArgument()) {
            sendControl(responseBuilder.getResponse(REPLY_ARG_SYNTAX_ERROR, command, null));
            return;
        }

        final String argument = command.getArgument();
        String remoteHost = GlobalVariables.resolveVariables(serverContext.getRemoteServerIp());
        int remotePort = serverContext.getRemoteServerPort();
        boolean explicitHost = false;
        final FtpUserMode mode = serverContext.getUserMode();

        // If the syntax to explicitly specify the host is the form USER user@host[:port],
        // determine whether we passed the syntax test, and pass out the user and
        // host. We also do not allow the explicit host syntax when the user
        // mode is REQUIRED or when the listener property prevents this syntax.

        if (mode != FtpUserMode.REQUIRED && !serverContext.isPreventUserHostSyntax()) {
            int separator = argument.lastIndexOf('@');
            int portSeparator = -1;

            if (separator < 0) {
                separator = argument.indexOf('*');

                if (separator >= 0) {
                    portSeparator = argument.lastIndexOf('*');

                    if (portSeparator == separator) {
                        portSeparator = -1;
                    }
                }
            } else {
                portSeparator = argument.lastIndexOf(':');

                if (portSeparator < separator) {
                    portSeparator = -1;
                }
            }

            if (separator >= 0) {
                if (portSeparator >= 0) {
                    remoteHost = argument.substring(separator + 1, portSeparator);

                    try {
                        remotePort = Integer.parseInt(argument.substring(portSeparator + 1));
                    } catch (NumberFormatException e) {
                        remotePort = 21;
                    }
                } else {
                    remoteHost = argument.substring(separator + 1);
                    remotePort = 21;
                }

                userName = argument.substring(0, separator);
                explicitHost = true;
            } else {
                userName = argument;
            }
        } else {
            userName = argument;
        }

        // Over the connection limit the client gets 421 and the session is closed.
        if (!isUnderConnectionLimit()) {
            sendControl(responseBuilder.getResponse(REPLY_SERVICE_UNAVAILABLE, command, null));
            final ConnectionService connectionService = serverContext.getConnectionService();

            if (connectionService != null) {
                connectionService.closeConnection(this);
            }
        } else if (!explicitHost && mode != FtpUserMode.IGNORED && (mode != FtpUserMode.OPTIONAL || serverContext.containsLocalUser(userName))) {
            sendControl(responseBuilder.getResponse(REPLY_NEED_PASSWORD, command, new String[] { userName }));
        } else {
            loginToRemote(serverContext.getDisplayName(), remoteHost, remotePort, command);
        }
    }

    /**
     * Compares the listener's current connection count with the global thread maximum; an equal
     * count already fails.
     */
    boolean isUnderConnectionLimit() {
        return transferStats.getConnectionCount() < ListenerDefaults.getMaxThreads();
    }

    /**
     * Issue the TYPE command and update the asciiFlag.
     *
     * @param command
     *            the TYPE command
     */

    public void handleType(final FtpCommand command) throws IOException {
        // TYPE is forwarded and the remote's reply relayed; only a 2xx changes asciiMode, so "TYPE
        // I" clears it, "TYPE a N" sets it (the first character is compared case-insensitively),
        // and a bare TYPE sets it.
        sendRaw(command.getCommandLine());
        final String response = readFinalResponse(controlWriter);

        // If the response to the TYPE command assures an 2xx ok for example, set
        // the flag to reflect the type, if no argument is provided, default to
        // ASCII.

        if (response.charAt(0) == '2') {
            if (command.hasArgument()) {
                asciiMode = Character.toUpperCase(command.getArgument().charAt(0)) == 'A';
            } else {
                asciiMode = true;
            }
        }
    }

    /**
     * PROT P succeeds only after PBSZ 0 and then requires TLS on the client data channel; PROT P
     * before PBSZ gets 503, PROT C gets 521, and any other level gets 534.
     */
    public void handleProt(final FtpCommand command) throws IOException {
        final String level = command.hasArgument() ? command.getArgument() : "";
        final int responseCode;

        if (PROT_PRIVATE.equals(level)) {
            if (pbszReceived) {
                responseCode = REPLY_OK;
                clientDataSecure = true;
            } else {
                responseCode = REPLY_BAD_SEQUENCE;
            }
        } else if (PROT_CLEAR.equals(level)) {
            responseCode = REPLY_PROT_UNSUPPORTED;
        } else {
            responseCode = REPLY_MECHANISM_UNSUPPORTED;
        }

        sendControl(responseBuilder.getResponse(responseCode, command, null));
    }

    /**
     * Accept an AUTH command from the client to secure the control channel.
     *
     * @param command
     *            the AUTH command
     * @return true iff the security mode of the control connection changed
     */

    public boolean handleAuth(final FtpCommand command) throws IOException {
        // Every command except USER and PASS passes through here until the control channel is
        // secured, and the decision rests on its argument. No termination policy means plain FTP
        // and false. A matching argument on a non-secure listener gets 500; a non-matching one on
        // a secure listener gets 550 naming the required protocol; a match on a secure listener
        // gets 234 and the socket is upgraded.
        final String commandName = command.getCommandName();

        if (!CMD_USER.equals(commandName) && !CMD_PASS.equals(commandName)) {
            final String argument = command.hasArgument() ? command.getArgument() : "";
            final String listenerPolicy = serverContext.getListenerTerminationPolicy();

            if (StringUtils.isEmpty((CharSequence) listenerPolicy)) {
                return false; // Not configured for SSL/TLS
            }

            final SslTerminationPolicy sslTerminationPolicy = SecurityPolicyManager.getInstance().getSslTerminationPolicy(listenerPolicy);

            if (sslTerminationPolicy == null) {
                return false; // Not configured for SSL/TLS
            }

            final String protocol = chooseSslProtocol(sslTerminationPolicy.getEnabledProtocols());
            final boolean match = protocolMatches(argument, protocol);

            if (!match && !serverContext.isSecureListener()) {
                return false;
            }

            if (match && !serverContext.isSecureListener()) {
                sendControl(responseBuilder.getResponse(REPLY_SYNTAX_ERROR, command, null));
                return false;
            }

            if (!match) {
                sendControl("550 " + protocol + " required on the control channel");
                return false;
            }

            // The 234 reply goes out over the plain socket before the upgrade, because the client
            // starts its TLS handshake only after receiving it.
            sendControl(responseBuilder.getResponse(REPLY_AUTH_OK, command, null));

            try { // Wrap the socket in SSL
                final SSLSocket socket = wrapSsl(controlSocket, false, listenerPolicy);

                if (socket != null) {
                    controlSocket = socket;
                    final InputStream inputStream = controlSocket.getInputStream();
                    controlReader = new BufferedReader(new InputStreamReader(inputStream));
                    final OutputStream outputStream = controlSocket.getOutputStream();
                    controlWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
                }
            } catch (Exception e) {
                LOG.error("PRXFTP_SECURE_CLIENT_CTRL_ERROR");
            }

            // AUTH SSL secures the client data channel at once; under AUTH TLS that waits for PBSZ
            // 0 and PROT P.
            if (PROTOCOL_SSL.equals(protocol)) {
                clientDataSecure = true;
            }

            return true;
        }

        return false;
    }

    /**
     * For protocol TLS, "TLS" and "TLS-C" match and "SSL" does not; any protocol other than TLS or
     * SSL never matches.
     */
    private boolean protocolMatches(final String argument, final String protocol) {
        switch (protocol) {
        case PROTOCOL_TLS:
            return argument.equals(PROTOCOL_TLS) || argument.equals(PROTOCOL_TLS_C);
        case PROTOCOL_SSL:
            return argument.equals(PROTOCOL_SSL) || argument.equals(PROTOCOL_SSL_P);
        default:
            return false;
        }
    }

    /**
     * Handles the QUIT command: the command is forwarded to the remote server, a closing status is sent to the client
     * and the connection is closed.
     */

    public void handleQuit(final FtpCommand command) throws IOException {
        final int statusCode = 1;

        // The remote's reply to QUIT is relayed first, then the proxy adds its own 221 before
        // ending the session.
        forwardCommand(command, true);
        sendControl(responseBuilder.getResponse(REPLY_CLOSING, command, null));
        final ConnectionService connectionService = serverContext.getConnectionService();

        if (connectionService != null) {
            connectionService.closeConnection(this);
        }
    }

    /**
     * This method is called from the method run(). It performs common variable setup operations, then starts a thread
     * that processes the source file.
     *
     * @param command
     *            the FTP command to start transfering a data file
     * @param direction
     *            Inbound from remote server or outbound to remote server.
     * @param counted
     *            true if the transfer should be counted in stats / log, false otherwise.
     */

    private void startDataTransfer(final FtpCommand command, final Direction direction, final boolean counted) {
        // Only RETR, STOR, STOU and APPE are counted; LIST and NLST move data without updating the
        // stats or the transfer count.
        if (counted) {
            transferStats.recordTransferStart();
            transferCount++;
        }

        if (LOG.isFinerEnabled()) {
            LOG.finer("Spawning new thread for FTP data transfer");
        }

        final TransferTask task = new TransferTask(command, direction, counted);
        // The flag is set under the lock before the thread starts, so cleanupTransfer cannot clear
        // it first and an ABOR or QUIT that arrives immediately sees the transfer.
        synchronized (transferLock) {
            transferInProgress = true;
            final Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.setName(Thread.currentThread().getName() + "-DataTransfer");
            thread.start();
        }
    }

    private boolean isListCommand(final String commandName) {
        return commandName.equals(CMD_LIST) || commandName.equals(CMD_NLST);
    }

    /**
     * Inbound data is processed as a RESPONSE to a GET and outbound as a REQUEST to a POST. When
     * the listener's value names a filesystem virtual directory, its project decides the
     * recoverable and sessionless flags, and WSDL or web-service projects are deferred with the
     * directory's SOAP version. Counted transfers also get logging attributes and an FtpRequest
     * over the two streams.
     */
    ProcessState createProcessState(final Direction direction, final FtpCommand command, final InputStream inputStream, final OutputStream outputStream, final boolean counted) {
        final ProcessState state = new ProcessState();
        state.setProcessAs(direction.isInbound() ? ProcessState.ProcessAs.RESPONSE : ProcessState.ProcessAs.REQUEST);
        state.setHttpMethod(direction.isInbound() ? "GET" : "POST");

        final Integer virtualDirectoryId = serverContext.getValue();
        final NamespaceManager namespaceManager = NamespaceManager.getInstance();
        final Node node = namespaceManager.getNodeById(virtualDirectoryId);

        if (node instanceof FSVirtualDirectoryNode) {
            final FSVirtualDirectoryNode virtualDirectoryNode = (FSVirtualDirectoryNode) node;
            state.setVirtualDirectoryNode(virtualDirectoryNode);
            state.setTargetId(virtualDirectoryId);
            try {
                final FSProjectNode projectNode = namespaceManager.getProjectOf(node);
                final Integer projectId = projectNode.getId();
                serverContext.setExtra(projectId);
                state.setRequestId(projectId);
                state.setRecoverable(projectNode.isProtectVirtualResource());
                state.setSessionless(projectNode.isProtectRootResource());
                final NodeType type = projectNode.getType();

                if (type == NodeType.FS_WSDL_PROJECT_NODE || type == NodeType.FS_WEB_SERVICE_PROJECT_NODE) {
                    state.setDeferred(true);
                    state.setContentLanguage(virtualDirectoryNode.getSoapVersion());
                }
            } catch (final UnboundNodeException ignored) {
            }
        }

        if (counted) {
            final String commandName = command.getCommandName();
            // STOR and RETR use getTransferFileName, so a stored file is logged under its PGP and
            // compression suffixes; STOU and APPE use their raw argument, or "" without one.
            final String fileName = CMD_STOR.equals(commandName) || CMD_RETR.equals(commandName) ? getTransferFileName(command) : (command.hasArgument() ? command.getArgument() : "");
            // Set some request information for logging...
            state.setAttribute(FTP_USER, (Object) userName);
            state.setAttribute(FILE_NAME, (Object) fileName);
            state.setAttribute(SOURCE_HOSTNAME, (Object) clientAddress.getHostName());
            state.setAttribute(COMMAND_LINE, (Object) command.getCommandLine());
            state.setListenerPolicy(serverContext.getPolicy());
            state.setCharset("Default Template");
            state.setAccessUser(this.accessSession);
            state.setAuthenticated(true);

            // Set the IP address of the client...
            state.setClientHost(clientAddress.getHostAddress());

            final InetSocketAddress remoteSocketAddress = (InetSocketAddress) controlSocket.getRemoteSocketAddress();
            // The destination is always the listener's configured remote server, even when a user
            // policy chose another host; the host name attribute is left unset when the address
            // cannot be resolved.
            final String destinationIp = serverContext.getRemoteServerIp();
            state.setAttribute(DESTINATION_IP, (Object) destinationIp);

            try {
                state.setAttribute(DESTINATION_HOSTNAME, (Object) InetAddress.getByName(destinationIp).getHostName());
            } catch (final UnknownHostException ignored) {
            }

            // Set the status code to the port number...
            if (remoteSocketAddress != null) {
                state.setStatusCode(remoteSocketAddress.getPort());
            }

            // The content type is guessed from the file name's extension only; "a.txt" gives
            // text/plain and an unknown extension gives null.
            state.setContentType(URLConnection.guessContentTypeFromName(fileName));
            state.setFtpSession(new FtpRequest(inputStream, outputStream));
        }

        return state;
    }

    /**
     * Run a data transfer. If any error occurs, send an error response to log and disconnect the a client if necessary.
     *
     * @param command
     *            the transfer request
     * @param direction
     *            Inbound from remote server, or outbound to remote server.
     * @param counted
     *            true if the transfer should be counted in stats, false otherwise.
     */

    void runTransfer(FtpCommand command, Direction direction, boolean counted) {
        // Runs on the transfer thread. Opens both data sockets, adds compression and ASCII
        // wrappers, runs processTransfer and leaves every outcome to cleanupTransfer.
        // expectResponse becomes true only once both sockets are open, when the remote has
        // accepted the command and owes a final reply; counted uploads are deleted on failure
        // unless the processing pipeline reported the error.
        if (docId != null) {
            DocIdentificationManager.setContext(docId);
        }

        final CompressionMode mode = direction.isInbound() ? getCompression : putCompression;
        final boolean compressed = CompressionUtils.canCompress(mode);
        final boolean decompressable = CompressionUtils.canDecompress(mode);
        final boolean hasCompression = compressed || decompressable;
        boolean ok = false;
        boolean deleteOnFailure = false;
        boolean preFormatted = false;
        boolean killConnection = false;
        boolean expectResponse = false;
        ConnectionService connectionService = serverContext.getConnectionService();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        String errorMessage = null;
        final long startTime = System.currentTimeMillis();

        try {
            inputStream = openInputStream(command, direction);
            outputStream = openOutputStream(command, direction);
            expectResponse = true;
            deleteOnFailure = counted && !direction.isInbound();

            /*
             * Wrap the output / input stream in a compressing / decompressing outputStream if a valid compression
             * mode is detected...
             */

            if (counted && hasCompression) {
                // Compression over ASCII mode is refused before any data moves.
                if (asciiMode) {
                    throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_COMPRESSION_OVER_ASCII_ERR", mode.getName()), false);
                }

                // A compressing mode wraps the output and a decompressing mode wraps the input, so
                // each direction is transformed on the side that carries compressed data.
                if (compressed) {
                    outputStream = wrapOutputCompression(mode, outputStream, command.getArgument());
                } else {
                    inputStream = wrapInputCompression(mode, inputStream);
                }
            }

            if (counted && asciiMode) { // Ascii Output.
                if (LOG.isFineEnabled()) {
                    LOG.warning("PRXFTP_CONVERTING_ASCII");
                }

                // ASCII conversion wraps the output stream outermost, after any compression
                // wrapper, so it sees the data before anything else does.
                outputStream = new AsciiOutputStream(StreamCloser.wrap(outputStream));
            }

            final ErrorInfo errorInfo = processTransfer(command, direction, counted, inputStream, outputStream, startTime, hasCompression);
            ok = errorInfo == null;

            if (!ok) {
                errorMessage = errorInfo.getReason();
                deleteOnFailure = false;
            }
        } catch (final ProxyException e) { // File or processing error
            if (LOG.isFineEnabled()) {
                LOG.severe("PRXFTP_TRANSFER_ERROR_PX", e);
            }

            errorMessage = e.getMessage();
            preFormatted = e.isPreFormatted();
            killConnection = e.isKillConnection();

            // A transfer failure with compression configured is reported as a compression error
            // naming the mode and the underlying message; it keeps the connection, is not
            // preformatted and does not wait for a remote reply.
            if (hasCompression) {
                final Throwable cause = e.getCause();
                final String errMsg = cause != null ? cause.getMessage() : e.getMessage();
                expectResponse = false;
                killConnection = false;
                preFormatted = false;
                errorMessage = ResourceBundleWrapper.LOGGING.getString("PRXFTP_COMPRESSION_ERR", new String[] { mode.getName(), errMsg });
            }
        } catch (final PgpException e) {
            if (LOG.isFineEnabled()) {
                LOG.severe("PRXFTP_TRANSFER_ERROR_PGPE", e);
            }

            errorMessage = pgpErrorMessage(e);
        } catch (final NullPointerException e) {
            if (LOG.isFineEnabled()) {
                LOG.severe("PRXFTP_TRANSFER_ERROR_NPE", e);
            }

            errorMessage = ResourceBundleWrapper.LOGGING.getString("PRXFTP_TRANSFER_NPE");
        } catch (final IOException e) { // Lost connection
            if (LOG.isFineEnabled()) {
                LOG.severe("PRXFTP_TRANSFER_ERROR_IO", e);
            }

            errorMessage = e.getMessage();
            // A lost data or control connection ends the whole session, unless compression is
            // configured, in which case it becomes the compression error below.
            killConnection = true;

            if (hasCompression) {
                final Throwable cause = e.getCause();
                final String errMsg = cause != null ? cause.getMessage() : e.getMessage();
                expectResponse = false;
                killConnection = false;
                preFormatted = false;
                errorMessage = ResourceBundleWrapper.LOGGING.getString("PRXFTP_COMPRESSION_ERR", new String[] { mode.getName(), errMsg });
            }
        } catch (final Exception e) {
            LOG.warning("PRXFTP_UNEXPECTED_TRANSFER_EXC", e);
            errorMessage = e.getMessage();
            killConnection = true;
        } catch (final Error e) {
            LOG.warning("PRXFTP_UNEXPECTED_TRANSFER_EXC", e);
            errorMessage = e.getMessage();
            killConnection = true;
            // Errors are rethrown, but only after the finally block has cleaned up and cleared
            // transferInProgress.
            throw e;
        } finally {
            cleanupTransfer(command, ok, deleteOnFailure, expectResponse, inputStream, outputStream, errorMessage, preFormatted, connectionService, killConnection);
        }
    }

    /**
     * Chooses one of three paths: PGP processing for counted transfers with a configured PGP
     * policy on a non-XML listener, the request pipeline for counted transfers on an XML listener,
     * and a plain copy for everything else, including LIST and NLST. Returns the pipeline's error
     * state.
     */
    private ErrorInfo processTransfer(FtpCommand command, Direction direction, boolean counted, InputStream inputStream, OutputStream outputStream, long startTime, boolean hasCompression) throws PgpException, IOException, ProxyException {
        final PgpPolicy policy = direction.isInbound() ? getPgpPolicy : putPgpPolicy;
        final boolean filtered = serverContext.isProcessAsXml();
        boolean applyPgp = serverContext.isConfigured() && policy != null;
        boolean useQdm = counted && applyPgp && !filtered;
        final ProcessState state = createProcessState(direction, command, inputStream, outputStream, counted);

        if (useQdm) {
            long totalBytes = runPgpTransfer(command, policy, inputStream, outputStream, direction, state);
            final long endTime = System.currentTimeMillis();
            logPgpSuccess(policy, totalBytes, TimeUnit.MILLISECONDS.toSeconds(endTime - startTime), direction);
        } else if (counted && filtered) {
            CONNECTION_MANAGER.process(session, state);
        } else {
            copyTransfer(direction, counted, inputStream, outputStream);
        }

        // finish() writes the remaining compressed data and the GZIP trailer without closing the
        // socket stream, which cleanupTransfer closes later.
        if (hasCompression && outputStream instanceof GZIPOutputStream) {
            ((GZIPOutputStream) outputStream).finish();
        }

        return state.getErrorState();
    }

    /**
     * Joins the exception's message and its cause's message, each stripped of qualified exception
     * prefixes; a missing message contributes an empty string.
     */
    private String pgpErrorMessage(PgpException e) {
        String errMsg;
        final String message = e.getMessage();

        if (message == null) {
            errMsg = "";
        } else {
            errMsg = message.replaceAll(ERROR_PATTERN, "");
        }

        final Throwable cause = e.getCause();

        if (cause != null) {
            final String causeMessage = cause.getMessage();

            if (causeMessage != null) {
                errMsg += SPACE + causeMessage.replaceAll(ERROR_PATTERN, "");
            }
        }

        return errMsg;
    }

    /**
     * Any failure building the decompressing stream is rethrown as a ProxyException carrying the
     * original as its cause, which runTransfer reports as a compression error.
     */
    private InputStream wrapInputCompression(CompressionMode mode, InputStream inputStream) throws ProxyException {
        int statusCode = 0;
        int errorCode = 0;

        try {
            return CompressionUtils.createDecompressingStream(mode, inputStream);
        } catch (final Exception e) {
            final ProxyException px = new ProxyException(e.getMessage(), false, false);
            px.initCause(e);
            throw px;
        }
    }

    /**
     * Same wrapping as wrapInputCompression, for the compressing stream; the file name is handed
     * to the compressor.
     */
    private OutputStream wrapOutputCompression(CompressionMode mode, OutputStream outputStream, String fileName) throws ProxyException {
        int statusCode = 0;
        int errorCode = 0;

        try {
            return CompressionUtils.createCompressingStream(mode, outputStream, fileName);
        } catch (final Exception e) {
            final ProxyException px = new ProxyException(e.getMessage(), false, false);
            px.initCause(e);
            throw px;
        }
    }

    /**
     * This method is invoked by runTransfer() to return a stream to use as a transfer source. If the transfer is
     * direction = Direction.INBOUND, the input stream will represent the data stream of the remote server. Otherwise,
     * the input stream will represent the local client data stream.
     *
     * @param command
     *            the transfer commad
     * @param direction
     *            Inbound from the remote server and outbound to the remote server.
     * @return input stream
     * @throws java.io.IOException
     *             If a socket connection to the remote host cannot be established.
     * @throws com.ralreza.server.listener.ftp.ProxyException
     *             A non-IO error occurred.
     */

    public InputStream openInputStream(final FtpCommand command, final Direction direction) throws IOException, ProxyException {
        if (LOG.isFinerEnabled()) {
            LOG.finer("Getting transfer input stream");
        }

        // runTransfer opens input first: for RETR that is the remote socket, so the remote has
        // accepted the command before the client is told 150; for STOR the client socket opens
        // first.
        return direction.isInbound() ? openRemoteDataSocket(command).getInputStream() : openClientDataSocket(command).getInputStream();
    }

    /**
     * This method is invoked by runTransfer() to return a stream to use as a transfer destination. If the transfer is
     * direction Direction.INBOUND, the output stream will represent the client data stream. Otherwise, the output
     * stream will represent the data stream for the remote server.
     *
     * @param command
     *            the transfer commad
     * @param direction
     *            Inbound from the remote server and outbound to the remote server.
     * @return The stream for the transfer.
     * @throws java.io.IOException
     *             If a socket connection to the remote host cannot be established.
     * @throws com.ralreza.server.listener.ftp.ProxyException
     *             A non-io error occurred.
     */

    public OutputStream openOutputStream(final FtpCommand command, final Direction direction) throws IOException, ProxyException {
        if (LOG.isFinerEnabled()) {
            LOG.finer("Getting transfer output stream");
        }

        return direction.isInbound() ? openClientDataSocket(command).getOutputStream() : openRemoteDataSocket(command).getOutputStream();
    }

    /**
     * Sends PASV or PORT and the command, then opens the connection on a separate acceptor thread
     * while this thread reads the remote's first reply, because the remote may connect or accept
     * only after replying and the two can arrive in either order. A non-1xx reply closes the
     * server socket so a blocked accept returns, and is thrown as the error. A 1xx with no socket
     * reads the final reply and throws it. Explicit FTPS wraps the socket as a TLS client.
     */
    private Socket openRemoteDataSocket(final FtpCommand command) throws IOException, ProxyException {
        prepareDataChannel(command);
        final Socket[] acceptedSocket = new Socket[1];
        final Socket listenSocket;

        // An active remote channel (PASV path) needs an outgoing socket, already TLS under
        // implicit FTPS; the PORT path passes null and waits for the remote to connect in.
        if (passiveDataChannel.isActive()) {
            if (dataSslEnabled && isRemoteFtpsMode(FtpsMode.IMPLICIT)) {
                listenSocket = wrapSsl(null, true, getRemoteSslInitiation());
            } else {
                listenSocket = new Socket();
            }
        } else {
            listenSocket = null;
        }

        final Thread thread = new Thread(Thread.currentThread().getName() + "-DataAcceptor") {
            @Override
            public void run() {
                if (docId != null) {
                    DocIdentificationManager.setContext(docId);
                }

                acceptedSocket[0] = passiveDataChannel.openDataSocket(listenSocket);
            }
        };

        thread.setDaemon(true);
        thread.start();
        final String response = readResponse(responseBuffer);

        if (response.charAt(0) != '1') {
            LOG.warning("PRXFTP_RESP_NOT_150"); // The channel must be reset to cause openDataSocket() (blocked for
                                                // 'accept') to return null:
            passiveDataChannel.closeServerSocket();

            try { // Wait for the acceptor thread to complete before throwing the exception.
                thread.join();
            } catch (final InterruptedException e) {
                LOG.finest("Unexpected interruption after transfer non-1xx", e);
            }

            throw new ProxyException(response, true);
        }

        try {
            thread.join();
        } catch (final InterruptedException e) {
            LOG.finest("Unexpected interruption after transfer 1xx", e);
        }

        Socket dataSocket = acceptedSocket[0];

        if (dataSocket == null) {
            if (LOG.isFineEnabled()) {
                LOG.warning("PRXFTP_UNABLE_TO_CONNECT");
            }

            final String failureResponse = readFinalResponse(responseBuffer);
            throw new ProxyException(failureResponse, true);
        }

        if (dataSslEnabled && isRemoteFtpsMode(FtpsMode.EXPLICIT)) {
            try { // Wrap the socket in SSL
                final SSLSocket socket = wrapSsl(dataSocket, true, getRemoteSslInitiation());

                if (socket != null) {
                    dataSocket = socket;
                }
            } catch (Exception e) {
                LOG.error("PRXFTP_SECURE_SERVER_DATA_ERROR");
            }

            if (!(dataSocket instanceof SSLSocket)) {
                dataSocket.close();
                throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_SECURE_SERVER_DATA_ERROR"), false);
            }
        }

        return dataSocket;
    }

    /**
     * When the client sent PORT the proxy connects out, already TLS under implicit FTPS, using
     * getRemoteSslTermination, which falls back to the listener's termination policy; after PASV
     * it accepts the client's connection. The 150 reply goes out only once a socket exists, and
     * explicit FTPS then upgrades it as the TLS server.
     */
    private Socket openClientDataSocket(final FtpCommand command) throws IOException, ProxyException {
        Socket listenSocket = null;

        // Prepare socket for data communication
        if (dataChannel.isActive()) {
            if (clientDataSecure && isLocalFtpsMode(FtpsMode.IMPLICIT)) {
                listenSocket = wrapSsl(null, false, getRemoteSslTermination());
            } else {
                listenSocket = new Socket();
            }
        }

        Socket dataSocket = dataChannel.openDataSocket(listenSocket);

        if (dataSocket == null) {
            throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_CLIENT_DATA_SOCKET_NULL"), false);
        }

        sendControl(responseBuilder.getResponse(REPLY_FILE_STATUS_OK, command, null));

        if (clientDataSecure && isLocalFtpsMode(FtpsMode.EXPLICIT)) {
            try { // Wrap the socket in SSL
                final SSLSocket sslSocket = wrapSsl(dataSocket, false, serverContext.getListenerTerminationPolicy());

                if (sslSocket != null) {
                    dataSocket = sslSocket;
                }
            } catch (Exception e) {
                LOG.error("PRXFTP_SECURE_CLIENT_DATA_ERROR");
            }

            if (!(dataSocket instanceof SSLSocket)) {
                dataSocket.close();
                throw new ProxyException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_SECURE_CLIENT_DATA_ERROR"), false);
            }
        }

        return dataSocket;
    }

    /**
     * Promote a socket to an SSLSocket.
     * 
     * @param socket
     *            The initial socket
     * @param initiation
     *            True if the socket is for a client connection (initiation).
     * @param policyName
     *            the name of the SSL policy to apply
     * @return An SSL socket suitable for the required operation
     */

    private final SSLSocket wrapSsl(final Socket socket, final boolean initiation, final String policyName) {
        // Three cases: a new unconnected client socket from the initiation policy's factory, an
        // existing socket wrapped as a TLS client, or one wrapped as a TLS server under a
        // termination policy. Any failure is logged and returns null, so callers check for null or
        // test for SSLSocket.
        SSLSocket sslSocket = null;
        final SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

        try {
            if (initiation) {
                if (socket == null) {
                    sslSocket = (SSLSocket) SslUtils.getClientSocketFactory(policyName).createSocket();
                } else {
                    sslSocket = SslUtils.wrapClientSocket(socket, securityPolicyManager.getSslInitiationPolicy(policyName));
                }
            } else {
                sslSocket = SslUtils.wrapServerSocket(socket, securityPolicyManager.getSslTerminationPolicy(policyName));
            }
        } catch (Exception e) {
            LOG.warning("PRXFTP_SECURE_SOCKET_ERROR", e);
        }

        return sslSocket;
    }

    /**
     * Perform the I/O operation required for the transfer.
     *
     * @param direction
     *            Inbound from remote server and outbound to remote server..
     * @param counted
     *            true if the transfer byte count should be recorded, false otherwise.
     * @param inputStream
     *            input stream
     * @param outputStream
     *            output stream
     * @throws java.io.IOException
     * @throws com.ralreza.server.listener.ftp.ProxyException
     *             The stream copier failed.
     */

    void copyTransfer(final Direction direction, final boolean counted, final InputStream inputStream, final OutputStream outputStream) throws IOException, ProxyException {
        // Copy errors are captured rather than thrown; on error the remote's final reply is read
        // and thrown as the message, with the copy error as cause, otherwise the byte count goes
        // to the inbound or outbound stats.
        if (LOG.isFinerEnabled()) {
            LOG.finer("Transferring processed data");
        }

        final StreamCopier copier = new StreamCopier(inputStream, outputStream);
        copier.setCaptureErrors(true);
        copier.copy();

        if (copier.hasError()) {
            LOG.severe("PRXFTP_MSC_ERROR", copier.getError());
            final String failureResponse = readFinalResponse(responseBuffer);
            final ProxyException exception = new ProxyException(failureResponse, true, true);
            exception.initCause(copier.getError());
            throw exception;
        } else {
            if (LOG.isFineEnabled()) {
                LOG.fine("PRXFTP_WROTE_BYTES", new Object[] { copier.getByteCount(), direction.isInbound() ? ONE : ZERO });
            }

            if (counted) {
                if (direction.isInbound()) {
                    transferStats.recordBytesIn(copier.getByteCount());
                } else {
                    transferStats.recordBytesOut(copier.getByteCount());
                }
            }
        }
    }

    /**
     * Closes both streams, which ends the data connections and tells the receiving side the data
     * is complete; then resets channels, records stats, consumes a pending remote reply, tries to
     * delete a failed upload, reports the outcome under transferLock, and clears
     * transferInProgress. Each step swallows its own failures so the flag is always cleared and a
     * waiting ABOR or QUIT always wakes.
     */
    private void cleanupTransfer(FtpCommand command, boolean ok, boolean deleteOnFailure, boolean expectResponse, InputStream inputStream, OutputStream outputStream, String errorMessage, boolean preFormatted, ConnectionService connectionService, boolean killConnection) {
        String deleteReply = null;

        try {
            if (LOG.isFinerEnabled()) {
                LOG.finer("Cleaning up from FTP transfer: ok = " + ok + ", expectResponse = " + expectResponse + ", preFormatted = " + preFormatted + ", killConnection = " + killConnection + ", deleteOnFailure = " + deleteOnFailure + ", errorMessage = " + errorMessage);
            }
        } catch (final Throwable ignored) {
        }

        StreamCloser.closeQuietly(inputStream);
        StreamCloser.closeQuietly(outputStream);

        // After close() the channels are already released or nulled, so they are reset only on an
        // open session.
        if (!closed) {
            try {
                dataChannel.reset();
            } catch (final Throwable ignored) {
            }

            try {
                passiveDataChannel.reset();
            } catch (final Throwable ignored) {
            }
        }

        try {
            transferStats.recordTransferEnd(ok);
        } catch (final Throwable ignored) {
        }

        // On failure the remote's pending final reply is read into responseBuffer, so the client
        // sees the proxy's error instead of the remote's.
        if (!ok) {
            if (expectResponse) {
                try {
                    readFinalResponse(responseBuffer);
                } catch (final Throwable ignored) {
                }
            }

            try {
                LOG.finest("PRXFTP_ERROR_IN_DATA_TRANSFER", errorMessage);
            } catch (final Throwable ignored) {
            }

            if (deleteOnFailure) {
                try {
                    try {
                        discardRemoteResponses();
                    } catch (final Throwable ignored) {
                    }

                    // Deletes the file under the same transformed name it was stored under, e.g.
                    // "a.txt.gz", and keeps the result for the client's reply.
                    final String fileName = getTransferFileName(command); // Try to remove the bad file...
                    writeLine(remoteWriter, "DELE " + fileName);

                    if (readFinalResponse(responseBuffer).charAt(0) == '2') { // Got 2xx...
                        deleteReply = ResourceBundleWrapper.LOGGING.getString("PRXFTP_CLEANUP_DELETE_SUCCESS", fileName);
                        LOG.finest("PRXFTP_CLEANUP_DELETE_SUCCESS", fileName);
                    } else { // The remote server refused the delete
                        deleteReply = ResourceBundleWrapper.LOGGING.getString("PRXFTP_CLEANUP_DELETE_FAILURE", fileName);
                        LOG.severe("PRXFTP_CLEANUP_DELETE_FAILURE", fileName);
                    }
                } catch (final Throwable ignored) {
                }
            }
        }

        synchronized (transferLock) {
            // Success relays the remote's own final reply, such as 226; failures get a generic
            // 451, the preformatted text as is, or a 451 built from the message.
            if (ok) {
                try { // Read the next ("final") response from the remote server.
                    readFinalResponse(controlWriter);
                } catch (final Throwable ignored) {
                }
            } else if (errorMessage == null) {
                try { // Send a generic 451 response.
                    sendControl(responseBuilder.getResponse(REPLY_LOCAL_ERROR, command, null));
                } catch (final Throwable ignored) {
                }
            } else if (preFormatted) {
                try { // The preformatted response already includes the status code.
                    sendControl(errorMessage);
                } catch (final Throwable ignored) {
                }
            } else {
                // With a delete result the reply is multi-line: "451-" with the error, then "451 "
                // with the delete result; the prefix is written unflushed and sendControl flushes
                // it with the message.
                try { // A 451 response, multi-line when the delete result follows.
                    controlWriter.write(REPLY_LOCAL_ERROR + (deleteReply == null ? SPACE : "-"));
                    sendControl(errorMessage);

                    if (deleteReply != null) {
                        sendControl(REPLY_LOCAL_ERROR + SPACE + deleteReply);
                    }
                } catch (final Throwable ignored) {
                }
            }

            // Cleared and notified under the same lock the ABOR/QUIT path waits on, so the waiter
            // wakes only after the final reply has gone to the client.
            transferInProgress = false;

            try {
                transferLock.notifyAll(); // Notify the closing thread.
            } catch (final Exception ignored) {
            }
        }

        try {
            if (killConnection && connectionService != null) {
                connectionService.closeConnection(this);
            }
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Run the PGP transfer with the operation the policy type selects.
     * 
     * @param command
     *            the FTP command
     * @param policy
     *            the PGP policy
     * @param inputStream
     *            The transfer input
     * @param outputStream
     *            The transfer output
     * @param direction
     *            the transfer direction
     * @param state
     *            the process state
     * @return the number of bytes transferred
     * @throws com.ralreza.server.security.pgp.PgpException
     *             PGP failed.
     */

    private long runPgpTransfer(FtpCommand command, PgpPolicy policy, InputStream inputStream, OutputStream outputStream, final Direction direction, ProcessState state) throws PgpException {
        // The policy type selects the operation: 0 encrypt, 1 and 5 decrypt with different flags,
        // 2 verify, 3 sign, 4 sign and encrypt; any other type throws. Only the last path element
        // of the argument is passed as the file name, so "dir/a.txt" gives "a.txt". Each failure
        // is logged with the policy details and rethrown.
        if (LOG.isFineEnabled()) {
            LOG.fine("PRXFTP_PGP_PROCESSING", policy.getReferenceName());
        }

        long bytesTransferred = 0;

        if (policy == null) {
            throw new PgpException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_NO_PGP_POLICY"));
        }

        try {
            logPgpBegin(policy, direction);
            String argument = command.getArgument();
            final String simpleName;

            if (argument != null) {
                simpleName = new File(argument).getName();
            } else {
                simpleName = "";
            }

            switch (policy.getPolicyType()) {
            case 0: {
                final DataFunnel funnel = new DataFunnel(new byte[0], null, true);

                try {
                    bytesTransferred = PgpEncryptor.encrypt(inputStream, outputStream, policy, asciiMode, simpleName, state, funnel);
                } finally {
                    // The funnel's content is cleared whether or not encryption succeeds.
                    funnel.clearContent();
                }
                break;
            }

            case 1:
                bytesTransferred = PgpDecryptor.decrypt(inputStream, outputStream, policy, asciiMode, true, state);
                break;

            case 2:
                bytesTransferred = PgpVerifier.verify(inputStream, outputStream, policy, asciiMode, state);
                break;

            case 3:
                bytesTransferred = PgpSigner.sign(inputStream, outputStream, policy, asciiMode, simpleName, state);
                break;

            case 4:
                bytesTransferred = PgpSignEncryptor.signEncrypt(inputStream, outputStream, policy, asciiMode, simpleName, state);
                break;

            case 5:
                bytesTransferred = PgpDecryptor.decrypt(inputStream, outputStream, policy, asciiMode, false, state);
                break;

            default:
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("PRXFTP_UNSUPPORTED_PGP_TYPE"));
            }
        } catch (final PgpException e) {
            logPgpFailure(policy, direction, e);
            throw e;
        }

        return bytesTransferred;
    }

    /**
     * Logs the start of a PGP transfer.
     *
     * @param policy
     *            the PGP policy
     * @param direction
     *            the transfer direction
     */

    private void logPgpBegin(final PgpPolicy policy, final Direction direction) {
        // Logs only when a policy exists and INFO is enabled, with the eight parameters from
        // buildPgpLogParams.
        if (policy == null) {
            return;
        }

        if (LOG.isInfoEnabled()) {
            final List<Object> params = buildPgpLogParams(policy, direction);
            LOG.info("PRXFTP_BEGIN_PGP_TRANS", params.toArray());
        }
    }

    /**
     * Records the fact that a file has been processed to the log.
     *
     * @param policy
     *            the PGP policy
     * @param direction
     *            the transfer direction
     */

    private void logPgpSuccess(final PgpPolicy policy, final long bytes, final long seconds, final Direction direction) {
        if (policy == null) {
            return;
        }

        if (LOG.isInfoEnabled()) {
            final List<Object> params = buildPgpLogParams(policy, direction);
            // Byte count and whole seconds are added after the shared parameters; seconds are
            // truncated, so a transfer under one second logs 0.
            params.add(bytes);
            params.add(seconds);
            LOG.info("PRXFTP_PGP_TRANS_SUCCESS", params.toArray());
        }
    }

    /**
     * Log a PGP failure.
     *
     * @param policy
     *            the policy that failed
     * @param direction
     *            the transfer direction
     * @param e
     *            the corresponding exception
     */

    private void logPgpFailure(final PgpPolicy policy, final Direction direction, final PgpException e) {
        // Builds the same stripped message as pgpErrorMessage and logs it after the shared
        // parameters.
        if (LOG.isInfoEnabled()) {
            final String message = e.getMessage();
            String errMsg;

            if (message != null) {
                errMsg = message.replaceAll(ERROR_PATTERN, "");
            } else {
                errMsg = "";
            }

            final Throwable cause = e.getCause();

            if (cause != null) {
                final String causeMessage = cause.getMessage();

                if (causeMessage != null) {
                    errMsg += SPACE + causeMessage.replaceAll(ERROR_PATTERN, "");
                }
            }

            final List<Object> params = buildPgpLogParams(policy, direction);
            params.add(errMsg);
            LOG.info("PRXFTP_PGP_TRANS_FAILURE", params.toArray());
        }
    }

    /**
     * This inner class isolates the data transfer operation to its own thread, so that the control connection can
     * still be served while the transfer runs.
     */

    private final class TransferTask implements Runnable {
        /**
         * Carries the command, direction and counted flag from startDataTransfer to runTransfer on
         * the new thread.
         */
        private final FtpCommand command;
        private final Direction direction;
        private final boolean counted;

        private TransferTask(final FtpCommand command, final Direction direction, final boolean counted) {
            this.command = command;
            this.direction = direction;
            this.counted = counted;
        }

        /**
         * Runs the transfer on this thread.
         */

        @Override
        public void run() {
            runTransfer(command, direction, counted);
        }
    }

    /**
     * This method sends a welcome message to the client. The welcome message names the system if the network interface
     * policy has a system name.
     */

    public void sendWelcome() throws IOException {
        // The reply text comes from the logging bundle, with the current local date and time and,
        // when it is not blank, the network interface policy's system name.
        final String systemName = NetworkInterfacePolicy.getNetworkInterfacePolicy().getSystemName();
        final String dateText = DateFormat.getDateTimeInstance().format(new Date());

        final String welcome;
        if (StringUtils.isBlank(systemName)) {
            welcome = ResourceBundleWrapper.LOGGING.getString("PRXFTP_WELCOME_STRING_UNNAMED", dateText);
        } else {
            welcome = ResourceBundleWrapper.LOGGING.getString("PRXFTP_WELCOME_STRING_NAMED", new Object[] { systemName, dateText });
        }

        sendControl(REPLY_SERVICE_READY + SPACE + welcome);
    }

    /**
     * This method writes a response line to the client over the control connection.
     *
     * @param line
     *            the line that is presented over the control connection. The line is often a response defined in the
     *            FTPStatus class, i.e. 200 New Testing File Defined.
     */

    public void sendControl(final String line) throws IOException {
        // Every client reply passes through here and is flushed at once.
        writeLine(controlWriter, line);
    }

    /**
     * Writes the given text to the writer and flushes it. A CR/LF is appended unless the text contains a line feed
     * (LF).
     *
     * @param writer
     *            the writer object
     * @param line
     *            the text to process.
     */

    public void writeLine(final Writer writer, final String line) throws IOException {
        // Appends CRLF unless the text already contains a line feed, so text carrying its own line
        // ends is written as is.
        writer.write(line);

        if (line.indexOf('\n') == -1) {
            writer.write(CRLF);
        }

        writer.flush();
    }

    /**
     * Advances the document key and keeps it, so the transfer and acceptor threads can set the
     * same context.
     */
    private void beginRequest() {
        DocIdentificationManager.getInstance().advanceKey();
        docId = DocIdentificationManager.getContext();

        if (LOG.isFineEnabled()) {
            LOG.fine("PRXFTP_HANDLE_NEW_REQUEST", clientAddress.getHostAddress());
        }
    }

    /**
     * Listener-wide defaults; a matching user policy later replaces the PGP and compression
     * settings, but not the read timeout.
     */
    private void loadPolicies() {
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
        getPgpPolicy = securityPolicyManager.getPgpPolicy(serverContext.getGetPgpPolicy());
        putPgpPolicy = securityPolicyManager.getPgpPolicy(serverContext.getPutPgpPolicy());
        getCompression = serverContext.getGetCompressionMode();
        putCompression = serverContext.getPutCompressionMode();
        soTimeout = serverContext.getReadTimeout();
    }

    // Methods used when processing proxies
    public boolean isRemoteFtpsMode(final FtpsMode mode) {
        // Once authenticateUser has matched a user policy its settings decide, otherwise the
        // listener's; a non-secure remote never matches either mode.
        if (userPolicy != null) {
            return userPolicy.isSecureRemote() && mode == userPolicy.getRemoteFtpsMode();
        } else {
            return serverContext.isSecureRemote() && mode == serverContext.getRemoteFtpsMode();
        }
    }

    public boolean isLocalFtpsMode(final FtpsMode mode) {
        // Depends only on the listener; user policies never change the client side's FTPS mode.
        return serverContext.isSecureListener() && mode == serverContext.getListenerFtpsMode();
    }

    /**
     * Fixed order: policy type, key aliases, ASCII armor yes/no, compatible format yes/no, client
     * address, listener remote host:port, user name and direction label; callers append their own
     * items after these.
     */
    private List<Object> buildPgpLogParams(final PgpPolicy policy, final Direction direction) {
        final List<Object> list = new ArrayList<>();
        list.add(policy.getPolicyTypeString());
        list.add(policy.getAllKeyAliases());
        list.add(LogUtils.yesNo(policy.isUseAsciiArmor()));
        list.add(LogUtils.yesNo(policy.getGenerateCompatibleFormat()));
        list.add(clientAddress.getHostAddress());
        list.add(serverContext.getRemoteServerIp() + ":" + serverContext.getRemoteServerPortText());
        list.add(userName);
        list.add(direction.isInbound() ? GET_LABEL : PUT_LABEL);
        return list;
    }

    // Methods used to access configuration data for secure connections
    public String getRemoteSslTermination() {
        // The user policy's termination policy applies when it has a secure remote, otherwise the
        // listener's remote one when the listener has a secure remote; an empty result falls back
        // to the listener's own termination policy.
        String policyName = "";

        if (userPolicy != null && userPolicy.isSecureRemote()) {
            policyName = userPolicy.getRemoteSslTerminationPolicy();
        } else if (serverContext.isSecureRemote()) {
            policyName = serverContext.getRemoteTerminationPolicy();
        }

        if (StringUtils.isEmpty((CharSequence) policyName)) {
            policyName = serverContext.getListenerTerminationPolicy();
        }

        return policyName;
    }

    /**
     * The user policy's initiation policy, or the listener's when that is empty; the result is
     * empty when neither side has a secure remote.
     */
    public String getRemoteSslInitiation() {
        String policyName = "";

        if (userPolicy != null && userPolicy.isSecureRemote()) {
            policyName = userPolicy.getRemoteSslInitiationPolicy();

            if (StringUtils.isEmpty((CharSequence) policyName)) {
                policyName = serverContext.getRemoteInitiationPolicy();
            }
        } else if (serverContext.isSecureRemote()) {
            policyName = serverContext.getRemoteInitiationPolicy();
        }

        return policyName;
    }

    void setClientAddress(final InetAddress clientAddress) {
        // Used with the socket-less constructor, which does not set the client address.
        this.clientAddress = clientAddress;
    }

    public void setControlSocket(final Socket controlSocket) {
        this.controlSocket = controlSocket;
    }
}
