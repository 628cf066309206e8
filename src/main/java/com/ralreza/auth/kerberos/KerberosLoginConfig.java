/*
 * Turns a Kerberos credential into a logged-in external user. KerberosManager checks the ticket
 * against the policy and returns the user name. The module then builds an ExternalUser that
 * carries the policy's Kerberos group and attaches it to the credential.
 */
package com.ralreza.auth.kerberos;

import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.Credential;
import com.ralreza.auth.KerberosCredential;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * The login module of the Kerberos policies: it accepts the Kerberos service tickets (and
 * SPNEGO tokens) that the KerberosManager can verify against a policy's keytab.
 */
public class KerberosLoginConfig extends AbstractLoginModule<KerberosPolicy>
{
	public KerberosLoginConfig()
	{
		super(new KerberosPolicyProvider(), KerberosManager.GROUP_NAME_PREFIX);
	}

	@Override
	public boolean authenticate(Credential credential, KerberosPolicy policy, ProcessState processState)
			throws LoginException
	{
		// Any other credential type, or a disabled policy, is declined without asking
		// KerberosManager.
		if(credential.getType() != Credential.Type.KERBEROS_AUTH || !policy.isEnabled())
		{
			return false;
		}
		String username;
		try
		{
			username = KerberosManager.getInstance().authenticate(policy, (KerberosCredential)credential);
		}
		catch(SecurityException se)
		{
			// A verification failure becomes a LoginException with the same message and cause.
			throw new LoginException(se.getMessage(), se);
		}
		// A null name means the ticket did not match this policy, so the caller may go on to the
		// next policy.
		if(username == null)
		{
			return false;
		}
		ExternalUser user = new ExternalUser(username);
		user.setGroupPolicy(KerberosManager.getInstance().getKerberosGroup(policy.getReferenceName()));
		user.setAuthCredential(credential);
		credential.setUsername(username);
		credential.setUser(user);
		return true;
	}

	@Override
	public boolean canHandle(Credential credential, ProcessState processState)
	{
		return credential.getType() == Credential.Type.KERBEROS_AUTH;
	}

	@Override
	public String getName()
	{
		return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_KERBEROS");
	}
}
