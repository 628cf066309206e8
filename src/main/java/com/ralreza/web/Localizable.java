/*
 * Pairs a value with a message key and resolves the key to display text whenever it is asked for.
 */
package com.ralreza.web;

/**
 * A value paired with the message key of its display text.
 *
 * @param <T> the value type
 */
public class Localizable<T> {
  private final String _messageKey;
  private final T _value;

  public Localizable(String messageKey, T value) {
    _messageKey = messageKey;
    _value = value;
  }

  public String getMessageKey() {
    return _messageKey;
  }

  public T getValue() {
    return _value;
  }

  /**
   * The display text of the key in the web admin messages.
   */
  public String getLabel() {
    // The lookup runs on every call, nothing is cached, so the text follows the current web admin
    // messages.
    return WebUtils.lookupMessage(_messageKey);
  }
}
