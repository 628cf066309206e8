/*
 * Answers READ after checking that the current file handle's path is not a directory. No data is
 * read here.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.READRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.READResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * READ: the current file handle must be a regular file.
 */
public final class ReadHandler extends OperationHandler<READRequest, READResponse> {

    /** NFS4ERR_ISDIR: the file handle is a directory. */
    private static final int NFS4ERR_ISDIR = 21;

    @Override
    public READResponse handle(NfsEngine engine, NfsRequestContext context, READRequest request) throws IOException {
        FileStatus status = context.getFileSystem().getFileStatus(new Path(engine.getPath(context.getCurrentFileHandle())));
        // A directory ends the compound with NFS4ERR_ISDIR. Any failure to read the status ends it
        // earlier, and an unset handle earlier still, with NFS4ERR_NOFILEHANDLE.
        if (status.isDirectory()) {
            throw new NFS4Exception(NFS4ERR_ISDIR);
        }
        return new READResponse();
    }
}
