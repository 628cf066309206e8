/*
 * Serves NFS version 4 compound RPCs by checking the program, version and procedure, then handing
 * each valid request to a queue as an asynchronous future. The constructor empties and prepares a
 * per-server temp directory, registers a shutdown hook to delete it and builds an NfsEngine. The
 * engine shares its open-file table and inode map with an InactiveFileReaper daemon thread that
 * tidies idle entries. Each request gets its own NfsFileSystem and NfsRequestContext with a fixed
 * user and groups. shutdown closes the engine, stops the reaper and removes the temp directory.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.PathUtils;
import com.cloudera.hadoop.hdfs.nfs.metrics.MetricConstants;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.CompoundResponse;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCAcceptedException;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCException;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCHandler;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCRequest;
import com.cloudera.hadoop.hdfs.nfs.security.AccessPrivilege;
import com.cloudera.hadoop.hdfs.nfs.security.SecurityHandlerFactory;
import com.ralreza.server.listener.nfs.metrics.NfsMetrics;
import com.ralreza.server.listener.nfs.cache.InactiveFileReaper;
import com.ralreza.server.listener.nfs.cache.InodeCache;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.compound.ReadCompoundRequest;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public final class NfsRpcHandler extends RPCHandler<ReadCompoundRequest, CompoundResponse> {
    public static final String CLOSE_ON_COMMIT_KEY = "closeOnCommit";
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    private static final boolean DAEMON_ENABLED = true;
    /**
     * One hour in milliseconds (3,600,000), passed to the reaper alongside the configured
     * inactivity limit.
     */
    private static final long IDLE_TIMEOUT_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * Gives the default inactivity limit of 120 minutes, which is 7,200,000 ms and fits the int
     * read by config.getInt.
     */
    private static final int DEFAULT_INACTIVITY_MINUTES = 120;
    private static final String DEFAULT_GROUP = "0";
    private static final String[] DEFAULT_GROUPS = {"0"};

    private final NfsConfiguration config;
    private final NfsOperationRegistry sessionTable;
    private final NfsMetrics metrics;
    private final RequestQueue requestQueue;
    private final NfsEngine engine;
    private InactiveFileReaper idleFileCleaner;
    private final File tempDir;

    public NfsRpcHandler(NfsConfiguration config, SecurityHandlerFactory securityHandlerFactory) throws IOException {

        this.config = config;

        sessionTable = new NfsOperationRegistry();
        metrics = new NfsMetrics();

        tempDir = new File(config.get("hdfs.nfs.temp.dirs"));

        File[] tempDirs = new File[]{tempDir};

        // Leftover files from an earlier run are deleted before the directory is checked as
        // writeable; the hook deletes the whole directory when the JVM exits.
        PathUtils.fullyDeleteContents(tempDir);
        PathUtils.ensureDirectoryIsWriteable(tempDir);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                PathUtils.fullyDelete(tempDir);
            }
        });
        ConcurrentMap inodeCacheMap = Maps.newConcurrentMap();
        // These two maps are handed to both the engine and the reaper, so the reaper acts on the
        // same open files and inodes the engine uses.
        HashMap openFileTable = Maps.newHashMap();

        InodeCache inodeCache = new InodeCache();

        // Set by NfsListener from its policy; defaults to false when the key is absent.
        boolean closeOnCommit = config.getBoolean(CLOSE_ON_COMMIT_KEY, false);

        engine = new NfsEngine(inodeCache, tempDirs, metrics, openFileTable, inodeCacheMap, closeOnCommit);

        long inactiveMS = config.getInt("hdfs.nfs.max.open.file.inactivity.ms", (int) TimeUnit.MINUTES.toMillis(DEFAULT_INACTIVITY_MINUTES));
        idleFileCleaner = new InactiveFileReaper(openFileTable, inodeCacheMap, IDLE_TIMEOUT_MS, inactiveMS);
        // Made a daemon, so the reaper thread does not keep the JVM alive on exit.
        idleFileCleaner.setDaemon(true);
        idleFileCleaner.start();

        requestQueue = new RequestQueue();
    }

    @Override
    public ReadCompoundRequest createRequest() {
        return new ReadCompoundRequest();
    }

    @Override
    public CompoundResponse createResponse() {
        return new CompoundResponse();
    }

    public void incrementMetric(MetricConstants.Metric metric, long value) {
        // Records the value against the given metric in this handler's own NfsMetrics.
        metrics.record(metric, value);
    }


    public void beforeProcess(RPCRequest request) throws RPCException {
        int procedure = request.getProcedure();


        // NFS program 100003, version 4
        if (request.getProgram() != 100003) {
            throw new RPCAcceptedException(1);
        }

        if (request.getProgramVersion() != 4) {
            throw new RPCAcceptedException(2);
        }

        // only procedures 0 and 1 are served
        if (procedure != 0 &&
                procedure != 1) {
            throw new RPCAcceptedException(3);
        }
    }


    @Override
    public ListenableFuture<CompoundResponse> process(RPCRequest rpcRequest, ReadCompoundRequest request, AccessPrivilege accessPrivilege, InetAddress clientAddress, String callingHost) {

        // These two early returns produce completed futures carrying only a status and never reach
        // the queue.
        if (request.getMinorVersion() != 0) {
            // unsupported minor version
            CompoundResponse response = new CompoundResponse();
            response.setStatus(10021);
            return Futures.immediateFuture(response);
        }
        // requests without credentials are rejected
        if (request.getCredentials() == null) {
            CompoundResponse response = new CompoundResponse();
            response.setStatus(10016);
            return Futures.immediateFuture(response);
        }
        try {

            // Every request runs as "nobody" with the group "0", whatever credentials it carried.
            String user = "nobody";
            String[] groups = DEFAULT_GROUPS;

            NfsFileSystem fileSystem = new NfsFileSystem();

            // A fresh file system is created and initialized for each request with the shared
            // configuration.
            fileSystem.initialize(new URI("sentry://localhost/"), config);

            NfsRequestContext requestContext =
                    new NfsRequestContext(rpcRequest.getXid(), request, config, clientAddress, callingHost, user, groups, fileSystem, accessPrivilege);

            NFS4AsyncFuture future = new NFS4AsyncFuture(sessionTable, engine, requestContext);

            // The same future is queued and returned, so the caller's future is the one the queued
            // work resolves.
            requestQueue.submit(future);

            return future;
        } catch (Exception e) {
            CompoundResponse response = new CompoundResponse();
            response.setStatus(10006);
            LOG.warning("NFS_SERVER_FAULT", callingHost, e);
            return Futures.immediateFuture(response);
        }
    }


    public void shutdown() {
        // The engine is closed first, then the reaper is asked to stop, and finally the temp
        // directory is deleted; the shutdown hook deletes it again on JVM exit.
        engine.close();
        if (idleFileCleaner != null) {
            idleFileCleaner.requestShutdown();
        }
        PathUtils.fullyDelete(tempDir);
    }
}
