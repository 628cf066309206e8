/*
 * Pairs a host name with the reference name of the SSH key that holds its public key, and orders
 * such pairs by host name.
 */
package com.ralreza.server.security.ssh;

import java.io.Serializable;

/**
 * One known host: a host name and the reference name of the {@link SshKey} that holds its public
 * key.
 */
public class KnownHost implements Serializable, Comparable<KnownHost> {

    private static final long serialVersionUID = 1L;

    private String _host;

    private String _sshKey;

    public String getHost() {
        return _host;
    }

    public void setHost(final String host) {
        _host = host;
    }

    public String getSshKey() {
        return _sshKey;
    }

    public void setSshKey(final String sshKey) {
        _sshKey = sshKey;
    }

    /** Known hosts are listed by host name. */
    @Override
    public int compareTo(final KnownHost other) {
        // String.valueOf turns a null host into the text "null", so a host left unset sorts as
        // that word instead of throwing.
        return String.valueOf(_host).compareTo(String.valueOf(other._host));
    }
}
