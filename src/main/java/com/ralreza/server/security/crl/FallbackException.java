/*
 * Marks, by its type alone, a revocation check that should fall back; it adds nothing to
 * CertPathValidatorException except the two constructors.
 */
package com.ralreza.server.security.crl;

import java.security.cert.CertPathValidatorException;

/**
 * Thrown when OCSP cannot give an answer and the check falls back to the next revocation source.
 */
public class FallbackException extends CertPathValidatorException {

    private static final long serialVersionUID = 1L;

    public FallbackException(String message) {
        super(message);
    }

    public FallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
