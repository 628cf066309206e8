/*
 * Runs one compound request as a Guava future. run walks the operations in order, looks up each
 * handler in the registry by the operation's code, and collects the responses. The engine and the
 * request context are shared by all handlers, so state such as the current file handle set by one
 * operation is what the next one sees. Any Exception is turned into a status, so run always
 * completes the future with a CompoundResponse rather than failing it.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.OperationRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.CompoundResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.OperationResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.google.common.util.concurrent.AbstractFuture;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the operations of one compound request in order; the first that fails ends it, and its
 * error becomes the status of the response.
 */
public final class NFS4AsyncFuture extends AbstractFuture<CompoundResponse> implements Runnable {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /** NFS4_OK */
    private static final int NFS4_OK = 0;
    /** NFS4ERR_NOENT */
    private static final int NFS4ERR_NOENT = 2;
    /** NFS4ERR_IO */
    private static final int NFS4ERR_IO = 5;

    private final NfsOperationRegistry registry;
    private final NfsEngine engine;
    private final NfsRequestContext context;

    /**
     * @param registry the handlers of the operations
     * @param engine the server state
     * @param context the compound request
     */
    public NFS4AsyncFuture(NfsOperationRegistry registry, NfsEngine engine, NfsRequestContext context) {
        this.registry = registry;
        this.engine = engine;
        this.context = context;
    }

    @Override
    public void run() {
        CompoundResponse response = new CompoundResponse();
        int status = NFS4_OK;
        List<OperationResponse> results = new ArrayList<OperationResponse>();
        try {
            // Operations after the first failure never run, and the failing operation adds no
            // result. E.g. PUTROOTFH, then GETATTR, then READ on a directory gives two results and
            // status 21.
            for (OperationRequest request : context.getRequest().getOperations()) {
                OperationHandler<OperationRequest, OperationResponse> handler =
                        registry.getHandler(NfsOperationRegistry.getCode(request));
                results.add(handler.handle(engine, context, request));
            }
        } catch (NFS4Exception e) {
            status = e.getError();
        } catch (FileNotFoundException e) {
            status = NFS4ERR_NOENT;
        } catch (IOException | RuntimeException e) {
            LOG.warning("NFS_SERVER_FAULT", context.getCallingHost(), e);
            status = NFS4ERR_IO;
        }
        response.setOperations(results);
        response.setStatus(status);
        set(response);
    }
}
