/*
 * Runs each login in a fixed order: a lockout check on the credential's DN alias, then the modules
 * that claim the credential, the local module and the remaining registered modules. Each module is
 * asked first by network identifier, then policy by policy. The first user found ends the search,
 * and a halting policy ends it early. A login that finds no user counts one failure against the
 * name, which checkLoginThrottle compares with the system policy's threshold.
 */
package com.ralreza.auth.login;

import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LocalLoginModule;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Authenticates credentials: the local user list first, then the login modules in service
 * (those that claim the credential ahead of the others), and keeps the failed logins of each
 * user name to refuse further attempts once the system policy's lockout threshold is reached.
 */
public final class LoginManager {

  private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
  private static final LoginManager INSTANCE = new LoginManager();

  /**
   * Not taken from LoginModuleRegistry; getModules adds it to every list, so the local user list
   * is always asked.
   */
  private final LoginListener<?> localModule = new LocalLoginModule();
  private final LoginAttemptTracker attemptTracker = new LoginAttemptTracker(false);

  private LoginManager() {
  }

  public static LoginManager getInstance() {
    return INSTANCE;
  }

  /**
   * Logs a user in: refuses a locked-out user name, authenticates the credential and records
   * a failure.
   *
   * @param credential The credential
   * @param state      The state of the request
   * @return the user, or null if no module accepted the credential
   * @throws LoginException      if the user name is locked out or a module fails
   * @throws ConstraintException if a constraint forbids the login
   * @throws LowMemoryException  if the failure cannot be recorded for lack of memory
   */
  public AccessUser login(Credential credential, ProcessState state)
          throws LoginException, ConstraintException, LowMemoryException {
    String name = credential.getDnAlias();
    // Runs before any module, so a locked-out name is refused without asking any identity server
    // and without adding to its count.
    checkLoginThrottle(name);
    AccessUser user = authenticate(credential, state);
    // Only a null result counts as a failure; an exception from authenticate passes out before the
    // count is touched, and a credential without a DN alias is never counted.
    if (user == null && name != null) {
      // Example: with lockout enabled and a threshold of 3, the third failure recorded here makes
      // the fourth login throw in checkLoginThrottle.
      attemptTracker.recordFailedLogin(name);
    }
    return user;
  }

  /**
   * Logs in again with a credential that already served a login, for instance against another
   * ACL policy.
   *
   * @param credential The credential
   * @param state      The state of the request
   * @return the user, or null
   * @throws LoginException      if the user name is locked out or a module fails
   * @throws ConstraintException if a constraint forbids the login
   * @throws LowMemoryException  if the failure cannot be recorded for lack of memory
   */
  public AccessUser reauthenticate(Credential credential, ProcessState state)
          throws LoginException, ConstraintException, LowMemoryException {
    // Clearing the user first keeps the module loop from returning the user of the earlier login
    // through credential.getUser.
    credential.setUser(null);
    return login(credential, state);
  }

  /**
   * Authenticates a user/password login as the FTP proxy passes it, under the contract that
   * proxy handles: login, intrusion rule and low memory failures.
   */
  public AccessUser authenticate(LoginCredentials credential, ProcessState state)
      throws LoginException, ConstraintException, LowMemoryException {
    // The cast requires the LoginCredentials to be a Credential; the lockout bookkeeping of login
    // applies.
    return login((Credential) credential, state);
  }

  /**
   * Authenticates a credential without the lockout bookkeeping.
   *
   * @param credential The credential
   * @param state      The state of the request
   * @return the user, or null if no module accepted the credential
   * @throws LoginException if a module fails
   */
  public AccessUser authenticate(Credential credential, ProcessState state)
          throws LoginException {
    ProcessState theState = (state == null) ? new ProcessState() : state;
    // A one-element array serves as an out-parameter, so the static helper can report a halt while
    // it returns the user.
    boolean[] halted = new boolean[1];
    for (LoginListener<?> module : getModules(credential, theState)) {
      AccessUser user = authenticate(module, credential, theState, halted);
      if (user != null) {
        // A module that did not set a credential on its user gets the one that succeeded.
        if (user.getCredential() == null) {
          user.setAuthCredential(credential);
        }
        module.onLogin(user.getUsername());
        return user;
      }
      // A halting policy stops the search, so the later modules are not asked even if they might
      // accept the credential.
      if (halted[0]) {
        break;
      }
    }
    if (LOGGER.isFineEnabled()) {
      LOGGER.fine("LOGIN_MANAGER_NO_MODULE_ACCEPTED", credential.getDescription());
    }
    return null;
  }

  /**
   * Refuses a user name whose failed logins have reached the lockout threshold.
   *
   * @param username The user name
   * @throws LoginException if the user name is locked out
   */
  public void checkLoginThrottle(String username)
          throws LoginException {
    SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
    // A null name, no system policy or lockout turned off never locks out. The count is compared
    // with >=, so a threshold of 0 refuses every named login once lockout is on.
    if (username != null && policy != null && policy.isLockoutEnabled()
        && attemptTracker.getFailedLoginCount(username) >= policy.getLockoutThreshold()) {
      throw new LoginException(ResourceBundleWrapper.LOGGING.getString("LOGIN_MANAGER_LOCKED_OUT", username));
    }
  }

  /**
   * Records a failed login of a user name.
   *
   * @param username The user name
   */
  public void recordLoginFailure(String username) {
    try {
      attemptTracker.recordFailedLogin(username);
    } catch (LowMemoryException ex) {
      LOGGER.warning("LOGIN_MANAGER_FAILURE_NOT_RECORDED", username, ex);
    }
  }

  /**
   * The modules to ask, in order: those that claim the credential, the local user list, then
   * the other modules in service.
   */
  private List<LoginListener<?>> getModules(Credential credential, ProcessState state) {
    List<LoginListener<?>> preferred = new ArrayList<>();
    List<LoginListener<?>> others = new ArrayList<>();
    // The local module leads the list of other modules, so it comes after every claiming module
    // and before the rest.
    others.add(localModule);
    for (LoginListener<?> module : LoginModuleRegistry.getInstance().getLoginListeners()) {
      if (module.canHandle(credential, state)) {
        preferred.add(module);
      } else {
        others.add(module);
      }
    }
    // Example: registry order A, B, C with only C claiming the credential gives C, local, A, B.
    preferred.addAll(others);
    return preferred;
  }

  private static <T extends LoginPolicy> AccessUser authenticate(LoginListener<T> module, Credential credential,
                                                                ProcessState state, boolean[] halted)
          throws LoginException {
    Collection<T> policies = module.getPolicies();
    // The network-identifier lookup gets every policy at once, and if it finds a user the
    // credential is never checked policy by policy.
    AccessUser user = module.authenticate(policies, state.getClientHost(), state.getRequestPath(), state);
    if (user == null) {
      for (T policy : policies) {
        if (module.authenticate(credential, policy, state)) {
          // A true result counts only if the module attached a user; otherwise the next policy is
          // tried.
          user = credential.getUser();
          if (user != null) {
            break;
          }
        } else if (policy.isHaltOnUserFound(state)) {
          halted[0] = true;
          break;
        }
      }
    }
    return user;
  }
}
