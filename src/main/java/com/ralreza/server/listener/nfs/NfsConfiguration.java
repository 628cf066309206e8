/*
 * Hadoop Configuration that also carries the NfsListener it was made for, so NFS server code
 * reading settings can reach that listener. The listener is set once and never changes.
 */
package com.ralreza.server.listener.nfs;

import org.apache.hadoop.conf.Configuration;

/**
 * The settings of the NFS server of a listener, with the listener it serves.
 */
public class NfsConfiguration extends Configuration {

    private final NfsListener listener;

    /**
     * @param listener the listener the server serves
     * @param loadDefaults whether the default resources are read
     */
    public NfsConfiguration(NfsListener listener, boolean loadDefaults) {
        super(loadDefaults);
        this.listener = listener;
    }

    /**
     * @return the listener the server serves
     */
    public NfsListener getListener() {
        return listener;
    }
}
