/*
 * Immutable wrapper for a menu name, written to and read back from a string through a fixed
 * prefix.
 */
package com.ralreza.web.menus;

/**
 * Names a whole menu in an export selection, beside the descriptors of single managed objects.
 * Its serialized form is the prefix "menu:" followed by the menu name.
 */
public final class MenuDescriptor {
  private static final String PREFIX = "menu:";

  private final String _name;

  public MenuDescriptor(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  public String toSerializedString() {
    return PREFIX + _name;
  }

  public static boolean isMenuDescriptor(String serialized) {
    // Requires at least one character after the prefix: "menu:" alone is rejected, while
    // "menu:SSL" is accepted.
    return serialized != null && serialized.startsWith(PREFIX) && serialized.length() > PREFIX.length();
  }

  /**
   * Reads a string written by toSerializedString.
   *
   * @throws IllegalArgumentException if the string is not a menu descriptor
   */
  public static MenuDescriptor getMenuDescriptor(String serialized) {
    if (!isMenuDescriptor(serialized)) {
      throw new IllegalArgumentException("Invalid menu descriptor: " + serialized);
    }
    // Everything after the prefix becomes the name, so "menu:a:b" reads back as "a:b". An empty
    // name writes "menu:", which is rejected, and a null name writes "menu:null", which reads back
    // as the text "null".
    return new MenuDescriptor(serialized.substring(PREFIX.length()));
  }

  @Override
  public String toString() {
    return toSerializedString();
  }
}
