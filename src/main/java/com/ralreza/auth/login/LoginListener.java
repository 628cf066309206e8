/*
 * Defines what LoginManager asks of each login module. First comes a lookup by network identifier
 * and path across all its policies, without a credential. Then comes a check of the credential
 * against each policy. canHandle decides whether the module is asked ahead of the local user list.
 */
package com.ralreza.auth.login;

import com.ralreza.auth.Credential;
import com.ralreza.server.ManagerException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;

import java.util.Collection;

/**
 * A login module: it authenticates credentials against its policies and hears of the logins,
 * logouts and policy changes that concern its users. Registered with the
 * {@link LoginModuleRegistry} while it has an enabled policy.
 *
 * @param <T> the type of its policies
 */
public interface LoginListener<T extends LoginPolicy> {

  /**
   * Authenticates the credential against one policy; on success the matched user is attached
   * to the credential.
   *
   * @param credential The credential
   * @param policy     The policy to authenticate against
   * @param state      The state of the request, or a new one
   * @return true if the credential is valid for the policy
   * @throws LoginException if the identity server cannot be asked
   */
  boolean authenticate(Credential credential, T policy, ProcessState state)
          throws LoginException;

  /**
   * Authenticates a client by its network identifier (its address) and the path it asks for,
   * without a credential of its own.
   *
   * @param policies          The policies to authenticate against
   * @param networkIdentifier The client's network identifier
   * @param path              The requested path
   * @param state             The state of the request
   * @return the user, or null if this module knows no user for the client
   * @throws LoginException if the identity server cannot be asked
   */
  AccessUser authenticate(Collection<T> policies, String networkIdentifier, String path, ProcessState state)
          throws LoginException;

  /**
   * Tells whether this module is the one to ask first for the credential.
   *
   * @param credential The credential
   * @param state      The state of the request
   * @return true if this module handles the credential ahead of the others
   */
  boolean canHandle(Credential credential, ProcessState state);

  T getPolicy(String referenceName)
          throws ManagerException;

  /**
   * LoginManager passes this whole collection to the network-identifier lookup, then walks it in
   * iteration order for the check of each policy.
   */
  Collection<T> getPolicies();

  /**
   * Returns the display name of this module.
   *
   * @return the name
   */
  String getName();

  /**
   * LoginManager calls this with the user name of the user the module returned, after it has
   * attached the credential to a user that had none.
   */
  void onLogin(String credential);

  void onLogout(String credential);

  void onSessionExpired(String user);

  void onPolicyChanged(String policyReferenceName);
}
