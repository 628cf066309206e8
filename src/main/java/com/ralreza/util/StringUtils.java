/*
 * Static string helpers: null-tolerant tests and conversions, padding, joining and splitting,
 * charset conversion, hex digests, word wrapping, framed text blocks, URL password masking, and a
 * set of escape-aware routines. escape, unescape and splitWithEscape run one shared state machine
 * over an escape character and paired sequence-escape (quote) characters, and splitWithEscape
 * passes each finished token to addToken, which may call unescape. wrap relies on needsWrap and
 * WordBreakFinder, and formatBlock builds on wrap, rightPad and repeat; all of them walk text line
 * by line with the shared LINE_PATTERN. The only mutable state is the SHA-256 key behind
 * getCachedKey, which is created on first use under the class lock.
 */
package com.ralreza.util;

import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.security.ProtectedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class of string utilities.
 */
public final class StringUtils {

    /**
     * Total width of every row formatBlock draws, border stars included; the text area inside is
     * this minus the four characters of "*  *", which leaves 51.
     */
    private static final int LINE_WIDTH = 55;

    /**
     * Eight-star mask offered to callers; maskPassword uses its own five-star replacement instead.
     */
    public static final String PASSWORD_MASK = "********";

    /**
     * Matches a single backslash, double quote, comma or semicolon; findFirstSpecial returns the
     * first such character it finds.
     */
    public static final Pattern SPECIAL_CHARS_PATTERN = Pattern.compile("[\\\\\",;]");
    /**
     * Column that formatDifferences right-aligns keys to, before the caller's indentation is
     * added.
     */
    public static final int COLUMN_WIDTH = 30;
    public static final String NEWLINE = "\n";
    public static final int DEFAULT_SPACING = 5;
    public static final String EQUALS = "=";
    public static final String AMPERSAND = "&";
    public static final String SPACE = " ";

    /**
     * Character encoding name.
     *
     * @see Charset#forName
     */
    public static final String ISO_8859_1_NAME = "ISO-8859-1";

    /**
     * Character encoding name.
     *
     * @see Charset#forName
     */
    public static final String UTF_8_NAME = "UTF-8";

    /**
     * Character encoding name.
     *
     * @see Charset#forName
     */
    public static final String UTF_16_NAME = "UTF-16";

    /**
     * Character encoding name.
     *
     * @see Charset#forName
     */
    public static final String UTF_16LE_NAME = "UTF-16LE";

    /**
     * Character encoding name.
     *
     * @see Charset#forName
     */
    public static final String UTF_16BE_NAME = "UTF-16BE";

    /**
     * Character encoding names.
     *
     * @see Charset#forName
     */
    public static final String[] SUPPORTED_CHARSETS = {UTF_8_NAME, ISO_8859_1_NAME};

    /**
     * Character encoding.
     *
     * @see StandardCharsets#ISO_8859_1
     * @see Charset#forName
     */
    public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;

    /**
     * The empty string.
     */
    public static final String EMPTY = "";

    /**
     * Shared zero-length array passed to toArray calls; a zero-length array has no slots to
     * change, so sharing it is harmless, and toArray returns this same instance when the source is
     * empty.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * The empty character array.
     */
    public static final char[] EMPTY_CHAR_ARRAY = new char[0];

    /**
     * Default delimiter used by the join and split functions.
     */
    public static final String COMMA = ",";

    /**
     * Separator between key and value used by formatDifferences.
     */
    public static final String KEY_VALUE_SEPARATOR = ": ";

    private static final int DEFAULT_INDENT = 2;

    /**
     * The direction used by the pad functions.
     * @see StringUtils
     */
    private enum PadDirection {LEFT, RIGHT}

    /**
     * Defines an interface for locating where word breaks in a String should occur.
     */
    private interface BreakFinder  {
        /**
         * Returns an index in text where a line may end, using boundaries found at or after
         * lowerLimit and never returning more than upperLimit.
         */
        int findBreak(int lowerLimit, int upperLimit, String text);
    }

    /**
     * With MULTILINE, ^ and $ match at the edges of each line and '.' never crosses a line
     * terminator, so each find() yields one line without its terminator; wrap, needsWrap and
     * formatBlock all iterate lines this way.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^.*?$", Pattern.MULTILINE);

    /**
     * Case-insensitive; group 1 keeps the '?' or '&' together with "password=", and group 2 is the
     * value up to the next '&' or the end, which may be empty.
     */
    private static final Pattern PASSWORD_PARAM_PATTERN = Pattern.compile("(?i)([?&]password=)([^&]*)");
    /**
     * Keeps group 1 and puts five stars in place of the value, so "?user=a&Password=secret&x=1"
     * becomes "?user=a&Password=*****&x=1".
     */
    private static final String PASSWORD_MASK_REPLACEMENT = "$1*****";

    public static final String ELLIPSIS = "...";


    /**
     * No instances can be created; every member is static.
     */
    private StringUtils() { }

    /** Equality test that can handle null values */
    public static final boolean equalsNullSafe(String str1, String str2) {
        // Two nulls count as equal and a null against a non-null is false; String.equals returns
        // false for a null str2.
        if (str1 == null) {
            return null == str2;
        } else {
            return str1.equals(str2);
        }
    }

    public static boolean equalsIgnoreCaseNullSafe(String str1, String str2) {
        // The reference test covers two nulls and the same instance; otherwise str1 must be
        // non-null, and equalsIgnoreCase returns false for a null str2.
        return str1 == str2 || str1 != null && str1.equalsIgnoreCase(str2);
    }

    /**
     * Return true if the specified CharSequence is either null or zero-length,
     * false otherwise.
     *
     * @param cs
     * @return
     */
    public static final boolean isEmpty(CharSequence cs) {
        return (cs == null) || (cs.length() == 0);
    }

    /** Checks if an array of strings is null or empty.
     * @param strings
     * @return
     */
    public static final boolean isEmptyArray(String[] strings) {
        return strings == null || strings.length == 0;
    }

    /** Checks a string and returns 'true' if the value is empty
     *
     * @param s
     * @return true if the string is null, empty, spaces or consists only of spaces
     */
    public static final boolean isBlank(String s) {
        // String.trim strips every char up to U+0020, so tabs, newlines and other control
        // characters also count as blank, while Unicode spaces above that range do not.
        return s == null || "".equals(s.trim());
    }

    /** Trims a string, handling null.
     * @param s
     * @return null if the string is null, otherwise the trimmed string
     */
    public static final String trimToNull(String s) {
        // Only a null input gives null; a string of spaces trims to "" and is returned as that
        // empty string.
        return s == null ? null : s.trim();
    }

    /** Safe handling of null strings.
     *
     * @param s
     * @return if the string 's' is null then return empty "" else s
     */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Returns true if the list has a first string and that string is not empty.
     *
     * @param strings
     * @return false if the list is null or empty, or the first string is empty
     *
     */
    public static boolean hasNonEmptyFirst(List<String> strings) {
        // Short-circuiting keeps get(0) from running on a null or empty list; a null first element
        // still throws NullPointerException.
        return (strings != null) && (!strings.isEmpty()) && (!strings.get(0).isEmpty());
    }

    public static final String replace(String s, String oldPiece, String newPiece) {
        // An empty oldPiece would match at every index, so it is rejected before any work.
        if (oldPiece.isEmpty())
            throw new IllegalArgumentException("Empty oldPiece arguments cause Java heap space errors");
        StringBuilder stringBuilder = new StringBuilder(s);
        // Stepping by newPiece.length() after each replacement skips the inserted text, so it is
        // never searched again: replace("aaa", "a", "ba") finds 'a' at 0, 2 and 4 and gives
        // "bababa". With an empty newPiece, i stays put and the search resumes at the text that
        // followed.
        for (int i = 0; i < stringBuilder.length(); i += newPiece.length()) {
            // indexOf reuses i as its start; -1 means no more matches and ends the loop on the
            // next line.
            i = stringBuilder.indexOf(oldPiece, i);
            if (i < 0) break;
            stringBuilder.replace(i, i + oldPiece.length(), newPiece);
        }
        return stringBuilder.toString();
    }

    /** Counts the occurrences of a character in a string.
     *
     * @param s The string to look in
     * @param c The character to count
     * @return The number of times a character occurs in s
     */
    public static int countChar(String s, char c) {
        if (s == null) {
            return 0;
        }
        int count = 0;
        // Each search starts one past the previous hit, so "a,b,,c" with ',' counts 3; null input
        // counts 0.
        int index = s.indexOf(c);
        while (index >= 0) {
            count++;
            index = s.indexOf(c, index + 1);
        }
        return count;
    }

    /** Finds the position of the nth (zero-based) occurrence of a character in a string.
     *
     * @param s The string to look in
     * @param c The character to find
     * @param index The zero-based occurrence of the character to find
     * @return The index of the nth character, or -1 if there isn't one
     */
    public static int indexOfNth(String s, char c, int index) {
        // iChar starts at the first hit and the loop hops past it index times: for "a,b,c", ','
        // and index 1 it finds 1, then 3, and returns 3. It returns -1 once the hits run out, and
        // an index of 0 or less returns the first hit.
        int i = 0;
        int iChar = s.indexOf(c);
        while (iChar >= 0 && i < index) {
            iChar = s.indexOf(c, iChar + 1);
            i++;
        }
        return iChar;
    }

    /** Returns the number of times the regex matches the specified string.
     *
     * @param regex The search regex pattern
     * @param s The string to match
     * @return The cout of occurrences of the given regex pattern
     */
    public static int countRegexMatches(String regex, String s) {
        // The regex is compiled on every call; an invalid one throws PatternSyntaxException.
        final Pattern p = Pattern.compile(regex);
        final Matcher matcher = p.matcher(s);

        int count = 0;
        int pos = 0;
        // find(pos) resets the matcher and searches from pos; the pos < length test means nothing
        // more is counted once the previous match reaches the end, including an empty match at the
        // very end.
        while (pos < s.length() && matcher.find(pos)) {
            count++;
            // An empty match leaves end() equal to its start, so pos steps one past it to keep the
            // loop moving: "x*" on "ab" matches empty at 0 and at 1 and counts 2. Non-empty
            // matches never overlap, so "aa" in "aaaa" counts 2.
            pos = matcher.end() == matcher.start() ? matcher.end() + 1 : matcher.end();
        }
        return count;
    }

    /** Abbreviates a string by replacing its end with the given piece.
     *
     * @param s The original String
     * @param abbrevPiece The String to substitute for the ending characters
     * @param maxLength The maximum allowed length of the resulting string
     * @return An abbreviated String
     */
    public static final String abbreviateEnd(String s, String abbrevPiece, int maxLength) {
        String result = s;
        // Precondition: maxLength is at least abbrevPiece.length(), or substring gets a negative
        // end. abbreviateEnd("abcdefgh", "..", 5) keeps 3 characters and gives "abc..", exactly
        // maxLength long.
        if (s.length() > maxLength) {
            result = s.substring(0, maxLength - abbrevPiece.length()) + abbrevPiece;
        }
        return result;
    }

    /**
     * Joins a collection of elements with "," (comma).
     *
     * @param elements
     * @return s
     */
    public static String join(Collection<?> elements) {
        // toArray takes the elements in iteration order; a null collection throws here, whereas
        // join(Object[], String) accepts a null array.
        return join(elements.toArray());
    }

    public static String join(Collection<?> elements, String delim) {
        return join(elements.toArray(), delim);
    }


    /** Pads a string on the left and right and size characters long to center the original string.
     *
     * @param s
     * @param padChar
     * @param size
     * @return The new padded String
     */
    public static final String center(String s, char padChar, int size) {
        // pads is the room left; a string already at or past size is returned as is and never cut.
        int pads = size - s.length();
        if (pads <= 0) {
            return s;
        }
        int padsLeft = pads/2;
        // An odd remainder goes on the right: "ab" centered to 7 with '-' gets 2 on the left and 3
        // on the right, giving "--ab---".
        int padsRight = padsLeft + (pads%2==0?0:1);
        String left = repeat(padsLeft, padChar);
        String right = repeat(padsRight, padChar);

        StringBuilder sb = new StringBuilder(size);
        sb.append(left);
        sb.append(s);
        sb.append(right);
        return sb.toString();
    }

    /**
     * Right pad the String with space characters to the specified length.
     * @param s the String to pad, my be null
     * @param size The final length of result String
     * @return The padded String, or null if s is null
     * @see StringUtils#pad
     */
    public static final String rightPad(String s, int size) {
        return pad(PadDirection.RIGHT, s, ' ', size);
    }

    /**
     * Right pad the String with the given padChar character and repeat for the specified
     * length.
     * @param padChar the fill char
     * @param s the String to pad, my be null
     * @param size The final length of result String
     * @return The padded String, or null if s is null
     * @see StringUtils#pad
     */
    public static final String rightPad(String s, char padChar, int size) {
        return pad(PadDirection.RIGHT, s, padChar, size);
    }

    /**
     * Left pad the String with space characters to the specified length.
     * @param s the String to pad, my be null
     * @param size The final length of result String
     * @return The padded String, or null if s is null
     * @see StringUtils#pad
     */
    public static final String leftPad(String s, int size) {
        return pad(PadDirection.LEFT, s, ' ', size);
    }

    /**
     * Helper method for the left/right pad functions that does the actual padding.
     *
     * @param direction Will the string be right or left padded
     * @param s The string being padded
     * @param padChar The character used to fill the spaces that aren't been used by the original
     *                                    string
     * @param size
     * @return The new padded String
     */
    private static final String pad(PadDirection direction, String s, char padChar, int size) {
        // Null input returns null, and a size at or below the length returns s itself without
        // truncation.
        String result = null;
        if (s == null) {
            return result;
        }
        int len = s.length();
        int actualPad = size - len;
        if (actualPad > 0) {
            // actualPad is positive here, so repeat never gets a negative count: rightPad("ab", 5)
            // appends 3 spaces and gives "ab   ".
            String pad = repeat(actualPad, padChar);
            switch (direction) {
                case RIGHT:
                    result =  s + pad;
                    break;
                case LEFT:
                    result = pad + s;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported pad direction: " +direction);
            }
        } else {
            result = s;
        }
        return result;
    }

    /**
     * Joins an array of elements with "," (comma).
     *
     * @param tableElements
     * @return The array as specified elements joined by ","
     */
    public static String join(Object[] tableElements) {
        return join(tableElements, COMMA);
    }

    /**
     * Joins the elements of an array with the given delimiter.
     * @param tableElements The array to be joined between a separator character
     * @param delim The separator
     * @return A string of array table elements joined by separator
     */
    public static final String join(Object[] tableElements, String delim) {
        // A null array gives the empty string, while a null element is appended as the text "null"
        // by StringBuilder.
        if (tableElements == null) {
            return EMPTY;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tableElements.length; i++) {
            sb.append(tableElements[i]);
            // The delimiter goes only between elements, so {"a","b","c"} with "," gives "a,b,c"
            // and a single element gets none.
            if (i < tableElements.length - 1) {
                sb.append(delim);
            }
        }
        return sb.toString();
    }

    /**
     * Returns an array of Strings, from the given collection
     * @param collection
     * @return A String array
     */
    public static final String[] toStringArray(Collection<String> collection) {
        // Collection.toArray(T[]) allocates a right-sized String array when the collection has
        // elements and returns the shared empty array when it has none.
        return collection.toArray(EMPTY_STRING_ARRAY);
    }

    /** Splits a string on the default delimiter into a List.
     *
     * @param str The string to be split between a delimiter
     * @return A List that is tokenized along the delimiters
     */
    public static final List<String> splitToList(String str) {
        return splitToList(str, COMMA);
    }

/**
 * Splits a string on the given delimiter into a HashSet.
 * Spaces before and after each token are trimmed.
 *
 * @param strokens The string to split between a delimiter
 * @param delim The delimiter
 * @return A HashSet that is tokenized along the delimiters and trimmed
 */
    public static final Set<String> splitToSet(String strokens, String delim) {
        // Null or empty input returns the immutable empty set, while any other input gets a new
        // mutable HashSet, so callers can't rely on either one.
        Set<String> result = Collections.emptySet();
        if (!isEmpty(strokens)) {
            result = new HashSet<String>();
            // delim is a regular expression for String.split, so characters like '.' or '|' must
            // be escaped. split drops trailing empty tokens and the set merges tokens that are
            // equal after trimming, so "a, b,a ," gives {a, b} in no set order.
            for (String token: strokens.split(delim)) {
                result.add(token.trim()); // create a new entry trimmed spaces after split
            }
        }
        return result;
    }

    /**
     * Splits a string on the default delimiter into a HashSet.
     * Spaces before and after each token are trimmed.
     *
     * @param strokens The string to split between a delimiter
     * @return A HashSet that is tokenized along the delimiters and trimmed
     */
    public static final Set<String> splitToSet(String strokens) {
        return splitToSet(strokens, COMMA);
    }

    /**
     * Splits a string along the given delimiter and returns a tokenized List.
     * @param tokens The string to be tokenized
     * @param delim The delimiter
     * @return A List that contains the tokens which are trimmed.
     */
    public static final List<String> splitToList(String tokens, String delim) {
        List<String> result;
        if (isEmpty(tokens)) {
            // Null or empty input returns the immutable empty list.
            result = Collections.emptyList();
        } else {
            // Arrays.asList wraps the split array and is fixed-size: set works, so tokens are
            // trimmed in place, but callers can't add or remove. delim is a regex and trailing
            // empty tokens are dropped, so "a , b," gives [a, b].
            result = Arrays.asList(tokens.split(delim));
            for (int i = 0; i < result.size(); i++) {
                result.set(i, result.get(i).trim());
            }
        }
        return result;
    }

    /**
     * Returns a set of UTF-8 encoded bytes from the specified String.
     *
     * @param str
     * @return A set of UTF-8 encoded bytes
     */
    public static final byte[] getUtf8Bytes(String str) {
        // The charset is looked up by name; getBytes turns the checked exception into
        // IllegalStateException.
        return StringUtils.getBytes(str, StringUtils.UTF_8_NAME);
    }

    /**
     * Returns a set of encoded bytes from the specified String, or null if str is null.
     *
     * @param str
     * @return A set of encoded bytes
     */
    public static final byte[] getBytesOrNull(String str) {
        // Maps null to null, while getUtf8Bytes throws on null.
        return str == null ? null : getUtf8Bytes(str);
    }


    /**
     * Returns a byte array from the specified String, using the specified charsetName
     *
     * @param str
     * @param charsetName
     * @return The byte array of the specified string
     */
    public static final byte[] getBytes(String str, String charsetName) {
        try {
            return str.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is checked, so it is rethrown unchecked as
            // IllegalStateException naming the charset.
            throw new IllegalStateException("JVM does not support required encoding: " + charsetName);
        }
    }

    /**
     * String from the specified byte array with the specified charset, reporting malformed
     * or unmappable input.
     *
     * @param charset
     * @param bytes
     * @return
     * @throws CharacterCodingException
     */
    public static final String decode(Charset charset, byte[] bytes) throws CharacterCodingException {
        // A new decoder is made per call because CharsetDecoder keeps decoding state. With REPORT,
        // bad input throws MalformedInputException or UnmappableCharacterException, both
        // CharacterCodingException, instead of being replaced the way newString replaces it.
        CharsetDecoder decoder = charset.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        return decoder.decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * String from the specified byte array, using a UTF-8 encoding.
     *
     * @param bytes
     * @return
     */
    public static final String newStringUtf8(byte[] bytes) {
        return newString(bytes, UTF_8_NAME);
    }

    /**
     * String from the specified byte array, using the given character encoding.
     *
     * @param bytes
     * @param charsetName
     * @return
     */
    public static final String newString(byte[] bytes, String charsetName) {
        // Decodes the whole array; a null array throws NullPointerException at bytes.length.
        return newString(bytes, 0, bytes.length, charsetName);
    }

    /**
     * String from the specified byte array, given offset, length and character encoding.
     *
     * @param bytes
     * @param offset
     * @param length
     * @param charsetName
     * @return
     */
    public static final String newString(byte[] bytes, int offset, int length, String charsetName) {
        try {
            // This String constructor replaces malformed or unmappable bytes with the charset's
            // default replacement rather than failing; offset and length must lie within the
            // array.
            return new String(bytes, offset, length, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("JVM does not support required encoding: " + charsetName);
        }
    }

    public static final String repeatSpace(int length) {
        return repeat(length, ' ');
    }

    /**
     * Returns a String consisting of the given character, repeated
     * the given number of times.
     *
     * <pre>
     * StringUtils.repeat(5, '-') = "-----"
     * </pre>
     */
    public static final String repeat(int length, char repeat) {
        // A negative length throws NegativeArraySizeException and zero gives the empty string;
        // callers in this class only pass counts of zero or more.
        char[] spaces = new char[length];
        Arrays.fill(spaces, repeat);
        return new String(spaces);
    }


    /**
     * Abbreviate a String to the specified length using the default ellipsis.
     *
     * @param maxWidth
     * @param str
     * @return
     */
    public static final String abbreviate(int maxWidth, String str) {
        return abbreviate(maxWidth, str, ELLIPSIS);
    }

    /**
     * Abbreviate a String to the specified length, with the ellipsis string given as a parameter.
     *
     * @param maxWidth
     * @param str
     * @param ellipsis
     * @return
     */
    public static final String abbreviate(int maxWidth, String str, String ellipsis) {
        String result = str;
        // Null, or a string already within maxWidth, comes back unchanged.
        if (null != str && str.length() > maxWidth) {
            int ellipsisLen = ellipsis.length();
            // When the ellipsis fits with room to spare it replaces the tail, so abbreviate(5,
            // "abcdefgh") gives "ab...". Otherwise the string is simply cut, so abbreviate(3,
            // "abcdefgh") gives "abc" with no ellipsis.
            if (maxWidth > ellipsisLen) {
                result = str.substring(0, maxWidth - ellipsisLen) + ellipsis;
            } else {
                result = str.substring(0, maxWidth);
            }
        }
        return result;
    }

    /**
     * Truncates byte array to specified maximum length if array length exceeds the maximum.
     *
     * @param maxLen
     * @param bytes
     * @return array of specified length or original
     */
    public static final byte[] truncate(int maxLen, byte[] bytes) {
        byte[] result = bytes;
        // Null and arrays within maxLen are returned as the same instance; otherwise a new array
        // holds the first maxLen bytes, so 5 bytes with maxLen 3 keeps bytes 0 to 2.
        if (bytes != null && bytes.length > maxLen) {
            result = new byte[maxLen];
            System.arraycopy(bytes, 0, result, 0, maxLen);
        }

        return result;
    }

    //Creating a message digest using SHA1

    /**
     * Generates a series of hexadecimal characters Sha1 hash digest from the
     * characters of the string paasword.
     * @param password
     * @return A String containing a Sha1 hash digest of the given password
     * characters.
     */
    public static final String sha1(String password) {
        // No key is mixed in, so equal passwords always give equal hex strings; a null password
        // throws from String.getBytes.
        return digest(getUtf8Bytes(password), null, "SHA1");
    }
    //Creating a message digest using SHA256
    public static final String sha256(String s) {
        // String.valueOf turns null into the four-character text "null", so sha256(null) hashes
        // that text rather than throwing.
        String password = String.valueOf(s);
        // The key from getCachedKey is fed to the digest before the data, so the result depends on
        // that key as well as on s, and equal inputs give equal hashes only while the same key is
        // in use.
        return digest(getUtf8Bytes(password), getCachedKey(), "SHA-256");
    }

    //cache key for SHA-256
    private static byte[] cachedKey;

    /**
     * synchronized makes the null check and the assignment one step, so concurrent first callers
     * all get the same key; it is created on first use and reused for as long as the class is
     * loaded.
     */
    private static  synchronized byte[] getCachedKey() {
        if (cachedKey == null)  {
            cachedKey = ProtectedString.randomSalt();
        }
        return cachedKey;
    }
    //digest into hex
    public static String digest(byte[] bytes, byte[] key, String digestType) {
        try {
            // MessageDigest.getInstance returns a new object on each call, so no digest state is
            // shared between calls or threads.
            MessageDigest digest = MessageDigest.getInstance(digestType);
            //optionally add key to SHA
            if (key != null) {
                // update(key) followed by digest(bytes) hashes the key bytes followed by the data
                // bytes.
                digest.update(key);
            }
            byte digestBytes[] = digest.digest(bytes);
            // digest(bytes) finishes the hash; HexCodec.toHex renders the resulting bytes as text.
            return HexCodec.toHex(digestBytes);

        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked RuntimeException carrying only the
            // message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /** Wraps each line of a string that is longer than the given limit at word breaks.
     *
     * @param limit The number of character per line per string
     * @param s The string to be wrapped
     * @return The original string wrapped along the given lines per string parameter.
     */
    public static final String wrap(int limit, String s) {
        // limit divides the capacity estimate below and bounds every piece, so it must be
        // positive.
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be greater than 0");
        }
        // Returns s unchanged when no line is longer than limit, skipping the rebuild; a null s
        // throws NullPointerException inside needsWrap.
        if (!needsWrap(limit, s)) {
            return s;
        }

        // Rough capacity: the original length plus two characters per limit-sized chunk for the
        // inserted newlines, so 100 characters at limit 20 reserves 110.
        int newSize = (s.length() * 2/limit) + s.length();
        StringBuffer buffer = new StringBuffer(newSize);
        String newline = "\n";

        Matcher m = LINE_PATTERN.matcher(s);
        // Each match is one line without its terminator; appendReplacement copies the text between
        // matches unchanged, so "\n" and "\r\n" endings survive.
        while (m.find()) {
            String line = m.group();
            if (line.length() > limit) {
                newSize = (line.length() * 2/limit);
                List<String> lines = new ArrayList<String>(newSize);
                int pos = 0;
                while (pos < line.length()) {
                    int end;
                    // Only a remainder longer than limit needs a break; the last piece takes the
                    // rest of the line.
                    if (line.length() - pos > limit) {
                        // lowerLimit is pos+1, so the returned break always lies beyond pos and
                        // the loop always advances, while upperLimit pos+limit keeps each piece at
                        // most limit long. For "aaaa bbbb cccc" at limit 8 the breaks are 5 and
                        // 10, giving "aaaa ", "bbbb " and "cccc".
                        end = WordBreakFinder.INSTANCE.findBreak(pos+1, pos+limit, line);
                    } else {
                        end = line.length();
                    }
                    lines.add(line.substring(pos, end));
                    pos = end;
                }
                // join places "\n" only between pieces, so the rebuilt line still has no trailing
                // newline before it goes back in.
                line = join(lines, newline);
            }
            //Use Matcher.quoteReplacement to escape any backslashes or $ in the replacement string.
            m.appendReplacement(buffer, Matcher.quoteReplacement(line));
        }
        // appendTail copies whatever follows the last match, such as a final line terminator.
        m.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Computes the index at which a word break should be performed.
     */
    private static final class WordBreakFinder implements BreakFinder {

        /**
         * The finder has no fields and each call builds its own Matcher, so one shared instance
         * serves all callers.
         */
        public static final WordBreakFinder INSTANCE = new WordBreakFinder();

        /** Break on spaces, tabs, '.', ',', ':', '(' and '|', or after java unicode escapes. */
        private static final Pattern WORD_BOUNDARY = Pattern.compile("[ \\t\\.,:\\(\\|]+|\\\\u+[0-9a-fA-F]+");

        /**
         * Compute the index at which a word break should be performed.
         *
         * @param lowerLimit The index from which word boundaries are searched.
         * @param upperLimit The maximum index of the line break.
         * @param text A String representing the input string
         * @return The end of the last word boundary not after upperLimit, or upperLimit if there is none.
         */
        @Override
        public int findBreak(int lowerLimit, int upperLimit, String text) {
            // Falls back to a hard break at upperLimit, cutting mid-word, when no boundary run
            // ends within range.
            int breakIndex = upperLimit;
            final Matcher m = WORD_BOUNDARY.matcher(text);
            // find(lowerLimit) resets the matcher and starts there, so boundaries before
            // lowerLimit are ignored; a run that begins before lowerLimit can still match from its
            // later part.
            if (m.find(lowerLimit)) {
                while (true) {
                    int nextEnd = m.end();
                    // Matches arrive in increasing order, so the first one ending past upperLimit
                    // means no later one fits, and breakIndex keeps the end of the last run that
                    // did.
                    if (nextEnd > upperLimit) {
                        break;
                    }
                    // The break falls after the boundary run, so spaces and punctuation end the
                    // earlier piece instead of starting the next one.
                    breakIndex = nextEnd;

                    if (!m.find()) {
                        break;
                    }
                }
            }
            return breakIndex;
        }
    }

    /** Test if the supplied string requires wrapping to the given line limit.
     * If the string is short the linewrap is ignored.
     * @param limit The length of the requested line limit
     * @param s The string in question which length is being matched.
     * @return true if a line of the string is longer than the limit, false otherwise.
     */
    private static boolean needsWrap(int limit, String s) {
        // A string no longer than limit can't hold a longer line, so the per-line scan is skipped.
        if (s.length() <= limit) {
            return false;
        }
        Matcher matcher = LINE_PATTERN.matcher(s);
        while (matcher.find()) {
            // Line length is end minus start with the terminator excluded; the first line over the
            // limit settles the answer.
            if (matcher.end() - matcher.start() > limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes a character array using the specified escape character, sequence escape characters, and the characters
     * to escape.
     * <p>
     * The default results are to not escape any characters. You can still escape a character or sequence escape
     * character by explicitly including it in the list of characters to escape.
     *
     * @param value The character array to escape.
     * @param escape The character to use to escape instances of sequence escape or special characters.
     * @param sequenceEscapes The characters to use to demarcate sequences which escape other characters between them.
     *            Subsequences can not be escaped. May be <code>null</code>.
     * @param charsToEscape The characters to escape. May be <code>null</code>.
     * @return The escaped character array.
     */
    public static final char[] escape(
                    char[] value,
                    char escape,
                    char[] sequenceEscapes,
                    char[] charsToEscape) {
        // The copies are sorted so Arrays.binarySearch, which needs sorted input, can test
        // membership, and cloning leaves the caller's arrays in their own order. A null array
        // becomes the shared empty array, which matches nothing.
        final char[] charsToEscapeCopy;
        if (charsToEscape == null) {
            charsToEscapeCopy = EMPTY_CHAR_ARRAY;
        } else {
            charsToEscapeCopy = charsToEscape.clone();
            Arrays.sort(charsToEscapeCopy);
        }

        final char[] sequenceEscapesCopy;
        if (sequenceEscapes == null) {
            sequenceEscapesCopy = EMPTY_CHAR_ARRAY;
        } else {
            sequenceEscapesCopy = sequenceEscapes.clone();
            Arrays.sort(sequenceEscapesCopy);
        }

        // Verify the escape character is not one of the special characters.
        if (Arrays.binarySearch(sequenceEscapesCopy, escape) >= 0) {
            throw new IllegalArgumentException("Character escape character ('" + escape +
                                               "') can not also be sequence escape character.");
        }

        // Verify the sequence escape characters are not one of the special characters.
        for (char sequenceEscape : sequenceEscapesCopy) {
            if (Arrays.binarySearch(charsToEscapeCopy, sequenceEscape) >= 0) {
                throw new IllegalArgumentException("Sequence escape character ('" + sequenceEscape +
                                                   "') can not also be character to escape.");
            }
        }

        boolean escaped = false;
        boolean inSequence = false;
        final int length = value.length;
        // Twice the input length covers the worst case, where every character gets an escape
        // prefix.
        final StringBuilder builder = new StringBuilder(length * 2);
        // Default end character will never match.
        char sequenceEscapeEnd = escape;

        // The first block picks the output for c from the state left by earlier characters, and
        // the second block then updates that state. With escape '\', sequence escape '"' and ','
        // to escape, a,b"c,d" becomes a\,b"c,d": the comma outside the quotes is prefixed and the
        // quoted one is copied verbatim.
        for (char c : value) {
            if (inSequence) {
                builder.append(c);
            } else if (c == escape) {
                // An escape character in the input is doubled so that unescape reads it back as a
                // literal.
                builder.append(escape);
                builder.append(c);
            } else if (Arrays.binarySearch(charsToEscapeCopy, c) >= 0) {
                builder.append(escape);
                builder.append(c);
            } else if (Arrays.binarySearch(sequenceEscapesCopy, c) >= 0) {
                // Consecutive escape characters require an additional escape of the escape character.
                if (escaped) {
                    builder.append(escape);
                }
                builder.append(c);
            } else {
                builder.append(c);
            }

            // Evaluate again separately in case the same character is both the escape and sequence escape.
            if (c == escape) {
                // An escape flips escaped, so a doubled escape leaves it false again. This test
                // comes first, so it also runs inside a sequence, where it lets an escape shield
                // the next character from closing the sequence.
                escaped = !escaped;
            // Indicates previous iteration is in a sequence.
            } else if (inSequence) {
                // The character right after an escape is consumed without ending the sequence.
                if (escaped) {
                    escaped = false;
                } else if (c == sequenceEscapeEnd) {
                    // Only the character that opened the sequence closes it, so other sequence
                    // escapes inside it are plain text.
                    inSequence = false;
                }
            } else if (escaped) {
                // The character after an escape is taken literally, so an escaped quote does not
                // open a sequence.
                escaped = false;
            } else if (Arrays.binarySearch(sequenceEscapesCopy, c) >= 0) {
                // An unescaped sequence escape opens a sequence that only the same character can
                // close.
                inSequence = true;
                sequenceEscapeEnd = c;
            }
        }

        // Copies the builder into an array of exactly its length.
        final char[] result = new char[builder.length()];
        builder.getChars(0, result.length, result, 0);

        return result;
    }

    /**
     * Converts a escaped character array to its regular state using the specified escape character and sequence escape
     * characters.
     * <p>
     * The default result is to not unescape any characters. You can still unescape a character or sequence escape
     * character by explicitly including it in the list of sequence escape characters.
     * <p>
     * Because all characters are by default not escaped, this method strips sequence escape character pairs when
     * requested.<p>
     *
     * @param value The character array to escape.
     * @param escape The character to use to escape instances of sequence escape or special characters.
     * @param sequenceEscapes The characters to use to demarcate sequences which escape other characters between them.
     *            Subsequences can not be escaped. May be <code>null</code>.
     * @param stripQuotes Whether sequence escape characters located at the beginning and end of the string should be
     *            stripped from the resulting string. This is useful when extracting tokens from an escaped string.
     * @return The unescaped character array.
     */
    public static final char[] unescape(
                    char[] value,
                    char escape,
                    char[] sequenceEscapes,
                    boolean stripQuotes) {
        // Runs the same state machine as escape but drops escape characters outside sequences
        // unless they are themselves escaped; inside a sequence everything is kept, escape
        // characters included. So a\,b becomes a,b and a doubled escape becomes one.
        final int length = value.length;
        final StringBuilder builder = new StringBuilder(length);
        final char[] sequenceEscapesCopy;
        // Default end character will never match.
        char sequenceEscapeEnd = escape;
        // i is the input index; it starts at -1 because it is incremented before use.
        int i = -1;
        // Needed in case the value is the empty array.
        int firstSequenceEscapeIndex = -1;
        // Both stay -1 for empty input or when no sequence opens and closes, which keeps the strip
        // test below false.
        int lastSequenceEscapeIndex = -1;

        if (sequenceEscapes == null) {
            sequenceEscapesCopy = EMPTY_CHAR_ARRAY;
        } else {
            sequenceEscapesCopy = sequenceEscapes.clone();
            Arrays.sort(sequenceEscapesCopy);
        }

        // Verify the escape character is not one of the special characters.
        if (Arrays.binarySearch(sequenceEscapesCopy, escape) >= 0) {
            throw new IllegalArgumentException("Character escape character ('" + escape +
                                               "') can not also be sequence escape character.");
        }

        boolean escaped = false;
        boolean inSequence = false;

        for (char c : value) {
            ++i;

            // A character is dropped only when it is an unescaped escape character outside a
            // sequence.
            if (inSequence) {
                builder.append(c);
            } else if (escaped) {
                builder.append(c);
            } else if (c != escape) {
                builder.append(c);
            }

            // Evaluate again separately in case the same character is both the escape and sequence escape.
            if (c == escape) {
                escaped = !escaped;
            // Indicates previous iteration is in a sequence.
            } else if (inSequence) {
                if (escaped) {
                    escaped = false;
                } else if (c == sequenceEscapeEnd) {
                    inSequence = false;
                    // Records the input index of the closing character; only the latest one is
                    // kept.
                    lastSequenceEscapeIndex = i;
                }
            } else if (escaped) {
                escaped = false;
            } else if (Arrays.binarySearch(sequenceEscapesCopy, c) >= 0) {
                inSequence = true;
                sequenceEscapeEnd = c;
                // Records the start of the most recent sequence.
                firstSequenceEscapeIndex = i;
            }
        }

        // Strip the beginning and end sequence escape pair if results are requested.
        int beginIndex = 0;
        int endIndex = builder.length();

        // Strips only when the most recently opened sequence began at index 0 and a sequence
        // closed on the final character, meaning the whole value is one quoted run, so "x\y" in
        // quotes becomes x\y with the inner escape kept. Two quoted runs back to back are left as
        // they are. Those quotes sit first and last in the builder because nothing before or after
        // them is dropped.
        if (stripQuotes && firstSequenceEscapeIndex == 0 && lastSequenceEscapeIndex == value.length - 1) {
            ++beginIndex;
            --endIndex;
        }

        final char[] result = new char[endIndex - beginIndex];
        builder.getChars(beginIndex, endIndex, result, 0);

        return result;
    }

    /**
     * Escapes a string using the specified escape character, sequence escape characters, and the characters to escape.
     * <p>
     * The default results are to not escape any characters. You can still escape a character or sequence escape
     * character by explicitly including it in the list of characters to escape.
     *
     * @param str The string to escape.
     * @param escape The character to use to escape instances of sequence escape or special characters.
     * @param sequenceEscapes The characters to use to demarcate sequences which escape other characters between them.
     *            Subsequences can not be escaped. May be <code>null</code>.
     * @param charsToEscape The characters to escape. May be <code>null</code>.
     * @return The escaped string representation of the character array.
     */
    public static final String escape(
                    String str,
                    char escape,
                    char[] sequenceEscapes,
                    char[] charsToEscape) {
        // str must be non-null; the char-array overload does the work and its result is wrapped in
        // a new String.
        return new String(escape(str.toCharArray(), escape, sequenceEscapes, charsToEscape));
    }

    /**
     * Converts a escaped string to its regular state using the specified escape character and sequence escape
     * characters.
     * <p>
     * The default result is to not unescape any characters. You can still unescape a character or sequence escape
     * character by explicitly including it in the list of sequence escape characters.
     * <p>
     * Because all characters are by default not escaped, this method strips sequence escape character pairs when
     * requested.<p>
     *
     * @param escapedStr The string to escape.
     * @param escape The character to use to escape instances of sequence escape or special characters.
     * @param sequenceEscapes The characters to use to demarcate sequences which escape other characters between them.
     *            Subsequences can not be escaped. May be <code>null</code>.
     * @param stripQuotes Whether sequence escape characters located at the beginning and end of the string should be
     *            stripped from the resulting string. This is useful when extracting tokens from an escaped string.
     * @return The unescaped string representation of the character array.
     */
    public static final String unescape(
                    String escapedStr,
                    char escape,
                    char[] sequenceEscapes,
                    boolean stripQuotes) {
        return new String(
                unescape(
                                escapedStr.toCharArray(),
                                escape,
                                sequenceEscapes,
                                stripQuotes));
    }

    /**
     * Split a string, allowing for escaped tokens and escaped sequences, into an array of strings.
     * @param str The string to be tokenized
     * @param delimString The delimiter characters
     * @param delim Whether the delimiters are added to the result as tokens of their own
     * @param escapeChar The character escape character
     * @param sequenceEscapes The sequence escape characters. May be <code>null</code>.
     * @param escape Whether the tokens are unescaped
     * @param stripQuotes Whether enclosing sequence escape characters are stripped when unescaping
     * @param trim Whether the tokens are trimmed
     * @return An array that contains the parsed tokens.
     */
    public static final String[] splitWithEscape(
                    String str,
                    String delimString,
                    boolean delim,
                    char escapeChar,
                    char[] sequenceEscapes,
                    boolean escape,
                    boolean stripQuotes,
                    boolean trim) {
        final char[] delimiters;
        // Null or empty delimiter text means no character splits, so the last-character rule below
        // emits the whole string as one token.
        if (delimString == null || "".equals(delimString)) {
            delimiters = EMPTY_CHAR_ARRAY;
        } else {
            delimiters = delimString.toCharArray();
            // Sorted for Arrays.binarySearch; toCharArray already returns a new array, so no clone
            // is needed.
            Arrays.sort(delimiters);
        }

        // Might contain special parsing characters from objects like locations (ie '(' and ')' from DNs).
        final char[] sequenceEscapesCopy;
        if (sequenceEscapes == null) {
            sequenceEscapesCopy = EMPTY_CHAR_ARRAY;
        } else {
            sequenceEscapesCopy = sequenceEscapes.clone();
            Arrays.sort(sequenceEscapesCopy);
        }

        // Verify the escape character is not one of the delimiters or special delimiting characters.
        if (Arrays.binarySearch(sequenceEscapesCopy, escapeChar) >= 0) {
            throw new IllegalArgumentException("Character escape character ('" + escapeChar +
                                               "') can not also be sequence escape character.");
        }

        if (Arrays.binarySearch(delimiters, escapeChar) >= 0) {
            throw new IllegalArgumentException("Character escape character ('" + escapeChar +
                                               "') can not also be a delimiter character.");
        }

        // The three character roles must not overlap, or one character would have two meanings in
        // the loop below.
        for (char sequenceEscape : sequenceEscapesCopy) {
            if (Arrays.binarySearch(delimiters, sequenceEscape) >= 0) {
                throw new IllegalArgumentException("Sequence escape character ('" + sequenceEscape +
                                                   "') can not also be a delimiter character.");
            }
        }

        final int length = str.length();
        final StringBuilder builder = new StringBuilder(length);
        final List<String> list = new ArrayList<String>();
        boolean inSequence = false;
        boolean seenEscape = false;
        // Placeholder end; it is read only while inSequence is true, and by then the opening
        // character has replaced it.
        char sequenceEscapeEnd = '"';

        // For each character: decide whether it is text, flush a token if it is a live delimiter
        // or the last character, optionally emit the delimiter, then update escape and sequence
        // state. With "," as delimiter and no options, a,"b,c",,d gives a, "b,c" and d, the empty
        // token between the adjacent commas being dropped.
        for (int i = 0; i < length; ++i) {
            final char c = str.charAt(i);
            final boolean lastIteration = (i == length - 1);
            final boolean isDelimiter = (Arrays.binarySearch(delimiters, c) >= 0);
            // ignore uses the state left by the previous character, so a delimiter inside quotes
            // or right after an escape is kept as text.
            final boolean ignore = (inSequence || seenEscape);

            if (ignore || !isDelimiter) {
                builder.append(c);
            }

            // On the last character the token is flushed even when it is not a delimiter; a
            // trailing delimiter is not appended, so no empty token follows it.
            if ((!ignore && isDelimiter) || lastIteration) {
                addToken(builder, escapeChar, sequenceEscapesCopy, escape, stripQuotes, trim, list);
            }

            // Add delimiter characters separately.
            if (!ignore && isDelimiter && delim) {
                // With delim true each live delimiter becomes its own one-character token, placed
                // after the token it ended.
                list.add(Character.toString(c));
            }

            // Check for escaping and sequences.
            if (c == escapeChar) {
                // Same state rules as escape and unescape; seenEscape makes the next character
                // literal, whether delimiter or quote.
                seenEscape = !seenEscape;
            // Indicates previous iteration is in a sequence.
            } else if (inSequence) {
                if (seenEscape) {
                    seenEscape = false;
                } else if (c == sequenceEscapeEnd) {
                    inSequence = false;
                }
            // Escape last special character.
            } else if (seenEscape) {
                seenEscape = false;
            // Start of a sequence.
            } else if (Arrays.binarySearch(sequenceEscapesCopy, c) >= 0) {
                inSequence = true;
                sequenceEscapeEnd = c;
            }
        }

        // The shared empty array lets toArray size the result itself.
        return list.toArray(StringUtils.EMPTY_STRING_ARRAY);
    }

    /** Helper method for splitWithEscape() to add string to a token List.
     * @param builder
     * @param escape
     * @param sequenceEscapes
     * @param unescape
     * @param unquote
     * @param trim
     * @param list
     */
    private static final void addToken(
                    StringBuilder builder,
                    char escape,
                    char[] sequenceEscapes,
                    boolean unescape,
                    boolean unquote,
                    boolean trim,
                    List<String> list) {
        final int length = builder.length();

        // An empty builder adds nothing, which is how empty tokens between adjacent delimiters
        // disappear.
        if (length > 0) {
            final String token = builder.substring(0, length);

            // The builder is cleared in place so splitWithEscape can reuse it for the next token.
            builder.delete(0, length);

            // Unescaping uses the splitter's escape and sorted sequence escapes; unquote strips
            // one enclosing quote pair only when the whole token is quoted.
            String ret = unescape ? unescape(token, escape, sequenceEscapes, unquote) : token;

            if (trim) {
                // trimToNull only trims, so an all-space token becomes "" and is still added.
                ret = trimToNull(ret);
            }

            list.add(ret);
        }
    }

    /**
     * Generate a display string comparing two maps. Each key is right-aligned, keys whose value
     * was added or changed are marked with "* ", and changed values are shown as "old =&gt; new".
     * Keys that contain the separator are split at it, and the rest of the key is shown in front of the value.
     *
     * @param prefix The text the result starts with.
     * @param indentation Added to the column width when right-aligning the keys.
     * @param linefeed The separator between key and value.
     * @param original The original map to compare to the new maps.
     * @param newValue The new value.
     * @return The formatted string.
     */
    public static String formatDifferences(
                    String prefix,
                    int indentation,
                    String linefeed,
                    Map<String, String> original,
                    Map<String, ?> newValue) {
        // Output starts with prefix, and each key then adds one right-aligned line ending in a
        // newline.
        final StringBuilder builder = new StringBuilder(prefix);

        // Get all keys from both original and new values.
        @SuppressWarnings("unchecked") final Set<String> keys = new LinkedHashSet<String>();
        @SuppressWarnings("unchecked") final Set<String> originalKeys = original.keySet();
        @SuppressWarnings("unchecked") final Set<String> newKeys = newValue.keySet();

        // The LinkedHashSet lists the original keys in that map's iteration order, then keys found
        // only in the new map, each key once.
        keys.addAll(originalKeys);
        keys.addAll(newKeys);

        for (String key : keys) {
            // Determine whether the value has changed.
            boolean changed = false;
            // A key missing from newValue gives null, which is shown as the empty string.
            final Object newObject = newValue.get(key);
            String displayKey = toStringOrEmpty(key);
            // A key containing the separator text is read as a group, the separator, and the rest,
            // and is laid out specially below.
            final boolean formatted = (displayKey.contains(linefeed));
            final String value = toStringOrEmpty(newObject);
            String displayValue = value;
            final String originalValue =
                            (original.get(key) == null) ? null : original.get(key);

            // With no original value the key counts as changed only when the new map holds a
            // non-null value for it, shown without an arrow.
            if (originalValue == null) {
                if (newObject != null) {
                    changed = true;
                }
            } else {
                final String str = originalValue.toString();

                // Values are compared as strings through DeepObjects.deepEquals; on a difference
                // the line shows "old => new".
                if (!(DeepObjects.deepEquals(value, str))) {
                    changed = true;
                    displayValue = str + " => " + value;
                } else if (formatted) {
                    // Skip unchanged formatted entries.
                    continue;
                }
            }

            // Mark any differences.
            if (changed) {
                // The "* " marker is added before any split, so it stays with the group part of a
                // formatted key.
                displayKey = "* " + displayKey;
            }

            // Split based on the separator if this is formatted.
            if (formatted) {
                // Splits at the first occurrence of the separator: the part before stays in the
                // key column and the rest moves in front of the value.
                final int formatIndex = displayKey.indexOf(linefeed);
                String separator = "";

                // Do not use formatting if there is a difference.  It will be less readable.
                if (!(displayValue.contains("=>"))) {
                    // The separator between the moved key part and the value is kept only when the
                    // value has no "=>"; with an arrow the two are joined directly.
                    separator = linefeed;
                }

                // Construct new key and value pair.
                displayValue =
                                displayKey.substring(formatIndex + linefeed.length())
                                                + separator
                                                + displayValue;
                // With ": " as the separator, a new key "net: port" with value 80 puts "* net" in
                // the key column and "port: 80" in the value, printing "* net: port: 80".
                displayKey = displayKey.substring(0, formatIndex);
            }

            // Right-aligns the key to COLUMN_WIDTH plus indentation: with indentation 0, the key
            // "* a" gets 27 spaces and ends at column 30, while a longer key gets none because the
            // loop doesn't run for a negative count.
            final int padding = COLUMN_WIDTH + indentation - displayKey.length();

            // Add indentation.
            for (int n = 0; n < padding; ++n) {
                builder.append(" ");
            }

            builder.append(displayKey).append(linefeed).append(displayValue);

            // End the line.
            builder.append("\n");
        }

        final int len = builder.length();
        if (len > 0) {
            // Drops the final character, which is the last line's newline whenever a key was
            // written; with no keys it is the last character of prefix, if there is one.
            builder.delete(len - 1, len);
        }

        return builder.toString();
    }

    /** Generates a display string comparing two maps, using ": " between key and value.
     *
     * @param original  The original map to compare to the new map
     * @param newVal The new map
     * @return The formatted differences
     */
    public static String formatDifferences(Map<String, String> original, Map<String, String> newVal) {
        return formatDifferences("", 0, KEY_VALUE_SEPARATOR, original, newVal);
    }

   /** Null safe conversion of an object to a string.
    *
    * @param obj Any object or string
    * @return The string version of the specified object, or an empty string
    * if obj is null.
    */
    public static String toStringOrEmpty(Object obj) {
        return obj == null ? (String) EMPTY : obj.toString();
    }

    /**
     * Call to join strings with a single space as a delimiter.
     * @param strings The list of terms you want space delimited
     * @return A String that's delimited by a single space
     */
    public static final String joinSpaced(String[] strings) {
      // A space goes before each element once anything has been written, and a null element is
      // appended as the text "null".
      StringBuilder builder = new StringBuilder();
      for (String s : strings) {
         if (builder.length() > 0) {
            builder.append(" ");
         }
         builder.append(s);
      }
      return builder.toString();
   }

    /**
     * Converts the first character of the text to title case.
     * @param str
     * @return str with first character in title case
     */
    public static final String capitalize(String str) {
        if (isEmpty(str)) {
            return str;
        }
        char firstChar = str.charAt(0);
        StringBuilder sb = new StringBuilder(str.length());
        // Character.toTitleCase is used rather than upper case, which differs for a few digraph
        // characters; the rest is copied unchanged, and null or empty input is returned as given.
        sb.append(Character.toTitleCase(firstChar));
        sb.append(str.substring(1));
        return sb.toString();
    }

    public static final String removeWhitespace(String str) {
        if (str == null) {
           return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            // Character.isWhitespace covers tab, newline and Unicode space separators other than
            // non-breaking spaces; compare removeAllWhitespace, whose \s covers only ASCII
            // whitespace and which maps null to "" instead of null.
            if (!Character.isWhitespace(c)) {
               sb.append(c);
            }
        }
    return sb.toString();
  }


   /**
    * Useful for displaying String information inside a nice little box.
    *
    * @param title
    * @param text
    * @return Returns a pretty string
    */
    public static final String formatBlock(String title, String text) {
       return formatBlock(title, false, text);
    }

   /** Information in a reusable core for displaying text inside a block.
    *
    * @param title
    * @param centerTitle Whether the title is shown centered in the top border
    * @param text
    * @return Returns the text surrounding the block
    */
    public static final String formatBlock(String title, boolean centerTitle, String text) {
        // 51 text columns remain after the "* " on the left and the " *" on the right.
        int lineWidth = LINE_WIDTH - "*  *".length();
        StringBuffer sb =  new StringBuffer();
        String titleGraphic;
        if (centerTitle) {
            String centeredTitle = trimToNull(title);
            // For a centered title, the stars before it number (55 - 2 - title length) / 2, so 23
            // for "Status"; then " Status " is added and stars fill the row out to 55.
            String padding = rightPad("", '*', (LINE_WIDTH - " ".length() * 2 - centeredTitle.length()) / 2);
            titleGraphic = rightPad(padding + " " + centeredTitle + " ", '*', LINE_WIDTH);
        } else {
            // Without centering the top border is a plain row of 55 stars and the title gets its
            // own line inside the box.
            titleGraphic = repeat(LINE_WIDTH, '*');
        }
        sb.append("\n").append(titleGraphic).append("\n");
        String titleLine;
        if ((title != null) && (!centerTitle)) {
            String trimmedTitle = trimToNull(title);
            // (51 - length) / 2 leading spaces center the title in the text area and rightPad
            // fills it out to 51, so a 6-character title gets 22 spaces.
            String titlePadding = rightPad("", (lineWidth - trimmedTitle.length()) / 2);
            titleLine = rightPad(titlePadding + trimmedTitle, lineWidth);
        } else {
            titleLine = null;
        }
        text = trimToNull(text);
        // The title line and a blank line go before the text, the appended "\n" ends the last
        // line, and wrap then breaks any line longer than 51.
        String wrapped = wrap(lineWidth, (titleLine == null? "" : titleLine + "\n\n") + text + "\n");
        Matcher m = LINE_PATTERN.matcher(wrapped);
        while (m.find()) {
            String line = m.group();

            // Frame the line with '*' on both sides.
            line = rightPad("* " + line, LINE_WIDTH - "*".length());
            // quoteReplacement keeps '$' and backslashes in the text literal for
            // appendReplacement; the terminators between matches are copied through unchanged.
            m.appendReplacement(sb, Matcher.quoteReplacement(line + "*"));
        }
        m.appendTail(sb);
        // Closes the box with a full star row followed by a blank line.
        sb.append(repeat(LINE_WIDTH, '*')).append("\n\n");
        return sb.toString();
    }

    /** Masks password for display in a URL string.
     *
     * @param url The URL to mask the password for the display.
     * @return the masked URL string, or null if the url parameter is null.
     */

    public static String maskUrl(URL url) {
        String maskedUrl = null;
        if (null != url) {
            // The URL's toString form goes to maskPassword, so only a password query parameter is
            // masked.
            maskedUrl = maskPassword(url.toString());
        }
        return maskedUrl;
    }

    /** Masks the value of a password query parameter.
     *
     * @param urlStr The java.net.URL toString() formatted representation of the URL to be
     *  examined and potentially modified.
     * @return the string with the password masked if present, or urlStr itself if it is null or empty.
     */
    public static String maskPassword(String urlStr) {
        // replaceAll masks every matching parameter; null and empty input skip the regex and come
        // back as given.
        return isEmpty(urlStr) ? urlStr : PASSWORD_PARAM_PATTERN.matcher(urlStr).replaceAll(PASSWORD_MASK_REPLACEMENT);
    }

    /**
     * Checks if the String contains only unicode digits.
     * A decimal point is not considered valid.
     * <p>
     * <code>null</code> or an empty string "" will return <code>false</code>.
     * <pre>
     * StringUtils.isDigits(null)   = false
     * StringUtils.isDigits("")     = false
     * StringUtils.isDigits("  ")   = false
     * StringUtils.isDigits("123")  = true
     * StringUtils.isDigits("12 3") = false
     * StringUtils.isDigits("ab2c") = false
     * StringUtils.isDigits("12-3") = false
     * StringUtils.isDigits("12.3") = false
     * </pre>
     * @param str the String to check, may be null
     * @return <code>true</code> if only contains digits and is non-null
     */
    public static boolean isDigits(CharSequence str) {
        return isDigits(str, false);
    }

    /**
     * Checks if the String contains only a possible preceding '-' + unicode digits.
     * A decimal point is not considered valid.
     * <p>
     * <code>null</code> or an empty string "" will return <code>false</code>.
     * <pre>
     * StringUtils.isSignedDigits(null)   = false
     * StringUtils.isSignedDigits("")     = false
     * StringUtils.isSignedDigits("  ")   = false
     * StringUtils.isSignedDigits("123")  = true
     * StringUtils.isSignedDigits("12 3") = false
     * StringUtils.isSignedDigits("ab2c") = false
     * StringUtils.isSignedDigits("12-3") = false
     * StringUtils.isSignedDigits("12.3") = false
     * </pre>
     * @param str the String to check, may be null
     * @return <code>true</code> if only contains digits and is non-null
     */
    public static boolean isSignedDigits(CharSequence str) {
        return isDigits(str, true);
    }
    /**
     * Checks if the given CharSequence is composed only of digits.
     * <p>
     * <code>null</code> or an empty string "" will return <code>false</code>.
     *
     * @param str the String to check, may be null
     * @param signPrefixAllowed whether a sign ('-') prefix of the digits is acceptable.
     * @return <code>true</code> if only contains digits and is non-null. If
     *         negative are allowed the first character can be - as well.
     */
    private static boolean isDigits(CharSequence str, boolean signPrefixAllowed) {
        // Null and empty fail first, so at least one character must pass the loop.
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        final int sz = str.length();
        for (int i = 0; i < sz; i++) {
            final char val = str.charAt(i);
            // The '-' is skipped only at index 0 and only when a sign is allowed; '+' is never
            // accepted.
            if (i == 0 && val == '-' && signPrefixAllowed) {
                continue;
            }
            // Character.isDigit accepts any Unicode decimal digit, such as Arabic-Indic digits,
            // not only 0 to 9.
            if (!Character.isDigit(val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the <code>str</code> starts with the <code>prefix</code>
     * regardless of character case; otherwise it returns false.
     *
     * @param str The string to test
     * @param prefix The first substring to test
     * @return Whether the string starts with the prefix
     */
    public static final boolean startsWithIgnoreCase(String str, String prefix) {
        int stringLength = str.length();
        int prefixLength = prefix.length();
        // The length check keeps the region within str; both arguments must be non-null.
        return (stringLength >= prefixLength &&
                regionMatchesIgnoreCase(str, 0, prefixLength, prefix));
    }

    /**
     * Returns true if the <code>str</code> ends with the <code>suffix</code>
     * regardless of character case; otherwise it returns false.
     * <pre>
     * StringUtils.endsWithIgnoreCase("The quick brown fox jumps over the lazy dog.", "LAZY doog.") = false
     * StringUtils.endsWithIgnoreCase("The quick brown fox jumps over the lazy frog.", "LAZY FROG.") = true
     * </pre>
     *
     * @param str The string to test
     * @param suffix The first substring to test
     * @return Whether the string ends with the suffix
     */
    public static final boolean endsWithIgnoreCase(String str, String suffix) {
        int stringLength = str.length();
        int suffixLength = suffix.length();
        // The region is the last suffixLength characters, so for "lazy frog." and "FROG." it
        // covers indices 5 to 10.
        return (stringLength >= suffixLength &&
                regionMatchesIgnoreCase(
                                str,
                                stringLength - suffixLength,
                                stringLength,
                                suffix));
    }

    /**
     * Test if a string region matches a given secondary string, ignoring case.
     * Unicode comparisons are used instead of locale-sensitive comparisons.
     *
     * <pre>
     * StringUtils.regionMatchesIgnoreCase("this", 1, 3, "HI") = true
     * </pre>
     * @param target The string whose region we are testing
     * @param startIndex The starting point for comparison
     * @param ch The ending point for comparison
     * @param source The string to be compared from the substring of the string
     * @return Whether the substring matched or not
     * @see java.lang.String#regionMatches(boolean, int, java.lang.String, int, int)
     */
    public static final boolean regionMatchesIgnoreCase(
                    String target,
                    int startIndex,
                    int ch,
                    String source) {
        if (null == target) {
            throw new NullPointerException();
        }
        if (null == source) {
            throw new NullPointerException();
        }

        // ch is the exclusive end, so the region from startIndex to ch must be exactly as long as
        // source for equalsIgnoreCase to succeed, and the first test returns false early when it
        // is shorter. Indices outside target make substring throw.
        return ((ch - startIndex >= source.length()) &&
                (target.substring(startIndex, ch).equalsIgnoreCase(source)));
    }

    /**
     * Abbreviates a string longer than maxWidth by replacing its middle with an ellipsis,
     * and shows line breaks as "\n" so the result stays on one line.
     *
     * @param input
     * @param maxWidth
     * @return Returns the original string or an abbreviated string.
     */
    public static final String abbreviateMiddle(String input, int maxWidth) {
        // Line breaks are rewritten after any abbreviation, and "\r\n" or "\n" becomes the two
        // characters backslash and n, so the result can be longer than maxWidth.
        String ellipsis = ELLIPSIS;
        String result = input;
        int inputLength = input.length();
        if (inputLength > maxWidth) {
            // The ellipsis takes 3 of maxWidth and the remainder is split with any extra character
            // on the right, so "abcdefghij" at maxWidth 8 keeps 2 on the left and 3 on the right:
            // "ab...hij".
            int adjMaxWidth = maxWidth - ellipsis.length();
            int leftWidth = adjMaxWidth / 2;
            int rightWidth = adjMaxWidth - leftWidth;
            StringBuilder sb = new StringBuilder();
            sb.append(input, 0, leftWidth);
            sb.append(ellipsis);
            sb.append(input, inputLength - rightWidth, inputLength);
            result = sb.toString();
            }
        // Show line breaks as a literal "\n".
        result = result.replaceAll("\r?\n", "\\\\n");

        return result;
    }

    /**
     * Inquiring if a string contains a substring in a case insensitive way - without comparing the case of either
     * string. Note, this method will return false for a null input string.
     * @param inputString the string
     * @param subString the word to look for. Will be ignored case.
     * @return true if inputString contains string, ignoring case.
     */
    public static boolean containsIgnoreCase(String inputString, String subString) {
        if (inputString == null) {
            return false;
        }
        // toUpperCase uses the default locale; subString must be non-null.
        return (inputString.toUpperCase().contains(subString.toUpperCase()));
    }

    /** Tests String, ProtectedString or ManagedObjectDescriptor
     * @param value to test for empty value
     * @return true if the string, or the contents of the value, are null or of size 0
     */
    public static <T> boolean isEmptyValue(T value) {
        // Each supported type is reduced to the string that decides emptiness: a ProtectedString
        // by getValue() and a ManagedObjectDescriptor by getManagedObjectReferenceName(). Any
        // other type reaches the final line.
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        }
        if (value instanceof ProtectedString) {
            return StringUtils.isEmpty(((ProtectedString)value).getValue());
        }
        if (value instanceof ManagedObjectDescriptor) {
            return StringUtils.isEmpty(((ManagedObjectDescriptor)value).getManagedObjectReferenceName());
        }
        throw new IllegalArgumentException("Unknown value type: " + value.getClass().getName());
    }

    /**
     * Converts a multi-value string whose entries are separated by newlines to comma separated entries.
     *
     * The newlines are replaced by commas only if the string contains newlines and no comma.
     * All whitespace is removed from the result.
     *
     * @param newlineSeparatedParms
     * @return
     */
    public static final String toCommaSeparated(String newlineSeparatedParms) {
        String separatedParms = newlineSeparatedParms;
        // Only text with a newline and no comma is converted; text containing a comma just has its
        // whitespace removed.
        if ((!StringUtils.isEmpty(newlineSeparatedParms)) && (newlineSeparatedParms.contains("\n")) && (!newlineSeparatedParms.contains(","))) {
            StringBuilder sb = new StringBuilder();
            // Splitting on "\n" leaves the '\r' of a "\r\n" ending on each entry, and the final
            // whitespace removal deletes it, so "a\r\nb" gives "a,b"; trailing empty entries are
            // dropped by split.
            String[] parms = newlineSeparatedParms.split("\n");
            for (String parm : parms) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(parm);
            }
            separatedParms = sb.toString();
        }
        // Whitespace inside entries goes too, so "x y\nz" gives "xy,z"; null input passes through
        // as null.
        return removeWhitespace(separatedParms);
    }

    /**
     * Find whether a string is in a collection of strings ignoring case
     * @param str The string to search for
     * @param strings Collection to be searched
     * @return Whether the collection contain the specified string
     */
   public static final boolean containsIgnoreCase(String str, Iterable<String> strings) {
      // Null elements never match because equalsIgnoreCase returns false for null; a null str
      // throws.
      for (String s : strings) {
         if (str.equalsIgnoreCase(s))
            return true;
      }
      return false;
   }

   public static final String findContainedIn(String str, Iterable<String> strings) {
      for (String s : strings) {
         // Returns the first element, in iteration order, that occurs inside str; an empty element
         // matches any str.
         if (str.contains(s)) {
            return s;
         }
      }
      return null;
   }

    /** Method that returns the first instance of a special character from a given string.
     * @param str The string to have it's character examined to
     * @return The first occurrence of a character matched by a defined pattern.
     */
    public static String findFirstSpecial(String str) {
        Matcher m = SPECIAL_CHARS_PATTERN.matcher(str);
        if (m.find()) {
            return m.group();
        }
        // No special character gives "" rather than null.
        return "";
    }

    /**
     * Simple method to determine if a string is a boolean.
     *
     * @param value the string value that might be a boolean
     * @return whether value is a boolean
     */
    public static boolean isBoolean(final String value) {
        // Exact, case-sensitive match, so "True" or " true" doesn't count.
        return ("true".equals(value) || "false".equals(value));
    }

    /**
     * Simple method to remove all new line charaters from the input string.
     *
     * @param input string with or without new line characters.
     * @return an output string where all purely new line characters have been removed.
     */
    public static String removeNewlines(final String input) {
        // Only '\n' is removed and '\r' stays; the argument is a regex, though it holds no special
        // characters.
        return input.replaceAll("\n", "");
    }

    /**
     * Convert spaces to underscores.
     *
     * @param input String to replace
     * @return String with replacements
     */
    public static String spacesToUnderscores(final String input) {
        return input.replace(' ', '_');
    }

    /**
     * Formats multi-line text where individual lines are trimmed.
     *
     * @param multiLineStr
     * @return formatted multi-line text
     */
    public static String trimLines(final String multiLineStr) {

        if (multiLineStr == null) {
            return null;
        }

        StringReader sr = new StringReader(multiLineStr);
        BufferedReader br = new BufferedReader(sr);
        StringBuilder sb = new StringBuilder();

        try {
            // readLine splits on "\n", "\r" or "\r\n", and every line, the last included, is
            // written back with "\n", so "a \r\n b" becomes "a\nb\n" and "" stays "".
            String line = br.readLine();
            while (line != null) {
                sb.append(line.trim());
                sb.append("\n");
                line = br.readLine();
            }
        } catch (IOException e) {
            // Reading from a string does not fail.
        }

        return sb.toString();
    }

    public static String removeAllWhitespace(String str) {
        String result = "";

        if (str != null) {
            // \s covers only space, tab, newline, vertical tab, form feed and carriage return, so
            // other Unicode spaces stay; null gives "" where removeWhitespace gives null.
            result = str.replaceAll("\\s", "");
        }

        return result;
    }

    /**
     * Converts '[' and ']' to '_'
     *
     * @param str
     * @return
     */
    public static final String replaceBrackets(String str) {
        // str must be non-null; each bracket maps to one underscore, so the length never changes
        // and "a[0]" becomes "a_0_".
        int count = str.length();

        StringBuilder sb = new StringBuilder(count);

        for (int i = 0; i < count; i++) {
            char c = str.charAt(i);

            switch (c) {
                case '[':
                case ']':
                    sb.append('_');
                    break;
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Returns a string where the characters between the first three and the last three are replaced
     * by an ellipsis if the string is longer than 6 characters.
     *
     * @param str
     * @return string where the middle characters are replaced by ellipsis
     */
    public static String abbreviateEnds(String str) {
        // Only strings longer than 6 are shortened, and the result is always 9 characters, so
        // "abcdefg" becomes "abc...efg".
        if (str.length() > 6) {
            StringBuilder bld = new StringBuilder();
            bld.append(str, 0, 3).append("...");
            bld.append(str.substring(str.length() - 3));
            return bld.toString();
        }
        return str;
    }

    /**
     * Checks whether the trimmed string is a valid regular expression.
     *
     * @param pattern
     * @return
     */
    public static boolean isValidPattern(String pattern) {
        boolean isValid = true;

        try {
            // Leading and trailing whitespace is ignored before compiling, the compiled Pattern is
            // discarded, and a null pattern throws instead of returning false.
            Pattern.compile(pattern.trim());
        } catch (PatternSyntaxException pse) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Convenience null check that returns empty String for a null parameter.
     *
     * @param input the String to check
     * @return the input String, or an empty String if the parameter is null
     */
    public static String nullToEmptyString(final String input) {
        return input == null ? "" : input;
    }

    /**
     * Utility method which returns defaultString if input is null or empty.
     *
     * @param input        the string to be inspected
     * @param defaultString the string to be returned if str is null or empty
     * @return input if it's not null or empty; defaultString otherwise
     */
    public static String defaultIfEmpty(String input, String defaultString) {

        String outStr;

        // isEmpty treats only null and "" as empty, so a string of spaces is returned as is.
        if (isEmpty(input)) {
            outStr = defaultString;
        } else {
            outStr = input;
        }
        return outStr;
    }

    /**
     * Evaluate a String to determine if it is contained in a String array without worrying about null Strings.
     * @param items the String array
     * @param sub the String to look for
     * @return true if the String is found in the array otherwise false
     */
    public static boolean containsString(final String[] items, final String sub) {
        boolean ret = false;
        for (String i : items) {
            // Calls sub.equals, so null array elements are tolerated, but a null sub or a null
            // array throws.
            if (sub.equals(i)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Null safe method for turning a string to lower case.
     * @param str the string to transform
     * @return The input transformed to lower case, or null if str is null;
     */
    public static String toLowerCase(final String str) {
        String ret;
        if (null == str) {
            ret = null;
        } else {
            // String.toLowerCase() uses the default locale, so results can differ between locales,
            // as with 'I' under Turkish rules.
            ret = str.toLowerCase();
        }
        return ret;
    }

    /**
     * Null safe method for turning a string to upper case.
     * @param str the string to transform
     * @return The input transformed to upper case, or null if str is null;
     */
    public static String toUpperCase(final String str) {
        String ret;
        if (null == str) {
            ret = null;
        } else {
            // String.toUpperCase() uses the default locale, so results can differ between locales,
            // as with 'i' under Turkish rules.
            ret = str.toUpperCase();
        }
        return ret;
    }
}
