/*
 * Answers READDIR by listing the current file handle's path and returning an empty response.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.READDIRRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.READDIRResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * READDIR: lists the directory of the current file handle.
 */
public final class ReadDirHandler extends OperationHandler<READDIRRequest, READDIRResponse> {

    @Override
    public READDIRResponse handle(NfsEngine engine, NfsRequestContext context, READDIRRequest request) throws IOException {
        // The listing is discarded; the call matters only for its exceptions, which
        // NFS4AsyncFuture turns into the compound's status.
        context.getFileSystem().listStatus(new Path(engine.getPath(context.getCurrentFileHandle())));
        return new READDIRResponse();
    }
}
