// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.rpc;

/**
 * The header of an RPC call.
 */
public class RPCRequest {

    private final int xid;
    private final int program;
    private final int programVersion;
    private final int procedure;

    public RPCRequest(final int xid, final int program, final int programVersion, final int procedure) {
        this.xid = xid;
        this.program = program;
        this.programVersion = programVersion;
        this.procedure = procedure;
    }

    public int getXid() {
        return xid;
    }

    public int getProgram() {
        return program;
    }

    public int getProgramVersion() {
        return programVersion;
    }

    public int getProcedure() {
        return procedure;
    }
}
