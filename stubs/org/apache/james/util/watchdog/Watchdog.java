// Stand-in for the Apache James 2.x server (not served): a timer that ends an idle connection.
package org.apache.james.util.watchdog;

/**
 * Watches a connection: started when it opens, reset while it is active, stopped when it ends.
 */
public interface Watchdog {

    void start();

    void reset();

    void stop();
}
