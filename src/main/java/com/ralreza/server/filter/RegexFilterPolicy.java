package com.ralreza.server.filter;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The RegexFilterPolicy is a filter policy that uses
 * regular expressions to determine if content should be denied or allowed.
 * !! This class is not thread-safe! !!
 * 
 */
@ObjectType(displayKey = "REGEXFILTER_POLICY_TYPE")
@ListLink(url = RegexFilterPolicy.LIST_LINK_URL)
@TaskLink(url = RegexFilterPolicy.LINK_URL)
public class RegexFilterPolicy extends AbstractManagedObject {
	/**
	 * Relative URL for providing a link to a specific RegexFilterPolicy object
	 * in the UI.
	 */
	public static final String LINK_URL = "/showFilterPolicy.do?name=%s"; //$NON-NLS-1$

	/**
	 * Relative URL for providing a link to a list of RegexFilterPolicy objects
	 * in the UI.
	 */
	public static final String LIST_LINK_URL = "/showFilterPolicyList.do"; //$NON-NLS-1$

	/**
	 * Filtering mode: filter the complete XML.
	 */
	public static final int MODE_BYTES = 0;
	/**
	 * Filtering mode: filter the value of the text-nodes for each element.
	 */
	public static final int MODE_TEXT_NODE = 1;
	/**
	 * Filtering mode: filter attachment bytes. Stored as MODE_BYTES with
	 * attachment filtering enabled.
	 */
	public static final int MODE_ATTACHMENT_BYTES = 2;
	/**
	 * Filtering mode: filter based on XPaths.
	 */
	public static final int MODE_XPATH = 3;

	/**
	 * Filtering mode: filter the query string.
	 */
	public static final int MODE_QUERY_STRING = 4;

	/**
	 * The list of all possible modes.
	 */
	private static final int[] MODES = new int[] { MODE_BYTES, MODE_TEXT_NODE,
		MODE_ATTACHMENT_BYTES, MODE_XPATH, MODE_QUERY_STRING };

	/**
	 * The list of string representations of the possible modes.
	 */
	@SuppressWarnings("nls")
	private static final String[] MODE_STRINGS = new String[] {
			ResourceBundleWrapper.LOGGING.getString(
			"REGEXFILTER_POLICY_MODE_FULLXML"),
			ResourceBundleWrapper.LOGGING.getString(
			"REGEXFILTER_POLICY_MODE_ELEMENTCONTENT"),
			ResourceBundleWrapper.LOGGING.getString(
			"REGEXFILTER_POLICY_MODE_QUERY_STRING") };

	/**
	 * The regular expression filter mode used by this policy.
	 */
	private int _mode;

	/**
	 * True if the filter policy is looking to filter out attachment bytes, as
	 * opposed to the standard elements.
	 */
	private boolean _attachments;

	/**
	 * By default, filters deny content containing the regular expression.
	 * However, this can be over-ridden with "allowed" patterns.
	 */
	private boolean _deny = true;

	/**
	 * Stores the regular expressions with their replacements. Mapping is
	 * regex string -> replacement. Regular expressions without a replacement
	 * are not stored here.
	 */
	private Map<String, String> _regexReplacementMap = new HashMap<String, String>();

	/**
	 * Stores the compiled regular expressions used by this policy, to cache
	 * their compilations.
	 */
	private Map<String, Pattern> _regexPatternMap = new HashMap<String, Pattern>();

	/**
	 * Keeps the regular expressions ordered. The order is the order in which
	 * they were added to the FilterPolicy.
	 */

	private String[] _orderedRegexArray = new String[0];
	
	/**
	 * A simple Regexp containing all regex's to speed up filtering.
	 */
	private String[] _optimizedRegex = new String[0];

	/**
	 * Returns the filter mode of the RegexFilterPolicy, which should be one of
	 * this class's MODE_ values.
	 * 
	 * @return The filtering mode.
	 */
	public final int getMode() {
		return this._mode;
	}

	/**
	 * @deprecated Use setReferenceName() instead.
	 * 
	 * Sets the name of the RegexFilterPolicy.
	 * 
	 * @param policyName
	 *            The name of the policy.
	 * @throws ValidationException
	 *             If the name is not valid.
	 */
	@Deprecated
	public final void setPolicyName(String policyName) throws ValidationException {
		// Reference and display name are both set to the same value.
		this.setReferenceName(policyName);
		this.setDisplayName(policyName);
		this.setMarkedToBeSaved(true);
	}

	/**
	 * Set the filtering mode of the RegexFilterPolicy.
	 * 
	 * @param mode
	 *            The mode in which the filter will operate, which must be one
	 *            of this class's MODE_ values.
	 * @throws ValidationException
	 *             If "mode" is not one of the allowed modes.
	 */
	public final void setMode(int mode) throws ValidationException {
		boolean isInList = false;

		for (int compareMode : RegexFilterPolicy.MODES) {
			if (mode == compareMode) {
				isInList = true;
				break;
			}
		}

		if (isInList) {
			this._mode = mode;
			// MODE_ATTACHMENT_BYTES is never stored: it becomes MODE_BYTES with attachments
			// enabled. For example, setMode(2) leaves getMode() == 0 and isAttachments() == true,
			// and only this case marks the policy to be saved.
			if (this._mode == RegexFilterPolicy.MODE_ATTACHMENT_BYTES){
				this._mode = RegexFilterPolicy.MODE_BYTES;
				this._attachments = true;
				this.setMarkedToBeSaved(true);
			}
		} else {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
					"REGEXFILTER_POLICY_INVALID_MODE")); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the mode of the RegexFilterPolicy. The value must be one of the
	 * members of RegexFilterPolicy.MODE_STRINGS or a numeric mode.
	 * 
	 * @param modeString
	 *            The string representing the mode of the RegexFilterPolicy.
	 * @throws ValidationException
	 *             If the "modeString" does not match any of the entries in
	 *             RegexFilterPolicy.MODE_STRINGS and is not a valid mode number.
	 */
	public final void setMode(String modeString) throws ValidationException {
		// A display string is matched before any numeric parse. A null modeString gets index -1,
		// then parseInt throws NumberFormatException, which surfaces as a ValidationException.
		int modeId = Arrays.asList(RegexFilterPolicy.MODE_STRINGS).indexOf(modeString);

		if (modeId < 0) {
			try {
				this.setMode(Integer.parseInt(modeString));
			} catch (NumberFormatException ex) {
				throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
						"REGEXFILTER_POLICY_INVALID_MODE"), ex); //$NON-NLS-1$
			}
		} else {
			// MODE_STRINGS has three entries, so an index of 2 names the query-string mode and is
			// mapped to MODE_QUERY_STRING (4); indexes 0 and 1 equal MODE_BYTES and
			// MODE_TEXT_NODE.
			if (modeId == RegexFilterPolicy.MODE_ATTACHMENT_BYTES){
				modeId = RegexFilterPolicy.MODE_QUERY_STRING;
			}
			this.setMode(modeId);
		}
	}

	/**
	 * Returns the string representations of the possible predefined modes in
	 * which a RegexFilterPolicy can operate.
	 * 
	 * @return The list of possible predefined string representations of filter
	 *         modes.
	 */
	public static final String[] getModeStrings() {
		// Returns a copy so that callers cannot alter the shared static array.
		return (String[]) RegexFilterPolicy.MODE_STRINGS.clone();
	}

	/**
	 * Set to true if the filter policy is looking to filter attachment bytes,
	 * as opposed to the standard elements.
	 */
	public final void setAttachments(boolean attachments) {
		this._attachments = attachments;
	}

	/**
	 * True if the filter policy is looking to filter attachment bytes, as
	 * opposed to the standard elements.
	 */
	public final boolean isAttachments() {
		return _attachments;
	}

	/**
	 * Filtering action to apply to regex match. By default deny, but can be
	 * over-ridden with allowed patterns.
	 */
	public final boolean isDeny() {
		return _deny;
	}

	/**
	 * Sets the filtering action to apply to regex match: true means deny, false
	 * means allow.
	 */
	public final void setDeny(boolean deny) {
		this._deny = deny;
	}

	/**
	 * Gets the regular expressions with their replacements.
	 * 
	 * @return A list containing the pairs of regex and replacement.
	 */
	public final List<RegexPair> getRegexPairs() {
		// The pairs follow HashMap iteration order, not insertion order, and include only regexes
		// that have a replacement.
		List<RegexPair> allPairs = new ArrayList<RegexPair>();
		
		for (Map.Entry<String, String> entry : _regexReplacementMap.entrySet()) {
			allPairs.add(new RegexPair(entry.getKey(), entry.getValue()));
		}
		
		return allPairs;
	}
	
	/**
	 * @param allPairs the list of regex/replacement pairs to use.
	 */
	public void setRegexPairs(List<RegexPair> allPairs) {
		// Only the replacement map is rebuilt from the pairs; the ordered array and the cached
		// patterns are left as they were.
		_regexReplacementMap.clear();
		
		for(RegexPair regPair : allPairs) {
			_regexReplacementMap.put(regPair.getRegex(), regPair.getReplacement());
		}
	}

	/**
	 * Sets the regular expressions and their replacements to use. Calling this
	 * method replaces ALL stored regular expression replacements.
	 * 
	 * @param map
	 *            The map containing the expressions and their replacements.
	 */
	@SuppressWarnings("nls")
	@Deprecated
	public final void setRegexReplacementMap(Map<String, String> map) {
		// Replaces every stored replacement and marks the policy to be saved; the ordered array is
		// left as it was.
		this._regexReplacementMap.clear();
		this._regexReplacementMap.putAll(map);
		this.setMarkedToBeSaved(true);
	}

	/**
	 * Access to an array of strings that preserves the order of the regular
	 * expressions as metadata. This information is useful if the order encodes
	 * meaningful information.
	 * 
	 * @return ordered array of regular expressions that are a superset of the
	 *         regular expressions for which there are replacements
	 */
	public final String[] getOrderedRegexArray() {
		return (String[]) this._orderedRegexArray.clone();
	}

	/**
	 * In addition to setting the ordered regex array, make sure that the cache
	 * of compiled regular expressions is also updated. Regular expressions that
	 * do not compile are dropped from the array.
	 * 
	 * @param orderedRegexArray the ordered regular expressions to use
	 */
	public final void setOrderedRegexArray(String[] orderedRegexArray) {
		// The array is copied, so later changes to the caller's array do not affect this policy.
		this._orderedRegexArray = orderedRegexArray.clone();
		// Clearing the cache also discards the old combined pattern, so it is rebuilt below from
		// the surviving regexes.
		this._regexPatternMap.clear();

		for (int i = 0; i < this._orderedRegexArray.length; ++i) {
			String regex = this._orderedRegexArray[i];
			try {
				Pattern pattern = createPattern(regex);
				this._regexPatternMap.put(regex, pattern);
			} catch (PatternSyntaxException pse) {
				//not compilable == not applyable.
				ArrayList<String> list = new ArrayList<String>(Arrays.asList(this._orderedRegexArray));
				// Step i back because the next regex has shifted into slot i. For example, ["a",
				// "(", "b"] drops "(" at i = 1, then checks "b" at i = 1 and leaves ["a", "b"].
				list.remove(i);
				i--;
				this._orderedRegexArray = list.toArray(new String[0]);
			}
		}
		this.updateOptimizedRegexp();
	}

	/**
	 * @return whether the current policy has regexp-replacements
	 */
	public boolean hasReplacements() {
		return _regexReplacementMap.size() > 0;
	}
	
	/**
	 * This generates an OR-ed regexp for filtering.
	 * If no replace-exps are used, this will be a single-item array.
	 */
	private void updateOptimizedRegexp() {
		String optimized = null;
		// A combined pattern exists only while no regex has a replacement. The regexes are joined
		// with "|" in order, e.g. ["a", "b|c"] gives "a|b|c", and the result is cached under that
		// joined string.
		if(!hasReplacements()) {
			if(_optimizedRegex.length > 0) {
				// Drop the previous combined pattern from the cache before building a new one, so
				// the cache does not keep an outdated entry.
				_regexPatternMap.remove(_optimizedRegex[0]);
				_optimizedRegex = new String[0];
			}
			for(int i=0; i<_orderedRegexArray.length; i++) {
				String oneExp = _orderedRegexArray[i];
				if(i==0) {
					optimized = oneExp;
				} else {
					optimized += "|" + oneExp; //$NON-NLS-1$
				}
			}
			// If the joined expression does not compile, _optimizedRegex stays empty and
			// getOptimizedRegexp falls back to the individual regexes.
			if (optimized == null) {
				return;
			}
			try {
				Pattern pattern = createPattern(optimized);
				this._regexPatternMap.put(optimized, pattern);
				_optimizedRegex = new String[] {optimized};
			} catch (PatternSyntaxException pse) {
				// no combined expression is used if it does not compile
			}
		} else if(_optimizedRegex.length > 0) {
			_regexPatternMap.remove(_optimizedRegex[0]);
			_optimizedRegex = new String[0];
		}
	}
	
	
	/**
	 * This sets a list of regular expressions used by this policy, keeping the
	 * order of the list.
	 */
	public final void setOrderedRegexList(List<String> orderedRegex) {
		setOrderedRegexArray(orderedRegex.toArray(new String[orderedRegex.size()]));
		updateOptimizedRegexp();
	}

	/**
	 * Adds the regular expression and replacement to the existing list of
	 * regular expressions and replacements, overwriting any prior regular
	 * expression entry.
	 * 
	 * @param regex
	 *            The regular expression to be added or replaced.
	 * @param replacement
	 *            A replacement when the expression is found, or null if the
	 *            regular expression has no replacement.
	 */
	public final void setRegexReplacement(String regex, String replacement)
			throws ValidationException {
		Pattern pattern = addRegexReplacement(regex, replacement);
		this._regexPatternMap.put(regex, pattern);
		// A regex already in the list keeps its original position; only a new one is appended and
		// triggers a rebuild of the combined pattern.
		if(!Arrays.asList(_orderedRegexArray).contains(regex)) {
			//append the pair to list
			_orderedRegexArray = ArrayUtils.concat(_orderedRegexArray, new String[] {regex});
			//recalculate the single optimizedRegexp
			updateOptimizedRegexp();
		}
	}

	private Pattern addRegexReplacement(String regex, String replacement)
			throws ValidationException {
		Pattern pattern = null;
		// Rejected before compiling, so an empty regex is never stored in any of the maps.
		if (StringUtils.isEmpty((CharSequence) regex)) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
					"REGEXFILTER_POLICY_NULL_REGEX")); //$NON-NLS-1$
		}

		// Nothing is stored unless the regex compiles, so an invalid regex leaves the policy
		// unchanged.
		try {
			/*
			 * Compiled up front to validate the regular expression.
			 */
			pattern = this.createPattern(regex);
		} catch (PatternSyntaxException ex) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
					"REGEXFILTER_POLICY_INVALID_REGEX", new String[] { regex }), ex); //$NON-NLS-1$
		}

		// A null replacement removes any earlier replacement, turning the regex back into a
		// match-only one.
		if (replacement == null) {
			this._regexReplacementMap.remove(regex);
		} else {
			this._regexReplacementMap.put(regex, replacement);
		}
		return pattern;
	}

	/**
	 * Returns the Pattern to use for the given regular expression. If no
	 * Pattern exists, it is created and cached for future calls.
	 * 
	 * @param regex
	 *            The regular expression to match on.
	 * @return The Pattern to use for matching, or null if the regular
	 *         expression does not compile.
	 */
	public final Pattern getPattern(String regex) {
		// A regex that does not compile is not cached, so it is compiled again on every call and
		// the method returns null.
		Pattern pattern = this._regexPatternMap.get(regex);

		if (pattern == null) {
			try {
				pattern = createPattern(regex);
				this._regexPatternMap.put(regex, pattern);
			} catch (PatternSyntaxException pse) {
				// not a valid regular expression
			}
		}
		
		return pattern;
	}


	/**
	 * Gets the replacement for a particular regular expression.
	 * 
	 * @return The replacement string, or null if the regular expression returns
	 *         no replacement string.
	 */
	public final String getRegexReplacement(String regex) {
		return this._regexReplacementMap.get(regex);
	}

	/**
	 * Access the regular expressions that are merged in this filter policy.
	 * 
	 * @return Array of regular expression strings
	 */
	public final String[] getRegexStrings() {
		return (String[]) this._orderedRegexArray.clone();
	}

	/**
	 * Returns an optimized regular expression with all expressions to use for
	 * matching, or all regular expressions if no optimized one is available.
	 */
	public final String[] getOptimizedRegexp() {
		// Regexes with replacements must be applied one by one, so the individual strings are
		// returned whenever any replacement exists.
		if(hasReplacements() || _optimizedRegex.length == 0) {
			return getRegexStrings();
		}
		return _optimizedRegex;
	}
	
	/**
	 * Completely removes "regex" from the sorted array
	 */
	public final void removeRegex(String regex) {
		_regexReplacementMap.remove(regex);
		_regexPatternMap.remove(regex);
		List<String> updated = new ArrayList<String>();
		updated.addAll(Arrays.asList(_orderedRegexArray));
		// List.remove(Object) drops only the first occurrence of the regex.
		updated.remove(regex);
		_orderedRegexArray = updated.toArray(new String[updated.size()]);
		// Rebuild the combined pattern, since it still contains the removed regex.
		updateOptimizedRegexp();
	}
	
	
	static final Pattern createPattern(String regex) throws PatternSyntaxException {
		// MULTILINE lets ^ and $ match at line breaks, DOTALL lets . match newlines, and CANON_EQ
		// matches canonically equivalent characters. A null regex is compiled as an empty pattern
		// instead of throwing.
		int flags = Pattern.MULTILINE | Pattern.DOTALL | Pattern.CANON_EQ;
		return Pattern.compile((regex == null) ? "" : regex, flags); //$NON-NLS-1$
	}	

	/**
	 * Returns property <code>referenceName</code> from Managed Object.
	 * 
	 * @return The unique key of Managed Object.
	 */
	@Override
	@XmlTransient
	public final String getReferenceName() {
		return super.getReferenceName();
	}
	
	/**
	 * Returns property <code>displayName</code> from Managed Object.
	 * 	
	 * @return The name of policy.
	 */
	@Override
	@XmlTransient
	public String getDisplayName() {
		return super.getDisplayName();
	}
	
	@Override
	public final Map<String, String> getDisplayParameterMap() {
		Map<String, String> parameters = super.getDisplayParameterMap();
		parameters.put(ResourceBundleWrapper.LOGGING.getString( 
					"REGEXFILTER_POLICY_ALLOW"), LogUtils.yesNo(!this.isDeny())); //$NON-NLS-1$

		// Match and replacement labels are numbered separately from 0, and they must differ
		// because the map keys on the label. For example, regexes a, b (with a replacement) and c
		// are labeled match 0, replacement 0 and match 1.
		int matchCount = 0;
		int replacementCount = 0;
		
		// Only regexes in the ordered array are listed, so a replacement stored only through
		// setRegexPairs is not shown.
		for (String regex : this.getRegexStrings()) {
			String replacement = this.getRegexReplacement(regex);
			String label;
			String value;
			
			if (replacement == null) {
				label = ResourceBundleWrapper.LOGGING.getString(
						"REGEXFILTER_POLICY_REGEX_MATCH", //$NON-NLS-1$
						new String[] { Integer.toString(matchCount++) });
				
				value = ResourceBundleWrapper.LOGGING.getString(
						"REGEXFILTER_POLICY_REGEX_MATCH_VALUE", //$NON-NLS-1$
						new String[] { regex });
			} else {
				label = ResourceBundleWrapper.LOGGING.getString(
						"REGEXFILTER_POLICY_REGEX_REPLACEMENT", //$NON-NLS-1$
						new String[] { Integer.toString(replacementCount++) });
				
				value = ResourceBundleWrapper.LOGGING.getString(
						"REGEXFILTER_POLICY_REGEX_REPLACEMENT_VALUE", //$NON-NLS-1$
						new String[] { regex, replacement });
			}
			
			parameters.put(label, value);
		}

		return parameters;
	}

	@Override
	public final RegexFilterPolicy clone() {
		RegexFilterPolicy clonedPolicy = (RegexFilterPolicy) super.clone();

		// Maps and arrays are copied so that edits to the clone do not reach this policy; the
		// compiled Pattern objects are immutable and are shared.
		clonedPolicy._regexReplacementMap = new HashMap<String, String>();
		clonedPolicy._regexReplacementMap.putAll(_regexReplacementMap);

		clonedPolicy._regexPatternMap = new HashMap<String, Pattern>();
		clonedPolicy._regexPatternMap.putAll(_regexPatternMap);

		clonedPolicy._orderedRegexArray = (String[]) _orderedRegexArray.clone();

		clonedPolicy._optimizedRegex = (String[]) _optimizedRegex.clone();

		return clonedPolicy;
	}

}
