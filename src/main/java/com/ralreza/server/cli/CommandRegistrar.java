/*
 * Receives each command class found on the classpath, creates it through its no-argument
 * constructor and calls execute only when the instance reports itself enabled.
 */
package com.ralreza.server.cli;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.ClasspathRoot;
import com.ralreza.util.ResultHandler;

public class CommandRegistrar implements ResultHandler<Command> {

  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  @Override
  public final void handle(ClasspathRoot root, Class<? extends Command> command) {
    try {
      Command cmd = command.newInstance();
      if (cmd.isEnabled()) {
        cmd.execute();
      }
    } catch (Exception e) {
      // Any failure is logged at finer level and swallowed, so it does not propagate out of
      // handle.
      logger.finer("CLI_FAILED_TO_REGISTER_COMMAND", command.getSimpleName(), e);
    }
  }

  @Override
  public void handleException(Exception ex, ClasspathRoot root, String location) {
    ex.printStackTrace();
  }

}
