package com.ralreza.server.archive;

// SKELETON h-a02
public class ArchiveException extends Exception {
    private static final long serialVersionUID = 1L;
    public ArchiveException(String message) { super(message); }
    public ArchiveException(String message, Throwable cause) { super(message, cause); }
    public ArchiveException(Throwable cause) { super(cause); }
}
