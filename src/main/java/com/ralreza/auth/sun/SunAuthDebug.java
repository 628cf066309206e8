package com.ralreza.auth.sun;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.sun.identity.shared.debug.IDebug;

/**
 * Implements the integration between Appliance logging and the Sun IDM diagnostic messaging
 * API.  This is the bridge between the two logging frameworks: messages sent through the
 * {@code IDebug} interface are written to the appliance system logger.
 */
public final class SunAuthDebug implements IDebug {

  private final String debugName;
  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  /**
   * Creates a new {@code SunAuthDebug} logger
   *
   * @param name the name of the diagnostic logger to create
   */
  public SunAuthDebug(String name) {
    this.debugName = name;
  }

  /**
   * Gets the name of the diagnostic logger.
   *
   * @return the name of the diagnostic logger
   */
  public String getName() {
    return debugName;
  }

  /**
   * Gets the set diagnostic level of the logger.
   *
   * @return the set diagnostic level of the logger
   * @see #setDebug(int)
   * @see #setDebug(String)
   */
  public int getState() {
    // Fixed level. setDebug and resetDebug ignore their arguments, so this never changes.
    return 3;
  }

  /**
   * Sets the diagnostic level of the logger.
   *
   * @param level the level to use
   * @see #getState()
   */
  public void setDebug(int level) {
    // no-op
  }

  /**
   * Resets the diagnostic level of the logger.
   *
   * @param status the level to use as a string
   * @see #getState()
   */
  public void setDebug(String status) {
    // no-op
  }

  /**
   * Determines if messages are enabled for the given logger.
   *
   * @return the status of messages being sent to the given logger
   */
  public boolean messageEnabled() {
    // All three checks follow the system logger's fine level, so the library sends messages,
    // warnings and errors only when fine logging is on.
    return logger.isFineEnabled();
  }

  /**
   * Determines if warnings are enabled for the given logger.
   *
   * @return the status of warnings being sent to the given logger
   */
  public boolean warningEnabled() {
    return logger.isFineEnabled();
  }

  /**
   * Determines if errors are enabled for the given logger.
   *
   * @return the status of errors being sent to the given logger
   */
  public boolean errorEnabled() {
    return logger.isFineEnabled();
  }

  /**
   * Sends a message to the given logger.
   *
   * @param message the message to log
   * @param ex an exception to log
   */
  public void message(String message, Throwable ex) {
    // The exception argument is not logged for plain messages.
    logger.fine("SUNAUTH_MESSAGE", message);
  }

  /**
   * Sends a warning message to the given logger.
   *
   * @param message the warning to log
   * @param ex an exception to log
   */
  public void warning(String message, Throwable ex) {
    // The stack trace is logged as a warning only in debug mode; otherwise a fine line is written
    // without the exception.
    if (TypedLogger.isDebugEnabled()) {
      logger.warning("SUNAUTH_WARNING", message, ex);
    } else {
      logger.fine("SUNAUTH_WARNING", message);
    }
  }

  /**
   * Sends an error message to the given logger.
   *
   * @param errMessage the error to log
   * @param e an exception to log
   */
  public void error(String errMessage, Throwable e) {
    String message = errMessage;
    Throwable ex = e;
    // This NullPointerException from WebtopNaming.getServerId() gets the SUNAUTH_SITE_ERROR text
    // appended, and its stack trace is dropped.
    if ((ex instanceof NullPointerException) &&
          "WebtopNaming.getServerId()".equals(message)) {
      message += " : " + ResourceBundleWrapper.LOGGING.getString("SUNAUTH_SITE_ERROR");
      ex = null;
    }
    if (TypedLogger.isDebugEnabled()) {
      logger.warning("SUNAUTH_ERROR", message, ex);
    } else {
      logger.fine("SUNAUTH_ERROR", message);
    }
  }

  /**
   * Resets the diagnostic level of the logger.
   *
   * @param level the new diagnostic level
   */
  public void resetDebug(String level) {
    // no-op
  }
}
