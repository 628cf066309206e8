/*
 * Copies the current file handle of the compound request into its saved slot, where RESTOREFH and
 * RENAME read it, and answers with an empty response; the handle is not checked against the
 * engine.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SAVEFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SAVEFHResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * SAVEFH: the current file handle is saved for RESTOREFH and RENAME.
 */
public final class SaveFhHandler extends OperationHandler<SAVEFHRequest, SAVEFHResponse> {

    @Override
    public SAVEFHResponse handle(NfsEngine engine, NfsRequestContext context, SAVEFHRequest request) throws IOException {
        context.setSavedFileHandle(context.getCurrentFileHandle());
        return new SAVEFHResponse();
    }
}
