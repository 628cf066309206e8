package com.ralreza.server.management;

// SKELETON h-a02
public class SoftwareUpgradeException extends Exception {
    private static final long serialVersionUID = 1L;
    public SoftwareUpgradeException(String message) { super(message); }
    public SoftwareUpgradeException(String message, Throwable cause) { super(message, cause); }
    public SoftwareUpgradeException(Throwable cause) { super(cause); }
}
