/*
 * Checked exception for SiteMinder failures that can carry the agent API's integer result code.
 * Every constructor except the coded one sets the code to 0, so 0 is also what callers see for any
 * failure built without a code. SiteMinderLoginListener rewraps it as a LoginException, keeping
 * this exception as the cause.
 */
package com.ralreza.auth.siteminder;

/**
 * Reports a failure of the SiteMinder service or of its agent.
 */
public class SiteMinderException
        extends Exception {

  private static final long serialVersionUID = 1L;

  private final int result;

  public SiteMinderException(String message) {
    super(message);
    this.result = 0;
  }

  /**
   * Creates the exception for an error code of the agent API.
   *
   * @param message The message
   * @param result  The error code the agent returned
   */
  public SiteMinderException(String message, int result) {
    super(message);
    this.result = result;
  }

  public SiteMinderException(String message, Throwable cause) {
    super(message, cause);
    this.result = 0;
  }

  public SiteMinderException(Throwable cause) {
    super(cause);
    this.result = 0;
  }

  /**
   * Returns the error code of the agent API, or 0 when the failure came from elsewhere.
   *
   * @return the error code
   */
  public int getResult() {
    return result;
  }
}
