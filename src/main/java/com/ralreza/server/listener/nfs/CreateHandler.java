/*
 * Answers CREATE for objects other than regular files. It checks that the client may write and
 * that the current file handle names a directory, then returns an empty response without creating
 * anything.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.CREATERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.CREATEResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * CREATE (objects other than regular files): the client must be allowed to write, and the current file handle must be a directory.
 */
public final class CreateHandler extends OperationHandler<CREATERequest, CREATEResponse> {

    /** NFS4ERR_NOTDIR: the file handle is not a directory. */
    private static final int NFS4ERR_NOTDIR = 20;

    @Override
    public CREATEResponse handle(NfsEngine engine, NfsRequestContext context, CREATERequest request) throws IOException {
        // The access check runs before the status is read. A read-only client therefore gets
        // NFS4ERR_ACCESS even when the handle is unset, missing or not a directory.
        context.checkWriteAccess();
        FileStatus status = context.getFileSystem().getFileStatus(new Path(engine.getPath(context.getCurrentFileHandle())));
        if (!status.isDirectory()) {
            throw new NFS4Exception(NFS4ERR_NOTDIR);
        }
        return new CREATEResponse();
    }
}
