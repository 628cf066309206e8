/*
 * Answers every RENEW with an empty response without reading the request or touching engine or
 * context state, so the call never fails.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.RENEWRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.RENEWResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * RENEW: renews the lease of a client.
 */
public final class RenewHandler extends OperationHandler<RENEWRequest, RENEWResponse> {

    @Override
    public RENEWResponse handle(NfsEngine engine, NfsRequestContext context, RENEWRequest request) throws IOException {
        // Open files are closed only when left unused, not when a lease runs out, so there is no
        // lease to extend.
        return new RENEWResponse();
    }
}
