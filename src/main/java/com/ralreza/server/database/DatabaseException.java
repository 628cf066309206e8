package com.ralreza.server.database;

// SKELETON h-a02
public class DatabaseException extends Exception {
    private static final long serialVersionUID = 1L;
    public DatabaseException(String message) { super(message); }
    public DatabaseException(String message, Throwable cause) { super(message, cause); }
    public DatabaseException(Throwable cause) { super(cause); }
}
