/*
 * Orders strings with String.compareTo through one shared, stateless instance.
 */
package com.ralreza.util;

import java.util.Comparator;

/**
 * Compares Strings by their natural (lexicographic) order.
 */
public final class LexicographicComparator
  implements Comparator<String> {

  public static final LexicographicComparator INSTANCE = new LexicographicComparator();

  private LexicographicComparator() {
  }

  /**
   * Characters are compared by UTF-16 code unit, so upper case sorts first: "Zebra" comes before
   * "apple".
   */
  public int compare(final String s1,
                     final String s2) {
    // This is plain String.compareTo, so "a10" sorts before "a2". A null argument throws
    // NullPointerException.
    return s1.compareTo(s2);
  }
}
