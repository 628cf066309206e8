/*
 * Checked exception that carries the full name of the part that failed, both as its message and as
 * a field. Catchers can report the part from the field without parsing the message.
 */
package com.ralreza.server.logging;

/**
 * Thrown when matching a message part or attachment against a filter fails; it names the part
 * ("part/path/in/archive") and carries the failure as its cause.
 */
public class MatchProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String attachmentFullName;

    public MatchProcessingException(String attachmentFullName, Throwable cause) {
        super(attachmentFullName, cause);
        this.attachmentFullName = attachmentFullName;
    }

    public String getAttachmentFullName() {
        return attachmentFullName;
    }
}
