/*
 * Carries an aborting rule firing out of the processing as a checked exception, so callers must
 * catch it and can read the triggering IdpEntry through getTriggerEvent.
 */
package com.ralreza.server.idp;

/**
 * Thrown when an intrusion detection rule fires with an action that aborts the processing of
 * the message. It carries the entry that made the rule fire.
 */
public class ConstraintException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serializing the exception leaves this field null after deserialization.
     */
    private final transient IdpEntry idpEntry;

    /**
     * @param message the message telling why processing was aborted
     * @param idpEntry the entry that made the rule fire
     */
    public ConstraintException(String message, IdpEntry idpEntry) {
        super(message);
        this.idpEntry = idpEntry;
    }

    public IdpEntry getTriggerEvent() {
        return idpEntry;
    }
}
