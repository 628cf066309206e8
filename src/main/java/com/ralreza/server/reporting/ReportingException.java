/*
 * Checked exception for reporting failures. Its only constructor takes both a message and the
 * cause that led to it.
 */
package com.ralreza.server.reporting;

/**
 * Thrown when report data cannot be stored or read, or a report cannot be queued.
 */
public class ReportingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportingException(String message, Throwable cause) {
        super(message, cause);
    }
}
