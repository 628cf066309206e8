/*
 * Resolves, once at build time, which authentication settings govern a request: a virtual
 * directory's if one was given, otherwise the HTTP listener policy's, otherwise none. The Builder
 * collects the request's state, its body and both possible sources. build copies the four flags
 * into final fields, so later changes to the directory or the policy are not seen.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

/**
 * The authentication a request to a virtual directory must pass: that of the HTTP listener when
 * the directory uses the listener's, else the directory's own.
 */
public final class AuthParams
{
    private final ProcessState _state;
    private final DataFunnel _funnel;
    private final boolean _authRequired;
    private final boolean _basicAuth;
    private final boolean _digestAuth;
    private final boolean _kerberos;

    private AuthParams(Builder builder)
    {
        // State and funnel are passed through unchecked and may be null.
        _state = builder._state;
        _funnel = builder._funnel;
        // The directory takes precedence, so when both are set the policy is ignored.
        if (builder._directory != null)
        {
            VirtualDirectory dir = builder._directory;
            _authRequired = dir.isRequireAuth();
            _basicAuth = dir.isUseBasicAuth();
            _digestAuth = dir.isUseDigestAuth();
            _kerberos = dir.isUseKerberosAuth();
        }
        else if (builder._policy != null)
        {
            HttpListenerPolicy policy = builder._policy;
            _authRequired = policy.isRequirePasswordAuthentication();
            _basicAuth = policy.isUseBasicAuthentication();
            _digestAuth = policy.isUseDigestAuthentication();
            _kerberos = policy.isUseKerberosAuthentication();
        }
        else
        {
            // A listener that is not an HTTP listener asks for no authentication.
            _authRequired = false;
            _basicAuth = false;
            _digestAuth = false;
            _kerberos = false;
        }
    }

    public ProcessState getState()
    {
        return _state;
    }

    public DataFunnel getFunnel()
    {
        return _funnel;
    }

    public boolean isAuthRequired()
    {
        // True only when the chosen source requires authentication, and false when neither source
        // was set.
        return _authRequired;
    }

    public boolean isBasicAuth()
    {
        return _basicAuth;
    }

    public boolean isDigestAuth()
    {
        return _digestAuth;
    }

    public boolean isKerberos()
    {
        return _kerberos;
    }

    /**
     * Collects the request and where its authentication settings come from.
     */
    public static final class Builder
    {
        /**
         * All fields start null, and any left unset reach AuthParams as null.
         */
        private ProcessState _state;
        private DataFunnel _funnel;
        private HttpListenerPolicy _policy;
        private VirtualDirectory _directory;

        public Builder setState(ProcessState state)
        {
            _state = state;
            return this;
        }

        public Builder setFunnel(DataFunnel funnel)
        {
            _funnel = funnel;
            return this;
        }

        /**
         * The settings are the listener's.
         */
        public Builder setPolicy(HttpListenerPolicy policy)
        {
            _policy = policy;
            return this;
        }

        /**
         * The settings are the directory's.
         */
        public Builder setDirectory(VirtualDirectory directory)
        {
            // Setting a directory overrides any policy that was set, whatever the order of the
            // calls.
            _directory = directory;
            return this;
        }

        /**
         * build may be called more than once; each call makes a new object from the current
         * settings.
         */
        public AuthParams build()
        {
            return new AuthParams(this);
        }
    }
}
