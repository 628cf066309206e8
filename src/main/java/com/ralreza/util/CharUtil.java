package com.ralreza.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * General char utilities.
 * 
 */
public final class CharUtil {
  /** Special SEMI_VOWEL character handling. */
  private static final char SEMI_VOWEL = 'y';
  /** Standard lower-case ASCII vowels. */
  private static final Set<Character> VOWELS;

  static {
    // Only lower-case ASCII vowels are listed, so every check against this set is case-sensitive.
    final Set<Character> vowels = new LinkedHashSet<Character>();
    vowels.add(Character.valueOf('a'));
    vowels.add(Character.valueOf('e'));
    vowels.add(Character.valueOf('i'));
    vowels.add(Character.valueOf('o'));
    vowels.add(Character.valueOf('u'));
    VOWELS = vowels;
  }

  /**
   * Do not allow users to instantiate this class.
   */
  private CharUtil() {
  }

  /**
   * Utility for checking a character as a vowel(semi or standard).
   * 
   * @param c
   *          the character to check
   * @param treatSemiVowel
   *          whether or not to treat the SEMI_VOWEL as a vowel
   * 
   * @return boolean
   */
  public static final boolean isVowel(final char c, final boolean treatSemiVowel) {
    // The char is autoboxed for the lookup. Only lower-case 'y' can count as a semi-vowel; 'Y'
    // never does.
    return VOWELS.contains(c) || (treatSemiVowel && c == SEMI_VOWEL);
  }

  /**
   * Utility for checking a character as any single consonant.
   * 
   * @param c
   *          the character to check
   * @param treatSemiVowelAsConsonant
   *          whether or not to treat the SEMI_VOWEL as a consonant
   * 
   * @return boolean
   */
  public static final boolean isConsonant(final char c, final boolean treatSemiVowelAsConsonant) {
    // The flag is inverted because treating 'y' as a consonant means not counting it as a vowel.
    // Any other letter, including 'A' and non-ASCII letters, counts as a consonant.
    return Character.isLetter(c) && !isVowel(c, !treatSemiVowelAsConsonant);
  }

  /**
   * Utility to convert a char array to a List of Character objects.
   * 
   * @param value
   *          the char array to convert to list format
   * 
   * @return the Character list
   */
  public static List<Character> toCharacterList(final char[] value) {
    List<Character> list = new ArrayList<Character>();
    for (char el : value) {
      list.add(Character.valueOf(el));
    }
    return list;
  }

  /**
   * A safer version of String.toCharArray that works with null Strings.
   * 
   * @param value
   *          the string to convert to array
   * 
   * @return the char[] desired
   */
  public static final char[] safeToCharArray(final String value) {
    // A null string gives an empty array, so the result is never null.
    return value == null ? new char[0] : value.toCharArray();
  }
}
