/*
 * Answers GETFH with an empty response once the engine can resolve the current file handle.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.GETFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.GETFHResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * GETFH: the current file handle, which must be set.
 */
public final class GetFhHandler extends OperationHandler<GETFHRequest, GETFHResponse> {

    @Override
    public GETFHResponse handle(NfsEngine engine, NfsRequestContext context, GETFHRequest request) throws IOException {
        // The path is discarded. The lookup only makes an unset handle end the compound with
        // NFS4ERR_NOFILEHANDLE.
        engine.getPath(context.getCurrentFileHandle());
        return new GETFHResponse();
    }
}
