package com.ralreza.server.failover;

// SKELETON h-a02
public class FailoverManagerException extends Exception {
    private static final long serialVersionUID = 1L;
    public FailoverManagerException(String message) { super(message); }
    public FailoverManagerException(String message, Throwable cause) { super(message, cause); }
    public FailoverManagerException(Throwable cause) { super(cause); }
}
