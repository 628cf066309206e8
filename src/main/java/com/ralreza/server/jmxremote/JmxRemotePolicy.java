/*
 * Holds the settings for remote JMX connections as a singleton managed object: the listening and
 * secondary ports, an enable flag, SSL use with an SSL policy name, a basic-auth flag and a URL
 * suffix. Only the two port setters validate input, throwing a localized ValidationException. The
 * other setters store values as given. getDisplayParameterMap exposes every setting under
 * localized labels, and equals compares the reference name plus all seven settings, while hashCode
 * uses the reference name alone.
 */
package com.ralreza.server.jmxremote;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Allow the server to host remote jmx connections
 */
@TaskLink(url = JmxRemotePolicy.LINK_URL)
@ListLink(url = JmxRemotePolicy.LINK_URL)
@ObjectType(displayKey = "JMXREMOTE_TYPE", isSingleton = true)
public class JmxRemotePolicy extends AbstractManagedObject {
    public static final String LINK_URL = "/showJmxRemote.do";
    /**
     * Field initializers apply these defaults until a setter runs, so a new policy listens on 1099
     * with secondary port 1100.
     */
    public static final int DEFAULT_PORT = 1099;
    public static final int DEFAULT_SECONDARY_PORT = 1100;
    private int _port = DEFAULT_PORT;
    private int _secondaryPort = DEFAULT_SECONDARY_PORT;
    /**
     * Remote JMX starts disabled and without SSL, but with basic authentication on.
     */
    private boolean _enabled = false;
    private boolean _useSsl = false;
    private String _sslPolicy = "";
    private boolean _useBasicAuth = true;
    private String _urlSuffix = "/fsjmx";

    public int getPort()
    {
        return _port;
    }

    public int getSecondaryPort() {
        return _secondaryPort;
    }

    public void setSecondaryPort(int port) throws ValidationException
    {
        // The rejected value is formatted into the message, so the error names the exact port that
        // failed AddressValidator.isValidPort. The field keeps its old value.
        if(!AddressValidator.isValidPort(port)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_SERVER_PORT", Integer.toString(port)));
        }
        _secondaryPort = port;
    }

    public void setPort(int port) throws ValidationException
    {
        if(!AddressValidator.isValidPort(port)) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_PORT", Integer.toString(port)));
        }

        _port = port;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean isEnabled)
    {
        _enabled = isEnabled;
    }

    public boolean isUseSsl() {
        return _useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        _useSsl = useSsl;
    }

    /**
     * The getter is annotated as a strong dependency on SslTerminationPolicy, with isUseSsl named
     * as the method for that link.
     */
    @DependsOn(type = SslTerminationPolicy.class, dependencyType = DependencyType.STRONG, methodName = "isUseSsl")
    public String getSslPolicy() {
        return _sslPolicy;
    }

    public void setSslPolicy(String sslPolicy) {
        _sslPolicy = sslPolicy;
    }

    public boolean isUseBasicAuth() {
        return _useBasicAuth;
    }

    public void setUseBasicAuth(boolean useBasicAuth) {
        _useBasicAuth = useBasicAuth;
    }

    public String getUrlSuffix() {
        return _urlSuffix;
    }

    public void setUrlSuffix(String urlSuffix) {
        _urlSuffix = urlSuffix;
    }

    @Override
    @XmlTransient
    public final String getReferenceName()
    {
        return super.getReferenceName();
    }

    @Override
    @XmlTransient
    public String getDisplayName()
    {
        return super.getDisplayName();
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // The map from the superclass is filled in place and returned, so its inherited entries
        // come before these. Booleans are rendered through LogUtils.yesNo, and the two strings are
        // put in unconverted.
        Map<String, String> params = super.getDisplayParameterMap();
        params.put(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_LISTPORT"), Integer.toString(getPort()));
        params.put(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_SECPORT"), Integer.toString(getSecondaryPort()));
        params.put(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_URL_SUFFIX"), getUrlSuffix());
        params.put(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_ENABLED"), LogUtils.yesNo(isEnabled()));
        params.put(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_BASIC"), LogUtils.yesNo(isUseBasicAuth()));
        params.put(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_USESSL"), LogUtils.yesNo(isUseSsl()));
        params.put(ResourceBundleWrapper.LOGGING.getString("JMXREMOTE_SSLPOLICY"), getSslPolicy());
        return params;
    }

    @Override
    public final JmxRemotePolicy clone() {
        // Narrows the inherited clone to this type, so callers need no cast.
        return (JmxRemotePolicy)super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof JmxRemotePolicy) {
            JmxRemotePolicy policy = (JmxRemotePolicy)o;
            // The argument's reference name must be non-null, since equals is called on it
            // directly. The two strings go through DeepObjects.deepEquals, which handles them
            // without calling equals on them directly.
            return policy.getReferenceName().equals(getReferenceName()) &&
                    policy.getPort() == getPort() &&
                    policy.getSecondaryPort() == getSecondaryPort() &&
                    policy.isEnabled() == isEnabled() &&
                    policy.isUseBasicAuth() == isUseBasicAuth() &&
                    policy.isUseSsl() == isUseSsl() &&
                    DeepObjects.deepEquals(policy.getUrlSuffix(), getUrlSuffix()) &&
                    DeepObjects.deepEquals(policy.getSslPolicy(), getSslPolicy());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Equal policies share a reference name, so hashing on the name alone agrees with equals
        // even though the settings are ignored.
        return getReferenceName().hashCode();
    }

    @Override
    public boolean isSystemPolicy() {
        return true;
    }

    @Override
    public String[] getLinkParams() {
        return null;
    }
}
