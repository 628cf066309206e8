/*
 * A checked exception for failed HSM operations, built from a message, a message with its cause,
 * or a cause alone; callers must catch or declare it.
 */
package com.ralreza.server.security.hsm.nfast;

/**
 * Thrown when an operation on the hardware security module fails.
 */
public class NfastException extends Exception {

    private static final long serialVersionUID = 1L;

    public NfastException(String message) {
        super(message);
    }

    public NfastException(String message, Throwable cause) {
        super(message, cause);
    }

    public NfastException(Throwable cause) {
        super(cause);
    }
}
