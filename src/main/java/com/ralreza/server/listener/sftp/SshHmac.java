/*
 * Names the SSH MACs a gateway SSH server may offer. getAlgorithm gives the SSH algorithm string
 * and getName gives the constant's name, so the two differ: HMAC_SHA1 against "hmac-sha1".
 */
package com.ralreza.server.listener.sftp;

/**
 * The message authentication codes an SSH server of the gateway may offer, by their SSH
 * algorithm names.
 */
public enum SshHmac
{
    HMAC_SHA2_256("hmac-sha2-256"),
    HMAC_SHA2_512("hmac-sha2-512"),
    HMAC_SHA_256_SSH_COM("hmac-sha256@ssh.com"),
    HMAC_SHA1("hmac-sha1"),
    HMAC_SHA1_96("hmac-sha1-96"),
    HMAC_MD5("hmac-md5");

    private final String _algorithm;

    SshHmac(String algorithm)
    {
        _algorithm = algorithm;
    }

    /**
     * @return the SSH name of the MAC, e.g. "hmac-sha2-256"
     */
    public String getAlgorithm()
    {
        return _algorithm;
    }

    /**
     * @return the constant's name, the key of its text, as the system settings page shows it
     */
    public String getName()
    {
        return name();
    }
}
