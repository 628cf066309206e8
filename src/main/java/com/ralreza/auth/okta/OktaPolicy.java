/*
 * Holds the settings of one Okta login policy: an issuer, a client id, a client secret, three
 * attribute names and two on/off flags, on top of the shared external-login policy base. Setters
 * store the values. isConfigured combines the enabled flag with the issuer and client id to decide
 * whether the policy can be used. getDisplayParameterMap turns the same fields into labelled text
 * for display.
 */
package com.ralreza.auth.okta;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.solacesystems.common.util.StringUtil;

import java.util.Map;

@ObjectType(displayKey = "OKTA_POLICY_TYPE")
@ListLink(url = OktaPolicy.LINK)
@TaskLink(url = OktaPolicy.LINK)
public class OktaPolicy extends AbstractExternalLoginPolicy {
    /**
     * Used by both the ListLink and TaskLink annotations on the class, so changing it moves both
     * views together.
     */
    public static final String LINK = "/webadmin/auth/okta/oktaPolicy";

    private String _issuer;
    private String _clientId;
    /**
     * Starts as an empty wrapper rather than null, so getClientSecret and getDisplayParameterMap
     * can call through it before setClientSecret has ever run.
     */
    private ProtectedString _clientSecret = new ProtectedString("");
    private boolean _diagnosticsLoggingEnabled;
    private String _privilegedAccessAttribute;
    private String _rolePolicyAttribute;
    private String _groupPolicyAttribute;
    /**
     * Defaults to true, so a new policy reports as configured as soon as an issuer and a client id
     * are set.
     */
    private boolean _enabled = true;

    public String getIssuer() {
        return (_issuer);
    }

    public void setIssuer(String issuer) {
        _issuer = StringUtils.trimToNull(issuer);
    }

    public String getClientId() {
        return (_clientId);
    }

    public void setClientId(String client_id) {
        _clientId = StringUtils.trimToNull(client_id);
    }

    public String getClientSecret() {
        return (_clientSecret.getValue());
    }

    public void setClientSecret(String client_secret) {
        // Replaces the wrapper on each call instead of updating it, wrapping whatever trimToNull
        // returns.
        _clientSecret = new ProtectedString(StringUtils.trimToNull(client_secret));
    }

    /**
     * Determine if the policy is configured to authenticate with Okta.
     *
     * @return true if the policy is configured to authenticate with Okta, false, otherwise.
     */
    public boolean isConfigured() {
        // All three conditions must hold, so disabling the policy makes it unconfigured even with
        // issuer and client id set, and callers need not check isEnabled separately.
        return (_enabled && !StringUtil.isEmpty(_issuer) && !StringUtils.isBlank(_clientId));
    }

    public boolean isDiagnosticsLoggingEnabled() {
        return (_diagnosticsLoggingEnabled);
    }

    public void setDiagnosticsLoggingEnabled(boolean value) {
        _diagnosticsLoggingEnabled = value;
    }

    public String getPrivilegedAccessAttribute() {
        return (_privilegedAccessAttribute);
    }

    public void setPrivilegedAccessAttribute(String value) {
        _privilegedAccessAttribute = value;
    }

    public String getRolePolicyAttribute() {
        return (_rolePolicyAttribute);
    }

    public void setRolePolicyAttribute(String value) {
        _rolePolicyAttribute = value;
    }

    public String getGroupPolicyAttribute() {
        return (_groupPolicyAttribute);
    }

    public void setGroupPolicyAttribute(String value) {
        _groupPolicyAttribute = value;
    }

    public boolean isEnabled() {
        return (_enabled);
    }

    public void setEnabled(boolean value) {
        _enabled = value;
    }

    @Override
    public OktaPolicy clone() {
        // Relies on the base class clone, then narrows the result to OktaPolicy for callers.
        return ((OktaPolicy) super.clone());
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> result = super.getDisplayParameterMap();

        // Labels come from the LOGGING resource bundle; the issuer and client id go in as held,
        // while the three attribute fields below pass through nullToEmpty.
        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_ISSUER"), _issuer);
        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_CLIENT_ID"), _clientId);
        // Uses the wrapper's toString rather than getValue, so the map holds whatever text
        // ProtectedString produces for itself.
        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_CLIENT_SECRET"), _clientSecret.toString());

        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_PRIVILEGED_ACCESS_ATTRIBUTE"),
                StringUtils.nullToEmpty(_privilegedAccessAttribute));
        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_ROLE_POLICY_ATTRIBUTE"),
                StringUtils.nullToEmpty(_rolePolicyAttribute));
        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_GROUP_POLICY_ATTRIBUTE"),
                StringUtils.nullToEmpty(_groupPolicyAttribute));

        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_DIAGNOSTICS_LOGGING_ENABLED"),
                LogUtils.enabledText(isDiagnosticsLoggingEnabled()));

        result.put(ResourceBundleWrapper.LOGGING.getString("OKTA_POLICY_ENABLED"), LogUtils.yesNo(isEnabled()));

        return (result);
    }
}
