/*
 * Answers PUTROOTFH by making the engine's root handle the current file handle, which gives later
 * operations in the compound a handle to start from.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.PUTROOTFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.PUTROOTFHResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * PUTROOTFH: the root of the exported file system becomes the current file handle.
 */
public final class PutRootFhHandler extends OperationHandler<PUTROOTFHRequest, PUTROOTFHResponse> {

    @Override
    public PUTROOTFHResponse handle(NfsEngine engine, NfsRequestContext context, PUTROOTFHRequest request) throws IOException {
        // Replaces any handle set earlier in the compound, and leaves the saved handle as it was.
        context.setCurrentFileHandle(engine.getRootHandle());
        return new PUTROOTFHResponse();
    }
}
