/*
 * Reports a failed certificate generation as a ManagerException;
 * FSTrustedKeyPair.loadKeyPairMaterial catches it along with security and I/O errors and rethrows
 * it unchecked.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

/**
 * Thrown when a certificate cannot be generated.
 */
public class CertGeneratorException extends ManagerException {

    private static final long serialVersionUID = 1L;

    public CertGeneratorException(String message) {
        super(message);
    }

    public CertGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertGeneratorException(Throwable cause) {
        super(cause);
    }
}
