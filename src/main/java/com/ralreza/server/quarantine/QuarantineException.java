package com.ralreza.server.quarantine;

// SKELETON h-a02
public class QuarantineException extends Exception {
    private static final long serialVersionUID = 1L;
    public QuarantineException(String message) { super(message); }
    public QuarantineException(String message, Throwable cause) { super(message, cause); }
    public QuarantineException(Throwable cause) { super(cause); }
}
