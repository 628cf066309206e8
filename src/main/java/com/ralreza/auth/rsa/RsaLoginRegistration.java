/*
 * Login module for RSA policies, built on AbstractLoginModule with an RsaPolicyStore and the
 * "RSA-" string. authenticate accepts only basic-auth credentials on enabled policies and hands
 * them to RsaPolicyHelper together with a process state. On success it copies the user left on
 * that state onto the credential.
 */
package com.ralreza.auth.rsa;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.rsa.authagent.authapi.AuthAgentException;

import java.io.IOException;

/**
 * The login module of the RSA policies: a user name with a SecurID passcode is checked by the
 * Authentication Manager of the policy.
 */
public class RsaLoginRegistration extends AbstractLoginModule<RsaPolicy>
{
	public RsaLoginRegistration()
	{
		super(new RsaPolicyStore(), "RSA-");
	}

	@Override
	public boolean authenticate(Credential credential, RsaPolicy policy, ProcessState processState)
			throws LoginException
	{
		// Other credential types and disabled policies return false before RsaPolicyHelper is
		// called; the cast below relies on this type check.
		if(credential.getType() != Credential.Type.BASIC_AUTH || !policy.isEnabled())
		{
			return false;
		}
		// A new state is created when none was passed, because the accepted user is read back from
		// it below.
		ProcessState state = (processState == null) ? new ProcessState() : processState;
		boolean authenticated;
		try
		{
			authenticated = RsaPolicyHelper.authenticate((LoginCredentials)credential, state, policy);
		}
		catch(AuthAgentException | IOException e)
		{
			// Agent and I/O failures become a LoginException that keeps the message and the cause.
			throw new LoginException(e.getMessage(), e);
		}
		if(authenticated)
		{
			// RsaPolicyHelper leaves the accepted user on the state
			credential.setUser(state.getAccessUser());
		}
		// When the result is false, the credential's user is left untouched.
		return authenticated;
	}

	@Override
	public String getName()
	{
		return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_RSA");
	}
}
