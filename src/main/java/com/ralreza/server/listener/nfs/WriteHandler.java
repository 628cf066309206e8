/*
 * Handles WRITE by checking write access, requiring that the engine holds a file open for writing
 * under the current file handle, and then refreshing the last-use time of that file's entry.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.WRITERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.WRITEResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * WRITE: the file of the current file handle must be open for writing; the write counts as a use of it.
 */
public final class WriteHandler extends OperationHandler<WRITERequest, WRITEResponse> {

    /** NFS4ERR_OPENMODE: the file is not open for writing. */
    private static final int NFS4ERR_OPENMODE = 10038;

    @Override
    public WRITEResponse handle(NfsEngine engine, NfsRequestContext context, WRITERequest request) throws IOException {
        context.checkWriteAccess();
        // getOpenFile returns null unless putOpenFile stored a file under this handle that neither
        // removeOpenFile nor the engine's close has dropped since; that case maps to
        // NFS4ERR_OPENMODE.
        OpenFileState file = engine.getOpenFile(context.getCurrentFileHandle());
        if (file == null) {
            throw new NFS4Exception(NFS4ERR_OPENMODE);
        }
        file.getEntry().touch();
        return new WRITEResponse();
    }
}
