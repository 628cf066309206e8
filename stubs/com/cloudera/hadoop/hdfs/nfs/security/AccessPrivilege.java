// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.security;

/**
 * What a client may do.
 */
public enum AccessPrivilege {
    NONE,
    READ_WRITE
}
