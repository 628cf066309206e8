/*
 * Measures the trimmed length of a password and rejects it with a localized message when the
 * length falls outside the user-policy bounds.
 */
package com.ralreza.util;

import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Checks passwords that protect exported data against the length rules of user passwords.
 */
public final class PasswordValidator
{
  private PasswordValidator()
  {
  }

  /**
   * @throws ValidationException If the password, without surrounding blanks, is shorter than
   *                             {@link UserPolicy#MIN_PASS_LENGTH} or longer than {@link UserPolicy#MAX_PASS_LENGTH}.
   */
  public static void validate(final char[] password) throws ValidationException
  {
    // A null password counts as length 0, and blanks at either end are not counted: "  ab  " has
    // length 2.
    final int length = password == null ? 0 : new String(password).trim().length();
    // Each message takes the bound it names as its text argument.
    if (length < UserPolicy.MIN_PASS_LENGTH)
    {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("USER_POLICY_MIN_PASSWORD",
          Integer.toString(UserPolicy.MIN_PASS_LENGTH)));
    }
    if (length > UserPolicy.MAX_PASS_LENGTH)
    {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("USER_POLICY_MAX_PASSWORD",
          Integer.toString(UserPolicy.MAX_PASS_LENGTH)));
    }
  }
}
