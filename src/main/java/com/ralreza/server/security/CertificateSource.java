package com.ralreza.server.security;

import com.ralreza.util.MessageKeyedEnum;

/**
 * Each constant has a fixed id from 1 to 5 and a message key, both exposed through
 * MessageKeyedEnum. The ids are distinct.
 */
public enum CertificateSource implements MessageKeyedEnum<CertificateSource> {

    /**
     * Certificate is embedded in the message.
     */
    EMBEDDED(1, "CERT_SOURCE_EMBEDDED"),

    /**
     * Certificate is pre-stored.
     */
    PRESTORED(2, "CERT_SOURCE_PRESTORED"),
    
    /**
     * Certificate is stored in user attribute.
     */
    ATTRIBUTE(3, "CERT_SOURCE_ATTRIBUTE"),
    
    /**
     * This certificate is in internal storage.
     */
    INTERNAL(4, "CERT_SOURCE_INTERNAL"),

    /**
     * Symmetric keys are used.
     */
    SYMMETRIC(5, "CERT_SOURCE_SYMMETRIC");

    private final int _id;
    private final String _messageKey;

    private CertificateSource(int id, String messageKey) {
        _id = id;
        _messageKey = messageKey;
    }

    @Override
    public final int getId() {
        return _id;
    }

    @Override
    public final String getMessageKey() {
        return _messageKey;
    }
}
