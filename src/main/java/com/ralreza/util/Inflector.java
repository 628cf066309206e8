package com.ralreza.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Convert between plural and singular forms (nurse -&gt; nurses; policy -&gt; policies).
 * <p>
 * The following patterns are recognized:
 * <ul>
 * <li>-s; node -&gt; nodes</li>
 * <li>-ies -y; policies -&gt; policy</li>
 * <li>-y -ies; family -&gt; families</li>
 * <li>goose &lt;-&gt; geese
 * <li>AuthorizedSshKeys &lt;-&gt; AuthorizedSshKeysPolicies
 * <li>DocumentSettings &lt;-&gt; DocumentSettingsPolicies
 * <li>KnownHosts &lt;-&gt; KnownHostsPolicies
 * <li>Permissions &lt;-&gt; PermissionsPolicies
 * <li>DisplayWsdlsUris &lt;-&gt; DisplayWsdlsUrisTasks
 * <li>Ebms &lt;-&gt; EbmsTasks
 * <li>ProcessAttachments &lt;-&gt; ProcessAttachmentsTasks
 * <li>RemoveWss &lt;-&gt; RemoveWssTasks
 * <li>Xkms &lt;-&gt; XkmsTasks
 * <li>UserPreferences &lt;-&gt; UserPreferencesPolicies
 * </ul>
 */
public final class Inflector
{
	// ========================================= FIELDS =========================================

	private static final String SUFFIX_S = "s";

	private static final String SUFFIX_IES = "ies";

	private static final String SUFFIX_Y = "y";

	/**
	 * Keys are singular suffixes and values are plural ones. Matching is by case-insensitive word
	 * ending in insertion order, so the first matching entry wins.
	 */
	private final static Map<String, String> pluralExceptions;

	private final static Map<String, String> singularExceptions;

	static
	{
		final Map<String, String> temp = new LinkedHashMap<String, String>();

		temp.put("goose", "geese");
		temp.put("AuthorizedSshKeys", "AuthorizedSshKeysPolicies");
		temp.put("DocumentSettings", "DocumentSettingsPolicies");
		temp.put("KnownHosts", "KnownHostsPolicies");
		temp.put("Permissions", "PermissionsPolicies");
		temp.put("DisplayWsdlsUris", "DisplayWsdlsUrisTasks");
		temp.put("Ebms", "EbmsTasks");
		temp.put("ProcessAttachments", "ProcessAttachmentsTasks");
		temp.put("RemoveWss", "RemoveWssTasks");
		temp.put("Xkms", "XkmsTasks");
		temp.put("UserPreferences", "UserPreferencesPolicies");

		pluralExceptions = temp;

		final Map<String, String> reversed = new LinkedHashMap<String, String>();

		// The reverse map assumes distinct plural values. A repeated value would leave only the
		// later entry.
		for (final Map.Entry<String, String> e : pluralExceptions.entrySet())
			reversed.put(e.getValue(), e.getKey());

		singularExceptions = reversed;
	}

	// ========================================= METHODS =========================================

	/**
	 * Constructs an Inflector instance.
	 */
	private Inflector()
	{
	}

	/**
	 * Pluralize the supplied noun; does nothing if the supplied word is already plural.
	 *
	 * @param s
	 *            The noun to be pluralized.
	 * @return A pluralized version of the supplied noun.
	 */
	public final static String pluralize(final String s)
	{
		// First check the irregular forms
		final Map.Entry<String, String> entry = findPluralException(s);

		// Exceptions match word endings, e.g. "MyKnownHosts" becomes "MyKnownHostsPolicies" before
		// any -y or -s rule is tried.
		if (entry != null)
			return replaceMatchedSuffix(s, entry);

		// Inflect simple plurals
		// First check if the string ends with -y, and some consonant precedes that -y (policy -> policies)
		if (s.endsWith(SUFFIX_Y) && CharUtil.isConsonant(s.charAt(s.length() - SUFFIX_Y.length() - 1), true))
			return s.substring(0, s.length() - SUFFIX_Y.length()) + SUFFIX_IES;

		// If the string already ends with -s, leave it alone
		if (s.endsWith(SUFFIX_S))
			return s;

		// If it doesn't end in S, we'll just add an S to it otherwise.
		return s + SUFFIX_S;
	}

	/**
	 * Singularize the supplied noun; does nothing if the supplied word is already singular.
	 *
	 * @param s
	 *            The noun to be singularized.
	 * @return A singularized version of the supplied noun.
	 */
	public final static String singularize(final String s)
	{
		final Map.Entry<String, String> entry = findSingularException(s);

		if (entry != null)
			return replaceMatchedSuffix(s, entry);

		// A word ending in a listed singular form is already singular.
		if (findPluralException(s) != null)
			return s;

		// -ies is tested before -s, so "policies" becomes "policy" rather than "policie".
		if (s.endsWith(SUFFIX_IES))
			return s.substring(0, s.length() - SUFFIX_IES.length()) + SUFFIX_Y;

		// Exactly one trailing s is removed. Anything else is returned unchanged.
		if (s.endsWith(SUFFIX_S))
			return s.substring(0, s.length() - SUFFIX_S.length());

		return s;
	}

	private final static Map.Entry<String, String> findPluralException(final String s)
	{
		return findMatchingEntry(s, pluralExceptions);
	}

	private final static Map.Entry<String, String> findSingularException(final String s)
	{
		return findMatchingEntry(s, singularExceptions);
	}

	private final static Map.Entry<String, String> findMatchingEntry(final String s, final Map<String, String> exceptions)
	{
		// LinkedHashMap keeps insertion order, which makes the first-match result deterministic.
		for (final Map.Entry<String, String> entry : exceptions.entrySet())
			if (StringUtils.endsWithIgnoreCase(s, entry.getKey()))
				return entry;

		return null;
	}

	/**
	 * Replaces the matched suffix. This method does not support multiple substitutions. Note if the case of the character to replaced is upper, then the case of
	 * the replacement will be upper. If it is lower, it is lower.
	 *
	 * @param s
	 *            The word to transform.
	 * @param entry
	 *            The matched entry.
	 *
	 * @return The string with its matched suffix replaced.
	 */
	private final static String replaceMatchedSuffix(final String s, final Map.Entry<String, String> entry)
	{
		final int baseNounLength = s.length();
		final String replace = entry.getKey();
		final String replaceBy = entry.getValue();

		final int suffixLength = replace.length();
		// The matched suffix starts at length minus key length, which is valid because the key
		// matched as an ending.
		final boolean upcase = Character.isUpperCase(s.charAt(baseNounLength - suffixLength));
        final char replaceWith = replaceBy.charAt(0);

        // Only the first replacement character follows the case of the matched text, and only
        // toward upper case. The rest is copied as stored, e.g. "Goose" gives "Geese" and "goose"
        // gives "geese".
        return s.substring(0, baseNounLength - suffixLength) + (upcase ? Character.toUpperCase(replaceWith) : replaceWith) +
				replaceBy.substring(1, replaceBy.length());
	}
}
