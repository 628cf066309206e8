/*
 * Connects the process pipeline to a remote FTP/SFTP server. sendRequest passes a ProcessState and
 * DataFunnel to handleRequest, which picks a command and dispatches it to an upload, download,
 * listing or delete call on an FtpClient. The command comes from a cached attribute or from the
 * HTTP method. A client stored in the state by a LOGIN command is reused by later requests;
 * otherwise a connection is opened for one command and quit afterwards. Results and errors go back
 * through ProcessState keys and the attributes sftpCommand, sftpCommandArgs, sftpFileName and
 * sftpDirectory, and every failure ends in handleError, which always throws.
 */
package com.ralreza.server.listener.ftp;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractProcessListener;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.UnavailableException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.sftp.TransferMode;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.sftp.SftpStatusException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.json.JSONArray;

public abstract class AbstractFtpProxy
        extends AbstractProcessListener {
    private static final CodecPool filter = CodecPool.getInstance();
    /**
     * Remote endpoint settings used for the availability check, transfer mode, default directory
     * and every connection; it is fixed at construction and also passed on to connect.
     */
    private final AbstractFtpRemotePolicy policy;

    protected static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    @Override
    public void startListener() {
    }

    @Override
    public void stopListener() {
    }

    public AbstractFtpProxy(AbstractFtpRemotePolicy policy) {
        this.policy = policy;
    }

    /**
     * Subclasses open and authenticate a client for the policy. A null return makes handleRequest
     * skip a non-LOGIN command without any error, while a thrown exception is routed through
     * handleError.
     */
    public abstract FtpClient connect(AbstractFtpRemotePolicy policy, ProcessState state) throws Exception;

    @Override
    public final AbstractNetworkPolicy getNetworkPolicy() {
        return this.policy;
    }

    @Override
    public final void sendRequest(ProcessState state, DataFunnel funnel) throws AbortException {
        this.handleRequest(this.policy, state, funnel);
    }

    @Override
    public final boolean isAvailable() {
        // Availability only means the remote host and port accept connections as tracked by
        // SocketUtil; no FTP session is opened or authenticated here.
        return SocketUtil.isOpenTracked(this.policy.getNormalizedRemoteServerIp(), this.policy.getRemoteServerPort());
    }

    @Override
    public final long getLength(ProcessState state) {
        return 0L;
    }

    @Override
    public final boolean canProcess(ProcessState state) {
        return this.policy.isProcessResponse();
    }

    @Override
    public void unmarshall(ProcessState state, DataFunnel funnel, RequestHandler filter, RequestContext context) throws AbortException, ConstraintException {
        // Puts a zero-length byte array into the funnel when nothing was set, so later stages
        // always find a body, even after a listing, delete or login.
        if (!funnel.hasBytes()) {
            byte[] bytes = new byte[0];
            funnel.setBytes(bytes);
        }
    }


    @Override
    public final void marshall(ProcessState state, DataFunnel funnel) throws AbortException, LowMemoryException, ConstraintException {
        String method = state.getHttpMethod();
        // A ready POST or PUT only produces a warning here; marshalling still goes on through the
        // superclass, and the actual upload happens later in putFile via sendRequest.
        if (state.isReady() && ("POST".equals(method) || "PUT".equals(method))) {
            log.warning("SFTP_PROXY_NO_BODY");
        }
        super.marshall(state, funnel);
    }

    public final void handleRequest(AbstractFtpRemotePolicy policy, ProcessState state, DataFunnel funnel) throws AbortException {
        // A session client exists only after a LOGIN command stored it under SFTP_CLIENT; without
        // one each command gets its own short-lived connection.
        FtpClient client = (FtpClient) state.getStateValue(ProcessStateKey.SFTP_CLIENT);
        FtpClient.Command command = this.getCommand(state);
        if (client == null && FtpClient.Command.LOGIN != command) {
            // No session client yet: open a connection just for this command
            try {
                client = this.connect(this.policy, state);
            } catch (Exception e) {
                AbstractFtpProxy.handleError(e, state);
            }
            // handleError always throws, so reaching this test with null means connect returned
            // null, and the command is then skipped silently.
            if (client != null) {
                try {
                    // Only uploads get the policy transfer mode on the one-off connection, while
                    // the directory is applied for every command before dispatch.
                    if (command == FtpClient.Command.PUT) {
                        AbstractFtpProxy.setTransferMode(client, policy, state);
                    }
                    AbstractFtpProxy.applyDirectory(client, policy, state);
                    this.dispatch(command, client, state, funnel);
                } finally {
                    // Quitting in finally closes the one-off connection even when dispatch throws;
                    // a quit failure is only logged, so it never replaces the exception already in
                    // flight.
                    try {
                        client.quit();
                    }
                    catch (Exception e) {
                        log.warning("SFTP_PR_QUIT_ERROR", e);
                    }
                }
            }
        } else {
            // Runs on the stored session client, or handles LOGIN when no client exists yet; the
            // client is neither reconfigured nor closed here.
            this.dispatch(command, client, state, funnel);
        }
    }

    /**
     * Resolves the command once per state and caches it in sftpCommand, so a command set earlier
     * wins over the HTTP method. An unmapped method stores null, which is recomputed on the next
     * call and in the end dispatched as a plain transfer.
     */
    private FtpClient.Command getCommand(ProcessState state) {
        FtpClient.Command command = (FtpClient.Command) state.getAttributeValue("sftpCommand");
        if (command == null) {
            command = this.commandForMethod(state.getHttpMethod());
            if (command != null) {
                if (log.isFineEnabled()) {
                    log.fine("SFTP_PR_MAP_REQUEST_METHOD", new String[]{state.getHttpMethod(), command.name()});
                }
                command = this.mapGetToLs(state, command);
            }
            state.setAttribute("sftpCommand", command);
        }
        return command;
    }

    /**
     * A GET whose request path gives no file name becomes a directory listing. Otherwise the path
     * is wrapped in an SftpFile and stored as the first command argument for getFile.
     */
    private FtpClient.Command mapGetToLs(ProcessState state, FtpClient.Command command) {
        if (command == FtpClient.Command.GET) {
            String path = AbstractFtpProxy.getRemoteFileName(state, false);
            if (StringUtils.isEmpty((CharSequence)path)) {
                if (log.isFineEnabled()) {
                    log.fine("SFTP_PR_UNABLE_TO_MAP_REMOTE_PATH", state.getHttpMethod());
                }
                // The optional X-LS-ARGS header becomes the listing path that getCommandPath later
                // reads.
                String argsHeader = HttpUtil.getHeaderValue(state, "X-LS-ARGS");
                if (!StringUtils.isEmpty((CharSequence)argsHeader)) {
                    state.setAttribute("sftpCommandArgs", new String[]{argsHeader});
                }
                return FtpClient.Command.LS;
            } else {
                state.setAttribute("sftpCommandArgs", new Object[]{new SftpFile(path, null)});
            }
        }
        return command;
    }

    /**
     * HEAD downloads like GET, CONNECT opens a session, PUT and POST upload, and DELETE removes a
     * file; any other method, or null, yields null.
     */
    private FtpClient.Command commandForMethod(String method) {
        if (method == null) {
            return null;
        }
        switch (method) {
            case "GET":
            case "HEAD": {
                return FtpClient.Command.GET;
            }
            case "CONNECT": {
                return FtpClient.Command.LOGIN;
            }
            case "PUT":
            case "POST": {
                return FtpClient.Command.PUT;
            }
            case "DELETE": {
                return FtpClient.Command.RM;
            }
        }
        return null;
    }

    /**
     * Null or unlisted commands fall back to runTransfer, which uploads the funnel body after
     * setting the transfer mode and directory.
     */
    private final void dispatch(FtpClient.Command command, FtpClient client, ProcessState state, DataFunnel funnel) throws AbortException {
        if (command == null) {
            AbstractFtpProxy.runTransfer(client, this.policy, state, funnel);
            return;
        }
        switch (command) {
            case LOGIN: {
                try {
                    // LOGIN always opens a fresh connection and stores it for later requests,
                    // ignoring any client passed in.
                    FtpClient connection = this.connect(this.policy, state);
                    state.putState(ProcessStateKey.SFTP_CLIENT, connection);
                    AbstractFtpProxy.applyDirectory(connection, this.policy, state);
                }
                catch (AbortException e) {
                    throw e;
                }
                catch (Exception e) {
                    log.warning("SFTP_LOGIN_FAILED", e);
                    AbstractFtpProxy.handleError(e, state);
                }
                return;
            }
            case PUT: {
                AbstractFtpProxy.putFile(client, state, funnel);
                return;
            }
            case GET: {
                AbstractFtpProxy.getFile(client, state);
                return;
            }
            case LS: {
                this.listDirectory(client, state);
                return;
            }
            case RM: {
                this.removeFile(client, state);
                return;
            }
        }
        AbstractFtpProxy.runTransfer(client, this.policy, state, funnel);
    }

    /**
     * Lists the path from the first command argument, or the empty string, and stores the text
     * under SFTP_LS_DATA with a matching content type. The Accept header selects JSON or XML
     * conversion, and anything else keeps the raw text. A null listing leaves the state untouched,
     * and any failure becomes a server-fault AbortException.
     */
    private void listDirectory(FtpClient client, ProcessState state) throws AbortException {
        if (log.isFineEnabled()) {
            log.fine("SFTP_PROXY_LS");
        }
        try {
            String resp;
            ContentType contentType;
            String list = client.list(this.getCommandPath(state));
            if (list != null) {
                String accept = HttpUtil.getHeaderValue(state, "Accept");
                if (ContentTypeUtils.isJsonType(accept)) {
                    contentType = ContentType.APPLICATION_JSON;
                    resp = this.toJsonList(list);
                } else if (ContentTypeUtils.isXmlType(accept)) {
                    contentType = ContentType.TEXT_XML;
                    resp = this.toXmlList(list);
                } else {
                    contentType = ContentType.TEXT_PLAIN;
                    resp = list;
                }
                state.putState(ProcessStateKey.SFTP_LS_DATA, resp);
                state.setContentType(contentType.toString());
            }
        }
        catch (Exception e) {
            throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("SFTP_PR_LS_FAILED")), e);
        }
    }

    private String getCommandPath(ProcessState state) {
        // Expects the arguments as a String[], which is how mapGetToLs stores the listing path
        // taken from the header.
        String[] args = (String[])state.getAttributeValue("sftpCommandArgs");
        String path = "";
        if (args != null && args.length > 0) {
            path = args[0];
        }
        return path;
    }

    /**
     * Splits on single spaces and drops the . and .. entries, escaping each name. For "a . b" two
     * file elements, a and b, go inside list. Runs of spaces give empty entries, which are kept.
     */
    private String toXmlList(String list) {
        StringBuilder s = new StringBuilder();
        XmlUtils.appendOpenTag(s, "list");
        String[] files = list.split(" ");
        for (String entry : files) {
            if (".".equals(entry) || "..".equals(entry)) continue;
            XmlUtils.appendOpenTag(s, "file");
            s.append(XmlUtils.escapeMarkup(entry));
            XmlUtils.appendEndTag(s, "file");
        }
        XmlUtils.appendEndTag(s, "list");
        return s.toString();
    }

    /**
     * Same splitting and filtering as toXmlList, so "a .. b" becomes ["a","b"].
     */
    private String toJsonList(String list) {
        String[] files = list.split(" ");
        JSONArray arr = new JSONArray();
        for (String entry : files) {
            if (".".equals(entry) || "..".equals(entry)) continue;
            arr.put(entry);
        }
        return arr.toString();
    }

    /**
     * The path comes from the first command argument, which is then recorded as sftpFileName, or
     * else from the request path. It is never generated, so an empty result aborts with a server
     * fault.
     */
    private void removeFile(FtpClient client, ProcessState state) throws AbortException {
        Object[] args = (Object[])state.getAttributeValue("sftpCommandArgs");
        String path = null;
        if (args != null && args.length != 0) {
            path = (String)args[0];
            state.setAttribute("sftpFileName", (Object)path);
        } else {
            path = AbstractFtpProxy.getRemoteFileName(state, false);
        }
        if (StringUtils.isEmpty((CharSequence)path)) {
            throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("SFTP_PR_RM_PATH_MISSING")));
        }
        try {
            client.deleteFile(path);
        }
        catch (Exception e) {
            throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("SFTP_PR_RM_FAILED", path)), e);
        }
    }

    /**
     * Downloads one file into a pipe, collects it on a reader thread into SFTP_GET_DATA and sets
     * the content type from the file name.
     */
    private static void getFile(FtpClient client, ProcessState state) throws AbortException {
        PipedInputStream pipeIn = new PipedInputStream();
        try {
            String path;
            // The output end is connected before any transfer so the reader thread can drain it
            // from the start.
            PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
            // Path precedence is the SftpFile from mapGetToLs, then an earlier sftpFileName
            // attribute, then the empty string.
            Object[] args = (Object[])state.getAttributeValue("sftpCommandArgs");
            path = "";
            if (args != null && args.length > 0) {
                path = ((SftpFile)args[0]).getAbsolutePath();
                state.setAttribute("sftpFileName", (Object)path);
            } else if (state.hasAttribute("sftpFileName")) {
                path = state.getAttributeAsString("sftpFileName");
            }
            try {
                if (log.isFineEnabled()) {
                    log.fine("SFTP_PROXY_GET", path);
                }
                // The download is written into the pipe while a separate thread drains it
                Thread hander = AbstractFtpProxy.startDataReader(state, pipeIn);
                // The reader must already be running, because client.get blocks once the pipe's
                // buffer fills and stays blocked until bytes are read.
                client.get(path, pipeOut);
                // Closing the writer signals end of stream so readAll returns. The join then makes
                // sure SFTP_GET_DATA is set before the content type is derived and the method
                // returns.
                AbstractFtpProxy.closeQuietly(pipeOut, path);
                hander.join();
                state.setContentTypeHeader(DataFunnel.typeOfFileName(path).getContentType());
                return;
            }
            catch (SftpStatusException e) {
                // Only the log shows the status text; handleError receives the original exception,
                // not the converted one.
                log.warning("SFTP_PROXY_GET_FAILED", path, AbstractFtpProxy.toIOException(e));
                AbstractFtpProxy.handleError(e, state);
                return;
            }
            catch (Exception e) {
                log.warning("SFTP_PROXY_GET_FAILED", path, e);
                AbstractFtpProxy.handleError(e, state);
                return;
            }
            finally {
                // Also runs on failure, so the reader thread sees end of stream and can finish.
                AbstractFtpProxy.closeQuietly(pipeOut, path);
            }
        }
        catch (IOException e) {
            // Handles a failure to connect the two pipe ends.
            AbstractFtpProxy.handleError(e, state);
            return;
        }
    }

    /**
     * Reads the pipe to end of stream on a daemon thread and stores the bytes as a
     * ByteArrayInputStream under SFTP_GET_DATA. A read failure is only printed, which leaves that
     * key unset.
     */
    private static Thread startDataReader(ProcessState state, PipedInputStream pipeIn) {
        Thread hander = new Thread(() -> {
            try {
                state.putState(ProcessStateKey.SFTP_GET_DATA, new ByteArrayInputStream(StreamUtils.readAll(pipeIn)));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        });
        hander.setName("FTP Get Handler Thread");
        hander.setDaemon(true);
        hander.start();
        return hander;
    }

    private static void closeQuietly(OutputStream pipeOut, String path) {
        try {
            pipeOut.close();
        }
        catch (IOException e) {
            log.warning("SFTP_PROXY_CLOSE_FAILED", path, e);
        }
    }

    /**
     * Keeps only the status text of the exception and drops its cause and stack.
     */
    private static IOException toIOException(SftpStatusException e) {
        String statusText = SftpStatusException.getStatusText(e.getStatus());
        return new IOException(statusText);
    }

    /**
     * Uploads the funnel body under a name worked out from the command argument, the state or the
     * request. The final name is recorded in sftpFileName.
     */
    private static void putFile(FtpClient client, ProcessState state, DataFunnel funnel) throws AbortException {
        try {
            Object[] args = (Object[])state.getAttributeValue("sftpCommandArgs");
            SftpFile attrFile = null;
            String path = null;
            if (args != null && args.length > 0) {
                attrFile = (SftpFile)args[0];
                path = attrFile.getAbsolutePath();
            }
            // Without an SftpFile argument, the name comes from sftpFileName, the request path or
            // a generated name, and no infix is added.
            if (StringUtils.isEmpty((CharSequence)path)) {
                path = AbstractFtpProxy.getRemoteFileName(state, true);
            } else {
                // Response and error payloads pass -response or -error to insertBeforeExtension;
                // other modes pass an empty infix.
                ProcessState.ProcessAs processAs = state.getProcessAs();
                String infix = "";
                if (ProcessState.ProcessAs.RESPONSE == processAs) {
                    infix = "-response";
                } else if (ProcessState.ProcessAs.ERROR == processAs) {
                    infix = "-error";
                }
                path = FileUtils2.insertBeforeExtension(path, infix);
            }
            // Recorded so that later getRemoteFileName lookups return this final name.
            state.setAttribute("sftpFileName", (Object)path);
            if (log.isFineEnabled()) {
                log.fine("SFTP_PROXY_PUT", path);
            }
            InputStream stream = funnel.getStream();
            try {
                SftpFileAttributes attributes = null;
                // Attributes come only from a supplied SftpFile; otherwise null goes to put.
                if (attrFile != null) {
                    attributes = attrFile.getAttributes();
                }
                client.put(stream, path, attributes);
            }
            catch (SftpStatusException e) {
                String statusText = SftpStatusException.getStatusText(e.getStatus());
                IOException ioEx = new IOException(statusText);
                log.warning("SFTP_PROXY_PUT_FAILED", path, ioEx);
                AbstractFtpProxy.handleError(ioEx, state);
            }
            catch (Exception e) {
                log.warning("SFTP_PROXY_PUT_FAILED", path, e);
                AbstractFtpProxy.handleError(e, state);
            }
        }
        catch (DataFunnelExportException e) {
            AbstractFtpProxy.handleError(e, state);
        }
    }

    /**
     * The default path for unmapped commands: set the transfer mode, change the directory, then
     * upload the funnel body. It is public, so callers outside the proxy can run the same
     * sequence.
     */
    public static void runTransfer(FtpClient client, AbstractFtpRemotePolicy policy, ProcessState state, DataFunnel funnel) throws AbortException {
        AbstractFtpProxy.setTransferMode(client, policy, state);
        AbstractFtpProxy.applyDirectory(client, policy, state);
        AbstractFtpProxy.putFile(client, state, funnel);
    }

    private static void applyDirectory(FtpClient client, AbstractFtpRemotePolicy policy, ProcessState state) throws AbortException {
        // A per-request sftpDirectory attribute overrides the policy directory. An empty value
        // leaves the current directory as is, and variables are resolved before the change.
        String directory = state.hasAttribute("sftpDirectory") ? state.getAttributeAsString("sftpDirectory") : policy.getDirectory();
        if (!StringUtils.isEmpty((CharSequence)directory)) {
            AbstractFtpProxy.changeDirectory(client, GlobalVariables.resolveVariables(directory), state);
        }
    }

    private static void setTransferMode(FtpClient client, AbstractFtpRemotePolicy policy, ProcessState state) throws AbortException {
        // Modes other than BINARY and TEXT leave the client's mode unchanged, and a failure to
        // switch aborts the request through handleError.
        TransferMode mode = policy.getTransferMode();
        try {
            if (TransferMode.BINARY == mode) {
                client.setBinaryMode();
            } else if (TransferMode.TEXT == mode) {
                client.setAsciiMode();
            }
        }
        catch (Exception e) {
            log.warning("SFTP_PROXY_BINARY_ASCII_FAILED", Integer.valueOf(mode.ordinal()), e);
            AbstractFtpProxy.handleError(e, state);
        }
    }

    /**
     * A null path falls back to the first command argument. SFTP status failures become
     * IOExceptions, so handleError raises UnavailableException for them.
     */
    private static void changeDirectory(FtpClient client, String path, ProcessState state) throws AbortException {
        String dir = path;
        if (dir == null) {
            dir = (String)((Object[])state.getAttributeValue("sftpCommandArgs"))[0];
        }
        try {
            if (log.isFineEnabled()) {
                log.fine("SFTP_PROXY_CD", dir);
            }
            client.changeDirectory(dir);
        }
        catch (SftpStatusException e) {
            String statusText = SftpStatusException.getStatusText(e.getStatus());
            IOException ioEx = new IOException(statusText);
            log.warning("SFTP_PROXY_CD_FAILED", dir, ioEx);
            AbstractFtpProxy.handleError(ioEx, state);
        }
        catch (Exception e) {
            log.warning("SFTP_PROXY_CD_FAILED", dir, e);
            AbstractFtpProxy.handleError(e, state);
        }
    }

    /**
     * Never returns normally. It first stores the exception under SFTP_EXCEPTION and any non-empty
     * message under SFTP_ERROR_MESSAGE. It then throws UnavailableException for an IOException and
     * an AbortException with toErrorResponse's ErrorInfo for anything else.
     */
    protected static void handleError(Throwable ex, ProcessState state) throws AbortException {
        String message = ex.getMessage();
        state.putState(ProcessStateKey.SFTP_EXCEPTION, ex);
        if (!StringUtils.isEmpty((CharSequence)message)) {
            state.putState(ProcessStateKey.SFTP_ERROR_MESSAGE, message);
        }
        if (ex instanceof IOException) {
            throw new UnavailableException(ex, state);
        }
        throw new AbortException(AbstractFtpProxy.toErrorResponse(ex), ex);
    }

    /**
     * Status 2 maps to not found, 3 to forbidden, and other statuses to a server fault with the
     * status text; non-status exceptions get a generic localized server-fault message.
     */
    private static ErrorInfo toErrorResponse(Throwable ex) {
        ErrorInfo errorInfo;
        if (ex instanceof SftpStatusException) {
            int status = ((SftpStatusException)ex).getStatus();
            String message = SftpStatusException.getStatusText(status);
            if (status == 2) {
                errorInfo = ErrorInfo.notFound(message);
            } else if (status == 3) {
                errorInfo = ErrorInfo.forbiddenMessage(message);
            } else {
                errorInfo = ErrorInfo.serverFault(message);
            }
        } else {
            errorInfo = ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("SFTP_PR_SEND_TO_REMOTE_FAILED"));
        }
        return errorInfo;
    }

    /**
     * Resolution order is the sftpFileName attribute, then the last segment of the context and
     * servlet path if it has a letters-only extension, then a generated name if requested. With
     * generateIfMissing false the result may be empty.
     */
    public static String getRemoteFileName(ProcessState state, boolean generateIfMissing) {
        if (state.hasAttribute("sftpFileName")) {
            return state.getAttributeAsString("sftpFileName");
        }
        String remotePath = state.getContextAndServletPath();
        String fileName = AbstractFtpProxy.extractFileName(remotePath);
        if (StringUtils.isEmpty((CharSequence)fileName)) {
            if (generateIfMissing) {
                fileName = AbstractFtpProxy.generateFileName(state);
            }
        } else if (log.isFineEnabled()) {
            log.fine("SFTP_PR_MAP_REMOTE_PATH_TO_FILENAME", new String[]{remotePath, fileName});
        }
        return fileName;
    }

    public static String extractFileName(String remotePath) {
        String fileName = "";
        if (!StringUtils.isEmpty((CharSequence)remotePath)) {
            // Takes the text after the last character with code 47, but only when a code-46
            // character comes later and only letters follow it. Otherwise, including for empty
            // input, it returns the empty string.
            int fileNameIndex = remotePath.lastIndexOf(47);
            int extensionIndex = remotePath.lastIndexOf(46);
            if (fileNameIndex >= 0 && extensionIndex > fileNameIndex && AbstractFtpProxy.isAlphaExtension(remotePath, extensionIndex)) {
                fileName = remotePath.substring(fileNameIndex + 1);
            }
        }
        return fileName;
    }

    /**
     * Builds prefix-uuid.extension. The prefix is the project node's display name, else the remote
     * policy's, else the system name. A prefix P and extension E give P-<uuid>.E.
     */
    public static String generateFileName(ProcessState state) {
        StringBuilder s = new StringBuilder();
        FSProjectNode source = state.getProjectNode();
        if (source == null) {
            AbstractRemotePolicy remotePolicy = state.getRemotePolicy();
            if (remotePolicy == null) {
                s.append(SystemUtil.getSystemName());
            } else {
                s.append(remotePolicy.getDisplayName());
            }
        } else {
            s.append(source.getDisplayName());
        }
        // The dash is added only after a non-empty prefix, so an empty prefix yields <uuid>.E.
        if (s.length() > 0) {
            s.append("-");
        }
        s.append(UUID.randomUUID());
        // The state's content type wins over the first Content-Type request header. The dot and
        // extensionFor's result are appended even when neither is set.
        String contentType = state.getContentType();
        if (StringUtils.isEmpty((CharSequence)contentType)) {
            MultiMap headers = state.getRequestHeaders();
            if (headers != null) {
                List types = headers.getValues("Content-Type");
                if (types.size() > 0) {
                    contentType = (String)types.get(0);
                }
            }
        }
        s.append(".");
        s.append(ContentTypeUtils.extensionFor(contentType));
        return s.toString();
    }

    /**
     * True when everything after index matches [A-z]*; an empty remainder also matches.
     */
    public static boolean isAlphaExtension(String name, int index) {
        String rest = name.substring(index + 1);
        return rest.matches("[A-z]*");
    }
}
