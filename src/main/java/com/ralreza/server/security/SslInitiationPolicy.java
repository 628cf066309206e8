/*
 * Models an SSL policy for connections this server opens to a backend, where isClientMode is
 * always true. It adds three flags to AbstractSslPolicy: authenticate the backend, ignore hostname
 * verification, and present a certificate to the backend. Under XmlAccessType.NONE only members
 * marked @XmlElement enter the XML binding, so several getters here are overridden just to carry
 * binding and dependency annotations. In FIPS mode, setSignerGroup replaces an empty signer group
 * with "DEFAULT" and turns backend authentication back on. getDisplayParameterMap adds the three
 * flags as yes/no entries to the parent's parameters.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.EnumValuesReference;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.protocol.ProtocolDefaults;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@TaskLink(url = SslInitiationPolicy.LINK_URL)
@ListLink(url = "/showSslList.do")
@ObjectType(displayKey = "SSL_INITIATION_POLICY_TYPE")
@XmlRootElement(name = "sslInitiationPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "sslInitiationPolicies", operations = {PolicyOperation.GET_POLICY_LIST, PolicyOperation.GET_POLICY,
        PolicyOperation.CREATE_POLICY, PolicyOperation.UPDATE_POLICY, PolicyOperation.REMOVE_POLICY,
        PolicyOperation.CREATE_POLICY_COPY})
@XmlAccessorType(XmlAccessType.NONE)
public final class SslInitiationPolicy extends AbstractSslPolicy {
    public static final String LINK_URL = "/showSslInitiationPolicy.do?referenceId=%s";
    // Backend authentication starts enabled, while the other two flags start false by Java
    // default.
    private boolean _authenticateBackend = true;
    private boolean _ignoreHostnameVerification;
    private boolean _presentCertificateToBackend;

    public SslInitiationPolicy() {
        // The parent constructor gets null here, whereas SslTerminationPolicy passes a fixed
        // label.
        super(null);
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isAuthenticateBackend() {
        return _authenticateBackend;
    }

    public final void setAuthenticateBackend(final boolean authenticateBackend) {
        _authenticateBackend = authenticateBackend;
    }

	@ApiModelProperty
	@XmlElement
	public final boolean isIgnoreHostnameVerification() {
        return _ignoreHostnameVerification;
    }

    public final void setIgnoreHostnameVerification(boolean ignoreHostnameVerification) {
        _ignoreHostnameVerification = ignoreHostnameVerification;
    }

    // This getter has no @XmlElement, so under XmlAccessType.NONE the flag stays out of the XML
    // binding; presentAuthentication and the display map read it.
    public final boolean getPresentCertificateToBackend() {
        return _presentCertificateToBackend;
    }

    public final void setPresentCertificateToBackend(final boolean presentCertificateToBackend) {
        _presentCertificateToBackend = presentCertificateToBackend;
    }

    // Overridden only to attach annotations; the allowed protocol values are those of
    // ProtocolDefaults.PROTO_FACTORY_SERVER.
    @ApiModelProperty
    @XmlElement
    @EnumValuesReference(type = ProtocolDefaults.class, constant = "PROTO_FACTORY_SERVER")
    @Override
    public String[] getEnabledProtocols() {
        return super.getEnabledProtocols();
    }

    @ApiModelProperty
    @XmlElement
    @DependsOn(type = FSTrustedKeyPair.class)
    @Override
    public String getKeyPair() {
        return super.getKeyPair();
    }

    // The CAGroup dependency is strong and tied to isAuthenticateBackend, so the signer group
    // matters only while backend authentication is on.
    @ApiModelProperty
    @XmlElement
    @DependsOn(type = CAGroup.class, dependencyType = DependencyType.STRONG, methodName = "isAuthenticateBackend")
    @Override
    public String getSignerGroup() {
        return super.getSignerGroup();
    }

    @Override
    public final boolean presentAuthentication() {
        return getPresentCertificateToBackend();
    }

    @Override
    public final void setSignerGroup(final String signerGroup) {
        // Empty string signer group is not allowed in FIPS mode.
        if (FipsManager.getInstance().isFipsMode() && StringUtils.isEmpty(signerGroup)) {
            // For example, in FIPS mode setSignerGroup("") stores "DEFAULT", while outside FIPS
            // mode the empty value is stored unchanged.
            super.setSignerGroup("DEFAULT");
            // Backend authentication is forced on here, so calling setAuthenticateBackend(false)
            // before this setter has no lasting effect, but calling it afterwards does.
            setAuthenticateBackend(true);
        } else {
            super.setSignerGroup(signerGroup);
        }
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Entries are put into the map returned by the parent, so that map must be mutable; each
        // key is a localized label from the LOGGING bundle.
        final Map<String, String> params = super.getDisplayParameterMap();
        params.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_AUTHENTICATE_TO_BACKEND_PARAM"), LogUtils.yesNo(getPresentCertificateToBackend()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_AUTHENTICATE_BACKEND_PARAM"), LogUtils.yesNo(isAuthenticateBackend()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_IGNORE_HOSTNAME_VER_PARAM"), LogUtils.yesNo(isIgnoreHostnameVerification()));
        return params;
    }

    @Override
    public SslInitiationPolicy clone() {
        // Narrows the parent's clone result so callers get this type directly.
        return (SslInitiationPolicy) super.clone();
    }

    @Override
    public boolean isClientMode() {
        return true;
    }
}
