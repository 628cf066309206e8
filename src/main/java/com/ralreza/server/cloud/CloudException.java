package com.ralreza.server.cloud;

// SKELETON h-a02
public class CloudException extends Exception {
    private static final long serialVersionUID = 1L;
    public CloudException(String message) { super(message); }
    public CloudException(String message, Throwable cause) { super(message, cause); }
    public CloudException(Throwable cause) { super(cause); }
}
