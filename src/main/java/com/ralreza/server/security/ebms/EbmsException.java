/*
 * A checked exception that pairs a failure message with an ebXML error code. Code that catches it
 * can build the error reply from getErrorCode without parsing the message text.
 */
package com.ralreza.server.security.ebms;

/**
 * Thrown when an ebXML message fails processing. Carries the ebXML error code
 * (Inconsistent, ValueNotRecognized, SecurityFailure, ...) to report back.
 */
public class EbmsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Set once in each constructor and never checked, so it holds whatever the thrower passed,
     * including null.
     */
    private final String errorCode;

    /**
     * @param errorCode the ebXML error code
     * @param message the description of the failure
     */
    public EbmsException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @param errorCode the ebXML error code
     * @param message the description of the failure
     * @param cause the underlying failure
     */
    public EbmsException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns the ebXML error code.
     */
    public String getErrorCode() {
        return errorCode;
    }
}
