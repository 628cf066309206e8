/*
 * Answers a SETATTR with an empty response after the write-access check and a file status lookup
 * on the path of the current file handle.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SETATTRRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SETATTRResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * SETATTR: the client must be allowed to write, and the file of the current file handle must exist.
 */
public final class SetAttrHandler extends OperationHandler<SETATTRRequest, SETATTRResponse> {

    @Override
    public SETATTRResponse handle(NfsEngine engine, NfsRequestContext context, SETATTRRequest request) throws IOException {
        context.checkWriteAccess();
        // The returned status is discarded; the call only makes the operation fail when the handle
        // is unknown (NFS4ERR_STALE from getPath) or the lookup throws.
        context.getFileSystem().getFileStatus(new Path(engine.getPath(context.getCurrentFileHandle())));
        return new SETATTRResponse();
    }
}
