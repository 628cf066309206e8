/*
 * Security manager that turns every System.exit into a SecurityException carrying the exit status,
 * so the exit unwinds as an exception in the calling thread instead of stopping the JVM, while all
 * other permission checks pass.
 */
package com.ralreza.auth.siteminder;

import java.security.Permission;

/**
 * Lets a command line tool run inside the server: the tool's System.exit is refused with a
 * SecurityException, every other action is allowed.
 */
@SuppressWarnings("removal")
final class ExitBlockingSecurityManager extends SecurityManager {

  @Override
  public void checkExit(int status) {
    // The status ends up in the message, for example status 2 gives "exit 2".
    throw new SecurityException("exit " + status);
  }

  @Override
  public void checkPermission(Permission perm) {
    // everything but exit is allowed
  }

  @Override
  public void checkPermission(Permission perm, Object context) {
    // everything but exit is allowed
  }
}
