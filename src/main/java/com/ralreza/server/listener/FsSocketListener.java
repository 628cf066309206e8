/*
 * Extends the Jetty socket listener so an HTTP listener policy can override the idle timeout. It
 * also logs a warning when a job is stopped without a thread while the licensed connection limit
 * is positive.
 */
package com.ralreza.server.listener;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.LogUtils;

import org.mortbay.http.SocketListener;

public class FsSocketListener extends SocketListener {

    private static final long serialVersionUID = 1L;
    /**
     * May be null, in which case getMaxIdleTimeMs falls back to the inherited timeout.
     */
    private final HttpListenerPolicy _policy;

    public FsSocketListener(HttpListenerPolicy policy) {
        _policy = policy;
    }

    /**
     * Uses the idle timeout of the policy when the policy overrides it,
     * otherwise the listener's default.
     *
     * @return the maximum idle time in milliseconds
     */
    @Override
    public int getMaxIdleTimeMs() {
        if (null != _policy && _policy.isOverrideIdleTimeout()) {
            return _policy.getIdleTimeoutMillis();
        }

        return super.getMaxIdleTimeMs();
    }

    @Override
    protected void stopJob(Thread thread, Object job) {
        // The limit check runs only when no thread is given, and a limit of zero or less produces
        // no warning; the job is passed to the superclass in every case.
        if (null == thread) {
            int connectionLimit = LicenseManagerFactory.getLicenseManagerInstance().getConnectionLimit();
            if (connectionLimit > 0) {
                LogUtils.sinkFor(false).warning("HTTP_LISTENER_CONNECTION_LIMIT_REACHED", connectionLimit);
            }
        }
        super.stopJob(thread, job);
    }
}
