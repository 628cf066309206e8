package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Timespan;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Shared settings for TCP listeners: bind IP, port, interface type, read and idle timeouts, and
 * the device-IP option.
 */
@ObjectType( displayKey = "TCP_LISTENER_POLICY_TYPE" )
@XmlTransient
public abstract class AbstractTcpListenerPolicy extends AbstractListenerPolicy {
    
    /**
     * Default IP address of the device (not all zeroes)
     */
    protected static final String DEFAULT_LISTENER_IP = "10.10.10.10";
    /**
     * Default enabled state
     */
    protected static final boolean DEFAULT_ENABLED = false;
    
    /**
     * Upper bound for the read timeout.
     */
    private static final long MAX_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(120);
    
    /**
     * 101 - Policy error code: SSL was enabled but no SSL Termination Policy was specified
     */
    public static final int ERRCODE_NO_SSL_POLICY = 101;
    /**
     * 101 - Policy error message: SSL was enabled but no SSL Termination Policy was specified
     */
    public static final String ERR_NO_SSL_POLICY = ResourceBundleWrapper.LOGGING.getString("HTTPLP_ERR_NO_SSL_POLICY");
    
    /**
     * 102 - Policy error code: Enabled Listeners with SSL did not select a valid SSL
     * Termination Policy
     */
    public static final int ERRCODE_BAD_SSL_POLICY = 102;
    /**
     * 102 - Policy error message: Enabled listeners with SSL did not select a
     * valid SSL Termination Policy
     */
    public static final String ERR_BAD_SSL_POLICY = ResourceBundleWrapper.LOGGING.getString("HTTPLP_ERR_BAD_SSL_POLICY");

    /**
     * IP address of the Listener
     */
    private String _listenerIp;
    
    /**
     * The listening port of the Tcp Listener.
     */
    private int _listenerPort;
    
    /**
     * Represents the interface type for this listener.
     */
    private ListenerInterfaceType _listenerInterfaceType = ListenerInterfaceType.WAN;
    
    /**
     * socket connection read timeout in milliseconds. 
     */
    private int _listenerReadTimeoutMillis;
    
    /**
     * idle timeout in milliseconds. 
     */
    private int _idleTimeoutMillis = ListenerDefaults.getIdleTimeout();

    /**
     * setting to indicate whether the listener shall use the device IP address
     */
    private boolean _useDeviceIp;

    /**
     * free text about the listener
     */
    private String _comment;

    /**
     * when the policy was created, in milliseconds since the epoch
     */
    private long _creationDate;

    /**
     * when the policy was last changed, in milliseconds since the epoch
     */
    private long _modificationDate;
    
    /**
     * Sets defaults.
     */
    public AbstractTcpListenerPolicy() {
        // The IP must be set before the enabled state. If even the built-in IP fails validation,
        // the stack trace is printed and setEnabled is never reached.
        try {
            setDefaultListenerIp();
            setEnabled(DEFAULT_ENABLED);
        }
        catch (ValidationException ex) {
        		ex.printStackTrace();
        }
    }
    
    /**
     * Prefers the device WAN IP from the network interface policy. The built-in default is used
     * when there is no such policy, it has no WAN IP, or that IP fails validation. A failure of
     * the built-in default itself propagates to the caller.
     */
    private void setDefaultListenerIp() throws ValidationException {
        boolean success = false;
        String defaultIp = null;
        NetworkInterfacePolicy nic = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        if (nic != null) {
            defaultIp = nic.getDeviceIpWan();
        }
        if (defaultIp != null) {
            try {
                setListenerIp(defaultIp);
                success = true;
            }
            catch (ValidationException e) {
                // defaultIp could not be set so use internal default
            }
        }
        if (!success) {
            // fall back to the built-in default
            setListenerIp(DEFAULT_LISTENER_IP);
        }
    }
    
    /**
     * Sets the IP to listen on.
     * @param ip IP to listen on
     * @throws ValidationException if value fails internal validation checks
     */
    public void setListenerIp(String ip) throws ValidationException {
        // Null, empty and whitespace-only values are rejected before the address check. The
        // address check receives the string as passed in, but the stored value is trimmed.
        if (ip == null || 0 == ip.trim().compareTo("")) {
            throw new ValidationException(ERR_IP_BLANK);
        }
        else {
            boolean error = true;
            {
                error = !AddressValidator.isAcceptableHost(ip, true);
            }
            if (error) {
                throw new ValidationException(ERR_IP_INVALID);
            }
            else {
                _listenerIp = ip.trim();
            }
        }
    }
    
    /**
     * @return the IP address of this Listener.
     */
    @ApiModelProperty
    @XmlElement(name="ip")
    public String getListenerIp() {
        String ip = _listenerIp;
        if (_useDeviceIp) {
            if (SystemUtil.isAppliance()) {
                NetworkInterfacePolicy nic = NetworkInterfacePolicy.getNetworkInterfacePolicy();
                if (nic != null)
                    ip = nic.getDeviceIpWan();
            }
            else {
                ip = "0.0.0.0";
            }
        }
        return ip;
    }
    
    /**
     * @return normalized listener ip
     */
    public String getNormalizedListenerIp() {
        // The port-in-use check and the URL builders use this normalized form, so both follow the
        // device-IP option.
        return GlobalVariables.normalizeIp(getListenerIp());
    }
    
    /**
     * Sets the Tcp Port for which this Listener will listen.
     * @param port the Tcp Port to listen on
     * @throws ValidationException if value fails internal validation checks
     */
    public void setListenerPort(int port) throws ValidationException {
        if (!AddressValidator.isValidPort(port)) {
            throw new ValidationException(ERR_PORT_RANGE);
        }
        else {
            _listenerPort = port;
        }
    }

    /**
     * Sets the Tcp Port for which this Listener will listen.
     * @param port the Tcp Port to listen on
     * @throws ValidationException if value fails internal validation checks
     */
    public void setListenerPort(String port) throws ValidationException {
        if (!AddressValidator.isValidPortString(port)) {
            throw new ValidationException(ERR_PORT_RANGE);
        }
        else {
            // The string is parsed only after it passes the port-string check.
            _listenerPort = Integer.parseInt(port);
        }
    }
    
    /**
     * @return the Tcp Port being listened upon.
     */
    @ApiModelProperty
    @XmlElement(name="port")
    public int getListenerPort() {
        return _listenerPort;
    }
    
    /**
     * @param timeoutMillis the timeout to wait on a read from the socket
     * @throws ValidationException if value fails internal validation checks
     */
    public final void setListenerReadTimeout(int timeoutMillis) throws ValidationException {
        // Accepted range is 0 to 7,200,000 ms (120 minutes), both ends inclusive. The int is
        // widened to long for the comparison.
        if (timeoutMillis < 0 || timeoutMillis > MAX_TIMEOUT_MILLIS) {
            throw new ValidationException(ERR_TIMEOUT_RANGE);
        }
        else {
           _listenerReadTimeoutMillis = timeoutMillis;
        }
    }
    
    /**
     * @return idle timeout in milliseconds
     */
    public int getIdleTimeoutMillis() {
        return _idleTimeoutMillis;
    }

    /**
     * Set idle timeout in milliseconds.
     * @param idleTimeoutMillis - int
     */
    public void setIdleTimeoutMillis(int idleTimeoutMillis) {
        // Unlike the read timeout, any int is stored here without a range check.
        this._idleTimeoutMillis = idleTimeoutMillis;
    }

    /**
     * @return the timeout in milliseconds to wait for a read from the inbound socket.
     */
    @ApiModelProperty
    @XmlElement(name="readTimeoutMillis")
    @Timespan(value=TimeUnit.MILLISECONDS, displayTimeUnit=TimeUnit.MILLISECONDS)
    public final int getListenerReadTimeout() {
        return _listenerReadTimeoutMillis;
    }
    
    /**
     * @return the listener port as a string.
     */
    public String getListenerPortStr() {
        return Integer.toString(_listenerPort);
    }
    
    /**
     * Interface for incoming listener
     * @return listener type
     */
    @ApiModelProperty
    @XmlElement(name="interface")
    @EnumValue(ListenerInterfaceType.class)
    public ListenerInterfaceType getListenerInterfaceType() {
        return _listenerInterfaceType;
    }
    
    /**
     * Interface for incoming listener
     * @param listenerInterfaceType - listener type
     */
    public void setListenerInterfaceType(ListenerInterfaceType listenerInterfaceType) {
        this._listenerInterfaceType = listenerInterfaceType;
    }
    
    /**
     * Sets the interface type by its id and marks the policy to be saved.
     * @deprecated
     * @param listenerInterface interface for incoming listener
     */
    @Deprecated
    public void setListenerInterface(int listenerInterface) {
        // Unlike setListenerInterfaceType, this setter also marks the policy to be saved.
        _listenerInterfaceType = ListenerInterfaceType.getById(listenerInterface);
        setMarkedToBeSaved(true);
    }
    
    public boolean isListenerWan() {
        return _listenerInterfaceType == ListenerInterfaceType.WAN; 
    }

    @ApiModelProperty
    @XmlElement
	public boolean isUseDeviceIp() {
		return _useDeviceIp;
	}

	public void setUseDeviceIp(boolean useDeviceIp) {
		this._useDeviceIp = useDeviceIp;
	}

	@Override
    public void doValidate(String errorHeader) throws MultiFieldValidationException {

    /* Note:  Child classes should override doValidate and have Listener specific validation
     * logic, and any general purpose Listener specific validation should be put here.
     */
    }
    
    /**
     * 101 - Ensure that if SSL is enabled, that an SSL Termination Policy is 
     * selected.
     * 102 - Ensure that the selected SSL Termination Policy exists.
     * @param enabled boolean state
     * @param sslPolicyName SSL Termination policy name
     * @param errors validation errors
     */
    protected void validateSslEnabledListenerPolicies(boolean enabled, 
            String sslPolicyName, MultiFieldValidationException errors) {
        // Checks run only for an enabled listener, and at most one error is added. A blank name
        // gives 101; a name the security manager cannot resolve gives 102.
        if (enabled) {
            if (StringUtils.isBlank(sslPolicyName)) {
                errors.addError(ERRCODE_NO_SSL_POLICY, ERR_NO_SSL_POLICY);
            } else if(SecurityPolicyManager.getInstance().getSslTerminationPolicy(sslPolicyName) == null) {
                errors.addError(ERRCODE_BAD_SSL_POLICY, ERR_BAD_SSL_POLICY);                
            }
        }
    }
    
    /**
     * Examine the listener IP and determine whether or not the listener 
     * is using a port currently being used by another component.
     * 
     * @return true if the port the listener will attempt to bind to
     * is in use
     */
    @Override
    protected boolean isSocketUp() {
        // Returns true when something already holds this IP and port, so a bind here would
        // collide.
        return SocketUtil.isPortInUse(getNormalizedListenerIp(), getListenerPort());
    }
    
    /**
     * Gets a URL pointing to the root of this listener policy.  This is the equivalent of
     * calling getURL("");
     * @return URL
     */
    public String getURL() {
        return getURL("");
    }
    
    /**
     * Gets a URL pointing to this device.
     * @param path path suffix
     * @return URL
     */
    public String getURL(String path) {
        return getURL(path, getNormalizedListenerIp());
    }
    
    /**
     * Protected version for subclass to override.
     * @param path path suffix
     * @param ipaddr IP address
     * @return URL
     */
    protected String getURL(String path, String ipaddr) {
        String protocol = getListenerProtocolString();
        String host;
        // An IPv6 literal needs its URL host form before it can sit between the scheme and the
        // port.
        if (AddressValidator.isIpv6Address(ipaddr)) {
          host = "[" + ipaddr + "]";
        } else {
          host = ipaddr;
        }
        return ListenerEndpoint.buildUrl(protocol, host, getListenerPort(), path);  
    }

    /**
     * Returns the server policy info representing this listener policy.
     * @return server policy info for this listener policy
     */
    @Override
    public ListenerEndpoint getServerPolicyInfo() {
	    	// Fills the TCP fields on top of the base endpoint. The IP comes from getListenerIp,
	    	// so it reflects the device-IP option rather than the stored value.
	    	ListenerEndpoint spi = super.getServerPolicyInfo();
        spi.setHost(getListenerIp());
        spi.setPort(getListenerPort());
        spi.setProtocol(getListenerProtocolString());
        spi.setStrictHost(!isUseDeviceIp());
	    return spi;
    }
    
    /**
     * @return free text about the listener, or null
     */
    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) throws ValidationException {
        _comment = comment;
    }

    /**
     * @param creationDate when the policy was created, in milliseconds since the epoch
     */
    public void setCreationDate(long creationDate) {
        _creationDate = creationDate;
    }

    /**
     * @return when the policy was created, in milliseconds since the epoch
     */
    public long getCreationDate() {
        return _creationDate;
    }

    /**
     * @param modificationDate when the policy was last changed, in milliseconds since the epoch
     */
    public void setModificationDate(long modificationDate) {
        _modificationDate = modificationDate;
    }

    /**
     * @return when the policy was last changed, in milliseconds since the epoch
     */
    public long getModificationDate() {
        return _modificationDate;
    }

}
