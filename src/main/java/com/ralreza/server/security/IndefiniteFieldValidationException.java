/*
 * Collects many import failures in one checked exception. A caller creates it, adds
 * ImportErrorContext entries as they occur, then throws it, and getMessage builds its text from
 * the entries at the time it is called.
 */
package com.ralreza.server.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when an import fails for any number of entries; carries one {@link ImportErrorContext}
 * per failure.
 */
public class IndefiniteFieldValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<ImportErrorContext> errors = new ArrayList<ImportErrorContext>();

    /**
     * Creates the exception; the errors are added afterwards.
     */
    public IndefiniteFieldValidationException() {
        super();
    }

    /**
     * Adds one failure.
     */
    public void addError(ImportErrorContext error) {
        errors.add(error);
    }

    /**
     * Returns the failures, in the order they were added.
     */
    public List<ImportErrorContext> getErrors() {
        // Returns the live list, so entries added through it also show in getMessage.
        return errors;
    }

    /**
     * One line per failure.
     */
    @Override
    public String getMessage() {
        StringBuilder s = new StringBuilder();
        // Newlines go between entries only: two errors give "a_1: x\nb_2: y", and no errors give
        // an empty string.
        for (int i = 0; i < errors.size(); i++) {
            if (i != 0) {
                s.append("\n");
            }
            s.append(errors.get(i));
        }
        return s.toString();
    }
}
