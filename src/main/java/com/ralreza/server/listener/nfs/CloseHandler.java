/*
 * Answers CLOSE by unregistering the open file of the current file handle from the engine and
 * closing it, with a flush first.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.CLOSERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.CLOSEResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * CLOSE: closes the file of the current file handle, writing through what it still holds.
 */
public final class CloseHandler extends OperationHandler<CLOSERequest, CLOSEResponse> {

    @Override
    public CLOSEResponse handle(NfsEngine engine, NfsRequestContext context, CLOSERequest request) throws IOException {
        // Removal comes before close, so the handle is unregistered even if flushing or closing
        // throws. A handle with nothing open gives null, and CLOSE still succeeds.
        OpenFileState file = engine.removeOpenFile(context.getCurrentFileHandle());
        if (file != null) {
            file.close(false);
        }
        return new CLOSEResponse();
    }
}
