/*
 * Plugs OpenPGP keys into the shared expiry alert task. The base class calls getAdvanceTime and
 * findExpiringEntries, and this class supplies the PGP advance time and scans every stored key
 * policy map. Each key that expires within the advance time is notified at once through
 * notifyExpiry, and is also returned when a single email is requested.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.alert.AlertDispatcher;
import com.ralreza.server.security.KeyManagementPolicy;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.pki.ExpiryAlertTask;
import com.ralreza.server.security.pki.ExpiryEntry;
import com.ralreza.util.SystemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Regularly logs and alerts the OpenPGP keys that expire soon, according to the PGP advance time
 * of the key management policy.
 */
public final class PgpKeyExpiryTask extends ExpiryAlertTask {

    @Override
    protected long getAdvanceTime(final KeyManagementPolicy keyManagementPolicy) {
        return keyManagementPolicy.pgpAdvanceAlertTimeMillis();
    }

    /**
     * Looks for expiring keys among the stored OpenPGP keys.
     */
    @Override
    protected List<ExpiryEntry> findExpiringEntries(final Date now, final String addressToSend,
            final boolean singleEmail, final long advanceTime) {
        final List<ExpiryEntry> expiringEntries = new ArrayList<>();
        final AlertDispatcher alertDispatcher = AlertDispatcher.getInstance();
        for (final PgpKeyPolicyMap map : PgpManager.getInstance().getPgpKeyPolicyMaps()) {
            final Date expiryDate = map.getExpiryDate();
            // Keys with no expiry date never expire and are skipped.
            if (expiryDate == null) {
                continue;
            }
            final ExpiryEntry entry = new PgpKeyExpiryEntry(map, expiryDate);
            if (entry.isExpiring(now, advanceTime)) {
                notifyExpiry(now, entry, singleEmail, addressToSend, alertDispatcher);
                // Entries are kept only in single-email mode; otherwise the returned list is
                // always empty.
                if (singleEmail) {
                    expiringEntries.add(entry);
                }
            }
        }
        return expiringEntries;
    }

    private static final class PgpKeyExpiryEntry extends ExpiryEntry {

        private final String fingerprint;

        PgpKeyExpiryEntry(final PgpKeyPolicyMap map, final Date expiryDate) {
            // A map flagged 1 is reported as a key pair; any other value is reported as a
            // certificate entry.
            super(map.getKeyAlias(), expiryDate, map.getIsKeyPair() == 1 ? KEY_PAIR_ENTRY : CERTIFICATE_ENTRY);
            fingerprint = map.getFingerprint();
        }

        @Override
        protected String getMessageKeyPrefix() {
            // Prefix of the message keys used for the alert text.
            return "OPGP";
        }

        @Override
        protected Object[] getBodyArguments() {
            // Body arguments in order: fingerprint, entry type, alias, and expiry date as rendered
            // by Date.toString.
            return new Object[] {fingerprint, getEntryType(), getName(), getExpiryDate().toString()};
        }

        @Override
        protected Object[] getSubjectArguments() {
            // Subject arguments in order: local host name, alias, expiry date.
            return new Object[] {SystemUtil.getLocalHostName(), getName(), getExpiryDate().toString()};
        }
    }
}
