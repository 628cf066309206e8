/*
 * Checked failure of certificate verification. It extends this package's SecurityException, named
 * in full so it is not read as java.lang.SecurityException.
 */
package com.ralreza.server.security;

/**
 * Thrown when a certificate or certificate chain does not pass verification.
 */
public class InvalidCertificateException extends com.ralreza.server.security.SecurityException {

    private static final long serialVersionUID = 1L;

    public InvalidCertificateException(String message) {
        super(message);
    }

    public InvalidCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
