/*
 * Models an SSL policy for connections this server accepts, where isClientMode is always false. It
 * adds client authentication, mapping the client DN to a user, using user attributes only, cipher
 * suite order and an ACL policy name to AbstractSslPolicy. The @DependsOn annotations chain these
 * settings: the user mapping depends on client authentication, and the ACL policy depends on the
 * user mapping. setKeyPair narrows the enabled cipher suites to those suited to the new key pair,
 * and setEnabledProtocols rejects a list holding only SSLv2Hello. getDisplayParameterMap turns the
 * ACL policy name into a display name through AccessManager.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.restapi.jaxrs.model.annotation.EnumValuesReference;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.protocol.ProtocolDefaults;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@TaskLink(url = SslTerminationPolicy.LINK_URL)
@ListLink(url = "/showSslList.do")
@ObjectType(displayKey = "SSL_TERMINATION_POLICY_TYPE")
@XmlRootElement(name = "sslTerminationPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "sslTerminationPolicies", operations = {PolicyOperation.GET_POLICY_LIST, PolicyOperation.GET_POLICY,
        PolicyOperation.CREATE_POLICY, PolicyOperation.UPDATE_POLICY, PolicyOperation.REMOVE_POLICY,
        PolicyOperation.CREATE_POLICY_COPY})
@XmlAccessorType(XmlAccessType.NONE)
public final class SslTerminationPolicy extends AbstractSslPolicy {
    public static final String LINK_URL = "/showSslTerminationPolicy.do?referenceId=%s";
    // All flags start false and the ACL policy name starts null.
    private boolean _authenticateClient;
    private boolean _mapUser;
    private boolean _useCipherSuitesOrder;
    private boolean _useUserAttrOnly;
    private String _aclPolicy;

    public SslTerminationPolicy() {
        // The parent constructor gets a fixed label here, where SslInitiationPolicy passes null.
        super("Web Admin GUI");
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isAuthenticateClient() {
        return _authenticateClient;
    }

    public final void setAuthenticateClient(final boolean authenticateClient) {
        _authenticateClient = authenticateClient;
    }

    @Override
    public final boolean presentAuthentication() {
        // Returns true whatever the flags hold, unlike the initiation policy, which reports its
        // present-certificate flag.
        return true;
    }

    // The flag is bound to XML as associateDnToUser, and the enforced dependency ties it to
    // isAuthenticateClient.
    @ApiModelProperty
    @XmlElement(name = "associateDnToUser")
    @DependsOn(methodName = "isAuthenticateClient", isEnforced = true)
    public final boolean isMapUser() {
        return _mapUser;
    }

    public final void setMapUser(final boolean mapUser) {
        _mapUser = mapUser;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isUseUserAttrOnly() {
        return _useUserAttrOnly;
    }

    public final void setUseUserAttrOnly(final boolean useAudit) {
        _useUserAttrOnly = useAudit;
    }

    // The enforced dependency on isMapUser ties this name to the user mapping, and the display map
    // shows it only while that mapping is on.
    @ApiModelProperty
    @XmlElement
    @DependsOn(type = AclPolicy.class, methodName = "isMapUser", isEnforced = true)
    public final String getAclPolicy() {
        return _aclPolicy;
    }

    public final void setAclPolicy(final String aclPolicy) {
        _aclPolicy = aclPolicy;
    }

    // The key pair is required and has a strong dependency on an FSTrustedKeyPair.
    @ApiModelProperty(required = true)
    @XmlElement
    @DependsOn(type = FSTrustedKeyPair.class, dependencyType = DependencyType.STRONG)
    @Required
    @Override
    public String getKeyPair() {
        return super.getKeyPair();
    }

    @Override
    public void setKeyPair(final String keyPair) {
        // The key is stored first. Then, if cipher suites are enabled and the key is not blank,
        // the enabled suites are replaced by SslUtils.filterCipherSuites(keyPair). Setting the key
        // after the cipher suites therefore overwrites them, and a blank key leaves them as they
        // were.
        super.setKeyPair(keyPair);

        if (isEnableCipherSuites() && !StringUtils.isBlank(keyPair)) {
            setEnabledCipherSuites(SslUtils.filterCipherSuites(keyPair));
        }
    }

    @ApiModelProperty
    @XmlElement
    @EnumValuesReference(type = ProtocolDefaults.class, constant = "PROTO_SUPPORTED")
    @Override
    public String[] getEnabledProtocols() {
        return super.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(final String[] protocols) {
        // protocols must not be null. Only a single-entry list of SSLv2Hello is rejected with
        // BAD_REQUEST: {"SSLv2Hello"} fails, while {"TLSv1.2", "SSLv2Hello"} is passed to the
        // parent.
        if (protocols.length == 1 && "SSLv2Hello".equals(protocols[0])) {
            throw new FsRestException(ResourceBundleWrapper.WEBADMIN.getString("ssl.error.onlySslv2HelloSelected"), Response.Status
                    .BAD_REQUEST);
        }

        super.setEnabledProtocols(protocols);
    }

    @Override
    @ApiModelProperty
    @XmlElement
    @DependsOn(type = CAGroup.class, methodName = "isAuthenticateClient", dependencyType = DependencyType.STRONG)
    public String getSignerGroup() {
        return super.getSignerGroup();
    }

    // Without @XmlElement this flag is not bound to XML, and the display map does not include it.
    public boolean isUseCipherSuitesOrder() {
        return _useCipherSuitesOrder;
    }

    public void setUseCipherSuitesOrder(final boolean useCipherSuitesOrder) {
        _useCipherSuitesOrder = useCipherSuitesOrder;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap() {
        final Map<String, String> params = super.getDisplayParameterMap();
        params.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_AUTHENTICATE_CLIENT_PARAM"), LogUtils.yesNo(isAuthenticateClient()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_MAP_USER"), LogUtils.yesNo(isMapUser()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_USE_USER_ATTR_ONLY"), LogUtils.yesNo(isUseUserAttrOnly()));
        // The ACL entry is resolved in three ways: it is empty when user mapping is off, the
        // localized allow-all label when mapping is on with no policy name, and otherwise the
        // AclPolicy display name, or the raw name if AccessManager finds no such policy.
        String resolvedPolicy;

        if (isMapUser()) {
            final String aclPolicy = getAclPolicy();
            if (StringUtils.isEmpty(aclPolicy)) {
                resolvedPolicy = ResourceBundleWrapper.LOGGING.getString("SSL_ACL_ALLOW_ALL");
            } else {
                final AclPolicy aclPolicyObj = AccessManager.getInstance().getAclPolicy(aclPolicy);
                resolvedPolicy = aclPolicyObj == null ? aclPolicy : aclPolicyObj.getDisplayName();
            }
        } else {
            resolvedPolicy = "";
        }

        params.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_ACL_POLICY"), resolvedPolicy);

        return params;
    }

    @Override
    public final SslTerminationPolicy clone() {
        // Narrows the parent's clone result to this type.
        return (SslTerminationPolicy) super.clone();
    }

    @Override
    public boolean isClientMode() {
        return false;
    }
}
