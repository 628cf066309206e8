/*
 * Copies the saved file handle of the compound request back into its current slot, undoing any
 * change to the current handle made since the last SAVEFH, and answers with an empty response.
 */
package com.ralreza.server.listener.nfs.handler;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.RESTOREFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.RESTOREFHResponse;
import com.ralreza.server.listener.nfs.NfsRequestContext;
import com.ralreza.server.listener.nfs.cache.NfsEngine;

import java.io.IOException;

/**
 * RESTOREFH: the saved file handle becomes the current file handle again.
 */
public final class RestoreFhHandler extends OperationHandler<RESTOREFHRequest, RESTOREFHResponse> {

    @Override
    public RESTOREFHResponse handle(NfsEngine engine, NfsRequestContext context, RESTOREFHRequest request) throws IOException {
        context.setCurrentFileHandle(context.getSavedFileHandle());
        return new RESTOREFHResponse();
    }
}
