/*
 * Wraps one stored password value as read; there is no setter, so the value cannot change after
 * construction.
 */
package com.ralreza.auth.ldap;

/**
 * The password of a user as a directory stores it in the policy's password attribute.
 */
public final class PasswordValue {

  private final String value;

  /**
   * Constructor.
   *
   * @param value The stored password value
   */
  public PasswordValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
