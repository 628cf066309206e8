package com.ralreza.web.forms;

import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.RolePolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form for rendering TivoliPolicy configuration settings.
 *
 */
public class TivoliPolicyForm extends AdminForm
{
	private static final long serialVersionUID = 1L;
	
	/** the maximum allowed length of an input field **/
	private static final int MAX_LENGTH = 128;
	
	// the name of the Tivoli policy
	private String _policyName;
	
	// The host address of the PDP
	private String _host;
	
	// The name of the Resource this Authorization Agent will authorize
	private String _resourceName;
	
	// The Port number of the PDP
	private String _port;
	
	// Whether this policy has been entered for the first time or is being updated
	private boolean _newForm;
	
	// whether to copy the HTTP headers onto the Tivoli headerChain
	private boolean _copyHeaders;
	
	// must users be logged in via HTTPS to this policy?
	private boolean _secureHttp;
	
	// the SSL initiation policy to use
	private String _sslPolicy;
	
	private boolean _adminPolicy;
	
	private String _rolePolicy;
	
	private boolean _restrictMenus;
	
	/**
	 * @return the reference names of the sslInitiationPolicies
	 */
	public List<String> getSslPolicylist()
	{
		SslInitiationPolicy[] policies = SecurityPolicyManager.getInstance().getSslInitiationPolicies();
		List<String> dropdown = new ArrayList<String>();
		
		// Names keep the order the security policy manager returns them in.
		for (SslInitiationPolicy policy : policies) {
			dropdown.add(policy.getReferenceName());
		}
		return dropdown;
	}
	
	/**
	 * @return the rolePolicies
	 */
	public final List<Pair<String,String>> getRolePolicies()
	{
		RolePolicy[] policies = AccessManager.getInstance().getRolePolicies();
		List<Pair<String,String>> dropdown = new ArrayList<Pair<String,String>>();
		
    	for (RolePolicy r : policies) {
    		dropdown.add(new Pair<String,String>(r.getReferenceName(), r.getDisplayName()));
    	}
    	// Sorted on the pair's second value, the display name, rather than the reference name.
    	WebUtils.sortByProperty(dropdown, Pair.class, "second", true);
    	return dropdown;
	}
	
	/**
	 * @return the SSL initiation policy to use
	 */
	public String getSslPolicy()
	{
		return _sslPolicy;
	}
	
	/**
	 * @param sslPolicy the SSL initiation policy to use
	 */
	public void setSslPolicy(String sslPolicy)
	{
		_sslPolicy = sslPolicy;
	}

	/**
	 * @return whether users must login via HTTPS
	 */
	public boolean isSecureHttp()
	{
		return _secureHttp;
	}
	
	/**
	 * @param secureHttp whether users must login via HTTPS
	 */
	public void setSecureHttp(boolean secureHttp) 
	{
		_secureHttp = secureHttp;
	}
	
	/**
	 * @return whether this Policy is new and may be generated differently.
	 */
	public boolean isNewForm() 
	{
		return _newForm;
	}
	
	/**
	 * @param newForm whether this Policy is new and may be generated differently.
	 */
	public void setNewForm(boolean newForm) 
	{
		_newForm = newForm;
	}

	/**
	 * @return the host address of the PDP
	 */
	public String getHost() 
	{
		return _host;
	}
	
	/**
	 * @param host the host address of the PDP
	 */
	public void setHost(String host) 
	{
		_host = host;
	}

	/**
	 * @return the name of the resource this Authorization Agent will authorize
	 */
	public String getResourceName() 
	{
		return _resourceName;
	}
	
	/**
	 * @param resourceName the name of the resource this Authorization Agent will authorize
	 */
	public void setResourceName(String resourceName) 
	{
		_resourceName = resourceName;
	}
	
	/**
	 * @return the Port number of the PDP
	 */
	public String getPort() 
	{
		return _port;
	}
	
	/**
	 * @param port the Port number of the PDP
	 */
	public void setPort(String port) 
	{
		_port = port;
	}
	
	/**
	 * @return the name of the Tivoli Policy
	 */
	public String getPolicyName()
	{
		return _policyName;
	}
	
	/**
	 * @param policyName the name of the Tivoli Policy
	 */
	public void setPolicyName(String policyName)
	{
		_policyName = policyName;
	}
	
	/**
	 * @return whether to copy the HTTP headers on to the Tivoli headerChain
	 */
	public boolean isCopyHeaders()
	{
		return _copyHeaders;
	}
	
	/**
	 * @param copyHeaders whether to copy the HTTP headers on to the Tivoli headerChain
	 */
	public void setCopyHeaders(boolean copyHeaders)
	{
		_copyHeaders = copyHeaders;
	}

	/**
	 * @return whether this policy will be used by the admin authz models
	 */
	public boolean isAdminPolicy()
	{
		return _adminPolicy;
	}
	
	/**
	 * @param adminPolicy whether this policy will be used by the admin authz models
	 */
	public void setAdminPolicy(boolean adminPolicy)
	{
		_adminPolicy = adminPolicy;
	}
	
	/**
	 * @return the restrictMenus
	 */
	public final boolean isRestrictMenus() {
		return _restrictMenus;
	}

	/**
	 * @param restrictMenus the restrictMenus to set
	 */
	public final void setRestrictMenus(boolean restrictMenus) {
		this._restrictMenus = restrictMenus;
	}
	
	/**
	 * @return the rolePolicy
	 */
	public final String getRolePolicy() {
		return _rolePolicy;
	}

	/**
	 * @param rolePolicy the rolePolicy to set
	 */
	public final void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) 
	{
		// Struts does not submit unchecked checkboxes. Only these five flags are cleared, so an
		// unchecked box among them binds as false instead of keeping its old value.
		_newForm = false;
		_copyHeaders = false;
		_secureHttp = false;
		_adminPolicy = false;
		_restrictMenus = false;
	}
	
	/*
	 * Validates the policy name, host, port and resource name.
	 */
	@Override
	public final ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors)
	{
		// One required-field message instance is reused for every missing field.
		ActionMessage message = new ActionMessage("common.error.required");
		
		// validate policy name
		if (StringUtils.isEmpty(_policyName))
		{
			errors.add("policyName", message);
		}
		else if (_policyName.length() > MAX_LENGTH)
		{
			// The length message gets the range 0 to MAX_LENGTH. Length is counted in Java chars.
			Object[] args = {  new Integer(0), new Integer(MAX_LENGTH) };
			errors.add("policyName", new ActionMessage("common.error.length", args));
		}
		
		// validate host name
		if (StringUtils.isEmpty(_host))
		{
			errors.add("host", message);
		}
		else if (_host.length() > MAX_LENGTH)
		{
			// The length check runs before the address check, so an overlong host reports only the
			// length error.
			Object[] args = {  new Integer(0), new Integer(MAX_LENGTH) };
			errors.add("host", new ActionMessage("common.error.length", args));
		}
		else if (!AddressValidator.isHostOrAddress(_host))
		{
			errors.add("host", new ActionMessage("common.error.invalidHost"));
		}
		
		// validate port
		if (StringUtils.isEmpty(_port))
		{
			errors.add("port", message);
		}
		else
		{
			// The port has no length limit of its own. Parsing bounds it to an int, and then
			// isValidPort decides the range.
			try
			{
				if (!AddressValidator.isValidPort(Integer.parseInt(_port)))
				{
					errors.add("port", new ActionMessage("common.error.port"));
				}
			}
			catch (Exception e) 
			{
				// Catches non-numeric text and values outside the int range, which are reported as
				// "not an integer" rather than "invalid port".
				errors.add("port", new ActionMessage("common.error.int"));
			}
		}
		
		// validate resource
		if (StringUtils.isEmpty(_resourceName))
		{
			errors.add("resourceName", message);
		}
		else if (_resourceName.length() > MAX_LENGTH)
		{
			Object[] args = {  new Integer(0), new Integer(MAX_LENGTH) };
			errors.add("resourceName", new ActionMessage("common.error.length", args));
		}
		
		// Errors are appended to the collection passed in, so any errors from earlier validation
		// are returned too.
		return errors;
	}
}
