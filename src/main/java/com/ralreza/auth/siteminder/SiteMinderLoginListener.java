/*
 * Login module for SiteMinder policies that turns each credential into a call on the
 * SiteMinderManager singleton and maps its SiteMinderException into the LoginException the login
 * framework expects. The first authenticate picks the manager method by credential type. The
 * second serves clients with no credential by trying each policy in turn for an anonymous user.
 * The constructor gives the base module its policy store and the ACL prefix shared with
 * SiteMinderGroup.
 */
package com.ralreza.auth.siteminder;

import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collection;

import javax.servlet.http.Cookie;

/**
 * The login module of the SiteMinder policies: a user name and password, the SMSESSION cookie
 * or a client certificate is checked by the policy server of the policy.
 */
public class SiteMinderLoginListener extends AbstractLoginModule<SiteMinderPolicy>
{
	public SiteMinderLoginListener()
	{
		super(new SiteMinderPolicyStore(), SiteMinderManager.ACL_PREFIX);
	}

	@Override
	public boolean authenticate(Credential credential, SiteMinderPolicy policy, ProcessState processState)
			throws LoginException
	{
		SiteMinderManager manager = SiteMinderManager.getInstance();
		try
		{
			// The cast in each branch relies on the credential's reported type matching its class;
			// an unlisted type returns false, so the credential is not accepted by this module.
			switch(credential.getType())
			{
				case BASIC_AUTH:
					return manager.authenticateBasic((LoginCredentials)credential, policy, processState);
				case COOKIES_AUTH:
					Cookie cookie = findCookie((CookieCredential)credential, SiteMinderManager.SESSION_COOKIE_NAME);
					// Without the session cookie there is nothing for the policy server to
					// validate, so the method returns false before any server call.
					if(cookie == null)
					{
						return false;
					}
					if(processState != null)
					{
						// SSL is marked as required for the request before the cookie is checked;
						// a null state simply skips this step.
						processState.setSslRequired(true);
					}
					return manager.authenticateCookie((CookieCredential)credential, cookie, policy, processState);
				case CERT_AUTH:
					return manager.authenticateCertificate((CertificateCredential)credential, policy, processState);
				default:
					return false;
			}
		}
		catch(SiteMinderException e)
		{
			// Keeps the SiteMinder failure as the cause while reusing its message.
			throw new LoginException(e.getMessage(), e);
		}
	}

	/**
	 * A client without a credential passes when the policy server leaves the path unprotected.
	 */
	@Override
	public AccessUser authenticate(Collection<SiteMinderPolicy> policies, String networkIdentifier, String path,
			ProcessState state) throws LoginException
	{
		try
		{
			// Policies are tried in collection order and the first non-null user wins. A
			// SiteMinderException from any policy stops the loop and is rethrown, so later
			// policies are not tried.
			for(SiteMinderPolicy policy : policies)
			{
				AccessUser user = SiteMinderManager.getInstance().getNipHandler(policy, networkIdentifier, path, state);
				if(user != null)
				{
					return user;
				}
			}
		}
		catch(SiteMinderException e)
		{
			throw new LoginException(e.getMessage(), e);
		}
		// An empty collection, or no policy leaving the path open, yields null.
		return null;
	}

	@Override
	public String getName()
	{
		return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_SITEMINDER");
	}
}
