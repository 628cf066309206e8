/*
 * Holds process-wide listener settings in static fields that the static initializer fills once. It
 * layers hardcoded defaults, then stored preferences, then system properties, and a later source
 * wins only when its value parses and passes its check. Setters change the in-memory value and
 * write it back to preferences. createThreadPool reads the current thread limit each time it
 * builds a pool.
 */
package com.ralreza.server.listener;

import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.mortbay.util.ThreadPool;

/**
 * Access to defaults and settings for listener thread pools and timeouts.
 */
public final class ListenerDefaults {

    public static final String THREAD_POOL_NAME = "AbstractListenerPolicy";
    private static final String MAX_THREADS_KEY = "maxThreads";

    public final static int MIN_THREADS = 8;
    private final static int DEFAULT_THREADS_NONCLIENT = 128;
    private final static int MAX_THREADS_LIMIT = 4096;
    /**
     * createThreadPool reads this field, so setMaxThreads only affects pools that are built after
     * the call.
     */
    private static int maxThreads;
    private static int acceptQueueSize;
    private static int idleTimeout;
    private static final String CLIENT_TIMEOUT_KEY = "clientTimeout";

    /** the min and max idle time values in milliseconds */
    public static final long MIN_IDLE_TIMEOUT =  5*  1000L;
    public static final long MAX_IDLE_TIMEOUT =  2* 60*1000L; //  2 minutes

    private final static int SMALL_BUFFER = 1 * 1024;
    private final static int LARGE_BUFFER = 16 * 1024;

    /**
     * 16 KB (16384) on amd64 systems and 1 KB (1024) otherwise.
     */
    public static final int DEFAULT_BUFFER_SIZE = SystemUtil.isAmd64() ? LARGE_BUFFER : SMALL_BUFFER;

    private final static int MAX_BUFFER_SIZE = 32 * 1024;   // 32KB

    /**
     * Ten seconds, which gives 10000 milliseconds.
     */
    private static final int DEFAULT_CLIENT_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(10L);

    static {

        // Starts at 4096 threads on amd64 and 128 elsewhere, before the stored preference and then
        // the system property may replace it.
        maxThreads = SystemUtil.isAmd64() ? MAX_THREADS_LIMIT : DEFAULT_THREADS_NONCLIENT;

        PreferencesWrapper preferences = new PreferencesWrapper(ListenerDefaults.class);
        maxThreads = preferences.getInt(MAX_THREADS_KEY, maxThreads);

        String tim = System.getProperty("com.ralreza.server.listener.maxThreads");
        try {
            // An absent property yields null here, and parseInt rejects null with
            // NumberFormatException, so the catch leaves the earlier value in place.
            int i = Integer.parseInt(tim);
            if (i >= MIN_THREADS && i <= DEFAULT_BUFFER_SIZE) {
                maxThreads = i;
            }
        } catch (NumberFormatException ignored) {}


        // Defaults to 32768, and the property replaces it only for values from 1 to 32768, so a
        // value of 0 or 40000 is ignored.
        acceptQueueSize = MAX_BUFFER_SIZE;
        tim = System.getProperty("com.ralreza.server.listener.acceptQueueSize");
        try {
            int i = Integer.parseInt(tim);
            if (i > 0 && i <= MAX_BUFFER_SIZE)
                acceptQueueSize = i;
        } catch (NumberFormatException ignored) {
        }

        idleTimeout = preferences.getInt(CLIENT_TIMEOUT_KEY, DEFAULT_CLIENT_TIMEOUT);
        tim = System.getProperty("com.ralreza.server.listener.idleTimeout");
        // This property is tested for emptiness before parsing. A value of 3000 is below the 5000
        // ms minimum and is ignored, while 60000 lies within the 5000 to 120000 range and is
        // accepted.
        if (!StringUtils.isEmpty(tim)) try {
            int i = Integer.parseInt(tim);
            if (i >= MIN_IDLE_TIMEOUT && i <= MAX_IDLE_TIMEOUT) {
                idleTimeout = i;
            }
        } catch (NumberFormatException ignored) {}

    }


    private ListenerDefaults() {}

    /**
     * Access to thread limit.
     *
     * @return the maxThreads
     */
    public static int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Setter to set Max Threads (will also save it to preferences too)
     * @param maxThreads
     */
    public static void setMaxThreads(int maxThreads){
        ListenerDefaults.maxThreads = maxThreads;
        PreferencesWrapper wrapper = new PreferencesWrapper(ListenerDefaults.class);
        // The stored value becomes the preference that the static initializer reads the next time
        // the class loads, and the system property can still override it then.
        wrapper.putInt(MAX_THREADS_KEY, ListenerDefaults.maxThreads);
    }

    /**
     * Access to the accept queue size.
     *
     * @return the acceptQueueSize
     */
    public static int getAcceptQueueSize() {
        return acceptQueueSize;
    }

    public static int getIdleTimeout() {
        return idleTimeout;
    }

    public static void setIdleTimeout(int timeoutMillis) {
        System.out.println("setMaxIdleTimeout:" + timeoutMillis);
        idleTimeout = timeoutMillis;
        PreferencesWrapper wrapper = new PreferencesWrapper(ListenerDefaults.class);
        wrapper.putInt(CLIENT_TIMEOUT_KEY, idleTimeout);
    }

    /**
     * Create a new thread pool for a listener.
     *
     * @return The constructed thread pool.
     * @throws java.io.IOException If the thread pool cannot be started.
     */
    public static ThreadPool createThreadPool() throws IOException {
        ThreadPool threadPool = new ThreadPool();
        threadPool.setName(THREAD_POOL_NAME);
        threadPool.setMaxThreads(getMaxThreads());
        // Daemon threads do not keep the JVM alive on their own.
        threadPool.setDaemon(true);
        try {
            threadPool.start();
        } catch (Exception e) {
            // Any failure to start the pool is wrapped in an IOException that carries a localized
            // message.
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("POLICY_LISTENER_FAILED_TO_START_THREAD_POOL"),e );
        }
        return threadPool;
    }
}
