package com.ralreza.auth.sun;

import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.resources.ResourceBundleWrapper;

import javax.servlet.http.Cookie;

/**
 * The login module of the SunAuth policies: a user name and password, or the session cookie
 * of the Sun Access Manager, is checked by the policy's server.
 */
public class SunAuthLoginModule extends AbstractLoginModule<SunAuthPolicy>
{
	public SunAuthLoginModule()
	{
		super(new SunAuthPolicyAdapter(), "SunAuth-");
	}

	@Override
	public boolean authenticate(Credential credential, SunAuthPolicy policy, ProcessState processState)
	{
		boolean isValid;
		switch(credential.getType())
		{
			case BASIC_AUTH:
				isValid = SunAuthManager.getInstance().processBasicAuth((LoginCredentials)credential, policy, processState);
				break;
			case COOKIES_AUTH:
				Cookie cookie = findCookie((CookieCredential)credential, SunAuthManager.SESSION_COOKIE_NAME);
				if(cookie != null && processState != null)
				{
					processState.setSslRequired(true);
				}
				isValid = cookie != null
					&& SunAuthManager.getInstance().processCookieAuth((CookieCredential)credential, cookie, policy, processState);
				break;
			default:
				isValid = false;
		}
		return isValid;
	}

	@Override
	public String getName()
	{
		return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_SUN_AUTH");
	}
}
