package com.ralreza.server.listener.nfs.handler;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.OperationRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.OperationResponse;
import com.ralreza.server.listener.nfs.NfsRequestContext;
import com.ralreza.server.listener.nfs.cache.NfsEngine;

import java.io.IOException;

/**
 * Serves one kind of operation of a compound request.
 *
 * @param <IN> the request of the operation
 * @param <OUT> the response of the operation
 */
public abstract class OperationHandler<IN extends OperationRequest, OUT extends OperationResponse> {

    /**
     * Serves an operation.
     *
     * @param engine the server state
     * @param context the compound request the operation belongs to
     * @param request the operation
     * @return the response
     * @throws IOException if it fails; an NFS4Exception carries the NFS error
     */
    public abstract OUT handle(NfsEngine engine, NfsRequestContext context, IN request) throws IOException;
}
