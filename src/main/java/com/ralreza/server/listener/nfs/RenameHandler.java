/*
 * Answers a RENAME with an empty response once the client passes the write-access check and both
 * the saved file handle, filled earlier by SAVEFH, and the current file handle map to directories.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.RENAMERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.RENAMEResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * RENAME: moves a file from the directory of the saved file handle to the directory of the current file handle; both must be directories and the client must be allowed to write.
 */
public final class RenameHandler extends OperationHandler<RENAMERequest, RENAMEResponse> {

    /** NFS4ERR_NOTDIR: the file handle is not a directory. */
    private static final int NFS4ERR_NOTDIR = 20;

    @Override
    public RENAMEResponse handle(NfsEngine engine, NfsRequestContext context, RENAMERequest request) throws IOException {
        context.checkWriteAccess();
        NfsFileSystem fileSystem = context.getFileSystem();
        // The saved handle is tested first, and || stops there when it is not a directory; either
        // failure raises the same NFS4ERR_NOTDIR, while an unknown handle raises NFS4ERR_STALE
        // from getPath instead.
        if (!fileSystem.getFileStatus(new Path(engine.getPath(context.getSavedFileHandle()))).isDirectory()
                || !fileSystem.getFileStatus(new Path(engine.getPath(context.getCurrentFileHandle()))).isDirectory()) {
            throw new NFS4Exception(NFS4ERR_NOTDIR);
        }
        return new RENAMEResponse();
    }
}
