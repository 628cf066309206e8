/*
 * Holds the key expiry alert settings: days of warning for OpenPGP and PKCS keys, the time of day
 * for checks, and the single-email option and address. One shared copy is cached in the static
 * _instance, loaded lazily from a preferences node and replaced on every save. Callers always
 * receive clones, so editing a returned policy changes nothing until it is passed to
 * setKeyManagementPolicy. That method stores the policy, writes an audit entry comparing old and
 * new values, and reschedules the PKI and PGP expiry checks.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.TaskLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.server.security.pgp.PgpKeyUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.DateHelper;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

/**
 * A key management policy.
 */
@TaskLink(url = KeyManagementPolicy.LINK_URL)
@ObjectType(displayKey = "KEY_MGMT_TYPE")
public final class KeyManagementPolicy extends AbstractManagedObject {

    public static final String LINK_URL = "/manageKey.do?name=%s";

    /**
     * Both bounds are inclusive: the setters accept 0 and 90 and reject -1 or 91 with a
     * ValidationException.
     */
    public static final int MAX_ALERT_DAYS = 90;

    public static final int MIN_ALERT_DAYS = 0;

    public static final int DEFAULT_ALERT_DAYS = 1;

    private static final String KEY_MANAGEMENT_POLICY_NODE = "KeyManagementPolicy";

    /**
     * This is the number of days before expiry that an alert is raised, and the setter keeps it
     * within MIN_ALERT_DAYS to MAX_ALERT_DAYS.
     */
    private int _pgpAdvanceAlertDays = DEFAULT_ALERT_DAYS;

    private int _pkcsAdvanceAlertDays = DEFAULT_ALERT_DAYS;

    private String _time = "00:00 AM";

    private boolean _singleEmail = false;

    private String _emailAddress = "";

    /**
     * This is the cached policy shared by all callers; only the two static methods read or replace
     * it, and it is never handed out directly.
     */
    private static KeyManagementPolicy _instance;

    public int getPgpAdvanceAlert() { return _pgpAdvanceAlertDays; }

    /**
     * Converts the day count to milliseconds; for example, the default of 1 day gives 86,400,000.
     */
    public long pgpAdvanceAlertTimeMillis() { return TimeUnit.DAYS.toMillis(_pgpAdvanceAlertDays); }

    public void setPgpAdvanceAlert(int alertDays)
        throws ValidationException {
        if (alertDays < MIN_ALERT_DAYS ||
            alertDays > MAX_ALERT_DAYS)
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_ADVANCE_ALERT_RANGE_ERROR", new Object[]{MIN_ALERT_DAYS, MAX_ALERT_DAYS}));
        _pgpAdvanceAlertDays = alertDays;
    }

    public int getPkcsAdvanceAlert() { return _pkcsAdvanceAlertDays; }

    public long pkcsAdvanceAlertTimeMillis() { return TimeUnit.DAYS.toMillis(_pkcsAdvanceAlertDays); }

    public void setPkcsAdvanceAlert(int alertDays)
        throws ValidationException {
        if (alertDays < MIN_ALERT_DAYS ||
            alertDays > MAX_ALERT_DAYS)
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_ADVANCE_ALERT_RANGE_ERROR", new Object[]{MIN_ALERT_DAYS, MAX_ALERT_DAYS}));
        _pkcsAdvanceAlertDays = alertDays;
    }

    public String getTime() { return _time; }

    public void setTime(String time)
        throws ValidationException {
        try {
            // The parsed date is discarded, since this call only checks that the text parses. A
            // ParseException becomes a ValidationException with the same message.
            DateHelper.tomorrowAt(time);
        } catch (ParseException e) {
            throw new ValidationException(e.getMessage(), e);
        }
        _time = time;
    }

    public boolean isSingleEmail() { return _singleEmail; }

    public void setSingleEmail(boolean single) { _singleEmail = single; }

    public String getEmailAddress() { return _emailAddress; }

    public void setEmailAddress(String address) { _emailAddress = address; }

    /**
     * Set the key management policy.
     * @param kmp A non-null key management policy.
     * @throws IOException If a storage error occurs.
     * @throws ValidationException If validation rules fail for any field.
     */
    public static void setKeyManagementPolicy(final KeyManagementPolicy kmp)
        throws IOException,
               ValidationException {
        // The current policy is read before storing so the audit entry can compare the old values
        // with the new ones.
        KeyManagementPolicy prevPolicy = getKeyManagementPolicy();

        PreferencesWrapper prefs =
            new PreferencesWrapper(KeyManagementPolicy.class);
        PreferencesWrapper kmNode = prefs.childNode(KEY_MANAGEMENT_POLICY_NODE);

        // If storing throws, the method exits before the cache, the audit log or the schedules are
        // touched.
        kmNode.putManagedObject(kmp);
        // refresh the cached copy
        _instance = kmp.clone();

        final String[] params = {
            ManagedObjectUtil.describeWithName(kmp),
            ManagedObjectUtil.compareParameterMaps(prevPolicy, kmp)
        };
        AUDIT_LOG.info("ABSMGR_MODIFY_OBJECT", params);
        // Rescheduling runs after the cache is replaced, so any lookup through
        // getKeyManagementPolicy during scheduling sees the new settings.
        PKIManager.getInstance().scheduleKeyExpiryCheck();
        PgpKeyUtils.scheduleDailyExpiryCheck();
    }

    /**
     * Get the key management policy.
     * @return The key management policy or null if it cannot be retrieved.
     */
    public static KeyManagementPolicy getKeyManagementPolicy() {
        KeyManagementPolicy retVal = null;
        PreferencesWrapper wrapper;
        // The preferences are read only once; later calls reuse the cache until
        // setKeyManagementPolicy replaces it.
        if ( _instance == null ) {
            try {
                wrapper = new PreferencesWrapper(KeyManagementPolicy.class);
                // The cache is assigned before reading. A missing node therefore leaves defaults
                // cached, and a failure in getManagedObject leaves defaults, possibly partly
                // overwritten, cached. Only when constructing the wrapper fails does _instance
                // stay null, and then null is returned.
                _instance= new KeyManagementPolicy();
                if (wrapper.nodeExists(KEY_MANAGEMENT_POLICY_NODE)) {
                    wrapper.childNode(KEY_MANAGEMENT_POLICY_NODE).getManagedObject(_instance);
                }
            } catch (PreferencesWrapperException | BackingStoreException e) {
                SYSTEM_LOG.error("KEY_MGMT_LOAD_FAILED", e);
            }
        }
        // A clone is returned so callers cannot alter the cached copy.
        if (_instance != null) retVal = _instance.clone();
        return retVal;
    }

    @Override
    protected void validateName(String name) throws ValidationException {
        // this policy has no name to validate
        return;
    }

    @Override
    public Map<String,String> getDisplayParameterMap() {
        Map<String,String> dm = super.getDisplayParameterMap();

        dm.put(ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_OPENPGP_ADV_ALERT"), Integer.toString(getPgpAdvanceAlert()));
        dm.put(ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_PKCS_ADV_ALERT"), Integer.toString(getPkcsAdvanceAlert()));
        dm.put(ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_TIME"), _time);
        dm.put(ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_SINGLE_EMAIL"), LogUtils.yesNo(_singleEmail));
        dm.put(ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_EMAIL_ADDRESS"), _emailAddress);

        return dm;
    }

    /**
     * The reference name equals the preferences node name, so every stored policy has the same
     * identity.
     */
    @Override
    public String getReferenceName() { return KEY_MANAGEMENT_POLICY_NODE; }

    @Override
    public String getDisplayName() { return ResourceBundleWrapper.LOGGING.getString("KEY_MGMT_DISPLAY_NAME"); }

    @Override
    public KeyManagementPolicy clone() { return (KeyManagementPolicy)super.clone(); }

}
