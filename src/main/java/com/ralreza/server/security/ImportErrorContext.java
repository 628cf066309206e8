/*
 * Holds one import failure as an immutable triple and formats it for error reporting. getFieldName
 * joins field and fingerprint with an underscore, and toString appends the message;
 * IndefiniteFieldValidationException.getMessage prints one such line per failure.
 */
package com.ralreza.server.security;

/**
 * One failure of a key or certificate import: the form field at fault, the fingerprint of the
 * entry that failed and the reason.
 */
public class ImportErrorContext {

    private final String field;
    private final String fingerprint;
    private final String message;

    /**
     * @param field the name of the field at fault
     * @param fingerprint the fingerprint of the entry that failed
     * @param message the reason of the failure
     */
    public ImportErrorContext(String field, String fingerprint, String message) {
        this.field = field;
        this.fingerprint = fingerprint;
        this.message = message;
    }

    /**
     * Returns the error property name, of the form "field_fingerprint".
     */
    public String getFieldName() {
        // For field "key" and fingerprint "AB12" this gives "key_AB12"; a null part is written as
        // "null".
        return field + "_" + fingerprint;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getFieldName() + ": " + message;
    }
}
