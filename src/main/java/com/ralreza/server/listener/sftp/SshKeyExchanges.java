/*
 * Names the SSH key exchange methods a gateway SSH server may offer, each tied to its SSH
 * algorithm string. getAlgorithm and getKeyExchange return the same string, the second under the
 * name the settings page reads, so either can be used to build the offered list.
 */
package com.ralreza.server.listener.sftp;

/**
 * The key exchange methods an SSH server of the gateway may offer, by their SSH algorithm names.
 */
public enum SshKeyExchanges
{
    KEX_DIFFIE_HELLMAN_GROUP1_SHA1("diffie-hellman-group1-sha1"),
    KEX_DIFFIE_HELLMAN_GROUP14_SHA1("diffie-hellman-group14-sha1"),
    KEX_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1("diffie-hellman-group-exchange-sha1"),
    KEX_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256("diffie-hellman-group-exchange-sha256");

    private final String _algorithm;

    SshKeyExchanges(String algorithm)
    {
        _algorithm = algorithm;
    }

    /**
     * @return the SSH name of the key exchange, e.g. "diffie-hellman-group14-sha1"
     */
    public String getAlgorithm()
    {
        return _algorithm;
    }

    /**
     * @return the SSH name, as the system settings page shows it
     */
    public String getKeyExchange()
    {
        return _algorithm;
    }
}
