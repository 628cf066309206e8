// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4.responses;

import com.cloudera.hadoop.hdfs.nfs.rpc.RPCBuffer;

/**
 * The result of one operation of a compound request.
 */
public abstract class OperationResponse {

    /**
     * Reads the result from the buffer.
     *
     * @throws UnsupportedOperationException unless a subclass reads it: the stand-in does not
     *         decode NFSv4 operations
     */
    public void read(final RPCBuffer buffer) {
        throw new UnsupportedOperationException("Decoding " + getClass().getSimpleName() + " is not part of the NFSv4 stand-in");
    }
}
