// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4.requests;

import com.cloudera.hadoop.hdfs.nfs.rpc.RPCBuffer;

import java.util.Collections;
import java.util.List;

/**
 * An NFSv4 COMPOUND call: its tag, minor version and operations, and the credentials of the RPC
 * call that carried it.
 */
public abstract class CompoundRequest {

    protected byte[] mTags;
    protected int mMinorVersion;
    protected List<OperationRequest> mOperations = Collections.emptyList();
    protected Object mCredentials;

    /**
     * Reads the call from the buffer.
     */
    public abstract void read(RPCBuffer buffer);

    public int getMinorVersion() {
        return mMinorVersion;
    }

    public List<OperationRequest> getOperations() {
        return mOperations;
    }

    /**
     * @return the credentials of the RPC call, or null when it had none
     */
    public Object getCredentials() {
        return mCredentials;
    }
}
