/*
 * Checked exception with three constructors, carrying a message, a cause, or both.
 */
package com.ralreza.auth.rsa;

/**
 * Reports a failure of the RSA SecurID service or of its agent.
 */
public class RsaException
        extends Exception {

  /**
   * A fixed serial version keeps serialized instances compatible while the class is unchanged.
   */
  private static final long serialVersionUID = 1L;

  public RsaException(String message) {
    super(message);
  }

  public RsaException(String message, Throwable cause) {
    super(message, cause);
  }

  public RsaException(Throwable cause) {
    super(cause);
  }
}
