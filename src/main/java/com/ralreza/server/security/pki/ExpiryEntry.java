/*
 * Base for keys and certificates whose expiry is checked: it decides whether an entry has expired
 * or expires soon, and turns that into an alert email. Subclasses supply the message-key prefix
 * and the subject and body arguments; createEmail picks the expired or alert texts by comparing
 * the expiry date with the given time and looks them up in the logging resource bundle.
 */
package com.ralreza.server.security.pki;

import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Date;

/**
 * A named key or certificate with the date it expires, as checked by an {@link ExpiryAlertTask}.
 * Its log and email texts are the logging messages of its key prefix followed by
 * "_KEY_EXPIRED_EMAIL_..." once expired, "_KEY_ALERT_EMAIL_..." before.
 */
public abstract class ExpiryEntry {

    /**
     * Used unless a subclass overrides getMessageKeyPrefix, giving keys such as
     * PKCS_KEY_ALERT_EMAIL_SUBJECT.
     */
    private static final String DEFAULT_MESSAGE_KEY_PREFIX = "PKCS";

    private final String name;

    private final Date expiryDate;

    private final int entryType;

    protected ExpiryEntry(final String name, final Date expiryDate, final int entryType) {
        this.name = name;
        this.expiryDate = expiryDate;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public int getEntryType() {
        return entryType;
    }

    /**
     * @return whether the entry has expired at the given time
     */
    public boolean isExpired(final Date now) {
        // An expiry date equal to now counts as expired, since after() is false for equal dates.
        return !expiryDate.after(now);
    }

    /**
     * @return whether the entry expires within the advance time from now, or has expired
     */
    public boolean isExpiring(final Date now, final long advanceTime) {
        // Works in milliseconds; an expired entry gives a negative difference, which is below any
        // non-negative advance time, so it counts as expiring. Example: expiry in 3 days with a
        // 7-day advance gives true.
        return expiryDate.getTime() - now.getTime() <= advanceTime;
    }

    /**
     * @return the first part of the message keys of this entry's texts
     */
    protected String getMessageKeyPrefix() {
        return DEFAULT_MESSAGE_KEY_PREFIX;
    }

    /**
     * Builds the alert email of this entry.
     */
    public ExpiryEmail createEmail(final Date now) {
        final String kind = isExpired(now) ? "_KEY_EXPIRED_EMAIL_" : "_KEY_ALERT_EMAIL_";
        final String prefix = getMessageKeyPrefix().concat(kind);
        final ExpiryEmail email = new ExpiryEmail();
        email.setSubject(ResourceBundleWrapper.LOGGING.getString(prefix.concat("SUBJECT"), getSubjectArguments()));
        email.setBody(ResourceBundleWrapper.LOGGING.getString(prefix.concat("BODY"), getBodyArguments()));
        return email;
    }

    /**
     * @return the arguments of the email body and log message
     */
    protected abstract Object[] getBodyArguments();

    /**
     * @return the arguments of the email subject
     */
    protected abstract Object[] getSubjectArguments();
}
