package com.ralreza.server.listener.nfs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessListener;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.s3.S3MultipartListener;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter class that abstracts the access to the remote file system.
 */
public class RemoteFileAccess {

    /** The GMT identifier, as a {@link TimeZone} ID. */
    private static final String TIMEZONE_GMT = "GMT";

    /** The value for the Accept-Encoding header. */
    private static final String ACCEPT_ENCODING_VALUE = "gzip,deflate";

    /** The HTTP header to put the delimiter ("/"). */
    private static final String DELIMITER_PARAM = "delimiter";

    /** The HTTP header to put the next marker */
    private static final String MARKER_PARAM = "marker";

    /** The HTTP header to put the maximum number of keys returned */
    private static final String MAX_KEYS_PARAM = "max-keys";

    /** The HTTP header to put the prefix of the key */
    private static final String PREFIX_PARAM = "prefix";

    /** The path separator. */
    public static final String PATH_SEPARATOR = "/";

    /** The folder suffix used by the prefix implementation. */
    private static final String FOLDER_SUFFIX = '_' + "\u0024" + 'f';

    /** The pattern used to recognize HTTP dates. */
    private static final String DATE_FORMAT_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    /** The date format used to parse HTTP dates. */
    private static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);

    static {
        // SimpleDateFormat is not thread-safe, so every parse with this shared instance is
        // synchronized on it. The GMT zone matches the zone that HTTP date headers carry.
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIMEZONE_GMT));
    }

    /** The empty status that is stored in the cache, when a file is not found. */
    private static final ListingEntry EMPTY_STATUS = new ListingEntry(null, 0, 0);

    /** The logger for this class. */
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /** The listener context that contains shared state for the nested classes. */
    private final NfsListener context;

    /** The cache of file status objects. */
    private final ExpiringCache<String, ListingEntry> statusCache;

    /**
     * Factory method that creates the new {@link RemoteFileAccess} imeplementation, depending
     * on the currently active policy.
     *
     * @param context The listener context that contains shared state for the nested classes.
     * @return the remote file access instance
     */
    public static RemoteFileAccess create(NfsListener context) {
        RemoteFileAccess fileAccess;

        // Without a directory, without a remote policy, or when the named policy is not found, the
        // plain variant is used.
        if (isS3Policy(context)) {
            fileAccess = new PrefixFileAccess(context);
        } else {
            fileAccess = new PlainFileAccess(context);
        }

        return fileAccess;
    }

    /**
     * Constructs a new {@link RemoteFileAccess} instanc.
     *
     * @param context The listener context that contains shared state for the nested classes.
     */
    private RemoteFileAccess(NfsListener context) {
        this.context = context;
        // The cache comes from the context, so every access object on the same context shares
        // entries. All reads and writes lock the cache object itself.
        this.statusCache = context.getCache();
    }

    /**
     * Returns a suffix that should be appended to any flat path.
     *
     * @return a path suffix
     */
    protected String getSuffix() {
        return PATH_SEPARATOR;
    }

    /**
     * Writes a local file to the server, at the specified path.
     *
     * @param path The (flat) path of the file.
     * @param file The file to write to the remote file system.
     * @throws IOException if uploading the file failed
     * @see #createFolder(String, boolean)
     */
    public void putFile(String path, File file) throws IOException {
        // The length is taken from the local file when the upload starts and becomes the
        // Content-Length header.
        putObject(path, file, file.length());
    }

    /**
     * Creates a folder flat object at the specified path.
     *
     * @param path       The (flat) path of the folder
     * @param withSuffix set to <CODE>true</CODE> to append a suffix to the path
     * @throws java.io.IOException if the folder creation failed
     * @see #putFile(String, java.io.File)
     */
    public void createFolder(String path, boolean withSuffix) throws IOException {
        if (withSuffix) {
            path = appendSuffix(path);
        }

        // A folder is written as an empty object: the request carries no file and Content-Length
        // 0.
        putObject(path, null, 0);
    }

    /**
     * Writes the specified file to the specified path on the remote server.
     *
     * @param path   The remote file path.
     * @param file   The local file to upload.
     * @param length The file length, as specified in the header.
     * @throws IOException if the copy failed
     */
    private void putObject(String path, File file, long length) throws IOException {
        ProcessState state = new ProcessState();

        state.addRequestHeader("Content-Length", Long.toString(length));
        state.setContentTypeHeader("application/octet-stream");
        state.putState(ProcessStateKey.NFS_REQUEST, file);

        // The HTTP method is set by exportState, so the headers set above must be in place before
        // this call.
        exportState("PUT", path, state);
        // The response funnel is released before the outcome is checked, so the connection is
        // freed even when this method throws.
        closeFunnel(state);

        // Invalidate the cached status of the written path.
        synchronized (statusCache) {
            // The entry is removed before the failure check, so a failed write never leaves an old
            // status behind.
            statusCache.remove(path);
        }

        if (isFailed(state)) {
            throwIoException("NFS_WRITE_FAILED", path);
        }
    }

    /**
     * Appends the fixed suffix to the specified path.
     *
     * @param path The (flat) path (may start with a path separator).
     * @return the path with the suffix included
     */
    protected String appendSuffix(String path) {
        return path + getSuffix();
    }

    /**
     * Tests whether the specified path is a folder path.
     *
     * @param path The (flat) path to verify.
     * @return <CODE>true</CODE> if the path is a folder path;<br/><CODE>false</CODE> otherwise
     */
    public boolean isFolderPath(String path) {
        // For the plain variant the suffix is "/", so both tests are the same. For the prefix
        // variant a path counts as a folder with either ending.
        return path.endsWith(getSuffix()) || path.endsWith(PATH_SEPARATOR);
    }

    /**
     * Strips a fixed suffix, if any is present.
     *
     * @param path The (flat) path (may start with a path separator).
     * @return the path with the suffix stripped
     */
    public String stripSuffix(String path) {
        String suffix = getSuffix();
        int length;

        String strippedPath = path;
        length = strippedPath.length();

        // The suffix is tested first. In the plain variant, "/a/b/" becomes "/a/b". In the prefix
        // variant, "/a/b" followed by FOLDER_SUFFIX becomes "/a/b", and a trailing "/" is also
        // removed.
        if (strippedPath.endsWith(suffix)) {
            strippedPath = strippedPath.substring(0, length - suffix.length());
        } else if (strippedPath.endsWith("/")) {
            strippedPath = strippedPath.substring(0, length - 1);
        }

        return strippedPath;
    }

    /**
     * Returns the file status of the object with the specified path.  The specified path
     * may be a folder object path, depending on the 'withSuffix' argument. If so, it will
     * be converted by adding a suffix.
     *
     * @param path       The (flat) path to verify.
     * @param withSuffix <CODE>true</CODE> if the path is a folder path of <CODE>false</CODE> otherwise.
     * @return the file status, or <CODE>null</CODE> if no file or folder with this path exists
     * @throws IOException if an I/O error occurs
     */
    public ListingEntry getFileStatus(String path, boolean withSuffix) throws IOException {
        if (withSuffix) {
            // The cache key is the suffixed path, so file and folder lookups of one name are
            // cached apart.
            path = appendSuffix(path);
        }

        ListingEntry status;

        synchronized (statusCache) {
            status = statusCache.get(path);
        }

        if (status == null) {
            // Fetch the remote status.
            status = fetchStatus(path, withSuffix);
            // A miss is cached as the EMPTY_STATUS sentinel. Repeated lookups of a missing path
            // then do not reach the server until the entry expires or is removed.
            ListingEntry emptyStatus = status;

            if (emptyStatus == null) {
                emptyStatus = EMPTY_STATUS;
            }

            try {
                synchronized (statusCache) {
                    // Under memory pressure the value is simply not cached; the fetched status is
                    // still returned.
                    statusCache.put(path, emptyStatus);
                }
            } catch (LowMemoryException lme) {
                // This is OK, we simply won't cache the value.
            }
        } else {
            if (LOG.isFineEnabled()) {
                LOG.fine("NFS_FILE_STATUS_FROM_CACHE", path);
            }

            // The sentinel is compared by identity and turned back into null, so callers never see
            // it.
            if (status == EMPTY_STATUS) {
                status = null;
            }
        }

        return status;
    }

    /**
     * Fetches the object status from the remote server.
     *
     * @param path       The object path.
     * @param withSuffix <CODE>true</CODE> if the path is a folder path of <CODE>false</CODE> otherwise.
     * @return the file status, or <CODE>null</CODE> if no file or folder with this path exists
     * @throws IOException if the call fails (temporarily)
     */
    private ListingEntry fetchStatus(String path, boolean withSuffix) throws IOException {
        ProcessState state = new ProcessState();

        ListingEntry entry = null;

        // A HEAD request. Only the response headers are used, so the funnel is closed at once.
        prepareRequest("HEAD", path, state);
        closeFunnel(state);

        MultiMap headers = state.getResponseHeaders();

        // An error state always throws, whatever the status.
        if (state.getErrorState() != null) {
            throwIoException("NFS_STATUS_FAILED", path);
        } else if (isFailed(state) && state.getContentLength() != 404) {
            throwIoException("NFS_STATUS_FAILED", path);
        } else if (!isFailed(state)) {
            if (headers != null) {
                String contentLengthValue = headers.get("Content-Length");
                long contentLength = HttpUtil.parseLongOrDefault(contentLengthValue);

                // A folder object without a usable length is treated as empty. A negative length
                // on a file path leaves the entry null.
                if (contentLength < 0 && withSuffix) {
                    // A folder path without a content length is treated as empty.
                    contentLength = 0;
                }

                if (contentLength >= 0) {
                    String lastModified = headers.get("Last-Modified");

                    // Parse as Standard date header.
                    long modificationTime = System.currentTimeMillis();

                    // A missing or unparsable Last-Modified header falls back to the current time.
                    if (!StringUtils.isEmpty(lastModified)) {
                        try {
                            synchronized (HTTP_DATE_FORMAT) {
                                Date date = HTTP_DATE_FORMAT.parse(lastModified);

                                modificationTime = date.getTime();
                            }
                        } catch (ParseException exc) {
                        }
                    }

                    // The entry keeps the suffixed path that was requested, not the path the
                    // caller passed in.
                    entry = new ListingEntry(path, contentLength, modificationTime);
                }
            }
        }

        return entry;
    }

    /**
     * Reads the specified file from the remove server.  The caller <EM>must</EM>
     * close the data funnel to make ensure that the connection may be released
     * properly.
     *
     * @param path The (flat) path of the file.
     * @return the data funnel used to read the file data
     * @throws java.io.IOException if the operation fails (temporarily)
     */
    public DataFunnel openForRead(String path) throws IOException {
        ProcessState state = new ProcessState();

        // On success, the caller owns the returned funnel and must close it.
        prepareRequest("GET", path, state);

        // Get the data funnel.
        DataFunnel funnel = responseFunnel(state);

        // The funnel is released here before throwing, because the caller never receives it.
        if (funnel == null || isFailed(state)) {
            // Close the response funnel.
            closeFunnel(state);

            throwIoException("NFS_READ_FAILED", path);
        }

        return funnel;
    }

    /**
     * Returns the data funnel that contains (after the request has completed) the
     * direct answer from the remote server.
     *
     * @param state The process state object that gathers all information for this request.
     * @return the direct response funnel
     */
    private static DataFunnel responseFunnel(ProcessState state) {
        return (DataFunnel) state.getStateValue(ProcessStateKey.NFS_RESPONSE);
    }

    /**
     * Lists the objects that have the specified prefix, starting at the specified
     * marker.  The method returns a single page of entries.  If 'prefixQuestion' is
     * 'true', no delimiter is passed on; otherwise the path separator is used as the
     * delimiter.
     *
     * @param prefix            The (flat) path prefix to list.
     * @param maxKeys           The maximum number of keys to return.
     * @param marker            The name of the marker object, to start listing after.
     * @param prefixQuestion set to <CODE>true</CODE> to list without a delimiter, or <CODE>false</CODE> to use the path separator as the delimiter
     * @return the listing results
     * @throws java.io.IOException if a problem occuring while contacting the remote server
     */
    public ListingPage list(String prefix, int maxKeys, String marker, boolean prefixQuestion) throws IOException {
        String delimiter;

        if (prefixQuestion) {
            // A null delimiter is passed on. The prefix variant ignores this argument and always
            // sends "/".
            delimiter = null;
        } else {
            delimiter = PATH_SEPARATOR;
        }

        return listObjects(prefix, delimiter, maxKeys, marker);
    }

    /**
     * Lists the objects that have the specified prefix, starting at the specified
     * marker.  The method returns a single page of entries.  The delimiter is not
     * used by the prefix variant.
     *
     * @param prefix    The (flat) path prefix to list.
     * @param delimiter The delimiter (typically a '/', or <CODE>null</CODE>.
     * @param maxKeys   The maximum number of keys to return.
     * @param marker    The name of the marker object, to start listing after.
     * @return the listing results
     * @throws java.io.IOException if a problem occuring while contacting the remote server
     */
    protected ListingPage listObjects(String prefix, String delimiter, int maxKeys, String marker) throws IOException {
        // An empty prefix and "/" are the root and are never checked for existence.
        if (prefix.length() > 0 && !prefix.equals(PATH_SEPARATOR)) {
            // Check the existence of the folder object.  Otherwise, return an
            // empty list.
            ListingEntry status = getFileStatus(prefix, true);

            if (status == null) {
                throw NfsFileSystem.notFound(prefix);
            }
        }

        // This variant always returns an empty page with no next marker, even when the folder
        // exists.
        return new ListingPage(prefix, null, new ListingEntry[0]);
    }

    /**
     * Attempts to delete the specified remote object.
     *
     * @param path       The (flat) path to delete.
     * @param withSuffix <CODE>true</CODE> if the path is a folder path of <CODE>false</CODE> otherwise.
     * @throws java.io.IOException if a problem occuring while contacting the remote server
     */
    public void delete(String path, boolean withSuffix) throws IOException {
        ProcessState state = new ProcessState();

        if (withSuffix) {
            path = appendSuffix(path);
        }

        prepareRequest("DELETE", path, state);
        closeFunnel(state);

        // Invalidate the cached status of the deleted path.
        synchronized (statusCache) {
            statusCache.remove(path);
        }

        // The cache is already cleared at this point, so a failed delete does not leave a stale
        // status.
        if (isFailed(state)) {
            throwIoException("NFS_DELETE_FAILED", path);
        }
    }

    /**
     * Attempts to copy the object named 'source' to the object named 'target'.
     *
     * @param source The (flat) source path.
     * @param target The (flat) target path.
     * @throws java.io.IOException if the operation failed
     */
    public void rename(String source, String target) throws IOException {
        try {
            // Only the target's cached status is dropped; the source entry stays. The base
            // copyObject always throws, so only the prefix variant can rename.
            copyObject(source, target);
        } finally {
            // Make sure the target status is fetched from remote again,
            // in all outcomes.
            synchronized (statusCache) {
                statusCache.remove(target);
            }
        }
    }

    /**
     * Attempts to copy the object named 'source' to the object named 'target'.
     *
     * @param source The (flat) source path.
     * @param target The (flat) target path.
     * @throws java.io.IOException if the operation failed
     */
    protected void copyObject(String source, String target) throws IOException {
        // Bail out.
        throw new IOException();
    }

    /**
     * Tests whether the currently active policy targets an S3-compatible server.
     *
     * @param context The listener context
     * @return <CODE>true</CODE> if the current policy targets S3,<br/><CODE>false</CODE> otherwise
     */
    private static boolean isS3Policy(NfsListener context) {
        FSVirtualDirectoryNode directory = context.getVirtualDirectory();

        AbstractRemotePolicy policy = null;
        boolean s3Policy = false;
        CommunicationManager manager;

        manager = CommunicationManager.getInstance();

        // A policy that is named but not found is treated like no policy.
        if (directory != null && directory.isUseRemotePolicy()) {
            String policyName;

            policyName = directory.getRemotePolicy();

            try {
                policy = manager.requirePolicyOfType(policyName, AbstractRemotePolicy.class);
            } catch (PolicyNotFoundException exc) {
                // No remote policy with this name.
            }
        }

        if (policy instanceof S3RemotePolicy) {
            s3Policy = true;
        } else if (policy instanceof GroupRemotePolicy) {
            Protocol protocolType = ((GroupRemotePolicy) policy).getProtocolType();

            // A group policy counts as S3 only when its protocol is S3.
            s3Policy = protocolType == Protocol.S3;
        }

        return s3Policy;
    }

    /**
     * Tests whether the remote path associated to the remote policy is empty.
     *
     * @param context The listener context
     * @return <CODE>true</CODE> if the remote path is empty (or the root path),<br/><CODE>false</CODE> otherwise
     */
    private static boolean isRootPath(NfsListener context) {
        FSVirtualDirectoryNode directory = context.getVirtualDirectory();
        boolean emptyPath = false;

        if (directory != null) {
            String remotePath = directory.getRemotePath();

            // An empty remote path or "/" means the listener sits at the account root, where
            // top-level names are buckets.
            emptyPath = remotePath.isEmpty() || remotePath.equals(PATH_SEPARATOR);
        }

        return emptyPath;
    }

    /**
     * Returns the remote path associated to this listener, based on the policy assigned to it.
     * The path is <CODE>null</CODE> if there is no directory or it does not use a remote policy.
     *
     * @return the remote path associated to this policy
     */
    protected String getRemotePath() {
        FSVirtualDirectoryNode directory = context.getVirtualDirectory();
        String remotePath = null;

        if (directory != null && directory.isUseRemotePolicy()) {
            // The result is null unless the directory uses a remote policy. copyObject puts this
            // value in front of the source path.
            remotePath = directory.getRemotePath();
        }

        return remotePath;
    }

    /**
     * Prepares the specified request for export to a host and exports it.  The request
     * is marked as ready for processing.
     *
     * @param method     The HTTP method to use.
     * @param path       The path to export to.
     * @param state      The process state object that gathers all information for this request.
     */
    protected void prepareRequest(String method, String path, ProcessState state) {
        // The request is marked ready with a zero timestamp before export.
        state.setReady(true);
        state.setTimestamp(0);

        exportState(method, path, state);
    }

    /**
     * Exports the request specified in the process state to the remote server,
     * and fill the state response when done.
     *
     * @param method The HTTP method to use
     * @param path   The path to export to
     * @param state  The process state object that gathers all information for this request
     */
    private void exportState(String method, String path, ProcessState state) {
        // All requests go through one shared processor instance.
        RequestProcessor exporter = MultipartExportGuard.getInstance();

        // The URI and the servlet path both receive the same encoded path.
        state.setRequestUri(encodePath(path));
        state.setServletPath(encodePath(path));
        state.addRequestHeader("Accept-Encoding", ACCEPT_ENCODING_VALUE);
        state.setHttpMethod(method);
        exporter.process(context, state);
    }

    /**
     * Encodes the specified path for inclusion in the request URI and servlet
     * path.
     *
     * @param path the path to encode
     * @return the encoded path
     */
    private static String encodePath(String path) {
        String pathCopy = path;

        // Encode the URI, because the server will decode it.
        try {
            // The multi-argument URI constructor quotes illegal path characters, so "/a b" becomes
            // "/a%20b". A path that does not start with "/" raises URISyntaxException and is sent
            // unencoded.
            pathCopy = new URI("http", "localhost", path, null).getRawPath();
        } catch (URISyntaxException exc) {
            // Keep the unencoded path.
        }

        return pathCopy;
    }

    /**
     * Closes the data funnel that contains the direct answer to the
     * request, if such a funnel is found in the specified process state object.
     *
     * @param state The process state object that gathers all information for this request.
     */
    private static void closeFunnel(ProcessState state) {
        DataFunnel funnel = responseFunnel(state);

        // A state without a response funnel is allowed; nothing is released then.
        if (funnel != null) {
            funnel.clearContent();
        }
    }

    /**
     * Tests whether the specified process state contains a failed status code.
     *
     * @param state The process state object that gathers all information for this request.
     * @return <CODE>true</CODE> if the status code indicates failure;<br/><CODE>false</CODE> otherwise
     */
    private static boolean isFailed(ProcessState state) {
        // An error phase, or a status code of 300 or above, is a failure.
        return state.isErrorPhase() || state.getHttpStatus() >= 300;
    }

    /**
     * Throws an exception with the specified message. The exception is logged
     * if fine logging is enabled.
     *
     * @param key  the message key
     * @param path the original path
     * @throws java.io.IOException always thrown
     */
    private static void throwIoException(String key, String path) throws IOException {
        if (LOG.isFineEnabled()) {
            LOG.fine(key, path);
        }

        // This method always throws. Callers rely on this to stop before they touch a null or
        // failed funnel.
        throw new IOException(ResourceBundleWrapper.LOGGING.getString(key, path));
    }

    /**
     * Throws an exception with the specified message. The exception is logged
     * if fine logging is enabled.
     *
     * @param key  the message key
     * @param args the message arguments, in the correct order
     * @throws java.io.IOException always thrown
     */
    private static void throwFormattedIoException(String key, Object[] args) throws IOException {
        if (LOG.isFineEnabled()) {
            LOG.fine(key, args);
        }

        throw new IOException(ResourceBundleWrapper.LOGGING.getString(key, args));
    }

    /**
     * Throws an exception with a listing related message.  The message is logged
     * as a warning, because a cause exception is available.
     *
     * @param path  the listed path
     * @param cause the cause of the problem
     * @throws java.io.IOException always thrown
     */
    private static void throwListFailed(String path, Exception cause) throws IOException {
        if (LOG.isFineEnabled()) {
            LOG.warning("NFS_LIST_FAILED", path, cause);
        }

        throw new IOException(ResourceBundleWrapper.LOGGING.getString("NFS_LIST_FAILED", path), cause);
    }

    /**
     * Returns a new XML response parser.
     *
     * @return a new response parser
     */
    private static XmlResponsesSaxParser xmlParser() {
        return S3MultipartListener.newXmlParser();
    }

    /**
     * Subclass of {@link RequestProcessor} that skips the inherited handling while the
     * multipart state of a request is "uninitialized".
     */
    private static final class MultipartExportGuard extends RequestProcessor {

        /** The instance of this processor. */
        private static RequestProcessor instance;

        /**
         * Returns the shared request processor, creating it on first use.
         *
         * @return the request processor
         */
        public static synchronized RequestProcessor getInstance() {
            // The instance is created lazily. Both the check and the creation run under the class
            // lock, so only one instance is ever made.
            if (instance == null) {
                instance = new MultipartExportGuard();
            }

            return instance;
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, nothing is done while the multipart state is "uninitialized".
         */
        @Override
        public void logRemoteExchange(ProcessListener listener, ProcessState state, DataFunnel remoteFunnel) throws DataFunnelExportException {
            // A state without the multipart value is not equal to "uninitialized", so it is still
            // logged.
            if (!"uninitialized".equals(state.getStateValue(ProcessStateKey.S3_MULTIPART))) {
                super.logRemoteExchange(listener, state, remoteFunnel);
            }
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, nothing is done while the multipart state is "uninitialized".
         */
        @Override
        protected void logClientResponse(ProcessState state, DataFunnel funnel) throws DataFunnelExportException {
            if (!"uninitialized".equals(state.getStateValue(ProcessStateKey.S3_MULTIPART))) {
                super.logClientResponse(state, funnel);
            }
        }
    }

    /**
     * {@link RemoteFileAccess} implementation that implements folders using S3 conventions.
     * <p>
     * Object paths are appended with a suffix, with the notable exception of objects at the top level.
     */
    private static final class PrefixFileAccess extends RemoteFileAccess {

        private boolean listingEnabled;

        /**
         * Constructs a new prefix-based file access object.
         *
         * @param context The listener context that contains shared state for the nested classes.
         */
        private PrefixFileAccess(NfsListener context) {
            super(context);

            // This is fixed at construction. A later change to the directory's remote path does
            // not change the behavior of this instance.
            listingEnabled = isRootPath(context);
        }

        /**
         * Always returns [FOLDER_SUFFIX] for the prefix implementation.
         *
         * @return [FOLDER_SUFFIX]
         */
        @Override
        protected String getSuffix() {
            return FOLDER_SUFFIX;
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, the suffix will be appended unless the path refers to an
         * object at the top level (having a single slash in the object name).
         */
        @Override
        protected String appendSuffix(String path) {
            String appendedPath;

            // Top-level names at the account root are buckets and keep their plain name, e.g.
            // "/b". A deeper path such as "/b/d" gets FOLDER_SUFFIX.
            if (isTopLevelFile(path)) {
                appendedPath = path;
            } else {
                appendedPath = super.appendSuffix(path);
            }

            return appendedPath;
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, it is not possible to write files to the root path.
         */
        @Override
        public void putFile(String path, File file) throws IOException {
            // Top-level names are buckets, not objects, so a file cannot be written there.
            if (isTopLevelFile(path)) {
                throwIoException("NFS_WRITE_FAILED", path);
            }

            super.putFile(path, file);
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, it is not possible to write files to the root path.
         */
        @Override
        public void createFolder(String path, boolean withSuffix) throws IOException {
            // With a suffix, a top-level path stays unchanged, so the folder object is written at
            // the bucket path itself.
            if (!withSuffix && isTopLevelFile(path)) {
                throwIoException("NFS_WRITE_FAILED", path);
            }

            super.createFolder(path, withSuffix);
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, files at the root path cannot be read.
         */
        @Override
        public DataFunnel openForRead(String path) throws IOException {
            // A top-level name is a bucket, so there is no object to read.
            if (isTopLevelFile(path)) {
                throwIoException("NFS_READ_FAILED", path);
            }

            return super.openForRead(path);
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, objects can be listed using a delimiter ("/").
         */
        @Override
        protected ListingPage listObjects(String prefix, String delimiter, int maxKeys, String marker) throws IOException {
            ProcessState state = new ProcessState();
            String originalPrefix = prefix;
            String remotePath = PATH_SEPARATOR;
            String bucketName;
            boolean listBuckets;

            // Example at the account root: "/b/d" becomes "b/d/", then bucket "b", prefix "d/" and
            // request path "/b". Both "" and "/" reduce to "", which lists the buckets.
            if (!prefix.endsWith(PATH_SEPARATOR)) {
                // Make sure the prefix ends with a slash.
                prefix = prefix + PATH_SEPARATOR;
            }

            listBuckets = false;

            if (prefix.startsWith(PATH_SEPARATOR)) {
                prefix = prefix.substring(1);
            }

            if (listingEnabled) {
                if (prefix.length() == 0) {
                    // The root lists the buckets.
                    listBuckets = true;
                } else {
                    int index;

                    // The prefix always ends with "/" here, so the index is found and the bucket
                    // name runs up to the first separator.
                    index = prefix.indexOf(PATH_SEPARATOR);
                    bucketName = prefix.substring(0, index);
                    prefix = prefix.substring(index + 1);
                    remotePath = remotePath + bucketName;
                }
            }

            if (prefix.length() > 0) {
                state.addHeaderValue(PREFIX_PARAM, prefix);
            }

            // A bucket listing is never paged, so the marker, delimiter and max-keys parameters
            // are left out.
            if (marker != null && !listBuckets) {
                state.addHeaderValue(MARKER_PARAM, marker);
            }

            if (!listBuckets) {
                // The delimiter is always "/", whatever the caller passed.
                state.addHeaderValue(DELIMITER_PARAM, PATH_SEPARATOR);
                state.addHeaderValue(MAX_KEYS_PARAM, Integer.toString(maxKeys));
            }

            prepareRequest("GET", remotePath, state);

            // Get the data funnel.
            DataFunnel funnel = responseFunnel(state);
            XmlResponsesSaxParser.ListBucketHandler handler = null;
            XmlResponsesSaxParser.ListAllMyBucketsHandler accountHandler = null;

            // throwIoException always throws, so the funnel is not null past this check.
            if (funnel == null || isFailed(state)) {
                closeFunnel(state);
                throwIoException("NFS_LIST_FAILED", originalPrefix);
            }

            try {
                // The stream is closed first, then the funnel is cleared in finally, on every
                // path.
                try (InputStream stream = funnel.getStream()) {
                    XmlResponsesSaxParser parser;

                    parser = xmlParser();

                    if (listBuckets) {
                        accountHandler = parser.parseListMyBucketsResponse(stream);
                    } else {
                        handler = parser.parseListBucketObjectsResponse(stream, false);
                    }
                } catch (AmazonClientException exc) {
                    throwListFailed(originalPrefix, exc);
                }
            } catch (DataFunnelExportException exc) {
                throw new IOException(exc);
            } finally {
                // Close the response funnel.
                funnel.clearContent();
            }

            String nextMarker = null;
            ArrayList<ListingEntry> entries;

            // Exactly one of the two handlers is set, matching listBuckets.
            if (listBuckets) {
                List<Bucket> buckets;

                buckets = accountHandler.getBuckets();

                entries = new ArrayList<>(buckets.size());

                for (Bucket bucket : buckets) {
                    // Use the suffix to indicate that this is a folder.
                    String path = bucket.getName() + getSuffix();
                    // A bucket's creation date stands in for its modification time, and its size
                    // is 0.
                    long modified = bucket.getCreationDate().getTime();

                    // Entries always start with "/", matching the flat paths used elsewhere.
                    if (!path.startsWith(PATH_SEPARATOR)) {
                        path = PATH_SEPARATOR + path;
                    }

                    entries.add(new ListingEntry(path, 0, modified));
                }
            } else {
                ObjectListing listing = handler.getObjectListing();
                List<S3ObjectSummary> objects;

                objects = listing.getObjectSummaries();

                entries = new ArrayList<>(objects.size());
                // This is null when the server returns no next marker.
                nextMarker = listing.getNextMarker();

                for (S3ObjectSummary summary : objects) {
                    String path = summary.getKey();
                    long size = summary.getSize();
                    long modified = summary.getLastModified().getTime();

                    // Skip the entry of the listed prefix itself.
                    if (!path.equals(prefix)) {
                        // Keys are compared with the prefix before the leading "/" is added,
                        // because the prefix has no leading "/" at this point.
                        if (!path.startsWith(PATH_SEPARATOR)) {
                            path = PATH_SEPARATOR + path;
                        }

                        entries.add(new ListingEntry(path, size, modified));
                    }
                }
            }

            // The page carries the reduced prefix: no leading "/", no bucket name, and a trailing
            // "/".
            return new ListingPage(prefix, nextMarker, entries.toArray(new ListingEntry[0]));
        }

        /**
         * {@inheritDoc}
         * <p>
         * In this implementation, files at the root path cannot be deleted without a suffix.
         */
        @Override
        public void delete(String path, boolean withSuffix) throws IOException {
            // With a suffix, a top-level path stays unchanged, so this deletes the bucket-level
            // object.
            if (!withSuffix && isTopLevelFile(path)) {
                throwIoException("NFS_DELETE_FAILED", path);
            }

            super.delete(path, withSuffix);
        }

        /**
         * {@inheritDoc}
         *
         * @see #copyObject(String, String)
         */
        @Override
        protected void copyObject(String source, String target) throws IOException {
            ProcessState state = new ProcessState();

            // The copy source is the remote path followed by the encoded source path.
            state.addRequestHeader("x-amz-copy-source", getRemotePath() + encodePath(source));

            // The PUT target is the destination path. The source travels in the copy-source
            // header.
            prepareRequest("PUT", target, state);

            // Get the data funnel.
            DataFunnel funnel = responseFunnel(state);
            XmlResponsesSaxParser.CopyObjectResultHandler handler = null;

            // copyFailed always throws, so the funnel is not null past this check.
            if (funnel == null || isFailed(state)) {
                // Close the response funnel.
                closeFunnel(state);
                copyFailed(source, target);
            }

            try {
                try (InputStream stream = funnel.getStream()) {
                    handler = xmlParser().parseCopyObjectResponse(stream);
                } catch (AmazonClientException exc) {
                    copyFailed(source, target);
                }
            } catch (DataFunnelExportException exc) {
                throw new IOException(exc);
            } finally {
                // Close the response funnel.
                funnel.clearContent();
            }

            String errorCode;

            // The handler is set here, because a parse failure has already thrown. The copy result
            // can report an error in the body even when the status is a success, so the error code
            // is checked after parsing.
            errorCode = handler.getErrorCode();

            if (errorCode != null) {
                throwFormattedIoException("NFS_COPY_ERROR", new Object[]{source, target, errorCode, handler.getErrorMessage()});
            }
        }

        private static void copyFailed(String source, String target) throws IOException {
            throwFormattedIoException("NFS_COPY_FAILED", new Object[]{source, target});
        }

        /**
         * Returns <CODE>true</CODE> if the specified path refers to a file at the top level.
         *
         * @param path a path
         * @return <CODE>true</CODE> if the path is top-level file,<br/><CODE>false</CODE> otherwise
         */
        private boolean isTopLevelFile(String path) {
            // This applies only when the listener is at the account root. "/x" is top-level,
            // "/x/y" is not. The search starts at index 1, so a leading "/" is skipped.
            return listingEnabled && path.indexOf(PATH_SEPARATOR, 1) < 0;
        }
    }

    /**
     * {@link RemoteFileAccess} implementation that stores all listener policy paths
     * in their "raw" form.
     */
    private static final class PlainFileAccess extends RemoteFileAccess {

        /**
         * Constructs a new plain file access object.
         *
         * @param context The listener context that contains shared state for the nested classes.
         */
        private PlainFileAccess(NfsListener context) {
            super(context);
        }
    }
}
