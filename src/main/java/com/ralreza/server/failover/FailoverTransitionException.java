package com.ralreza.server.failover;

// SKELETON h-a02
public class FailoverTransitionException extends Exception {
    private static final long serialVersionUID = 1L;
    public FailoverTransitionException(String message) { super(message); }
    public FailoverTransitionException(String message, Throwable cause) { super(message, cause); }
    public FailoverTransitionException(Throwable cause) { super(cause); }
}
