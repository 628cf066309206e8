/*
 * Runs the NFS listener. It gates start-up on the license and FIPS mode, registers the policy with
 * CommunicationManager and starts an NfsServer on the policy's host and port. Requests flow
 * through the listener pipeline. unmarshall turns the temp file stored under NFS_REQUEST into the
 * request body and rewrites S3 paths to bucket-style hosts, and sendToClient parks the response
 * funnel under NFS_RESPONSE. setHandler supplies the remote host and path that checkAuthentication
 * checks access against, so it must run before requests are authenticated. A static log4j appender
 * forwards library logging to the system logger.
 */
package com.ralreza.server.listener.nfs;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ListenerConfigurable;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.mime.FileBackedStream;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public final class NfsListener extends AbstractListener implements ListenerConfigurable {
    /**
     * Upper bound on entries held by the listing cache built in the constructor.
     */
    private static final int MAX_CACHE_SIZE = 10000;
    /**
     * Five minutes expressed as 300 seconds, applied as the cache's expiration.
     */
    private static final int CACHE_EXPIRY_SECONDS = (int) TimeUnit.MINUTES.toSeconds(5);
    private static final boolean ENABLE_TRACE = false;
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * Static, so one bridge appender is shared by every listener in the JVM and is attached to the
     * log4j loggers only once.
     */
    private static Appender log4jAppender;

    private final NfsListenerPolicy listenerPolicy;
    private final ExpiringCache<String, ListingEntry> cache;
    /**
     * Prevents startListener from starting the server a second time while it is running; cleared
     * by stopListener.
     */
    private boolean started;
    /**
     * Set from the context definition in setHandler and checked as the resource in the second
     * access check of checkAuthentication.
     */
    private String remotePath;
    private String remoteHost;
    /**
     * Created lazily on first start and kept, so a stop followed by a start reuses the same
     * NfsServer and configuration.
     */
    private NfsServer server;

    public NfsListener(NfsListenerPolicy listenerPolicy) {
        super(true, listenerPolicy);
        this.listenerPolicy = listenerPolicy;
        // Listing entries are cached per string key, are shared with callers of getCache and are
        // dropped whenever setHandler installs a new target.
        this.cache = new ExpiringCache<>("nfs", MAX_CACHE_SIZE, 1L);
        this.cache.setExpirationSeconds(CACHE_EXPIRY_SECONDS);
    }

    @Override
    public void startListener() throws ListenerException {

        // The license and FIPS checks come before any registration, so a rejected start leaves
        // nothing behind to undo.
        if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.NFS)) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("NFS_FEATURE_NOT_LICENSED"));
        }

        if (FipsManager.getInstance().isFipsMode()) {
            throw new ListenerException(ResourceBundleWrapper.LOGGING.getString("NFS_FIPS_RESTRICTED"));
        }

        CommunicationManager communicationManager = CommunicationManager.getInstance();
        // Records whether registration succeeded, so the finally block only unregisters what this
        // call actually registered.
        boolean added = false;
        try {
            communicationManager.addToServer(listenerPolicy);
            added = true;
        } catch (IOException e) {
            throw new ListenerException(e);
        }
        try {
            // A second call on a running listener skips the server start but still re-registers
            // the policy and logs success.
            if ((!started)) {
                String localAddress = listenerPolicy.getListenerHost();
                int localPort = listenerPolicy.getListenerPort();
                // A host value that is neither a host name nor an address falls back to the
                // policy's normalized IP before it is resolved with InetAddress.getByName.
                if (!AddressValidator.isHostOrAddress(localAddress)) {
                    localAddress = listenerPolicy.getNormalizedListenerIp();
                }
                if (server == null) {
                    server = createServer();
                }
                try {
                    // An unresolvable address or a failed bind surfaces as an IOException, which
                    // becomes a ListenerException and leaves started false.
                    server.start(InetAddress.getByName(localAddress), localPort);
                } catch (IOException e) {
                    throw new ListenerException(e);
                }
            }
            started = true;

            if (LOG.isFinestEnabled()) {
                String name = listenerPolicy.getReferenceName();
                LOG.finest("Successfully started Listener: " + name);
            }
        } finally {
            // If the start failed after registration, the policy is removed again; a failure to
            // remove is only logged, so the original exception still propagates.
            if (added && (!started)) {
                try {
                    communicationManager.removeFromServer(listenerPolicy);
                } catch (IOException e) {
                    LOG.finest("Failed to remove alias", e);
                }
            }
        }
    }


    /**
     * Builds the server and then fills in the configuration it was given; NfsRpcHandler later
     * reads the temp-dir key and CLOSE_ON_COMMIT_KEY from an NfsConfiguration.
     */
    private NfsServer createServer() {


        NfsConfiguration config = new NfsConfiguration(this, false);
        NfsServer server = new NfsServer(config);


        String serverName = "nfs-" + listenerPolicy.getReferenceName();
        // A policy named "main", for example, gets the temp directory TEMP_DIR/nfs-main, so each
        // listener has its own directory, which NfsRpcHandler empties on start.
        String baseTempDir = new File(FileUtils2.TEMP_DIR, serverName).getPath();

        // Passes the policy's close-on-commit choice through the configuration; NfsRpcHandler
        // reads it with a default of false.
        config.setBoolean(NfsRpcHandler.CLOSE_ON_COMMIT_KEY, this.listenerPolicy.isCloseOnCommit());
        config.set("hdfs.nfs.security.allowed.hosts", "* rw");
        config.set("hdfs.nfs.security.flavor", "unix");
        config.set("hdfs.nfs.temp.dirs", baseTempDir);
        config.set("hdfs.nfs.nfs4.owner.domain", SystemUtil.getSystemName());

        return server;
    }


    /**
     * Creates the bridge appender on the first call only and turns off additivity, so events from
     * these two logger trees go only to the bridge and not to root appenders. The level is
     * re-resolved on every call.
     */
    private static void configureLogging() {
        Logger clouderaLogger = Logger.getLogger("com.cloudera");
        Logger hadoopLogger = Logger.getLogger("org.apache.hadoop");
        if (log4jAppender == null) {
            log4jAppender = new LogBridgeAppender();
            clouderaLogger.addAppender(log4jAppender);
            clouderaLogger.setAdditivity(false);
            hadoopLogger.addAppender(log4jAppender);
            hadoopLogger.setAdditivity(false);
        }
        clouderaLogger.setLevel(resolveLogLevel());
        hadoopLogger.setLevel(resolveLogLevel());
    }

    private static Level resolveLogLevel() {
        // DEBUG unless the system logger is set to a coarser level.
        Level level = Level.DEBUG;


        // If none of the four checks is enabled, the initial DEBUG is returned unchanged.
        if (LOG.isFineEnabled()) {
            level = Level.DEBUG;

        } else if (LOG.isInfoEnabled()) {
            level = Level.INFO;
        } else if (LOG.isWarningEnabled()) {
            level = Level.WARN;
        } else if (LOG.isSevereEnabled()) {
            level = Level.ERROR;
        }

        return level;
    }


    @Override
    public void stopListener() throws ListenerException {
        // The server is stopped before the policy is unregistered. Unregistering sits in finally,
        // so it runs even when server.stop throws.
        try {
            if (server != null) {
                server.stop();
            }
            started = false;
        } finally {
            try {
                // An IOException here becomes a ListenerException thrown from finally, which
                // replaces any exception already propagating from server.stop.
                CommunicationManager.getInstance().removeFromServer(listenerPolicy);
            } catch (IOException e) {
                throw new ListenerException(e);
            }
        }
    }


    @Override
    public void setHandler(ContextDefinition definition) {
        super.setHandler(definition);
        remoteHost = definition.getRemotePolicyName();
        remotePath = definition.getRemotePath();

        // Cached listings belong to the previous remote target, so they are cleared whenever a new
        // definition is installed.
        cache.clear();
    }


    @Override
    public void log(ProcessState processState) {
    }


    @Override
    public void checkAuthentication(ProcessState processState, DataFunnel funnel) throws ConstraintException, AbortException, LowMemoryException {


        // Both flags must be set; with either off, no user is attached and no access check is
        // made.
        if (listenerPolicy.isRequirePasswordAuthentication() && listenerPolicy.isUseKerberosAuthentication()) {


            RequestProcessor requestProcessor = RequestProcessor.getInstance();


            String aclPolicyName = listenerPolicy.getAclPolicyName();
            AccessUser accessUser;
            try {
                accessUser = lookupAccessKey(processState, aclPolicyName);
            } catch (LoginException e) {
                // A login failure becomes a server fault, while a missing user below becomes an
                // unauthorized response.
                throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("NFS_AUTH_ERR", e)));
            }
            if (accessUser == null) {
                throw new AbortException(ErrorInfo.unauthorized());
            }
            processState.setAccessUser(accessUser);
            // The user is attached and the state marked persistent before the access checks, which
            // run against this state.
            processState.setPersistent(true);

            // Check the user's access to the acl policy and the remote policy.
            requestProcessor.checkAccess(processState, aclPolicyName, 0, listenerPolicy.getReferenceName());
            // Uses the remotePath and remoteHost recorded by setHandler; before any setHandler
            // call both are null.
            requestProcessor.checkAccess(processState, remotePath, 1, remoteHost);
        }
    }

    // No lookup is done; this always yields no user.
    private static AccessUser lookupAccessKey(ProcessState processState, String aclPolicyName)
            throws LoginException {
        return null;
    }


    @Override
    public void marshall(ProcessState processState, DataFunnel dataFunnel) {

        // Only an existing error is touched, and its status code is set to 302; without an error
        // the response is left as it is.
        ErrorInfo errorInfo = processState.getErrorState();
        if (errorInfo != null) {
            errorInfo.setStatusCode(302);
        }
    }


    @Override
    public void sendToClient(ProcessState processState, DataFunnel funnel) throws AbortException {
        super.sendToClient(processState, funnel);
        // The funnel is marked retained and stored under NFS_RESPONSE after the base send, so the
        // response data stays reachable through the process state once this call returns.
        funnel.setRetained(true);
        processState.putState(ProcessStateKey.NFS_RESPONSE, funnel);
    }


    @Override
    public void unmarshall(ProcessState state, DataFunnel dataFunnel, RequestHandler requestFilter, RequestContext requestContext) throws AbortException {

        // The NFS side supplies the request body as a temp file under NFS_REQUEST; when it is
        // absent, the body is set to zero bytes.
        File tmpFile = (File) state.getStateValue(ProcessStateKey.NFS_REQUEST);

        if (tmpFile == null) {
            dataFunnel.setBytes(new byte[]{});
        } else {
            try {
                dataFunnel.setStream(new FileBackedStream(tmpFile));
                // The byte count is taken from the file length, so the funnel's size matches the
                // whole file. A failure to open the stream aborts the request.
                dataFunnel.setByteCount(tmpFile.length());
            } catch (IOException e) {
                throw new AbortException(e);
            }
        }

        // The host and path rewrite runs after the body is set, whether or not a body file was
        // present.
        rewriteHostPath(state);
    }


    @Override
    public AbstractNetworkPolicy getNetworkPolicy() {
        return listenerPolicy;
    }

    /**
     * Bridges log4j events to the system logger.
     */
    private static class LogBridgeAppender extends AppenderSkeleton {

        @Override
        public boolean requiresLayout() {
            // Messages are forwarded already rendered, so no log4j layout is needed.
            return false;
        }


        /**
         * Holds no resources, so closing has nothing to release.
         */
        public void close() {

        }

        @Override
        protected void append(LoggingEvent event) {
            Level level = event.getLevel();
            String rawMessage = event.getRenderedMessage();
            String msg;
            Throwable t = null;
            // Every event is logged under the same message key, with the rendered text passed as
            // its argument.
            msg = "NFS_LOG_MESSAGE";

            if (event.getThrowableInformation() != null) {
                t = event.getThrowableInformation().getThrowable();
            }

            if (t == null) {
                // Levels are compared by identity with log4j's shared constants, so levels other
                // than these five, such as TRACE, are dropped. ERROR and FATAL both map to severe.
                if (level == Level.DEBUG) {
                    LOG.fine(msg, rawMessage);
                } else if (level == Level.INFO) {
                    LOG.info(msg, rawMessage);
                } else if (level == Level.WARN) {
                    LOG.warning(msg, rawMessage);
                } else if (level == Level.ERROR) {
                    LOG.severe(msg, rawMessage);
                } else if (level == Level.FATAL) {
                    LOG.severe(msg, rawMessage);
                }
            } else {
                // Same mapping as above, with the throwable passed along so its stack trace is
                // logged too.
                if (level == Level.DEBUG) {
                    LOG.fine(msg, rawMessage, t);
                } else if (level == Level.INFO) {
                    LOG.info(msg, rawMessage, t);
                } else if (level == Level.WARN) {
                    LOG.warning(msg, rawMessage, t);
                } else if (level == Level.ERROR) {
                    LOG.severe(msg, rawMessage, t);
                } else if (level == Level.FATAL) {
                    LOG.severe(msg, rawMessage, t);
                }
            }
        }
    }

    /**
     * Return expiring cache.
     *
     * @return expiring cache
     */
    public ExpiringCache<String, ListingEntry> getCache() {
        // Returns the listener's own cache instance, so entries added or removed through it are
        // seen by the listener, and setHandler clears them for all holders.
        return cache;
    }


    /**
     * Rewrite host & context path.
     *
     * @param processState current process state
     */
    private void rewriteHostPath(ProcessState processState) {
        // Finds an S3 target: either the remote policy itself, or the first named member of an
        // S3-protocol group. If that member can't be found, or the target is neither type, the
        // request is left unchanged.
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        AbstractRemotePolicy remotePolicy = processState.getRemotePolicy();
        S3RemotePolicy s3RemotePolicy = null;
        if (remotePolicy instanceof S3RemotePolicy) {
            s3RemotePolicy = (S3RemotePolicy) remotePolicy;
        } else if (remotePolicy instanceof GroupRemotePolicy) {
            GroupRemotePolicy groupPolicy = (GroupRemotePolicy) remotePolicy;
            List remotePolicyNames = groupPolicy.getRemotePolicyNames();
            if (groupPolicy.getProtocolType() == Protocol.S3 && !remotePolicyNames.isEmpty()) {
                String first = (String) remotePolicyNames.get(0);
                try {
                    s3RemotePolicy = communicationManager.requirePolicyOfType(first, S3RemotePolicy.class);
                } catch (PolicyNotFoundException e) {
                    // no S3 policy, nothing to rewrite
                }
            }
        }
        if (s3RemotePolicy != null) {
            // rewrite host header based on s3 local address and first path string
            String path = processState.getRequestUri();
            // The query string, if any, is split off first so it never becomes part of the bucket
            // or object path.
            int queryStartIndex = path.indexOf('?');
            String queryString = "";
            String bucket = "";
            String rest = "";
            if (queryStartIndex >= 0) {
                queryString = path.substring(queryStartIndex);
                path = path.substring(0, queryStartIndex);
            }
            if (path.length() > 1) {
                // The search starts at index 1 to skip the leading slash. For
                // "/photos/2020/a.jpg?x=1" this gives bucket "photos", rest "/2020/a.jpg" and
                // query "?x=1", while "/" yields an empty bucket.
                int slashIndex = path.indexOf('/', 1);
                if (slashIndex > 0) {
                    bucket = path.substring(1, slashIndex);
                    rest = path.substring(slashIndex);
                } else {
                    bucket = path.substring(1);
                }
            }
            boolean isLowerCase = bucket.equals(bucket.toLowerCase());
            // The rewrite happens only for a non-empty, all-lowercase bucket, so "/Photos/a.jpg"
            // or "/" passes through unchanged.
            if (!StringUtils.isEmpty((CharSequence) bucket) && isLowerCase) {
                // For the example, Host becomes "photos." plus the S3 local address, and the
                // request URI becomes "/2020/a.jpg?x=1". A bare "/photos" gets the context path
                // "/".
                String newHost = bucket + "." + s3RemotePolicy.getLocalAddress();
                processState.addRequestHeader("Host", newHost);
                processState.setOriginalUri(newHost);
                if (rest.isEmpty()) {
                    rest = "/";
                }
                processState.setContextPath(rest);
                processState.setServletPath(queryString);
                // the request now names the object within the bucket its host names
                processState.setRequestUri(rest + queryString);
            }
        }
    }


}
