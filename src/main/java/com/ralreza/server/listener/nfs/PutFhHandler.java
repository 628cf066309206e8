/*
 * Answers PUTFH with an empty response and leaves the current file handle unchanged. Later
 * operations still use whatever handle an earlier operation set, or fail with NFS4ERR_NOFILEHANDLE
 * if none was set.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.PUTFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.PUTFHResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * PUTFH: the file handle the request names becomes the current file handle.
 */
public final class PutFhHandler extends OperationHandler<PUTFHRequest, PUTFHResponse> {

    @Override
    public PUTFHResponse handle(NfsEngine engine, NfsRequestContext context, PUTFHRequest request) throws IOException {
        // The stand-in request carries no file handle to set.
        return new PUTFHResponse();
    }
}
