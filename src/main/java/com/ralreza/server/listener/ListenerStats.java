/*
 * Extends the listener lifecycle contract with read-only getters that report a listener's
 * configured limits, timing and running counters.
 */
package com.ralreza.server.listener;

public interface ListenerStats extends ListenerLifecycle {
    int getPort();
    
    int getBacklog();

    int getMaxConnections();

    long getStartTimeMillis();
    
    long getLastActivityMillis();
    
    int getThreadCount();
    
    int getBufferSize();
    
    int getReadTimeoutMillis();
    
    int getSessionCount();
    
    int getErrorCount();

    int getRetryCount();
}
