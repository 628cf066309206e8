package com.ralreza.util;

/**
 * An enum whose constants carry a fixed numeric id, stored and exchanged instead of the ordinal or
 * name; {@link EnumUtils#findById} maps an id back to its constant.
 *
 * @param <T> The enum type itself.
 */
public interface IdentifiableEnum<T extends Enum<T>>
{
  /**
   * @return The id of the constant.
   */
  int getId();
}
