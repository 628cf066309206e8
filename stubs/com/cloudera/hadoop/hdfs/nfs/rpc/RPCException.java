// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.rpc;

/**
 * A failure answered to the client as an RPC error.
 */
public class RPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public RPCException(final String message) {
        super(message);
    }
}
