// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.rpc;

import com.cloudera.hadoop.hdfs.nfs.security.AccessPrivilege;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetAddress;

/**
 * Serves the calls of one RPC program.
 *
 * @param <REQUEST> the call type of the program
 * @param <RESPONSE> the answer type of the program
 */
public abstract class RPCHandler<REQUEST, RESPONSE> {

    /**
     * @return an empty call, to be read from the message
     */
    public abstract REQUEST createRequest();

    /**
     * @return an empty answer
     */
    public abstract RESPONSE createResponse();

    /**
     * Serves a call.
     *
     * @param rpcRequest the RPC header of the call
     * @param request the call
     * @param accessPrivilege what the client may do
     * @param clientAddress the address of the client
     * @param callingHost the host name the client gave
     * @return the answer, when done
     */
    public abstract ListenableFuture<RESPONSE> process(RPCRequest rpcRequest, REQUEST request, AccessPrivilege accessPrivilege,
            InetAddress clientAddress, String callingHost);
}
