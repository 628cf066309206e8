/*
 * Answers COMMIT for the file open on the current file handle. The engine's close-on-commit
 * setting decides whether the file is ended as in CLOSE or only flushed.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.FileHandle;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.COMMITRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.COMMITResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * COMMIT: writes through what the file of the current file handle holds; the file is closed as well when the server closes files on commit.
 */
public final class CommitHandler extends OperationHandler<COMMITRequest, COMMITResponse> {

    @Override
    public COMMITResponse handle(NfsEngine engine, NfsRequestContext context, COMMITRequest request) throws IOException {
        FileHandle handle = context.getCurrentFileHandle();
        OpenFileState file = engine.getOpenFile(handle);
        if (file != null) {
            // With close-on-commit, the file is unregistered before it is closed, so later
            // operations on the handle find no open file. Otherwise flush keeps the stream open
            // for more writes. A handle with nothing open is a no-op.
            if (engine.isCloseOnCommit()) {
                engine.removeOpenFile(handle);
                file.close(false);
            } else {
                file.flush();
            }
        }
        return new COMMITResponse();
    }
}
