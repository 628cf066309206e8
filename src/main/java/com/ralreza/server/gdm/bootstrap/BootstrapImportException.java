package com.ralreza.server.gdm.bootstrap;

// SKELETON h-a02
public class BootstrapImportException extends Exception {
    private static final long serialVersionUID = 1L;
    public BootstrapImportException(String message) { super(message); }
    public BootstrapImportException(String message, Throwable cause) { super(message, cause); }
    public BootstrapImportException(Throwable cause) { super(cause); }
}
