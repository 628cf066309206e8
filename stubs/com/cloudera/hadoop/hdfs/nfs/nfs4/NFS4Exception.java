// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4;

import java.io.IOException;

/**
 * A failure answered to the client with an NFSv4 error code.
 */
public class NFS4Exception extends IOException {

    private static final long serialVersionUID = 1L;

    private final int error;

    public NFS4Exception(final int error) {
        super("NFSv4 error " + error);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
