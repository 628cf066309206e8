// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.rpc;

/**
 * A call that was accepted but cannot be served; the accept state tells why (1 program
 * unavailable, 2 program version mismatch, 3 procedure unavailable).
 */
public class RPCAcceptedException extends RPCException {

    private static final long serialVersionUID = 1L;

    private final int acceptState;

    public RPCAcceptedException(final int acceptState) {
        super("RPC call not served, accept state " + acceptState);
        this.acceptState = acceptState;
    }

    public int getAcceptState() {
        return acceptState;
    }
}
