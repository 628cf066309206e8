/*
 * Enum contract that adds a message key to IdentifiableEnum.
 */
package com.ralreza.util;

/**
 * A type of enum that has an associated 'messageKey'.
 */
public interface MessageKeyedEnum<T extends Enum<T>> extends IdentifiableEnum<T>
{
  public String getMessageKey();
}
