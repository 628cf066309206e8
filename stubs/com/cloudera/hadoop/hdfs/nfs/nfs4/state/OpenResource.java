// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4.state;

/**
 * A resource held open for a client.
 *
 * @param <T> the type of the resource
 */
public class OpenResource<T> {

    private final T resource;

    public OpenResource(final T resource) {
        this.resource = resource;
    }

    public T get() {
        return resource;
    }
}
