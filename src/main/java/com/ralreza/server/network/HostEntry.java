/*
 * Pairs an IP address with a host name as a managed object. Both setters check their input with
 * AddressValidator and throw ValidationException with a localized message when it fails. The host
 * name doubles as the reference name. equals and hashCode compare both values, while toString
 * gives a tab-separated address and name line.
 */
package com.ralreza.server.network;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

@ObjectType(displayKey = "HE_TYPE")
public class HostEntry extends AbstractManagedObject
{
    //--------------------------------------------------------------------------------------------------
    // Instance Fields
    
    private String _ipAddress;
    /**
     * Starts as an empty string from the constructor while the address starts null, so a fresh
     * entry prints as "null" followed by a tab.
     */
    private String _hostname;
    
    //--------------------------------------------------------------------------------------------------
    // Construction/Finalization
    
    public HostEntry()
    {
        _hostname = "";
    }
    
    //--------------------------------------------------------------------------------------------------
    // Public Methods

    public final String getIpAddress()
    {
        return _ipAddress;
    }
    
    public final void setIpAddress(String ipAddress) throws ValidationException
    {
        // On rejection the exception is thrown before assignment, so the previous address stays in
        // place.
        if (AddressValidator.isValidHost(ipAddress))
        {
            _ipAddress = ipAddress;
        }
        else
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("HE_INVALID_IP", ipAddress));
        }
    }
    
    public final String getHostname()
    {
        return _hostname;
    }

    public final void setHostname(String hostname) throws ValidationException
    {
        // Accepts either a single label or a full domain name; a value passing neither check
        // leaves the old name unchanged.
        if (AddressValidator.isValidLabel(hostname) || AddressValidator.isValidDomainName(hostname))
        {
            _hostname = hostname;
        }
        else
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("HE_INVALID_HOSTNAME", hostname));
        }
    }

    @Override
    public final String toString()
    {
        return _ipAddress + "\t" + _hostname;
    }
    
    // Inhibit rendering using {@link XmlTransient}.
    @Override
    @XmlTransient
    public final String getReferenceName()
    {
        // Returns the host name instead of the superclass value, so the reference name is empty
        // until a name is set.
        return _hostname;
    }
    
    // Inhibit rendering using {@link XmlTransient}.
    @Override
    @XmlTransient
    public String getDisplayName()
    {
        return super.getDisplayName();
    }
    
    @Override
    public final boolean equals(Object obj)
    {
        if (obj instanceof HostEntry)
        {
            HostEntry he = (HostEntry) obj;
            // Compares only the address and host name through null-tolerant deep equality,
            // matching the fields hashed below.
            return DeepObjects.deepEquals(he.getIpAddress(), this.getIpAddress()) && DeepObjects.deepEquals(he.getHostname(), this.getHostname());
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(_ipAddress, _hostname);
    }

    public final String getLogMessageName()
    {
        // Formats with the host name as the first parameter and the address as the second.
        return ResourceBundleWrapper.LOGGING.getString("HE_LOG_MSG_NAME", new Object[] { _hostname, _ipAddress });
    }

    //--------------------------------------------------------------------------------------------------
    // ManagedObject Implementation

    @Override
    protected void validateName(String name)
    {
        // host entries do no name validation
    }
    
    //--------------------------------------------------------------------------------------------------
    // Implements Cloneable

    // public clone() with covariant return type
    @Override
    public HostEntry clone()
    {
        // Narrows the superclass copy to HostEntry so callers need no cast.
        return (HostEntry) super.clone();
    }
}
