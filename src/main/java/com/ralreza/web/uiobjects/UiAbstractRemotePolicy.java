/*
 * Extends the network policy view with the remote server's address and the process-response flag,
 * both read from the policy when the view is built. The address comes from formatAddress applied
 * to the endpoint's remote host and port, so it is null when no remote host is set. Group views
 * replace it after this constructor runs.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ListenerEndpoint;

/**
 * UI view of a remote policy; adds the address of the server it reaches.
 */
public class UiAbstractRemotePolicy extends UiAbstractNetworkPolicy {

    private static final long serialVersionUID = 1L;

    private String _remoteAddress;
    private final boolean _processResponse;

    public UiAbstractRemotePolicy(AbstractRemotePolicy policy) {
        super(policy);
        ListenerEndpoint endpoint = policy.getServerPolicyInfo();
        _remoteAddress = formatAddress(endpoint.getRemoteHost(), endpoint.getRemotePort());
        _processResponse = policy.isProcessResponse();
    }

    public String getRemoteAddress() {
        return _remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        _remoteAddress = remoteAddress;
    }

    public boolean isProcessResponse() {
        return _processResponse;
    }
}
