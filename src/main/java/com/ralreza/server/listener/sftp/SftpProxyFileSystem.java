/*
 * Serves an SFTP session by passing each file-system call on to a remote SFTP server through an
 * SftpClient. Client handles are random UUID strings mapped to remote file objects. Reads and
 * writes are streamed through Java pipes: the first read or write on a handle starts a background
 * transfer on a shared thread pool, and later calls feed or drain the pipe. That transfer is
 * either a direct SftpTransferTask or a command run through the request pipeline with its own
 * ProcessState. Closing the handle ends the pipe, waits for the transfer, reports any recorded
 * error on the client's stderr and may push attributes. With the constructor the remote client
 * connects when the subsystem's INIT operation ends, while create takes it from a given subsystem.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.ftp.FtpClient;
import com.ralreza.server.listener.ftp.FtpClient.Command;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.maverick.events.Event;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpStatusException;
import com.maverick.sftp.SftpSubsystemChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.SftpOperationWrapper;
import com.maverick.sshd.SftpSubsystemOperation;
import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;
import com.sshtools.sftp.SftpClient;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.mortbay.util.ThreadPool;

public class SftpProxyFileSystem implements FileSystem, SftpOperationWrapper {
    /**
     * Capacity of each PipedInputStream, 32 KiB; a writer on the pipe blocks once this many bytes
     * are unread.
     */
    private static final int PIPE_BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(32L);

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * 1 MiB buffer of each BufferedPipeStream; MARK_LIMIT reuses it, so a forward seek in readFile
     * may jump at most 1,048,576 bytes.
     */
    private static final int STREAM_BUFFER_SIZE = (int) BinaryDataUnit.MEGABYTES.toBytes(1L);
    private static final int MARK_LIMIT = STREAM_BUFFER_SIZE;
    /**
     * One pool shared by all instances runs every background transfer and command. If creating it
     * fails, the stack trace is printed and the field stays null.
     */
    private static ThreadPool threadPool;

    static {
        try {
            threadPool = ListenerDefaults.createThreadPool();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * External handle string to its SftpFile or DirectoryHandle; every put in this class stores
     * one of those two types. Being a Hashtable, each single call is synchronized.
     */
    private final Map<String, Object> handles = new Hashtable<>();
    /**
     * Per handle, the pipe end this class uses: the PipedOutputStream a write pushes into, or the
     * BufferedPipeStream a read drains. An entry exists only after the first read or write, or
     * after the empty-upload case in closeFile.
     */
    private final Map<String, Closeable> streams = new Hashtable<>();
    /**
     * Per handle, the ProcessState of its running transfer; closeFile waits on it for SFTP_DONE
     * and finishTransfer checks it for an error phase.
     */
    private final Map<String, ProcessState> processStates = new Hashtable<>();
    /**
     * Flags recorded at openFile and removed at closeFile, where the write bit decides whether an
     * untouched handle still runs an empty upload.
     */
    private final Map<String, Long> openFlags = new Hashtable<>();
    private final String sessionId;
    private SessionChannel channel;
    private final Connection connection;
    private SshClient sshClient;
    private SftpClient sftpClient;
    private SftpFtpClient subsystem;
    private final SftpListener accessPolicy;
    private final SftpHandlerFactory clientSettings;
    /**
     * True when data goes through the command pipeline via startTransfer instead of only a direct
     * SftpTransferTask.
     */
    private boolean processBacked;
    /**
     * Set only by create; it changes which pipe end a GET hands to the command and whether close
     * uploads from state.
     */
    private boolean serverMode;

    public SftpProxyFileSystem(Connection connection, SftpListener accessPolicy, SftpHandlerFactory clientSettings) {
        this.connection = connection;
        // A null connection leaves sessionId empty; the id keys the ProcessStateCache lookups in
        // initialize and buildState.
        this.sessionId = connection == null ? "" : connection.getSessionId();
        this.accessPolicy = accessPolicy;
        this.clientSettings = clientSettings;
        processBacked = this.clientSettings != null && this.clientSettings.isProcess();
    }

    /**
     * Builds an instance bound to an existing subsystem: its SftpClient is reused, serverMode is
     * on, and processBacked is forced true whatever clientSettings says.
     */
    public static SftpProxyFileSystem create(Connection connection, SftpFtpClient subsystem, SftpListener accessPolicy, SftpHandlerFactory clientSettings, SessionChannel channel) {
        SftpProxyFileSystem fs = new SftpProxyFileSystem(connection, accessPolicy, clientSettings);
        fs.serverMode = true;
        fs.subsystem = subsystem;
        if(subsystem != null) {
            fs.sftpClient = fs.subsystem.getSftpClient();
        }
        fs.processBacked = true;
        fs.channel = channel;
        return fs;
    }

    /**
     * Runs when the INIT operation ends. The session's cached ProcessState must pass the IP check
     * or the connection is dropped with an empty reason. Otherwise the remote client is connected,
     * and an IOException disconnects with its message and is rethrown as an AssertionError.
     */
    private final void initialize(SessionChannel channel) {
        this.channel = channel;
        ProcessState processState = ProcessStateCache.getProcessState(sessionId, accessPolicy);
        if(!accessPolicy.isIpAllowed(processState)) {
            connection.disconnect("");
            return;
        }
        try {
            connectClient(clientSettings.getClientConfig(), processState, this.channel);
        } catch(IOException e) {
            connection.disconnect(e.getMessage());
            throw new AssertionError(e);
        }
    }

    /**
     * Without a subsystem, or with bit 8 set in the flags, nothing is opened remotely: an SftpFile
     * is built locally from the converted attributes, which are null when there is no client.
     * Otherwise the file is opened remotely. Status errors go through translateStatus, and
     * anything else becomes an IOException.
     */
    public final byte[] openFile(String path, UnsignedInteger32 openFlags, SftpFileAttributes osAttributes) throws PermissionDeniedException, IOException {
        try {
            SftpFile file;
            if(subsystem == null) {
                file = new SftpFile(path, toSftpAttributes(osAttributes));
            } else if((openFlags.longValue() & 8L) == 8L) {
                file = new SftpFile(path, toSftpAttributes(osAttributes));
            } else {
                file = sftpClient.openFile(path);
            }
            // Handles are random UUID strings sent to the client as UTF-8 bytes. Decoded back, the
            // same string keys handles, streams, processStates and openFlags.
            String externalHandle = generateHandle();
            handles.put(externalHandle, file);
            this.openFlags.put(externalHandle, openFlags.longValue());
            return StringUtils.getUtf8Bytes(externalHandle);
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The platform attributes are ignored; only the path goes to the remote mkdir.
     */
    public final boolean makeDirectory(String path, SftpFileAttributes osAttributes) throws PermissionDeniedException, IOException {
        return mkdir(path, sftpClient);
    }

    /**
     * Static so other code can reuse it with its own client. It returns true on success, and every
     * failure is logged and thrown, so false never comes back.
     */
    public static final boolean mkdir(String path, SftpClient sftpClient) throws PermissionDeniedException, IOException {
        if(LOG.isFineEnabled()) {
            LOG.fine("SFTP_MKDIR", path);
        }
        try {
            sftpClient.mkdir(path);
            return true;
        } catch(SftpStatusException e) {
            LOG.warning("SFTP_PROXY_MKDIR_FAILED", path, e);
            throw translateStatus(e);
        } catch(Exception e) {
            LOG.warning("SFTP_PROXY_MKDIR_FAILED", path, e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Opens the directory remotely only to get its SftpFile; readDirectory later lists it by that
     * file's absolute path.
     */
    public final byte[] openDirectory(String path) throws PermissionDeniedException, IOException {
        try {
            SftpFile openDirectory = sftpClient.getSubsystemChannel().openDirectory(path);
            DirectoryHandle directoryHandle = new DirectoryHandle(openDirectory);
            String externalHandle = generateHandle();
            handles.put(externalHandle, directoryHandle);
            return StringUtils.getUtf8Bytes(externalHandle);
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public final void renameFile(String oldpath, String newpath) throws PermissionDeniedException, IOException {
        rename(oldpath, newpath, sftpClient);
    }

    /**
     * Shared static form; status errors are translated, e.g. status 3 becomes
     * PermissionDeniedException.
     */
    public static final void rename(String oldpath, String newpath, SftpClient sftpClient) throws PermissionDeniedException, IOException {
        try {
            if(LOG.isFineEnabled()) {
                LOG.fine("SFTP_RENAME", new String[]{oldpath, newpath});
            }
            sftpClient.rename(oldpath, newpath);
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public final void removeDirectory(String path) throws PermissionDeniedException, IOException {
        removeDirectoryUsing(path, sftpClient);
    }

    /**
     * This and removeFileUsing both reach the same rm call, so a directory and a file are removed
     * the same way.
     */
    public static final void removeDirectoryUsing(String path, SftpClient sftpClient) throws PermissionDeniedException, IOException {
        if(LOG.isFineEnabled()) {
            LOG.fine("SFTP_RMDIR", path);
        }
        deleteRecursively(path, sftpClient);
    }

    public final void removeFile(String path) throws PermissionDeniedException, IOException {
        removeFileUsing(path, sftpClient);
    }

    public static final void removeFileUsing(String path, SftpClient sftpClient) throws PermissionDeniedException, IOException {
        if(LOG.isFineEnabled()) {
            LOG.fine("SFTP_RM", path);
        }
        deleteRecursively(path, sftpClient);
    }

    /**
     * Calls rm with true as the second argument and false as the third; any status error is
     * translated, other failures become IOException.
     */
    private static final void deleteRecursively(String path, SftpClient sftpClient) throws PermissionDeniedException, IOException {
        try {
            int retries = 1;
            boolean recurse = false;
            sftpClient.rm(path, true, recurse);
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The arguments reach symlink in swapped order, newpath first. createSymbolicLink passes
     * linkpath as oldpath, so symlink receives targetpath and then linkpath.
     */
    public static final void createSymlink(String oldpath, String newpath, SftpClient sftpClient) throws IOException, PermissionDeniedException {
        if(LOG.isFineEnabled()) {
            LOG.fine("SFTP_SYMLINK", new String[]{oldpath, newpath});
        }
        try {
            sftpClient.symlink(newpath, oldpath);
        } catch(SftpStatusException e) {
            LOG.warning("SFTP_LN_FAILED", new String[]{oldpath, newpath}, e);
            throw translateStatus(e);
        } catch(Exception e) {
            LOG.warning("SFTP_LN_FAILED", new String[]{oldpath, newpath}, e);
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Lists the working directory, or the entries of pwd matching the glob, and joins their names
     * with single spaces, e.g. "a.txt b.txt". An empty listing gives an empty string, and status
     * and SSH errors propagate untranslated.
     */
    public static final String listNames(SftpClient sftpClient, String globber) throws SftpStatusException, SshException {
        SftpFile[] files;
        if(StringUtils.isEmpty((CharSequence) globber)) {
            files = sftpClient.ls(0);
        } else {
            files = sftpClient.ls(sftpClient.pwd(), globber, false, 0);
        }
        StringBuilder sb = new StringBuilder();
        for(SftpFile f : files) {
            if(sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(f.getFilename());
        }
        return sb.toString();
    }

    public final void createSymbolicLink(String linkpath, String targetpath) throws IOException, PermissionDeniedException {
        createSymlink(linkpath, targetpath, sftpClient);
    }

    /**
     * The first write on a handle builds a pipe: a pool thread consumes the 32 KiB
     * PipedInputStream through a 1 MiB BufferedPipeStream, while the PipedOutputStream is kept in
     * streams. Each later write first calls finishTransfer, so an error the background transfer
     * already recorded is sent to the client and thrown before more data goes in. Data enters the
     * pipe in call order.
     */
    public final void writeFile(byte[] fileHandle, UnsignedInteger64 offset, byte[] data, int off, int len) throws IOException {
        String internalHandle = generateHandle(fileHandle);
        OutputStream os = (OutputStream) streams.get(internalHandle);
        if(os == null) {
            PipedInputStream pis = new PipedInputStream(PIPE_BUFFER_SIZE);
            BufferedPipeStream bis = new BufferedPipeStream(pis, STREAM_BUFFER_SIZE);
            os = new PipedOutputStream(pis);
            if(processBacked) {
                startTransfer(internalHandle, bis, null, Command.PUT);
            } else {
                startUpload(internalHandle, bis);
            }
            streams.put(internalHandle, os);
        } else {
            finishTransfer(internalHandle);
        }
        // May block while the pipe holds 32 KiB of unread data, which holds the caller to the
        // transfer's pace.
        os.write(data, off, len);
    }

    /**
     * Serves reads from one forward-only pipe per handle, fed by a background download, and maps
     * SFTP offsets onto it. A forward seek skips and a backward seek resets to the mark. Returns 0
     * for a forward jump over MARK_LIMIT and -1 when skipping stops short.
     */
    public final int readFile(byte[] fileHandle, UnsignedInteger64 offset, byte[] data, int off, int length) throws IOException {
        int len;
        String internalHandle = generateHandle(fileHandle);
        BufferedPipeStream is = (BufferedPipeStream) streams.get(internalHandle);
        boolean reopen = false;
        if(is == null) {
            PipedOutputStream os = new PipedOutputStream();
            is = new BufferedPipeStream(new PipedInputStream(os, PIPE_BUFFER_SIZE), STREAM_BUFFER_SIZE);
            if(processBacked) {
                // Server mode: the command writes its response straight into os, which this read
                // drains.
                if(serverMode) {
                    startTransfer(internalHandle, null, os, Command.GET);
                } else {
                    // Two stages: the download task writes remote bytes into pis, and the command
                    // reads them as SFTP_GET_DATA and writes its result into os, which this read
                    // drains.
                    PipedInputStream pis = new PipedInputStream(PIPE_BUFFER_SIZE);
                    startDownload(internalHandle, new PipedOutputStream(pis));
                    startTransfer(internalHandle, new BufferedPipeStream(pis, STREAM_BUFFER_SIZE), os, Command.GET);
                }
            } else {
                // Direct mode: the download task writes the remote file straight into the pipe.
                startDownload(internalHandle, os);
            }
            streams.put(internalHandle, is);
        } else {
            // Later reads surface any error the background transfer has already recorded.
            finishTransfer(internalHandle);
        }
        long targetPos = offset.longValue();
        long currentPos = is.getBytesRead();
        long available = is.getWritten();
        // Example: with 32768 bytes read, a request at offset 98304 is 65536 ahead, under the
        // 1,048,576 limit, so the stream is marked if needed and 65536 bytes are skipped. A
        // request at 2,000,000 from position 0 exceeds the limit and gets 0.
        if(targetPos != currentPos) {
            if(targetPos > currentPos) {
                if((targetPos - currentPos) > MARK_LIMIT) {
                    if(LOG.isFinerEnabled()) {
                        LOG.warning("SFTP_MARK_LIMIT_EXCEEDED", new String[]{Integer.toString(MARK_LIMIT), Long.toString(targetPos), Long.toString(currentPos)});
                    }
                    return 0;
                }
                // The first forward seek sets a mark so a later backward request can reset to it.
                if(is.getMarkPosition() == -1) {
                    is.mark(MARK_LIMIT);
                }
                skipBytes(is, targetPos, currentPos);
                // Skipping stopped short, for instance because the data ended before the target,
                // so the read reports end of file.
                if(is.getBytesRead() != targetPos) {
                    return -1;
                }
            } else {
                // Backward request: return to the mark, then, if the written count is below the
                // target, skip forward again and re-mark after the read.
                is.reset();
                if(available < targetPos) {
                    skipBytes(is, targetPos, is.getBytesRead());
                    if(is.getBytesRead() != targetPos) {
                        return -1;
                    }
                    reopen = true;
                }
            }
        }
        int read = is.read(data, off, length);
        // One extra read when the first was short and the buffered count isn't exactly the
        // requested length; a second read giving -1 or 0 leaves the first count.
        if(read != -1 && read < length && is.getBufferedCount() != length && (len = is.read(data, off + read, length - read)) > 0) {
            read += len;
        }
        // Re-mark after reading at the written count or after a reset and skip, so the mark
        // follows the stream's current position.
        if(targetPos == available || reopen) {
            is.mark(MARK_LIMIT);
        }
        return read;
    }

    /**
     * Skips until nbytes are passed or a skip returns 0; callers compare getBytesRead with the
     * target to detect a short skip.
     */
    private void skipBytes(BufferedPipeStream is, long targetPos, long currentPos) throws IOException {
        long nbytes = targetPos - currentPos;
        long n = 0;
        while(n < nbytes) {
            long b = is.skip(nbytes - n);
            if(b == 0) {
                break;
            }
            n += b;
        }
    }

    /**
     * For an upload, flushing and closing the output end ends the stream for the transfer. The
     * caller then waits for SFTP_DONE, reports any recorded error on stderr, uploads from state
     * outside server mode, and pushes attributes. A download just closes its input end. Unknown
     * handles return silently, and an open SftpFile is closed even when a step fails.
     */
    public final void closeFile(byte[] fileHandle) throws IOException {
        String internalHandle = generateHandle(fileHandle);
        try {
            Object object = handles.get(internalHandle);
            // A file handle with no stream was opened but never read or written. When it was opened
            // for writing, an upload is started with an empty pipe so that the close below still
            // runs a transfer, one with no data.
            Long flags = openFlags.remove(internalHandle);
            if(streams.get(internalHandle) == null && object != null && flags != null && (flags & 2L) == 2L && !toSftpFile(object).isDirectory()) {
                PipedInputStream pis = new PipedInputStream(PIPE_BUFFER_SIZE);
                BufferedPipeStream bis = new BufferedPipeStream(pis, STREAM_BUFFER_SIZE);
                PipedOutputStream os = new PipedOutputStream(pis);
                startUpload(internalHandle, bis);
                streams.put(internalHandle, os);
            }
        } catch(SftpStatusException | SshException e) {
            e.printStackTrace();
        }
        Object handle = handles.remove(internalHandle);
        if(handle == null) {
            return;
        }
        Closeable closeable = streams.remove(internalHandle);
        SftpFile file = null;
        try {
            file = toSftpFile(handle);
            if(closeable instanceof OutputStream) {
                OutputStream stream = (OutputStream) closeable;
                Throwable t = null;
                // Flush, then close; if flush fails, a close failure is attached as suppressed so
                // it doesn't hide the first error.
                try {
                    stream.flush();
                } catch(Throwable throwable) {
                    t = throwable;
                    throw throwable;
                } finally {
                    if(stream != null) {
                        if(t != null) {
                            try {
                                stream.close();
                            } catch(Throwable throwable) {
                                t.addSuppressed(throwable);
                            }
                        } else {
                            stream.close();
                        }
                    }
                }
                ProcessState pipeState = processStates.remove(internalHandle);
                if(pipeState != null) {
                    // The wait inside awaitDone needs this monitor held; without it the call
                    // throws IllegalMonitorStateException.
                    synchronized(pipeState) {
                        awaitDone(pipeState);
                    }
                    try {
                        reportFailure(pipeState, channel);
                        // Outside server mode, once the command is done, the stream left under
                        // SFTP_DATA is uploaded to the remote path.
                        if(!serverMode && processBacked) {
                            uploadFromState(pipeState);
                        }
                    } catch(PermissionDeniedException pde) {
                        throw new IOException(pde.getMessage());
                    }
                }
                // Only with a remote client, since syncAttributes writes through it.
                if(sftpClient != null) {
                    syncAttributes(file);
                }
            } else if(closeable instanceof InputStream) {
                closeable.close();
            }
        } finally {
            // Runs even when the flush or the wait fails, so the file doesn't stay open after its
            // handle is removed.
            closeQuietly(file);
        }
    }

    /**
     * Failures go to sendError, which writes the message to stderr and throws; a permission error
     * is wrapped in IOException, so the close fails after the data was sent.
     */
    private void syncAttributes(SftpFile file) throws IOException {
        String absolutePath = file.getAbsolutePath();
        // Push the file's attributes to the remote file when an access time is set
        try {
            com.maverick.sftp.SftpFileAttributes attributes = file.getAttributes();
            if(attributes.getAccessedTime() != null) {
                setRemoteAttributes(absolutePath, attributes);
            }
        } catch(Exception e) {
            try {
                sendError(ResourceBundleWrapper.LOGGING.getString("SFTP_SET_ATTRIBUTES_FAILED", absolutePath), e);
            } catch(PermissionDeniedException pde) {
                throw new IOException(pde.getMessage(), pde);
            }
        }
    }

    /**
     * Takes the stream out of the state, so it can't be uploaded twice, and puts it to the path
     * buildState stored as sftpFileName, e.g. "/in/a.txt".
     */
    private void uploadFromState(ProcessState pipeState) throws IOException, PermissionDeniedException {
        Object stateValue = pipeState.removeState(ProcessStateKey.SFTP_DATA);
        InputStream is = (InputStream) stateValue;
        String path = pipeState.getAttributeAsString("sftpFileName");
        try {
            sftpClient.put(is, path);
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Loops until SFTP_DONE has a value. It waits on the state's monitor only while no value is
     * set and no error is recorded, and an interrupt just leads to a recheck. The caller must hold
     * pipeState's monitor.
     */
    private void awaitDone(ProcessState pipeState) {
        Object stateValue;
        while(true) {
            stateValue = pipeState.getStateValue(ProcessStateKey.SFTP_DONE);
            if((stateValue == null) && !pipeState.isErrorPhase()) {
                try {
                    pipeState.wait();
                } catch(InterruptedException e) {
                }
            }
            if(stateValue != null) {
                break;
            }
        }
    }

    /**
     * Closes every open SftpFile and every pipe end, ignoring close errors. The finally then quits
     * the subsystem and disconnects the SSH client even if cleanup threw, and errors there are
     * only logged.
     */
    public final void closeFilesystem() {
        try {
            for(Object handle : handles.values()) {
                closeQuietly(toSftpFile(handle));
            }
            handles.clear();
            for(Closeable c : streams.values()) {
                try {
                    c.close();
                } catch(IOException e) {
                }
            }
            streams.clear();
        } finally {
            try {
                if(subsystem != null) {
                    subsystem.quit();
                }
                if(sshClient != null) {
                    sshClient.disconnect();
                }
            } catch(Exception e) {
                LOG.warning("SFTP_PR_QUIT_ERROR", e);
            }
        }
    }

    /**
     * Every failure becomes FileNotFoundException, the only checked type declared here; status
     * errors carry the status text, and others keep their cause.
     */
    public final String getDefaultPath() throws FileNotFoundException {
        try {
            return sftpClient.getDefaultDirectory();
        } catch(SftpStatusException e) {
            try {
                throw translateStatus(e);
            } catch(PermissionDeniedException | IOException ioe) {
                throw new FileNotFoundException(SftpStatusException.getStatusText(e.getStatus()));
            }
        } catch(Exception e) {
            FileNotFoundException fne = new FileNotFoundException(e.getMessage());
            fne.initCause(e);
            throw fne;
        }
    }

    public void populateEvent(Event evt) {
    }

    /**
     * Other paths are resolved against the client's working directory without changing it. "."
     * just returns the current directory.
     */
    public final String getRealPath(String path) throws IOException {
        try {
            if(!".".equals(path)) {
                return sftpClient.getAbsolutePath(path);
            }
            return sftpClient.pwd();
        } catch(SftpStatusException e) {
            try {
                throw translateStatus(e);
            } catch(PermissionDeniedException pde) {
                throw new IOException(SftpStatusException.getStatusText(e.getStatus()));
            }
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public String getPathForHandle(byte[] handle) {
        return null;
    }

    /**
     * Stats the path on the remote server and converts the result; toNativeAttributes supplies
     * defaults for missing owner fields.
     */
    public final SftpFileAttributes getFileAttributes(String path) throws IOException, PermissionDeniedException {
        try {
            return toNativeAttributes(sftpClient.stat(path));
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * No remote call: the attributes come from the SftpFile held for the handle, as set at open or
     * by setFileAttributes on the handle. An unknown handle is logged and rejected.
     */
    public final SftpFileAttributes getFileAttributes(byte[] handle) throws IOException, InvalidHandleException, PermissionDeniedException {
        String internalHandle = generateHandle(handle);
        if(!handles.containsKey(internalHandle)) {
            LOG.warning("SFTP_PROXY_INVALID_HANDLE", internalHandle);
            throw new InvalidHandleException(ResourceBundleWrapper.LOGGING.getString("SFTP_PROXY_INVALID_HANDLE", internalHandle));
        }
        SftpFile file = toSftpFile(handles.get(internalHandle));
        try {
            return toNativeAttributes(file.getAttributes());
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Unwraps a stored handle value; anything that isn't an SftpFile is cast to DirectoryHandle.
     */
    public SftpFile toSftpFile(Object object) {
        SftpFile file;
        if(object instanceof SftpFile) {
            file = (SftpFile) object;
        } else {
            file = ((DirectoryHandle) object).getFile();
        }
        return file;
    }

    /**
     * Returns the whole listing in one batch and sets EOF, so the next call on the handle throws
     * EOFException, which ends the client's listing. Example: a directory with 3 entries gives 3
     * files on the first call and EOFException on the second.
     */
    public final com.maverick.sshd.SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException, IOException {
        String internalHandle = generateHandle(handle);
        if(!handles.containsKey(internalHandle)) {
            throw new InvalidHandleException(ResourceBundleWrapper.LOGGING.getString("SFTP_INVALID_HANDLE"));
        }
        DirectoryHandle handleFile = (DirectoryHandle) handles.get(internalHandle);
        if(handleFile.isEof()) {
            throw new EOFException(ResourceBundleWrapper.LOGGING.getString("SFTP_NO_MORE_FILES"));
        }
        handleFile.setEof(true);
        String path = handleFile.getFile().getAbsolutePath();
        try {
            SftpFile[] files = sftpClient.ls(path, 0);
            com.maverick.sshd.SftpFile[] nativeFiles = new com.maverick.sshd.SftpFile[files.length];
            for(int i = 0; i < files.length; ++i) {
                SftpFile src = files[i];
                nativeFiles[i] = new com.maverick.sshd.SftpFile(src.getFilename(), toNativeAttributes(src.getAttributes()));
            }
            return nativeFiles;
        } catch(SftpStatusException e) {
            try {
                throw translateStatus(e);
            } catch(PermissionDeniedException pde) {
                throw new IOException(SftpStatusException.getStatusText(e.getStatus()));
            }
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * True only when stat succeeds. A missing path gives false, other statuses are thrown as
     * IOException. False also comes back when some other exception is swallowed.
     */
    public final boolean fileExists(String path) throws IOException {
        boolean b = false;
        try {
            sftpClient.stat(path);
            b = true;
        } catch(SftpStatusException e) {
            try {
                throw translateStatus(e);
            } catch(FileNotFoundException fnfe) {
                return false;
            } catch(PermissionDeniedException pde) {
                throw new IOException(SftpStatusException.getStatusText(e.getStatus()));
            }
        } catch(Exception e) {
        }
        return b;
    }

    /**
     * Opens the link path to read its attributes and pairs them with the link's target name.
     */
    public final com.maverick.sshd.SftpFile readSymbolicLink(String link) throws IOException, PermissionDeniedException {
        try {
            SftpFile file = sftpClient.openFile(link);
            return new com.maverick.sshd.SftpFile(sftpClient.getSymbolicLinkTarget(link), toNativeAttributes(file.getAttributes()));
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public final void setFileAttributes(String path, SftpFileAttributes attributes) throws IOException {
        setRemoteAttributes(path, toSftpAttributes(attributes));
    }

    /**
     * Sets attributes at once on the remote path; any error, status ones included, becomes a plain
     * IOException.
     */
    private final void setRemoteAttributes(String path, com.maverick.sftp.SftpFileAttributes attributes) throws IOException {
        SftpSubsystemChannel subsystemChannel = sftpClient.getSubsystemChannel();
        try {
            subsystemChannel.setAttributes(path, attributes);
        } catch(Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Changes only the local record: the stored SftpFile is replaced by one with the new
     * attributes, or the old ones when conversion gives null. The remote file changes later, in
     * closeFile through syncAttributes, and only when an access time is set.
     */
    public final void setFileAttributes(byte[] handle, SftpFileAttributes attributes) throws PermissionDeniedException, IOException, InvalidHandleException {
        String internalHandle = generateHandle(handle);
        if(!handles.containsKey(internalHandle)) {
            throw new InvalidHandleException(ResourceBundleWrapper.LOGGING.getString("SFTP_PR_INVALID_HANDLE"));
        }
        Object object = handles.get(internalHandle);
        try {
            com.maverick.sftp.SftpFileAttributes newAttributes = toSftpAttributes(attributes);
            if(object instanceof SftpFile) {
                SftpFile file = (SftpFile) object;
                handles.put(internalHandle, new SftpFile(file.getAbsolutePath(), newAttributes != null ? newAttributes : file.getAttributes()));
            } else {
                DirectoryHandle directoryHandle = (DirectoryHandle) object;
                SftpFile file = directoryHandle.getFile();
                directoryHandle.setFile(new SftpFile(file.getAbsolutePath(), newAttributes != null ? newAttributes : file.getAttributes()));
            }
        } catch(SshException e) {
            throw new IOException(e.getMessage(), e);
        } catch(SftpStatusException e) {
            throw translateStatus(e);
        }
    }

    /**
     * A fresh random UUID string, 36 characters with hyphens, serves as the external handle.
     */
    private String generateHandle() {
        return UUID.randomUUID().toString();
    }

    /**
     * Decodes a client handle back to the key used by every map.
     */
    private String generateHandle(byte[] fileHandle) {
        return StringUtils.newStringUtf8(fileHandle);
    }

    /**
     * Reads owner and group fields by reflection, using "0" for uid and gid and null for names
     * when absent or empty. Times are set only when both are present, converted from milliseconds
     * to seconds, e.g. 1,500,000 ms becomes 1500. The JVM default charset is used.
     */
    static SftpFileAttributes toNativeAttributes(com.maverick.sftp.SftpFileAttributes clientAttributes) {
        SftpFileAttributes attributes = new SftpFileAttributes(Charset.defaultCharset().name());
        String uid = readStringField(clientAttributes, "uid", "0");
        String username = readStringField(clientAttributes, "username", null);
        attributes.setUID(new UnsignedInteger32(uid), username);
        String gid = readStringField(clientAttributes, "gid", "0");
        String group = readStringField(clientAttributes, "group", null);
        attributes.setGID(new UnsignedInteger32(gid), group);
        if(clientAttributes.hasSize()) {
            attributes.setSize(clientAttributes.getSize());
        }
        Date accessedDateTime = clientAttributes.getAccessedDateTime();
        Date modifiedDateTime = clientAttributes.getModifiedDateTime();
        if(accessedDateTime != null && modifiedDateTime != null) {
            attributes.setTimes(new UnsignedInteger64(TimeUnit.MILLISECONDS.toSeconds(accessedDateTime.getTime())), new UnsignedInteger64(TimeUnit.MILLISECONDS.toSeconds(modifiedDateTime.getTime())));
        }
        attributes.setPermissions(clientAttributes.getPermissions());
        return attributes;
    }

    /**
     * A missing or inaccessible field prints a stack trace; that case and an empty value both give
     * defaultValue.
     */
    private static String readStringField(com.maverick.sftp.SftpFileAttributes clientAttributes, String fieldName, String defaultValue) {
        String uid = defaultValue;
        try {
            Field username = clientAttributes.getClass().getDeclaredField(fieldName);
            username.setAccessible(true);
            uid = (String) username.get(clientAttributes);
        } catch(NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        if(StringUtils.isEmpty((CharSequence) uid)) {
            uid = defaultValue;
        }
        return uid;
    }

    /**
     * Returns null with no attributes or no remote client, since the result is tied to the
     * client's subsystem channel. UID, GID and size are copied only when present, and times only
     * as a pair, passed through in seconds.
     */
    com.maverick.sftp.SftpFileAttributes toSftpAttributes(SftpFileAttributes platformAttributes) {
        if(platformAttributes == null || sftpClient == null) {
            return null;
        }
        com.maverick.sftp.SftpFileAttributes attributes = new com.maverick.sftp.SftpFileAttributes(sftpClient.getSubsystemChannel(), 0);
        UnsignedInteger32 uid = platformAttributes.getUID();
        if(platformAttributes.hasUID()) {
            attributes.setUID(uid.toString());
        }
        UnsignedInteger32 gid = platformAttributes.getGID();
        if(platformAttributes.hasGID()) {
            attributes.setGID(gid.toString());
        }
        if(platformAttributes.hasSize()) {
            attributes.setSize(platformAttributes.getSize());
        }
        UnsignedInteger64 accessedTime = platformAttributes.getAccessedTime();
        UnsignedInteger64 modifiedTime = platformAttributes.getModifiedTime();
        if(accessedTime != null && modifiedTime != null) {
            attributes.setTimes(new UnsignedInteger64(accessedTime.longValue()), new UnsignedInteger64(modifiedTime.longValue()));
        }
        attributes.setPermissions(platformAttributes.getPermissions());
        return attributes;
    }

    /**
     * Statuses 2 and 9 are thrown as FileNotFoundException, 3 as PermissionDeniedException and 4
     * as IOException. Only other statuses are returned, so callers write throw translateStatus(e)
     * to cover both paths. The message is the status text.
     */
    private static IOException translateStatus(SftpStatusException ssex) throws IOException, PermissionDeniedException {
        int status = ssex.getStatus();
        String message = SftpStatusException.getStatusText(status);
        switch(status) {
            case 2:
            case 9: {
                throw new FileNotFoundException(message);
            }
            case 3: {
                throw new PermissionDeniedException(message);
            }
            case 4: {
                throw new IOException(message);
            }
            default: {
                return new IOException(message);
            }
        }
    }

    /**
     * Like toSftpFile, but gives null for an unknown handle instead of failing.
     */
    private SftpFile getFileForHandle(String internalHandle) {
        Object o = handles.get(internalHandle);
        SftpFile file = null;
        if(o instanceof SftpFile) {
            file = (SftpFile) o;
        } else if(o instanceof DirectoryHandle) {
            file = ((DirectoryHandle) o).getFile();
        }
        return file;
    }

    /**
     * Non-blocking: the command runs on the pool with the file as its only argument.
     */
    private void runCommand(Command command, Object[] args, ProcessState pipeState, Closeable c) {
        dispatchCommand(command, args, pipeState, subsystem, accessPolicy, c, false);
    }

    /**
     * Stores the command, its arguments and, when given, the FTP client in the state, then hands a
     * CommandRunner to the pool; an interrupt while submitting is ignored. With block set, the
     * caller waits on pipeState's monitor and rechecks isDone after each wakeup until the runner
     * finishes.
     */
    public static void dispatchCommand(Command command, Object[] args, ProcessState pipeState, FtpClient ftpClient, RequestReceiver processListener, Closeable c, boolean block) {
        pipeState.setAttribute("sftpCommand", command);
        pipeState.setAttribute("sftpCommandArgs", args);
        if(ftpClient != null) {
            pipeState.putState(ProcessStateKey.SFTP_CLIENT, ftpClient);
        }
        CommandRunner runnable = new CommandRunner(pipeState, processListener, c);
        try {
            threadPool.run(runnable);
        } catch(InterruptedException e) {
        }
        if(block) {
            synchronized(pipeState) {
                try {
                    while(!runnable.isDone()) {
                        pipeState.wait();
                    }
                } catch(InterruptedException e) {
                }
            }
        }
    }

    /**
     * Registers the state under the handle before the command starts, so a later read, write or
     * close can find it.
     */
    private void startTransfer(String internalHandle, InputStream is, OutputStream os, Command command) {
        SftpFile file = getFileForHandle(internalHandle);
        ProcessState pipeState = buildState(file, command, is, os);
        Closeable c = selectStream(command, is, os);
        processStates.put(internalHandle, pipeState);
        runCommand(command, new Object[]{file}, pipeState, c);
    }

    /**
     * Chooses the stream handed to the command runner: for PUT the pipe it reads; for GET the
     * output it writes in server mode, otherwise the input carrying the download.
     */
    private Closeable selectStream(Command command, InputStream is, OutputStream os) {
        switch(command) {
            case PUT: {
                return is;
            }
            case GET: {
                return serverMode ? os : is;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Each transfer gets a fresh state copied from the session's, so per-file attributes don't
     * reach the cached one. Example: "./in/a.txt" becomes "/in/a.txt", used as file name and
     * request URI, with the content type looked up for that path.
     */
    private ProcessState buildState(SftpFile file, Command command, InputStream is, OutputStream os) {
        ProcessState pipeState = copyState(ProcessStateCache.getProcessState(sessionId, accessPolicy));
        String path = stripDotSlash(file.getAbsolutePath());
        String contentType = ContentTypeUtils.MIME_TYPE_MAP.getContentType(path);
        pipeState.setAttribute("sftpFileName", (Object) path);
        pipeState.setContentType(contentType);
        pipeState.setRequestUri(path);
        switch(command) {
            // An upload goes through the pipeline as a POST whose body is the pipe's data.
            case PUT: {
                pipeState.putState(ProcessStateKey.SFTP_DATA, is);
                pipeState.setHttpMethod("POST");
                break;
            }
            // A download is a GET with an empty body, marked ready at once; SFTP_DATA is where the
            // result is written.
            case GET: {
                pipeState.putState(ProcessStateKey.SFTP_DATA, os);
                pipeState.setHttpMethod("GET");
                pipeState.setBodyBytes(new byte[0]);
                pipeState.setReady(true);
                // Outside server mode the downloaded data is handed over too, and the pipeline
                // processes it as a response.
                if(!serverMode) {
                    pipeState.putState(ProcessStateKey.SFTP_GET_DATA, is);
                    pipeState.setProcessAs(ProcessState.ProcessAs.RESPONSE);
                    break;
                }
                break;
            }
        }
        return pipeState;
    }

    /**
     * Copies only user, authentication flag, client host, status code and any cached SSH client.
     */
    private ProcessState copyState(ProcessState src) {
        ProcessState dest = new ProcessState();
        dest.setAccessUser(src.getAccessUser());
        dest.setAuthenticated(src.isAuthenticated());
        dest.setClientHost(src.getClientHost());
        dest.setStatusCode(src.getStatusCode());
        Object stateValue = src.getStateValue(ProcessStateKey.SSH_CLIENT);
        if(stateValue != null) {
            dest.putState(ProcessStateKey.SSH_CLIENT, stateValue);
        }
        return dest;
    }

    /**
     * Drops only the leading dot, e.g. "./x" becomes "/x"; other paths are returned unchanged.
     */
    private String stripDotSlash(String path) {
        if(path.startsWith("./")) {
            return path.substring(1);
        }
        return path;
    }

    /**
     * Picks the first non-empty of the SFTP_ERROR_MESSAGE value, the error state's reason, and a
     * generic bundle message.
     */
    private static String errorMessageOf(ProcessState pipeState) {
        String message = (String) pipeState.getStateValue(ProcessStateKey.SFTP_ERROR_MESSAGE);
        if(StringUtils.isEmpty((CharSequence) message)) {
            ErrorInfo errorInfo = pipeState.getErrorState();
            if(errorInfo != null) {
                message = errorInfo.getReason();
            }
            if(StringUtils.isEmpty((CharSequence) message)) {
                return ResourceBundleWrapper.LOGGING.getString("SFTP_PR_PROCESSING_ERROR");
            }
        }
        return message;
    }

    public void sendError(String message, Throwable t) throws IOException, PermissionDeniedException {
        sendErrorTo(message, t, channel);
    }

    /**
     * Always throws after writing the message and a newline to the client's stderr: the translated
     * status for an SftpStatusException, otherwise an IOException with the message.
     */
    public static void sendErrorTo(String message, Throwable t, SessionChannel channel) throws IOException, PermissionDeniedException {
        channel.sendStderrData(StringUtils.getUtf8Bytes(message));
        channel.sendStderrData(StringUtils.getUtf8Bytes("\n"));
        if(t instanceof SftpStatusException) {
            throw translateStatus((SftpStatusException) t);
        }
        throw new IOException(message);
    }

    /**
     * Submits to the shared pool; an interrupt while submitting is dropped.
     */
    private void runAsync(Runnable runnable) {
        try {
            threadPool.run(runnable);
        } catch(InterruptedException e) {
        }
    }

    /**
     * An authenticated session hands over its SSH client, removed from the state so this instance
     * alone owns and later disconnects it; otherwise a new connection is made. The SftpClient is
     * built only if the SSH client is authenticated. Status errors are thrown as IOException;
     * other failures are logged, written to stderr and close the channel without throwing.
     */
    private void connectClient(RemotePolicy clientConfig, ProcessState processState, SessionChannel channel) throws IOException {
        try {
            if(processState.isAuthenticated()) {
                this.sshClient = (SshClient) processState.removeState(ProcessStateKey.SSH_CLIENT);
            }
            if(sshClient == null) {
                sshClient = SftpClientFactory.connect(clientConfig, processState);
            }
            if(sshClient.isAuthenticated()) {
                sftpClient = new SftpClient(sshClient);
            }
        } catch(SftpStatusException e) {
            LOG.warning("SFTP_SUBS_FAILED_TO_CONNECT", new String[]{clientConfig.getRemoteServerIp(), Integer.toString(clientConfig.getRemoteServerPort())}, e);
            try {
                throw translateStatus(e);
            } catch(PermissionDeniedException pde) {
                throw new IOException(SftpStatusException.getStatusText(e.getStatus()));
            }
        } catch(Exception e) {
            LOG.warning("SFTP_SUBS_FAILED_TO_CONNECT", new String[]{clientConfig.getRemoteServerIp(), Integer.toString(clientConfig.getRemoteServerPort())}, e);
            String errMsg = e.getMessage();
            if(errMsg == null) {
                errMsg = "";
            }
            channel.sendStderrData(StringUtils.getUtf8Bytes(errMsg + "\n"));
            channel.close();
        }
    }

    /**
     * Direct upload: a transfer task reads the pipe and writes the remote file on a pool thread.
     */
    private final void startUpload(String internalHandle, InputStream is) {
        SftpFile file = getFileForHandle(internalHandle);
        ProcessState pipeState = buildState(file, Command.PUT, is, null);
        processStates.put(internalHandle, pipeState);
        SftpTransferTask task = new SftpTransferTask(sftpClient, sessionId, file, pipeState);
        task.wrapInputStream(is);
        runAsync(task);
    }

    /**
     * Direct download: a transfer task writes the remote file into the pipe on a pool thread.
     */
    private final void startDownload(String internalHandle, PipedOutputStream os) {
        SftpFile file = getFileForHandle(internalHandle);
        ProcessState pipeState = buildState(file, Command.GET, null, os);
        processStates.put(internalHandle, pipeState);
        SftpTransferTask task = new SftpTransferTask(sftpClient, sessionId, file, pipeState);
        task.wrapOutputStream(os);
        runAsync(task);
    }

    /**
     * Reports a recorded transfer error; on error the state is dropped, so closeFile won't then
     * wait for that transfer to finish.
     */
    private final void finishTransfer(String internalHandle) throws IOException {
        ProcessState pipeState = (ProcessState) processStates.get(internalHandle);
        if(pipeState != null) {
            boolean error = false;
            try {
                reportFailure(pipeState, channel);
            } catch(IOException ioe) {
                error = true;
                throw ioe;
            } finally {
                if(error) {
                    processStates.remove(internalHandle);
                }
            }
        }
    }

    /**
     * Under the state's monitor, a recorded error is sent to stderr and thrown as IOException;
     * with no error this does nothing.
     */
    public static final void reportFailure(ProcessState pipeState, SessionChannel channel) throws IOException {
        synchronized(pipeState) {
            if(pipeState.isErrorPhase()) {
                String message = errorMessageOf(pipeState);
                Throwable t = (Throwable) pipeState.getStateValue(ProcessStateKey.SFTP_EXCEPTION);
                try {
                    sendErrorTo(message, t, channel);
                } catch(PermissionDeniedException pde) {
                    throw new IOException(pde.getMessage(), pde);
                }
            }
        }
    }

    /**
     * Closes only an open file; a close failure is logged, not thrown.
     */
    private void closeQuietly(SftpFile file) {
        try {
            if(file != null && file.isOpen()) {
                file.close();
            }
        } catch(Exception e) {
            LOG.warning("SFTP_PR_FAILED_TO_CLOSE_FILE", file.getFilename(), e);
        }
    }

    @Override
    public void onBeginOperation(SessionChannel channel, SftpSubsystemOperation operation) {
    }

    /**
     * The end of INIT is where the remote connection is set up.
     */
    @Override
    public void onEndOperation(SessionChannel channel, SftpSubsystemOperation operation) {
        if(operation == SftpSubsystemOperation.INIT) {
            this.initialize(channel);
        }
    }
}
