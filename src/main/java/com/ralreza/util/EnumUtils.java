package com.ralreza.util;

/**
 * Look-ups of enum constants.
 */
public final class EnumUtils
{
  private EnumUtils()
  {
  }

  /**
   * @param type The enum type.
   * @param id   The id to look for.
   *
   * @return The constant whose {@link IdentifiableEnum#getId()} is <code>id</code>, or <code>null</code>.
   */
  public static <E extends Enum<E> & IdentifiableEnum<E>> E findById(final Class<E> type, final int id)
  {
    for (E constant : type.getEnumConstants())
    {
      if (constant.getId() == id)
      {
        return constant;
      }
    }
    return null;
  }

  /**
   * @param type         The enum type.
   * @param name         The constant's name, matched without regard to case and surrounding blanks, or
   *                     the id of an {@link IdentifiableEnum} constant (the value the dropdowns give).
   * @param defaultValue The result when <code>name</code> names no constant.
   *
   * @return The named constant, or <code>defaultValue</code>.
   */
  public static <E extends Enum<E>> E getEnum(final Class<E> type, final String name, final E defaultValue)
  {
    if (name != null)
    {
      final String trimmed = name.trim();
      for (E constant : type.getEnumConstants())
      {
        if (constant.name().equalsIgnoreCase(trimmed) || (constant instanceof IdentifiableEnum
            && Integer.toString(((IdentifiableEnum<?>) constant).getId()).equals(trimmed)))
        {
          return constant;
        }
      }
    }
    return defaultValue;
  }
}
