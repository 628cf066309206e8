package com.ralreza.server.gdm.bootstrap;

// SKELETON h-a02
public class BootstrapExportException extends Exception {
    private static final long serialVersionUID = 1L;
    public BootstrapExportException(String message) { super(message); }
    public BootstrapExportException(String message, Throwable cause) { super(message, cause); }
    public BootstrapExportException(Throwable cause) { super(cause); }
}
