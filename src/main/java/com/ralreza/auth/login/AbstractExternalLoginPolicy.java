package com.ralreza.auth.login;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.listener.ProcessState;

/**
 * The base of the policies of external identity servers.
 */
public abstract class AbstractExternalLoginPolicy
        extends AbstractManagedObject
        implements LoginPolicy {

  /**
   * A failed login goes on to the next policy unless a subclass says otherwise.
   *
   * @param processState The state of the login
   * @return false
   */
  @Override
  public boolean isHaltOnUserFound(ProcessState processState) {
    return false;
  }
}
