/*
 * Holds the settings of one Kerberos login policy (service, host, realm, a keytab as raw bytes, a
 * legacy clock skew and two flags) on top of the shared external-login policy base. The service,
 * host and realm setters reject blank input, and the host setter also rejects a malformed host, by
 * throwing ValidationException with a localized message. getDisplayParameterMap adds these values
 * to the map the base class builds. clone copies the keytab array so a copy never shares it with
 * the original.
 */
package com.ralreza.auth.kerberos;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

@TaskLink(url = "/showKerberosPolicy.do?name=%s")
@ListLink(url = "/showKerberosPolicyList.do")
@ObjectType(
        displayKey = "KERBEROS_POLICY_TYPE"
)
public class KerberosPolicy extends AbstractExternalLoginPolicy {

    public static final String LINK_URL = "/showKerberosPolicy.do?name=%s";
    public static final String LIST_LINK_URL = "/showKerberosPolicyList.do";

    private String _service;
    private String _host;
    private String _realm;
    /**
     * Starts at -1, a value the deprecated setClockSkew can never produce, because that setter
     * clamps to 0 or more; only setLegacyClockSkew can store it or another negative number.
     */
    private int _legacyClockskew = -1;
    private boolean _legacyMapUser;
    private byte[] _keytab;
    private boolean _enabled = true;

    /**
     * Uses one name as both reference and display name. A ValidationException becomes an
     * IllegalArgumentException carrying the same message, and the finally block marks the policy
     * for saving even when the rename failed.
     */
    @Deprecated
    public void setPolicyName(String policyName) {
        try {
            // Keep both the reference and the object names the same
            setReferenceName(policyName);
            setDisplayName(policyName);
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage());
        } finally {
            setMarkedToBeSaved(true);
        }
    }

    public String getService() {
        return _service;
    }

    public void setService(String service) throws ValidationException {
        if (StringUtils.isBlank(service)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_SERVICE"));
        }
        _service = service;
    }

    public String getHost() {
        return _host;
    }

    /**
     * Checks run in order: a blank host reports the missing-host message before the format check
     * runs, and on either failure the stored host is left unchanged.
     */
    public void setHost(String host) throws ValidationException {
        if (StringUtils.isBlank(host)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_HOST"));
        } else if (!AddressValidator.isHostOrAddress(host)) { // Check host name format.
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KERB_INVALID_HOST"));
        }

        _host = host;
    }

    public String getRealm() {
        return _realm;
    }

    public void setRealm(String realm) throws ValidationException {
        if (StringUtils.isBlank(realm)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("KERB_NO_REALM"));
        }

        _realm = realm;
    }

    public final int getLegacyClockSkew() {
        return _legacyClockskew;
    }

    public final void setLegacyClockSkew(int clockSkew) {
        _legacyClockskew = clockSkew;
    }

    /**
     * Clamps negative input to 0 (for example -5 is stored as 0) and marks the policy for saving,
     * unlike setLegacyClockSkew, which stores the raw value and does not mark it.
     */
    @Deprecated
    public void setClockSkew(int clockSkew) {
        // strip off negative values
        _legacyClockskew = Math.max(clockSkew, 0);
        setMarkedToBeSaved(true);
    }

    public byte[] getFile() {
        return _keytab;
    }

    /**
     * Stores the caller's array as it is, with no copy and no check, so later changes to that
     * array show up in the policy; null is accepted.
     */
    public void setFile(byte[] keytab) throws ValidationException {
        _keytab = keytab;
    }

    public final boolean isEnabled() {
        return _enabled;
    }

    public final void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> results = super.getDisplayParameterMap();
        results.put(ResourceBundleWrapper.LOGGING.getString("KERB_SERVICE_NAME"), _service);
        results.put(ResourceBundleWrapper.LOGGING.getString("KERB_HOST_NAME"), _host);
        results.put(ResourceBundleWrapper.LOGGING.getString("KERB_REALM"), _realm);
        // The enabled flag is passed to the localized KERB_ENABLED_OPTION text as 1 or 0 rather
        // than as a boolean.
        results.put(ResourceBundleWrapper.LOGGING.getString("KERB_ENABLED"),
                ResourceBundleWrapper.LOGGING.getString("KERB_ENABLED_OPTION", (Integer) (isEnabled() ? 1 : 0)));
        // The legacy map-user row appears only when the flag is true, so a policy with it off
        // shows no such entry.
        if (_legacyMapUser) {
            results.put(ResourceBundleWrapper.LOGGING.getString("KERB_LEGACY_MAP_USER"), LogUtils.yesNo(_legacyMapUser));
        }

        return results;
    }

    @Override
    public KerberosPolicy clone() {
        // super.clone copies fields shallowly; only the keytab gets a fresh array, copied byte for
        // byte, and a null keytab stays null.
        KerberosPolicy policy = (KerberosPolicy) super.clone();
        if (_keytab != null) {
            policy._keytab = new byte[_keytab.length];
            System.arraycopy(_keytab, 0, policy._keytab, 0, _keytab.length);
        }
        return policy;
    }

    public final boolean isLegacyMapUser() {
        return _legacyMapUser;
    }

    public final void setLegacyMapUser(boolean legacyMapUser) {
        _legacyMapUser = legacyMapUser;
    }
}
