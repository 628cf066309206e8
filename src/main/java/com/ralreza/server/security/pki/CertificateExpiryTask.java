/*
 * Scans every trusted object the PKIManager knows and turns each certificate into an expiry entry,
 * marking chain certificates of a key pair as KEY_PAIR_ENTRY and standalone certificates as
 * CERTIFICATE_ENTRY. Entries that fall within the advance time are passed to the base class
 * notifyExpiry, which logs them and, in per-entry mode, mails each one at once. In single-email
 * mode the same entries are returned instead, so that ExpiryAlertTask.run can merge them into one
 * mail. Objects of any other kind are ignored.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.alert.AlertDispatcher;
import com.ralreza.util.SystemUtil;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Regularly shows the expiring trusted objects in the log if they are expiring soon (according to current key management policy).
 */
public final class CertificateExpiryTask extends ExpiryAlertTask {

    /**
     * Looks for expiring certificates of the trusted objects.
     */
    @Override
    protected List<ExpiryEntry> findExpiringEntries( final Date now, final String addressToSend,
            final boolean singleEmail, final long advanceTime ) {
        final PKIManager pkiManager = PKIManager.getInstance();
        final String[] trustedCertificates = pkiManager.getFSTrustedNames();
        final List < ExpiryEntry > expiredEntries = new ArrayList<>();
        final AlertDispatcher alertDispatcher = AlertDispatcher.getInstance();
        // Each name is handled inside its own try block, so a failure on one trusted object is
        // logged below and the loop goes on with the next name.
        for (final String fsTrustedName : trustedCertificates) {
            try {
                final FSTrusted fsTrusted = pkiManager.getFSTrusted(fsTrustedName);
                if (fsTrusted instanceof FSTrustedKeyPair) {
                    final Certificate[] certificateChain = ((FSTrustedKeyPair) fsTrusted).getCertificateChain();
                    if (certificateChain != null) {
                        for (Certificate c : certificateChain) {
                            // Every certificate of the chain becomes its own entry under the same
                            // trusted name, so a chain of three with two certificates near expiry
                            // yields two alerts. A non-X.509 certificate makes the cast throw; the
                            // catch below absorbs it, and the rest of that chain is skipped.
                            final ExpiryEntry ike = new TrustedCertificateExpiry(
                                    fsTrustedName, (X509Certificate) c, KEY_PAIR_ENTRY );
                            if (ike.isExpiring(now, advanceTime)) {
                                notifyExpiry( now, ike, singleEmail, addressToSend, alertDispatcher );
                                // Entries are collected only for the consolidated mail. In
                                // per-entry mode notifyExpiry has already sent the mail, so the
                                // list stays empty and run sends nothing more.
                                if ( singleEmail ) {
                                    expiredEntries.add( ike );
                                }
                            }
                        }
                    }
                } else if (fsTrusted instanceof FSTrustedX509Certificate) {
                    final FSTrustedX509Certificate cert = (FSTrustedX509Certificate) fsTrusted;
                    final X509Certificate x509Certificate = (X509Certificate) cert.getCertificate();
                    final ExpiryEntry ike = new TrustedCertificateExpiry(
                            fsTrustedName, x509Certificate, CERTIFICATE_ENTRY );
                    if (ike.isExpiring(now, advanceTime)) {
                        notifyExpiry( now, ike, singleEmail, addressToSend, alertDispatcher );
                        if ( singleEmail ) {
                            expiredEntries.add( ike );
                        }
                    }
                }
            } catch (Throwable e) {
                if(LOG.isWarningEnabled()) {
                    LOG.warning("PKCS_KEY_EXPIRY_TASK_ERROR", e);
                }
            }
        }
        return expiredEntries;
    }

    private final static class TrustedCertificateExpiry extends ExpiryEntry {
        private final String subjectDN;

        public TrustedCertificateExpiry( final String cn, final X509Certificate x509Certificate, final int entryType ) {
            // The expiry date handed to the base entry is the certificate's notAfter, and the
            // subject DN is kept in the RFC 2253 form returned by getName().
            super( cn, x509Certificate.getNotAfter(), entryType );
            subjectDN = x509Certificate.getSubjectX500Principal().getName();
        }

        @Override
        protected Object[] getBodyArguments() {
            // Positional body arguments: the subject DN, the entry type code (0 for a key pair, 1
            // for a certificate), the trusted name and the expiry date.
            return new Object[] { subjectDN, getEntryType(), getName(), getExpiryDate().toString() };
        }

        @Override
        protected Object[] getSubjectArguments() {
            // Subject arguments are the local host name, the trusted name and the expiry date, in
            // that order.
            return new Object[] { SystemUtil.getLocalHostName(), getName(), getExpiryDate().toString() };
        }
    }
}
