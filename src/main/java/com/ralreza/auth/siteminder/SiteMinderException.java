package com.ralreza.auth.siteminder;

/**
 * Reports a failure of the SiteMinder service or of its agent.
 */
public class SiteMinderException
        extends Exception {

  private static final long serialVersionUID = 1L;

  public SiteMinderException(String message) {
    super(message);
  }

  public SiteMinderException(String message, Throwable cause) {
    super(message, cause);
  }

  public SiteMinderException(Throwable cause) {
    super(cause);
  }
}
