/*
 * Dispatches a credential by its type to basic or cookie authentication, and both delegate to the
 * policy cache held by TivoliManager. Errors from the cache are logged as warnings and become a
 * false result instead of a LoginException. Policies come from the TivoliPolicyStore given to the
 * base class with the "Tivoli-" prefix.
 */
package com.ralreza.auth.tivoli;

import com.ralreza.auth.Credential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.ManagerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import javax.servlet.http.Cookie;

public class TivoliLoginModule extends AbstractLoginModule<TivoliPolicy>
{
	public TivoliLoginModule()
	{
		super(new TivoliPolicyStore(), "Tivoli-");
	}

	@Override
	public boolean authenticate(Credential credential, TivoliPolicy policy, ProcessState processState)
			throws LoginException
	{
		// Top level result, true if authentication is successful, but false otherwise.
		boolean isValid;
		// Credential types other than basic and cookie are always rejected.
		switch(credential.getType())
		{
			case BASIC_AUTH:
				isValid = authenticateBasic((LoginCredentials)credential, policy);
				break;
			case COOKIES_AUTH:
				isValid = authenticateCookie((CookieCredential)credential, policy, processState);
				break;
			default:
				isValid = false;
		}
		return isValid;
	}

	private boolean authenticateBasic(LoginCredentials credential,
			TivoliPolicy adapterPolicy)
			throws LoginException
	{
		boolean isUserValid = false;
		try
		{
			if(adapterPolicy.isEnabled())
			{
				isUserValid = TivoliManager.getInstance().getPolicyCache().authenticateBasic(credential, adapterPolicy);
			}
		}
		catch(ManagerException mxe)
		{
            LogUtils.sinkFor(credential.isAdmin()).warning(
                    "TIVOLI_MGR_LOG_FAILED", new String[]{credential.getDnAlias(),adapterPolicy.getDisplayName()}, mxe);
		}
		return isUserValid;
	}

	private boolean authenticateCookie(CookieCredential credential,
			TivoliPolicy adapterPolicy, ProcessState processState)
	{
		boolean isUserValid = false;
		// The PD-H session cookie takes precedence over PD-S; with neither present, nothing is
		// contacted and the result is false.
		Cookie pdSessionIdCookie = findCookie(credential, "PD-H-SESSION-ID");
		if(pdSessionIdCookie == null)
		{
			pdSessionIdCookie = findCookie(credential, "PD-S-SESSION-ID");
		}
		if(pdSessionIdCookie != null)
		{
			// Marks the process as needing SSL before the cookie is checked.
			if(processState != null) processState.setSslRequired(true);
			try
			{
				isUserValid = TivoliManager.getInstance().getPolicyCache().authenticateCookie(credential, pdSessionIdCookie, adapterPolicy);
			}
			catch(ManagerException mxe)
			{
                // Logs the cookie name where a basic login logs the user alias.
                LogUtils.sinkFor(credential.isAdmin()).warning(
                        "TIVOLI_MGR_LOG_FAILED", new String[]{pdSessionIdCookie.getName(),adapterPolicy.getDisplayName()}, mxe);
			}
		}
		return isUserValid;
	}

	@Override
	public String getName()
	{
		return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_TIVOLI");
	}
}
