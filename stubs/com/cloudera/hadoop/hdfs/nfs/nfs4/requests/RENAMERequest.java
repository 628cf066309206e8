// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4.requests;

/**
 * Arguments of the RENAME operation.
 */
public class RENAMERequest extends OperationRequest {
}
