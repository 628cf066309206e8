/*
 * Specializes RestAuthPolicy only by forcing sentryAuth to true, both for new policies and for
 * copies of an existing REST auth policy.
 */
package com.ralreza.auth.rest;

import com.ralreza.annotation.ObjectType;

/**
 * A REST auth policy that calls a Sentry authentication service.
 */
@ObjectType(displayKey = "SENTRY_AUTH_POLICY_TYPE")
public class SentryAuthPolicy
        extends RestAuthPolicy {

  /**
   * Creates a policy with the default settings.
   */
  public SentryAuthPolicy() {
    setSentryAuth(true);
  }

  /**
   * Creates the Sentry policy that replaces an older REST auth policy marked as Sentry.
   *
   * @param other the policy to copy
   */
  public SentryAuthPolicy(RestAuthPolicy other) {
    super(other);
    // Set after the copy, so the flag is true even if the source had it off.
    setSentryAuth(true);
  }

  @Override
  public SentryAuthPolicy clone() {
    // Narrows the return type again for callers of the Sentry type.
    return (SentryAuthPolicy) super.clone();
  }
}
