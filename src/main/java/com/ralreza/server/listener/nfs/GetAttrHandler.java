/*
 * Answers GETATTR by reading the status of the current file handle's path and returning an empty
 * response. The status is used only for the exceptions that reading it may raise.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.GETATTRRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.GETATTRResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * GETATTR: reads the status of the file of the current file handle.
 */
public final class GetAttrHandler extends OperationHandler<GETATTRRequest, GETATTRResponse> {

    @Override
    public GETATTRResponse handle(NfsEngine engine, NfsRequestContext context, GETATTRRequest request) throws IOException {
        // An unset current handle fails first, with NFS4ERR_NOFILEHANDLE, before the file system
        // is touched.
        context.getFileSystem().getFileStatus(new Path(engine.getPath(context.getCurrentFileHandle())));
        return new GETATTRResponse();
    }
}
