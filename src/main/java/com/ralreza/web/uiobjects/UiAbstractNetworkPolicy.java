/*
 * Builds the shared part of every listener and remote policy view in one constructor pass. It
 * records the enabled flag, decides the role from the policy's class, and turns the policy's
 * endpoint into a URI. The role flags and the enabled flag are final snapshots, while the
 * protocol, group flag and URI can be changed later by subclasses and pages. formatAddress is the
 * helper the listener and remote subclasses use for their "host:port" strings.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.Protocol;

/**
 * UI view of a listener or remote policy: its protocol, its role (listener, remote or both), its
 * enabled state and the address it serves or reaches.
 */
public class UiAbstractNetworkPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    private String _protocol;
    private Protocol _networkProtocol;
    private final boolean _enabled;
    /**
     * Both role flags come from instanceof checks, so a policy may set one, both or neither; a
     * policy that is both is treated like a listener for its URI.
     */
    private final boolean _listener;
    private final boolean _remote;
    /**
     * The group flag starts false; group views such as UiGroupRemotePolicy set it through
     * setGroup.
     */
    private boolean _group;
    private String _uri;

    public UiAbstractNetworkPolicy(AbstractNetworkPolicy policy) {
        super(policy);
        _enabled = policy.isEnabled();
        _listener = policy instanceof AbstractListenerPolicy;
        _remote = policy instanceof AbstractRemotePolicy;
        _networkProtocol = policy.getNetworkProtocol();
        ListenerEndpoint endpoint = policy.getServerPolicyInfo();
        _protocol = endpoint.getProtocol();
        // The URI scheme comes from the network protocol when the policy has one, and otherwise
        // falls back to the endpoint's protocol string.
        String scheme = _networkProtocol == null ? _protocol : _networkProtocol.getNetworkPolicy();
        // A remote-only policy points at the server it reaches; any other at the address it serves.
        if (_remote && !_listener) {
            // A missing host leaves the URI null instead of building a URL without one; the same
            // holds in the other branch.
            _uri = endpoint.getRemoteHost() == null ? null
                : ListenerEndpoint.buildUrl(scheme, endpoint.getRemoteHost(), endpoint.getRemotePort(), "");
        } else {
            _uri = endpoint.getHost() == null ? null
                : ListenerEndpoint.buildUrl(scheme, endpoint.getHost(), endpoint.getPort(), "");
        }
    }

    /**
     * @return "host:port", or the host alone when no port is set; null without a host.
     */
    static String formatAddress(String host, int port) {
        if (host == null) {
            return null;
        }
        // Any port of zero or below counts as unset, so host "db" gives "db" with port 0 and
        // "db:5432" with port 5432.
        return port > 0 ? host + ":" + port : host;
    }

    public String getProtocol() {
        return _protocol;
    }

    public void setProtocol(String protocol) {
        _protocol = protocol;
    }

    public Protocol getNetworkProtocol() {
        return _networkProtocol;
    }

    public void setNetworkProtocol(Protocol networkProtocol) {
        _networkProtocol = networkProtocol;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public boolean isListener() {
        return _listener;
    }

    public boolean isRemote() {
        return _remote;
    }

    public boolean isGroup() {
        return _group;
    }

    public void setGroup(boolean group) {
        _group = group;
    }

    public String getUri() {
        return _uri;
    }

    public void setUri(String uri) {
        _uri = uri;
    }
}
