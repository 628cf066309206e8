package com.ralreza.server.security;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.protocol.ProtocolDefaults;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base SSL policy. The protocol and cipher-suite arrays are copied on every get, set and clone, so
 * callers never share them with the policy.
 */
@ObjectType(displayKey="SSL_POLICY_TYPE")
@XmlTransient
public abstract class AbstractSslPolicy extends AbstractManagedObject
{
    public static final String LIST_LINK_URL = "/showSslList.do";


    /**
     * Constructor.
     *
     * @param keyPair The keypair to use for this policy.
     *
     */
    protected AbstractSslPolicy(final String keyPair)
    {
        _keyPair = keyPair;
        // Copies the defaults so later edits to this policy cannot change the shared default
        // arrays.
        _enabledProtocols = ProtocolDefaults.DEFAULT_ENABLED_PROTOCOLS.clone();
        _enabledCipherSuites = ProtocolDefaults.DEFAULT_ENABLED_CIPHER_SUITES.clone();
        // Only the constructor sets this flag to true. setEnabledCipherSuites clears it, and
        // nothing sets it back.
        _enableCipherSuites = true;
    }


    /**
     * Returns keypair name or null
     *
     * @return keypair name
     */
    @DependsOn(type=FSTrustedKeyPair.class, dependencyType=DependencyType.STRONG)
    public String getKeyPair()
    {
        return _keyPair;
    }


    /**
     * Sets keypair name or null
     *
     * @param keyPair name to set
     */
    public void setKeyPair(final String keyPair)
    {
        _keyPair = keyPair;
    }


    /**
     * Returns the name of the Signer Group.
     *
     * @return signerGroup value
     */
    public String getSignerGroup()
    {
        return _signerGroup;
    }


    /**
     * Sets the name of the Signer Group.
     *
     * @param signerGroup value to set
     */
    public void setSignerGroup(final String signerGroup)
    {
        _signerGroup = signerGroup;
    }


    /**
     *  Returns the array of enabled protocols names
     *
     *  @return Array of protocol names
     */
    public String[] getEnabledProtocols()
    {
        return _enabledProtocols.clone();
    }


    /**
     *  Sets the array of enabled protocol names
     *
     * @param enabledProtocols String array of protocol names
     *
     */
    public void setEnabledProtocols(final String[] enabledProtocols)
    {
        // The argument must not be null; clone() on null throws NullPointerException.
        _enabledProtocols = enabledProtocols.clone();
    }


    /**
     *  Returns the array of enabled cipher suite values
     *
     *  @return Array of cipher suite names
     */
    @XmlTransient
    public final String[] getEnabledCipherSuites()
    {
        return _enabledCipherSuites.clone();
    }


    /**
     *  Sets the array of enabled cipher suite values and clears the enable cipher suites flag
     *
     * @param value String array to replace the cipher suites with
     *
     */
    public final void setEnabledCipherSuites(final String[] value)
    {
        _enabledCipherSuites = value.clone();
        // An explicit cipher-suite list disables the flag, so isEnableCipherSuites() is false from
        // here on.
        _enableCipherSuites = false;
    }


    /**
     * Returns the jdk version used to get the cipher suites.
     *
     * @return the jdk version used to get the cipher suites
     */
    public double getCipherSuiteJdkVersion()
    {
        return _cipherSuiteJdkVersion;
    }


    /**
     * Sets the jdk version used to get the cipher suites.
     *
     * @param jdkVersion the jdk version used to get the cipher suites
     */
    public void setCipherSuiteJdkVersion(final double jdkVersion)
    {
        // Stays 0.0 until set.
        _cipherSuiteJdkVersion = jdkVersion;
    }

    /**
    * {@inheritDoc}
    */
    @XmlTransient
    @Override
    public String getDisplayName()
    {
        return super.getDisplayName();
    }


    /**
     * Subclass makes call as appropriate
     *
     * @return boolean for presence of client authentication in the policy
     */
    public abstract boolean presentAuthentication();

    /**
     * For logging parameters
     *
     * @return Map<String,String> of parameters and values to report to the log
     */
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // A null key pair or signer group is logged as an empty string. Protocols and suites are
        // logged joined by StringUtils.join.
        final Map<String, String> displayMap = super.getDisplayParameterMap();
        String keyPairName = getKeyPair();
        if (keyPairName == null)
        {
            keyPairName = "";
        }
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_KEYPAIR_PARAM"), keyPairName);
        String tmp = getSignerGroup();
        if (tmp == null)
            tmp = "";
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_CAGROUP_PARAM"), tmp);
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_ENABLED_PROTOCOLS"),
                       StringUtils.join((Object[])getEnabledProtocols()));
        displayMap.put(ResourceBundleWrapper.LOGGING.getString("SSL_POLICY_ENABLED_CIPHER_SUITES"),
                                                               StringUtils.join((Object[])getEnabledCipherSuites()));
        return displayMap;
    }


    /**
     *  @return Object clone
     */
    @Override
    public AbstractSslPolicy clone()
    {
        // Re-clones the arrays after super.clone(), which would otherwise leave the copy and the
        // original sharing them.
        final AbstractSslPolicy clone = (AbstractSslPolicy)super.clone();
        clone._enabledProtocols = _enabledProtocols.clone();
        clone._enabledCipherSuites = _enabledCipherSuites.clone();
        return clone;
    }


    /**
     *  Abstract for local or remote endpoint client/server determination
     *
     *  @return boolean for client endpoint determination.
     */
    public abstract boolean isClientMode();


    /**
     * Whether or not to enable cipher suites; cleared once cipher suites are set explicitly
     *
     * @return _enableCipherSuites the flag to enable cipher suites
     */
    public boolean isEnableCipherSuites()
    {
        return _enableCipherSuites;
    }


    private String   _keyPair;
    /**
     * The signer group defaults to "DEFAULT" rather than null.
     */
    private String   _signerGroup = "DEFAULT";
    private String[] _enabledProtocols;
    private String[] _enabledCipherSuites;
    private boolean _enableCipherSuites;
    // To see which version of java is used at the time to get the cipher suites
    private double _cipherSuiteJdkVersion;
}
