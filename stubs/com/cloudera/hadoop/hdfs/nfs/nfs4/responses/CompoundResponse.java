// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an NFSv4 COMPOUND call; status 0 is NFS4_OK, any other an NFSv4 error code.
 */
public class CompoundResponse {

    private int status;
    private List<OperationResponse> operations = new ArrayList<OperationResponse>();

    public CompoundResponse() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * @param operations the results of the operations served, in request order
     */
    public void setOperations(final List<OperationResponse> operations) {
        this.operations = operations;
    }
}
