// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4.responses;

/**
 * The answer to an NFSv4 COMPOUND call; status 0 is NFS4_OK, any other an NFSv4 error code.
 */
public class CompoundResponse {

    private int status;

    public CompoundResponse() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }
}
