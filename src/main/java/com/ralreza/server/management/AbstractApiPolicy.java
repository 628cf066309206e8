/*
 * Holds the settings every API policy shares and turns them, together with values each subclass
 * supplies, into a freshly built virtual directory. Both the listener and domain policy start as
 * empty strings, and their setters pass the value through StringUtils.nullToEmpty before storing
 * it. The domain policy flag is kept apart from the value and changes only through its own setter.
 * getVirtualDirectory calls the subclass hooks on every call and returns a new directory object
 * each time. getDisplayParameterMap adds the domain policy to whatever the parent class reports.
 */
package com.ralreza.server.management;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.gateway.VirtualDirectoryImpl;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * The common part of the API policies: on or off, the listener, the domain policy and whether it
 * has been set. A subclass names its virtual path and directory, its realm, request filter policy,
 * connection interface, namespace node and licence feature; the virtual directory the API is
 * served under is made from these, with basic authentication required.
 */
public abstract class AbstractApiPolicy extends AbstractManagedObject implements ApiPolicy
{
    /**
     * Off until setEnabled turns it on; the directory built by getVirtualDirectory is enabled
     * whatever this flag holds.
     */
    private boolean _enabled = false;
    private String _listenerPolicy = "";
    private String _domainPolicy = "";
    /**
     * setDomainPolicy leaves this flag as it is, so storing a policy value and marking it chosen
     * are two separate calls.
     */
    private boolean _domainPolicySet = false;

    /**
     * @return the path the API is served under.
     */
    public abstract String getVirtualPath();

    /** @return the display name of the virtual directory of the API. */
    protected abstract String getVirtualDirectoryDisplayName();

    /** @return the realm of the basic authentication. */
    protected abstract String getAuthRealm();

    /** @return true if the WSDL of the API may be read through the virtual directory. */
    protected abstract boolean isEnableWsdlAccess();

    /** @return the request filter policy of the virtual directory. */
    protected abstract String getRequestFilterPolicy();

    @Override
    public boolean isEnabled()
    {
        return _enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    @Override
    public String getListenerPolicy()
    {
        return _listenerPolicy;
    }

    public void setListenerPolicy(String listenerPolicy)
    {
        _listenerPolicy = StringUtils.nullToEmpty(listenerPolicy);
    }

    @Override
    public String getDomainPolicy()
    {
        return _domainPolicy;
    }

    public void setDomainPolicy(String domainPolicy)
    {
        _domainPolicy = StringUtils.nullToEmpty(domainPolicy);
    }

    /**
     * @return true once a domain policy has been chosen; older stored policies have none.
     */
    public boolean isDomainPolicySet()
    {
        return _domainPolicySet;
    }

    public void setDomainPolicySet(boolean domainPolicySet)
    {
        _domainPolicySet = domainPolicySet;
    }

    /**
     * @return the ACL policy of the virtual directory; none unless a subclass names one.
     */
    public String getAclPolicyName()
    {
        return "";
    }

    /**
     * @return true: administrators sign in, unless a subclass serves other users.
     */
    @Override
    public boolean isAdmin()
    {
        return true;
    }

    /**
     * Makes the virtual directory the API is served under, on the policy's listener.
     *
     * @return the virtual directory.
     */
    @Override
    public VirtualDirectory getVirtualDirectory()
    {
        // Built anew on every call, so a later change to this policy does not reach a directory
        // returned earlier.
        VirtualDirectoryImpl directory = new VirtualDirectoryImpl();
        try
        {
            // Reference name and display name both take the subclass's display name.
            directory.setReferenceName(getVirtualDirectoryDisplayName());
            directory.setDisplayName(getVirtualDirectoryDisplayName());
        }
        catch (ValidationException e)
        {
            // A name the directory rejects leaves no usable directory, so the checked
            // ValidationException is rethrown unchecked with its message and cause kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
        directory.setEnabled(true);
        directory.setListenerPolicy(_listenerPolicy);
        directory.setVirtualPath(getVirtualPath());
        directory.setRequestFilterPolicy(getRequestFilterPolicy());
        directory.setAclPolicyName(getAclPolicyName());
        directory.setAccessWsdl(isEnableWsdlAccess());
        // Authentication is always required and always basic here, under the realm the subclass
        // names; no subclass hook can turn either off.
        directory.setRequireAuth(true);
        directory.setUseBasicAuth(true);
        directory.setPasswordAuthRealm(getAuthRealm());
        return directory;
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> map = super.getDisplayParameterMap();
        // The domain policy is added under a label looked up from the logging bundle, into the map
        // the parent returned, and that same map is returned.
        map.put(ResourceBundleWrapper.LOGGING.getString("BASE_API_POLICY_DOMAIN"), _domainPolicy);
        return map;
    }
}
