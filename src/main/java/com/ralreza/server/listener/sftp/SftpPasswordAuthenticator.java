/*
 * Checks SSH password logins for an SFTP listener and records the result on the session's
 * ProcessState. verifyPassword fetches the cached state for the connection's session id. It then
 * either logs in through LoginManager, or, when local auth is skipped and the remote mode is
 * PROPAGATE, passes the client's own username and password to SftpClientFactory and accepts the
 * login only if the remote server accepts them. An accepted user is stored on the state, and
 * RequestProcessor.enforceAccess then checks the policy's ACL and can still turn the answer into a
 * refusal.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.LowMemoryException;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.sshd.Connection;
import com.maverick.sshd.PasswordAuthenticationProvider;
import com.sshtools.publickey.InvalidPassphraseException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class SftpPasswordAuthenticator extends PasswordAuthenticationProvider
{
	private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

	private final SftpHandlerFactory policy;
	/**
	 * Read once in the constructor, so a later ACL change on the policy object does not reach an
	 * authenticator that already exists.
	 */
	private final String acl;

	public SftpPasswordAuthenticator(SftpHandlerFactory policy)
	{
		acl = policy.getAcl();
		this.policy = policy;
	}

	public boolean verifyPassword(Connection connection, String username, String password)
	{
		String sessionId = connection.getSessionId();
		ProcessStateCache.updateDocumentId(sessionId);

		SocketAddress addr = connection.getRemoteSocketAddress();
		if (log.isFineEnabled()) log.fine("SSH_AUTH_PROV_LOGIN_FOR", new String[] { username, addr.toString() });

		ProcessState state = createProcessState(addr, sessionId);

		String realm = "";

		String clientHost = state.getClientHost();
		AccessUser user = null;
		LoginCredentials credentials = new LoginCredentials("forum", username, password, clientHost, realm);
		credentials.setAclPolicy(acl);

		try
		{
			// When local auth is skipped but the remote mode is not PROPAGATE, no branch sets
			// user, so password login is refused here.
			if (policy.isSkipLocalAuth() && (policy instanceof RemotePolicy))
			{
				RemotePolicy remotePolicy = (RemotePolicy) policy;
				if (RemoteAuth.PROPAGATE == remotePolicy.getRemoteAuth())
				{
					ExternalUser remoteUser = new ExternalUser(username, password);
					remoteUser.setAuthCredential(credentials);
					// The state carries the remote user and the authenticated flag only while
					// connect runs; the finally block clears both whatever happens, and they are
					// set again below only if user ends up non-null.
					state.setAccessUser(remoteUser);
					state.setAuthenticated(true);
					try
					{
						SshClient client = SftpClientFactory.connect(remotePolicy, state);
						if (client.isAuthenticated())
						{
							// An authenticated client is kept on the state under SSH_CLIENT; an
							// unauthenticated one is disconnected and user stays null.
							state.putState(ProcessStateKey.SSH_CLIENT, client);
							user = remoteUser;
						}
						else
						{
							client.disconnect();
						}
					}
					finally
					{
						state.setAccessUser((AccessUser) null);
						state.setAuthenticated(false);
					}
				}
			}
			else
			{
				user = LoginManager.getInstance().login(credentials, state);
			}
		}
		catch (InvalidPassphraseException e)
		{
			// an invalid passphrase is not logged
		}
		catch (IOException | SshException | LoginException | ConstraintException | LowMemoryException e)
		{
			// Any of these failures leaves user null, so the login is refused unless a later step
			// changes that, and none does.
			log.warning("SSH_AUTH_PROV_AUTH_FAILED", username, e);
		}

		// authentication succeeded
		boolean allowed = (user != null);
		// Only a non-null user marks the state authenticated; a refused login leaves the state as
		// createProcessState returned it.
		if (allowed)
		{
			state.setAccessUser(user);
			state.setAuthenticated(true);
		}

		// the access check may still reject the login
		try
		{
			String deviceName = policy.getDisplayName();
			// The access check runs for both refused and accepted logins, but it can only turn
			// true into false, never grant a refused login.
			RequestProcessor.enforceAccess(state, acl, 0, deviceName, username);
		}
		catch (AbortException | ConstraintException | LowMemoryException e)
		{
			allowed = false;
		}

		return allowed;
	}

	public boolean changePassword(Connection connection, String username, String oldpassword, String newpassword)
	{
		return true;
	}

	static ProcessState createProcessState(SocketAddress addr, String sessionId)
	{
		ProcessState state = ProcessStateCache.getProcessState(sessionId, null);
		if (addr instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddress = (InetSocketAddress) addr;
			state.setClientHost(inetAddress.getAddress().getHostAddress());
			state.setStatusCode(inetAddress.getPort());
		}
		return state;
	}
}
