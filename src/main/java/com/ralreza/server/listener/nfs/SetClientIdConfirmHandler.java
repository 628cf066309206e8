/*
 * Answers every SETCLIENTID_CONFIRM with an empty response without reading the request or changing
 * any state, so a confirm always succeeds, whether or not a SETCLIENTID came before it.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SETCLIENTIDCONFIRMRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SETCLIENTIDCONFIRMResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * SETCLIENTID_CONFIRM: a client confirms the id it was given.
 */
public final class SetClientIdConfirmHandler extends OperationHandler<SETCLIENTIDCONFIRMRequest, SETCLIENTIDCONFIRMResponse> {

    @Override
    public SETCLIENTIDCONFIRMResponse handle(NfsEngine engine, NfsRequestContext context, SETCLIENTIDCONFIRMRequest request) throws IOException {
        // Clients are told apart by their address; no client record is kept.
        return new SETCLIENTIDCONFIRMResponse();
    }
}
