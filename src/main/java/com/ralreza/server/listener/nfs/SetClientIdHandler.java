/*
 * Answers every SETCLIENTID with an empty response; nothing in the request is read and no state
 * changes, so the call never fails and SETCLIENTID_CONFIRM needs nothing from it.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SETCLIENTIDRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SETCLIENTIDResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * SETCLIENTID: a client makes itself known.
 */
public final class SetClientIdHandler extends OperationHandler<SETCLIENTIDRequest, SETCLIENTIDResponse> {

    @Override
    public SETCLIENTIDResponse handle(NfsEngine engine, NfsRequestContext context, SETCLIENTIDRequest request) throws IOException {
        // Clients are told apart by their address; no client record is kept.
        return new SETCLIENTIDResponse();
    }
}
