/*
 * Names the SSH ciphers a gateway SSH server may offer, each tied to its SSH algorithm string.
 * getAlgorithm and getCipher return the same string; the second exists under the name the settings
 * page reads.
 */
package com.ralreza.server.listener.sftp;

/**
 * The ciphers an SSH server of the gateway may offer, by their SSH algorithm names.
 */
public enum SshCipher
{
    AES_128_CTR("aes128-ctr"),
    AES_192_CTR("aes192-ctr"),
    AES_256_CTR("aes256-ctr"),
    AES_128_CBC("aes128-cbc"),
    AES_192_CBC("aes192-cbc"),
    AES_256_CBC("aes256-cbc"),
    TRIPLE_DES_CBC("3des-cbc"),
    BLOWFISH_CBC("blowfish-cbc");

    private final String _algorithm;

    SshCipher(String algorithm)
    {
        _algorithm = algorithm;
    }

    /**
     * @return the SSH name of the cipher, e.g. "aes128-ctr"
     */
    public String getAlgorithm()
    {
        return _algorithm;
    }

    /**
     * @return the SSH name, as the system settings page shows it
     */
    public String getCipher()
    {
        return _algorithm;
    }
}
