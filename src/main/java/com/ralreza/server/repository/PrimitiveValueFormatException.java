package com.ralreza.server.repository;

// SKELETON h-a02
public class PrimitiveValueFormatException extends Exception {
    private static final long serialVersionUID = 1L;
    public PrimitiveValueFormatException(String message) { super(message); }
    public PrimitiveValueFormatException(String message, Throwable cause) { super(message, cause); }
    public PrimitiveValueFormatException(Throwable cause) { super(cause); }
}
