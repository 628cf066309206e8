package com.ralreza.auth.login;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.listener.ProcessState;

/**
 * A policy that a login module authenticates against (a directory, an identity server, the
 * local user list).
 */
public interface LoginPolicy
        extends ManagedObject {

  /**
   * Tells whether the login should stop at this policy when it fails, instead of trying the
   * policies of the other login modules.
   *
   * @param processState The state of the login
   * @return true to stop at this policy
   */
  boolean isHaltOnUserFound(ProcessState processState);
}
