/*
 * Reports a failed certificate signing request generation as a ManagerException, so it reaches the
 * handlers of manager errors; each constructor passes its message, cause or both straight to the
 * parent.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

/**
 * Thrown when a certificate signing request cannot be generated.
 */
public class CSRGeneratorException extends ManagerException {

    private static final long serialVersionUID = 1L;

    public CSRGeneratorException(String message) {
        super(message);
    }

    public CSRGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public CSRGeneratorException(Throwable cause) {
        super(cause);
    }
}
