/*
 * Checks that the current file handle is known and maps to a directory, failing with NFS4ERR_STALE
 * or NFS4ERR_NOTDIR otherwise, and then answers with an empty LOOKUP response.
 */
package com.ralreza.server.listener.nfs.handler;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.LOOKUPRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.LOOKUPResponse;
import com.ralreza.server.listener.nfs.NfsRequestContext;
import com.ralreza.server.listener.nfs.cache.NfsEngine;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * LOOKUP: the current file handle must be a directory; the file the request names in it becomes the current file handle.
 */
public final class LookupHandler extends OperationHandler<LOOKUPRequest, LOOKUPResponse> {

    /** NFS4ERR_NOTDIR: the file handle is not a directory. */
    private static final int NFS4ERR_NOTDIR = 20;

    @Override
    public LOOKUPResponse handle(NfsEngine engine, NfsRequestContext context, LOOKUPRequest request) throws IOException {
        // Unlike REMOVE, RENAME and SETATTR, no write-access check is made here, so clients that
        // may only read can look up too.
        FileStatus status = context.getFileSystem().getFileStatus(new Path(engine.getPath(context.getCurrentFileHandle())));
        if (!status.isDirectory()) {
            throw new NFS4Exception(NFS4ERR_NOTDIR);
        }
        return new LOOKUPResponse();
    }
}
