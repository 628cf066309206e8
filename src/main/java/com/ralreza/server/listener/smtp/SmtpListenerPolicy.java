/*
 * Holds the settings of an SMTP listener: the address and port it binds, the response policy it
 * pairs with, a client IP ACL policy, an error template and optional SSL termination. The
 * constructor sets the defaults, with ports chosen by platform. Getters marked DependsOn refer to
 * other managed policies by name. Enabling is refused in FIPS mode. Validation adds an
 * SSL-termination check after the inherited checks, and getPeer hands a clone of the policy to a
 * new SmtpProxyListener.
 */
package com.ralreza.server.listener.smtp;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.error.Template;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@TaskLink(url = SmtpListenerPolicy.LINK_URL)
@ObjectType(displayKey = "SMTP_LPOL_TYPE")
@XmlRootElement(name = "smtpListenerPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "smtpListenerPolicies")
public class SmtpListenerPolicy extends AbstractTcpListenerPolicy {
    public static final String LINK_URL = "/webadmin/smtp/smtpListenerWizard/%s";

    private static final String DEFAULT_NAME_PREFIX = "SmtpListenerPolicy";
    /**
     * Port 25 on appliance or Windows hosts, otherwise 8025; the SSL port below follows the same
     * split with 465 and 8465.
     */
    public static final int DEFAULT_LISTENER_PORT = SystemUtil.isApplianceOrWindows() ? 25 : 8025;
    public static final int DEFAULT_LISTENER_SSL_PORT = SystemUtil.isApplianceOrWindows() ? 465 : 8465;
    private static final String DEFAULT_ERROR_TEMPLATE = "Default Template";

    private String _errorTemplateName;

    /**
     * Starts as the policy named Unrestricted; the setter stores any value without checks.
     */
    private String _ipAclPolicy = "Unrestricted";
    private String _responsePolicyName;

    private boolean _sslEnabled;
    private String _sslTerminationPolicy;

    /**
     * Binds to the device IP on the default port with the default error template. A
     * ValidationException from these setters is printed rather than propagated.
     */
    public SmtpListenerPolicy() {
        try {
            setUseDeviceIp(true);
            setListenerPort(DEFAULT_LISTENER_PORT);
            setErrorTemplateName(DEFAULT_ERROR_TEMPLATE);
        } catch (ValidationException e) {
            e.printStackTrace();
        }
    }

    @ApiModelProperty
    @XmlElement(name = "responsePolicy")
    @Required
    @DependsOn(type = SmtpRemotePolicy.class)
    public String getResponsePolicyName() {
        return _responsePolicyName;
    }

    /**
     * Rejects a name that StringUtils.isBlank reports as blank, and keeps the previous value.
     */
    public void setResponsePolicyName(String responsePolicyName) throws ValidationException {
        if (StringUtils.isBlank(responsePolicyName)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SMTP_LPOL_RESP_REQ"));
        }
        this._responsePolicyName = responsePolicyName;
    }

    /**
     * Left out of XML binding, though still declared as depending on the named Template.
     */
    @Override
    @XmlTransient
    @DependsOn(type = Template.class)
    public String getErrorTemplateName() {
        return _errorTemplateName;
    }

    @Override
    public void setErrorTemplateName(String _errorTemplateName) {
        this._errorTemplateName = _errorTemplateName;
    }

    /**
     * Overridden only to hide the inherited ACL policy name from XML. This listener reports
     * isAclSupported as false and keeps an IP ACL policy name of its own.
     */
    @Override
    @XmlTransient
    public String getAclPolicyName() {
        return super.getAclPolicyName();
    }

    @Override
    public boolean isAclSupported() {
        return false;
    }

    @DependsOn(type = IpAclPolicy.class)
    public String getIpAclPolicy() {
        return _ipAclPolicy;
    }

    public void setIpAclPolicy(String ipAclPolicy) {
        this._ipAclPolicy = ipAclPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSslEnabled() {
        return _sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this._sslEnabled = sslEnabled;
    }

    @ApiModelProperty
    @XmlElement
    @DependsOn(type = SslTerminationPolicy.class, methodName = "isSslEnabled", dependencyType = DependencyType.STRONG)
    public String getSslTerminationPolicy() {
        return _sslTerminationPolicy;
    }

    public void setSslTerminationPolicy(String sslTerminationPolicy) {
        this._sslTerminationPolicy = sslTerminationPolicy;
    }

    @Override
    public void checkEnableAllowed() throws ValidationException {
        // Inherited checks run first; after that FIPS mode blocks enabling whatever the SSL
        // setting is.
        super.checkEnableAllowed();
        if (FipsManager.getInstance().isFipsMode()) {
            final String fipsError = ResourceBundleWrapper.LOGGING.getString("SMTP_LPOL_FIPS_RESTRICTED");
            throw new ValidationException(fipsError);
        }
    }

    @Override
    public void doValidate(String parentName) throws MultiFieldValidationException {
        MultiFieldValidationException mfe = new MultiFieldValidationException();
        // Any exception from the inherited validation propagates before the SSL check runs. The
        // local collector therefore only ever holds the SSL check's errors.
        super.doValidate(parentName);
        validateSslEnabledListenerPolicies(_sslEnabled, _sslTerminationPolicy, mfe);
        if (mfe.getErrCount() > 0) {
            throw mfe;
        }
    }

    @Override
    public String getDefaultNamePrefix() {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public String getListenerProtocolString() {
        // The display map also uses this value for the protocol row.
        return isSslEnabled() ? "smtps" : "smtp";
    }

    @Override
    public boolean canPairWithRemote(String protocol) {
        return true;
    }

    @Override
    public ListenerPeer getPeer() {
        // Each call wraps a fresh clone, so the peer never holds this instance itself.
        return new SmtpProxyListener(clone());
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Starts from the inherited map and adds localized rows. With the device IP in use, the
        // listener row shows the device-IP label instead of the address, for example that label
        // followed by ":8025". The SSL termination row, with its name resolved to a display name,
        // appears only while SSL is enabled.
        Map<String, String> parameterMap = super.getDisplayParameterMap();
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_CLIENT_IP_ACL_POLICY"), getIpAclPolicy());
        String listenerIp = getListenerIp();
        if (isUseDeviceIp()) {
            listenerIp = ResourceBundleWrapper.LOGGING.getString("SMTP_LPOL_DEVICE_IP");
        }
        String listenerPort = getListenerPortStr();
        String listenerInfo = listenerIp + ":" + listenerPort;
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_LPOL_PROTOCOL"), getListenerProtocolString());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_LISTENER"), listenerInfo);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_RESPONSE_POLICY"), getResponsePolicyName());
        if (isSslEnabled()) {
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_LPOL_SSL_TERMINATION_POLICY"),
                    ManagedObjectUtil.resolveDisplayName(SslTerminationPolicy.class, _sslTerminationPolicy));
        }
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_ERROR_TEMPLATE"), getErrorTemplateName());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_ENABLED"), LogUtils.yesNo(getEnabled()));
        return parameterMap;
    }

    @Override
    public Protocol getNetworkProtocol() {
        return Protocol.SMTP;
    }

    @Override
    public SmtpListenerPolicy clone() {
        // Narrows the inherited clone to this type so getPeer can pass it on.
        return (SmtpListenerPolicy) super.clone();
    }
}
