/*
 * Holds the settings used to send XACML authorization queries: the profile dialect, the remote
 * policy and path the PDP is reached by, the SAML issuer and consent, the data types written on
 * subject, resource and action attributes, and the permit cache timeout. The helpers in
 * XacmlSamlUtils read these values while writing a query.
 */
package com.ralreza.server.security.xacml;

import com.ralreza.server.AbstractManagedObject;

/**
 * Settings for authorizing requests at an XACML policy decision point (PDP) through the SAML 2.0
 * profile of XACML: where the PDP is reached, how the request is written, and how long a permit
 * is cached.
 */
public class XacmlPolicy extends AbstractManagedObject {

    /**
     * The dialect of the XACML SAML profile that the PDP speaks.
     */
    public enum XacmlVersion {
        /** The OASIS XACML 2.0 SAML 2.0 profile. */
        XACML_2_0,
        /** The OpenSSO dialect of the profile. */
        OPENSSO
    }

    /**
     * XACML_2_0 by default; XacmlSamlUtils.setVersionedAttribute writes the query attributes
     * qualified only when this is OPENSSO.
     */
    private XacmlVersion _version = XacmlVersion.XACML_2_0;

    private String _remotePolicyName;

    /**
     * Starts as the empty string and the setter turns null into it, so
     * XacmlSamlUtils.getDestination can call string methods on it without a null check.
     */
    private String _remotePath = "";

    private String _samlIssuer;

    private String _consent;

    /**
     * Each of the three data types starts as the XML Schema string type; their setters store null
     * as given.
     */
    private String _subjectDataType = XacmlSamlUtils.STRING_DATA_TYPE;

    private String _resourceDataType = XacmlSamlUtils.STRING_DATA_TYPE;

    private String _actionDataType = XacmlSamlUtils.STRING_DATA_TYPE;

    /** How long a permit stays cached, in milliseconds. */
    private long _cacheTimeout;

    public XacmlVersion getVersion() {
        return _version;
    }

    public void setVersion(final XacmlVersion version) {
        _version = version;
    }

    /**
     * @return the name of the remote policy the PDP is reached through
     */
    public String getRemotePolicyName() {
        return _remotePolicyName;
    }

    public void setRemotePolicyName(final String remotePolicyName) {
        _remotePolicyName = remotePolicyName;
    }

    /**
     * @return the path of the PDP service at the remote
     */
    public String getRemotePath() {
        return _remotePath;
    }

    public void setRemotePath(final String remotePath) {
        _remotePath = remotePath == null ? "" : remotePath;
    }

    public String getSamlIssuer() {
        return _samlIssuer;
    }

    public void setSamlIssuer(final String samlIssuer) {
        _samlIssuer = samlIssuer;
    }

    public String getConsent() {
        return _consent;
    }

    public void setConsent(final String consent) {
        _consent = consent;
    }

    public String getSubjectDataType() {
        return _subjectDataType;
    }

    public void setSubjectDataType(final String subjectDataType) {
        _subjectDataType = subjectDataType;
    }

    public String getResourceDataType() {
        return _resourceDataType;
    }

    public void setResourceDataType(final String resourceDataType) {
        _resourceDataType = resourceDataType;
    }

    public String getActionDataType() {
        return _actionDataType;
    }

    public void setActionDataType(final String actionDataType) {
        _actionDataType = actionDataType;
    }

    /**
     * @return how long a permit stays cached, in milliseconds
     */
    public long getCacheTimeout() {
        return _cacheTimeout;
    }

    public void setCacheTimeout(final long cacheTimeout) {
        // The field starts at 0 and the setter applies no range check, so zero or negative values
        // are stored as given.
        _cacheTimeout = cacheTimeout;
    }
}
