package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.OPENCONFIRMRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.OPENCONFIRMResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;

/**
 * OPEN_CONFIRM: the file of the current file handle must have been opened.
 */
public final class OpenConfirmHandler extends OperationHandler<OPENCONFIRMRequest, OPENCONFIRMResponse> {

    /** NFS4ERR_BAD_STATEID: the file was not opened. */
    private static final int NFS4ERR_BAD_STATEID = 10025;

    @Override
    public OPENCONFIRMResponse handle(NfsEngine engine, NfsRequestContext context, OPENCONFIRMRequest request) throws IOException {
        if (!engine.getInodeState(context.getCurrentFileHandle()).isIdle()) {
            throw new NFS4Exception(NFS4ERR_BAD_STATEID);
        }
        return new OPENCONFIRMResponse();
    }
}
