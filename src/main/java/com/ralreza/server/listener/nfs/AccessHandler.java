/*
 * Answers ACCESS by checking that the path of the current file handle has a readable status, then
 * returns an empty response.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.ACCESSRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.ACCESSResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * ACCESS: the file of the current file handle must exist; what the client may do with it follows from its access privilege.
 */
public final class AccessHandler extends OperationHandler<ACCESSRequest, ACCESSResponse> {

    @Override
    public ACCESSResponse handle(NfsEngine engine, NfsRequestContext context, ACCESSRequest request) throws IOException {
        // The status itself is discarded, and the call matters only for what it throws. A
        // FileNotFoundException from it ends the compound with NFS4ERR_NOENT in NFS4AsyncFuture.
        context.getFileSystem().getFileStatus(new Path(engine.getPath(context.getCurrentFileHandle())));
        return new ACCESSResponse();
    }
}
