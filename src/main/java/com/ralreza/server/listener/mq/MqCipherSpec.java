/*
 * Maps each IBM MQ CipherSpec a channel may name to the JSSE cipher suite string handed to the MQ
 * client. MqRemotePolicy stores one of these constants and reads the suite through getCipherSuite.
 */
package com.ralreza.server.listener.mq;

/**
 * The IBM MQ CipherSpecs a channel may use, each with the JSSE cipher suite that the MQ client
 * is given for it.
 */
public enum MqCipherSpec
{
    TLS_RSA_WITH_AES_128_CBC_SHA("TLS_RSA_WITH_AES_128_CBC_SHA"),
    TLS_RSA_WITH_AES_256_CBC_SHA("TLS_RSA_WITH_AES_256_CBC_SHA"),
    TLS_RSA_WITH_AES_128_CBC_SHA256("TLS_RSA_WITH_AES_128_CBC_SHA256"),
    TLS_RSA_WITH_AES_256_CBC_SHA256("TLS_RSA_WITH_AES_256_CBC_SHA256"),
    TLS_RSA_WITH_AES_128_GCM_SHA256("TLS_RSA_WITH_AES_128_GCM_SHA256"),
    TLS_RSA_WITH_AES_256_GCM_SHA384("TLS_RSA_WITH_AES_256_GCM_SHA384"),
    /**
     * From here on the constant names drop the TLS_ prefix and the WITH_, so name() and
     * getCipherSuite() differ; e.g. ECDHE_RSA_AES_128_GCM_SHA256 yields
     * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256.
     */
    ECDHE_RSA_AES_128_GCM_SHA256("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"),
    ECDHE_RSA_AES_256_GCM_SHA384("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
    ECDHE_ECDSA_AES_128_GCM_SHA256("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"),
    ECDHE_ECDSA_AES_256_GCM_SHA384("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"),
    TLS_AES_128_GCM_SHA256("TLS_AES_128_GCM_SHA256"),
    TLS_AES_256_GCM_SHA384("TLS_AES_256_GCM_SHA384");

    private final String _cipherSuite;

    MqCipherSpec(String cipherSuite)
    {
        _cipherSuite = cipherSuite;
    }

    /**
     * @return the JSSE name of the cipher suite
     */
    public String getCipherSuite()
    {
        return _cipherSuite;
    }
}
