/*
 * Names the three places an encryption result can go, each tied to the resource key of its display
 * text. The enum only labels the choice; the task that reads it does the work.
 */
package com.ralreza.server.security.jwe;

/**
 * Where the JWE encryption task puts the token it makes.
 */
public enum JweOutputFormat {
    /** The compact token replaces the content. */
    COMPACT("JWE_OUTPUT_FORMAT_COMPACT"),
    /** The content becomes a JSON object with the token under one key. */
    JSON("JWE_OUTPUT_FORMAT_JSON"),
    /** The token goes into a process attribute; the content stays. */
    ATTRIBUTE("JWE_OUTPUT_FORMAT_ATTRIBUTE");

    /**
     * A resource key rather than the text itself, so the displayed wording comes from the logging
     * resources.
     */
    private final String messageKey;

    JweOutputFormat(final String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * @return the logging resource key of the format's display text
     */
    public String getMessageKey() {
        return messageKey;
    }
}
