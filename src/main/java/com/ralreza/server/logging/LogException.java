/*
 * Reports a failure to read, download or archive a log file, with a message and an optional cause.
 */
package com.ralreza.server.logging;

/**
 * Thrown when a log file cannot be read, downloaded or archived.
 */
public class LogException extends Exception {

    private static final long serialVersionUID = 1L;

    public LogException(String message) {
        super(message);
    }

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }
}
