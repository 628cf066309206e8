package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Shared settings for TCP policies that connect out to a remote server address and port.
 */
@ObjectType( displayKey = "TCP_REMOTE_POLICY_TYPE" )
@XmlTransient
public abstract class AbstractTcpRemotePolicy extends AbstractRemotePolicy { 
    /**
     * Default enabled state
     */
    protected static final boolean DEFAULT_ENABLED = false;
    
    private String _remoteServerIp;
    private int _remoteServerPort;

    /**
     * Sets defaults
     */
    public AbstractTcpRemotePolicy() {
        setEnabled(DEFAULT_ENABLED);
    }
        
    /**
     * Sets the remote server address.
     * <p>
     * While the communication manager is not finished, any non-blank value is accepted.
     * Afterwards, an IP address is accepted, and a host name when the current value is not a
     * valid IP address; any other value is rejected.
     *
     * @param ip Ip address to set
     * @throws ValidationException if ip fails validation
     */
    public void setRemoteServerIp(String ip) throws ValidationException {
        // Blank or null values are always rejected. Any other value is stored trimmed.
        if(StringUtils.isBlank(ip)) {
            throw new ValidationException(ERR_IP_BLANK);
        } else if(!CommunicationManager.getInstance().isFinished() || AddressValidator.isIpv4Address(ip) || AddressValidator.isIpv6Address(ip)) {
            _remoteServerIp = ip.trim();
        } else {
            // A host name may replace a stored value that is not an IP address.
            if(GlobalVariables.isHostName(ip) && !(AddressValidator.isIpv4Address(_remoteServerIp) || AddressValidator.isIpv6Address(_remoteServerIp))) {
                _remoteServerIp = ip.trim();
            } else {
                throw new ValidationException(ERR_IP_INVALID);
            }
        }
    }
    
    /**
     * @return the IP address of the server to contact.
     */
    @ApiModelProperty
    @XmlElement(name="remoteServer")
    @Required
    public String getRemoteServerIp() {
        return _remoteServerIp;
    }
    
    /**
     * The same as getRemoteServerIp(), but normalized.
     * @return The server's normalized address.
     */
    public String getNormalizedRemoteServerIp() {
        // Normalizes the raw field, which may hold a host name rather than an IP.
        return GlobalVariables.normalizeIp(_remoteServerIp);
    }
    
    /**
     * Sets the port to contact on the remote server.
     * @param remoteServerPort the remote port
     * @throws ValidationException if value fails internal validation checks
     */
    public void setRemoteServerPort(int remoteServerPort) throws ValidationException {
        if(!AddressValidator.isValidPort(remoteServerPort)) {
            throw new ValidationException(ERR_PORT_RANGE);
        } else {
            _remoteServerPort = remoteServerPort;
        }
    }

    /**
     * Sets the port to contact on the remote server.
     * @param remoteServerPort the remote port
     * @throws ValidationException if value fails internal validation checks
     */
    public void setRemoteServerPort(String remoteServerPort) throws ValidationException {
        if(!AddressValidator.isValidPortString(remoteServerPort)) {
            throw new ValidationException(ERR_PORT_RANGE);
        } else {
            _remoteServerPort = Integer.parseInt(remoteServerPort);
        }
    }
    
    /**
     * @return the remote server port.
     */
    @ApiModelProperty
    @XmlElement(name="remotePort")
    @Required
    public int getRemoteServerPort() {
        return _remoteServerPort;
    }
    
    /**
     * Reported under the same property name as the int getter, so a required-field error on either
     * one names remotePort.
     */
    @Required( propertyName="remotePort" )
    public String getRemoteServerPortStr() {
        return Integer.toString(_remoteServerPort);
    }

    /**
     * Simple do nothing handler for subclasses.
     */
    @Override
    public void doValidate(String errorHeader) throws MultiFieldValidationException {
    }
    
    /**
     * Covariant Return Type non-deep copy of this instance.
     */
    @Override
    public AbstractTcpRemotePolicy clone() {
        // The copy shares no mutable state with the original: both fields are a String and an int.
        return (AbstractTcpRemotePolicy)super.clone();
    }
    
    @Override
    public ListenerEndpoint getServerPolicyInfo() {
      
        // Adds the remote address and port to the base endpoint information.
        ListenerEndpoint spi = super.getServerPolicyInfo();
        spi.setRemoteHost(getRemoteServerIp());
        spi.setRemotePort(getRemoteServerPort());
        return spi;
    }
    
}
