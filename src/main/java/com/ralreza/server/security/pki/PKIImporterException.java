/*
 * Signals that keys or certificates could not be imported. As a ManagerException it is caught
 * wherever ManagerException is caught, and its constructors only pass the message and cause on.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

/**
 * Thrown when keys or certificates cannot be imported.
 */
public class PKIImporterException extends ManagerException {

    private static final long serialVersionUID = 1L;

    public PKIImporterException(String message) {
        super(message);
    }

    public PKIImporterException(String message, Throwable cause) {
        super(message, cause);
    }

    public PKIImporterException(Throwable cause) {
        super(cause);
    }
}
