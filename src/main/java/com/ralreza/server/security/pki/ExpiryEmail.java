/*
 * Mutable holder that ExpiryEntry.createEmail fills with a localized subject and body; both fields
 * stay null until their setters are called.
 */
package com.ralreza.server.security.pki;

/**
 * The subject and body of an expiry alert email.
 */
public class ExpiryEmail {

    private String subject;

    private String body;

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(final String body) {
        this.body = body;
    }
}
