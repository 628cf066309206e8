// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.metrics;

/**
 * Names of the server's metrics.
 */
public final class MetricConstants {

    private MetricConstants() {
    }

    /** The metrics the server records; the stand-in records none of its own. */
    public enum Metric {
    }
}
