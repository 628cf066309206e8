package com.ralreza.server.security.pki;

import com.ralreza.server.SystemManager;
import com.ralreza.server.alert.AlertDispatcher;
import com.ralreza.server.alert.EmailAlert;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.KeyManagementPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

/**
 * Regularly puts all the entries that are expiring soon (according to current key management policy) into email
 * alerts, and logs them.
 */
public abstract class ExpiryAlertTask extends TimerTask {
    protected final static TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Entry type codes passed to ExpiryEntry; they appear among the email body arguments.
     */
    protected static final int KEY_PAIR_ENTRY = 0;
    protected static final int CERTIFICATE_ENTRY = 1;
    protected static final int CHAIN_ENTRY = 2;


    protected ExpiryAlertTask() {
    }

    /**
     * Does the actual work for this task.
     * Looks for entries expiring to send an email if required to the recipient address specified in the
     * key management policy. Falls back to the alerts email address of the system policy if the key management
     * policy did not define one.
     */
    @Override
    public void run() {
        // The policy is read on every run, so policy changes apply from the next run.
        final KeyManagementPolicy keyManagementPolicy = KeyManagementPolicy.getKeyManagementPolicy();
        String addressToSend = keyManagementPolicy.getEmailAddress();
        // If the email address is empty - use the alerts email of the system policy...
        if (StringUtils.isEmpty((CharSequence) addressToSend)) {
            addressToSend = SystemManager.getInstance().getSystemPolicy().getAlertsEmail();
        }
        // If neither policy has an address, no entries are examined or logged at all.
        if (StringUtils.isEmpty((CharSequence) addressToSend)) {
            LOG.warning("PKCS_ALERT_EMAIL_NOT_SET");
            return;
        }
        final long advanceTime = getAdvanceTime( keyManagementPolicy );
        if ( advanceTime == 0 ) return;    // a zero advance time means no alerts at all
        final boolean singleEmail = keyManagementPolicy.isSingleEmail();
        final Date now = new Date();
        final List< ExpiryEntry > expiryEntries = findExpiringEntries( now, addressToSend, singleEmail, advanceTime );
        // In single-email mode, notifyExpiry sends nothing per entry. One consolidated mail is
        // sent here instead, and none if the list is empty.
        if ( singleEmail && ! expiryEntries.isEmpty() ) {
            final StringBuilder sb = new StringBuilder();
            for( ExpiryEntry e : expiryEntries ) {
                final ExpiryEmail expiryEmail = e.createEmail( now );
                sb.append( expiryEmail.getBody() ).append( "\n" );
            }
            final ExpiryEmail consolidated = new ExpiryEmail();
            consolidated.setBody( sb.toString() );
            consolidated.setSubject( ResourceBundleWrapper.LOGGING.getString("PKCS_KEY_EXPIRATION_EMAIL_SUBJECT") );
            final String subject = consolidated.getSubject();
            // The joined entry bodies are wrapped in the body template; this replaces the raw text
            // set above.
            final String body = ResourceBundleWrapper.LOGGING.getString("PKCS_KEY_EXPIRATION_EMAIL_BODY", sb.toString() );
            consolidated.setBody( body );
            final EmailAlert alert = new EmailAlert( addressToSend, subject, consolidated.getBody(), Collections.emptyList() );
            final AlertDispatcher alertDispatcher = AlertDispatcher.getInstance();
            alertDispatcher.send( alert );
        }
    }

    /**
     * How long before expiry an entry is alerted: the PKCS advance time of the policy.
     */
    protected long getAdvanceTime( final KeyManagementPolicy keyManagementPolicy ) {
        return keyManagementPolicy.pkcsAdvanceAlertTimeMillis();
    }

    protected abstract List< ExpiryEntry > findExpiringEntries( final Date now, final String addressToSend,
            final boolean singleEmail, final long advanceTime );

    /**
     * Logs under key prefix plus suffix, e.g. prefix "X" gives "X_KEY_EXPIRED_EMAIL_BODY" once
     * expired. Logging depends only on INFO being enabled; sending does not.
     */
    protected void notifyExpiry( final Date now, final ExpiryEntry e, final boolean singleEmail,
            final String addressToSend, final AlertDispatcher alertDispatcher ) {
        if ( LOG.isInfoEnabled() ) {
            final String messageKeyPrefix = e.getMessageKeyPrefix();
            final String suffix = e.isExpired( now ) ?
                    "_KEY_EXPIRED_EMAIL_BODY" :
                    "_KEY_ALERT_EMAIL_BODY";
            LOG.info( messageKeyPrefix.concat( suffix ), e.getBodyArguments() );
        }
        // In single-email mode the caller collects entries for the consolidated mail instead.
        if ( ! singleEmail ) {
            final ExpiryEmail expiryEmail = e.createEmail( now );
            final EmailAlert alert = new EmailAlert( addressToSend, expiryEmail.getSubject(), expiryEmail.getBody(), Collections.emptyList() );
            alertDispatcher.send( alert );
        }
    }
}
