package com.ralreza.server.filter;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.management.ManagedBy;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Filter Manager is a factory and repository for RegexFilterPolicy
 * instances. It also creates the default filter policies.
 */
@ManagedBy(RegexFilterPolicy.class)
@ManagedOperation(enabled = false)
public final class FilterManager extends ManagerBase {
	/**
	 * The type name of RegexFilterPolicy managed objects.
	 */
	private static final String REGEX_FILTER_TYPE = "RegexFilter"; //$NON-NLS-1$

	/**
	 * The directory names of the managed object types handled by this manager.
	 */
	private static final String[] REGEX_FILTER_TYPES = new String[] { REGEX_FILTER_TYPE };

	/**
	 * A regular expression that can be used to filter out important characters
	 * in the input that certain rules are interested in.
	 */
	private static final String SQL_METACHARACTERS_SIMPLE_PATTERN = "(%27)|(\\')|(\\-\\-)|(%23)|(#)"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect basic SQL patterns in the
	 * input.
	 */
	private static final String SQL_METACHARACTERS_PATTERN = "((%3D|=|>|%3E|<|%3C|!)(=|(%3D))?)[^\n]*(%27|\\'|\"|%22|\\-\\-|%3B|;)"; //$NON-NLS-1$

	/**
	 * A series of regular expressions that can be used to detect SQL key words
	 * in the input.
	 */
	private static final String SQL_KEYWORDS_PATTERN = "(?i)((\\bInsert\\b)|(\\bNot\\b)|(\\bAnd\\b)|(\\bOr\\b)|(\\bUnion\\b)|(\\bUpdate\\b)|(\\bHaving\\b)|(\\bOrder\\s*By\\b)|(\\bGroup\\sBy\\b)|(\\bAsc\\b)|(\\bDesc\\b)|(\\bAs\\b)|(\\bSelect\\b)|(\\bDelete\\b)|(\\bDistinct\\b)|(\\bHaving\\b)|(\\bTruncate\\b)|(\\bReplace\\b)|(\\bHandler\\b)|(\\bLike\\b)|(\\bProcedure\\b)|(\\bLimit\\b)|(\\bDrop\\b)|(\\bDual\\b)|(\\bCreate\\b)|(\\bAlter\\b)|(\\bAll\\b)|(\\bAny\\b)|(\\bBetween\\b)|(\\bExists\\b)|(\\bIn\\b)|(\\bSome\\b)|(\\bWhere\\b)|(\\bOn\\b)|(\\bJoin\\b)|(\\bSet\\b)|(\\bRevoke\\b)|(\\bBegin\\b)|(\\bCommit\\b))"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect SQL tautologies like
	 * "OR x=x" and "union select" constructs.
	 */
	private static final String SQL_INJECTION_PATTERN = "(?i)(OR|AND) (.*)=\\2|\\sunion select"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to filter out common characters
	 * seen in SQL injections.
	 */
	private static final String SQL_BAD_CHARACTERS_PATTERN = "[\\<>\"'%;)(&+]"; //$NON-NLS-1$

	/**
	 * An regular expression that can be used to detect Microsoft SQL Server
	 * injection.
	 */
	private static final String MS_SQL_INJECTION_PATTERN = "exec(\\s|\\+)+(s|x)p\\w+"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect stack trace lines.
	 */
	private static final String JAVA_STACK_TRACE_LINE_PATTERN = "\\s+at\\s([a-zA-Z0-9]+\\.)+[a-zA-Z0-9]+(\\(.+)*"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect qualified exception and
	 * error class names.
	 */
	private static final String JAVA_EXCEPTION_NAME_PATTERN = "([a-zA-Z0-9]+\\.)+[a-zA-Z0-9]*((Exception)|(Error))"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect credit card patterns.
	 */
	public static final String CREDIT_CARD_NUMBER_PATTERN = "\\d{4}(-| )?\\d{4}(-| )?\\d{4}(-| )?\\d{4}"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect Social Security Number
	 * patterns.
	 */
	private static final String SOCIAL_SECURITY_NUMBER_PATTERN = "\\d{3}(-| )?\\d{2}(-| )?\\d{4}"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect phone number patterns.
	 */
	private static final String PHONE_NUMBER_PATTERN = "(\\(?\\d{3}\\)?)?(-| )?\\d{3}(-| )?\\d{4}"; //$NON-NLS-1$

	/**
	 * An regular expression that can be used to detect Oracle SQL buffer
	 * overflow attempts.
	 */
	private static final String SQL_ORACLE_BUFFER_OVERFLOW_PATTERN = "(?i)(tz_offset|to_timestamp_tz|bfilename)"; //$NON-NLS-1$

	/**
	 * A regular expression that can be used to detect basic Cross-Site Scripting
	 * attempts.
	 */
	private static final String CSS_SIMPLE_PATTERN = "(?i)((\\%3C)|<)[^\\n]+((\\%3E)|>)";
    
    /**
     * A regular expression that can be used to detect basic Cross-Site Scripting
     * attacks to insert an image.
     */
    private static final String CSS_IMAGE_SRC_PATTERN = "(?i)((\\%3C)|<)((\\%69)|i|(\\%49))((\\%6D)|m|(\\%4D))((\\%67)|g|(\\%47))[^\\n]+((\\%3E)|>)";

    /**
     * A regular expression that can be used to detect basic Cross-Site Scripting
     * attacks.
     */
    private static final String CSS_ATTACKS_PATTERN = "(?i)((\\%3C)|<)[^\\n]+((\\%3E)|>)";
	
	/**
	 * A matrix of default policy name, regular expression pairs.
	 */
	static final String[][] DEFAULT_FILTER_RULES = { 
		/* SQL injection: */
		{ "SQL_Metacharacters_Simple", SQL_METACHARACTERS_SIMPLE_PATTERN }, //$NON-NLS-1$
		{ "SQL_Metacharacters", SQL_METACHARACTERS_PATTERN }, //$NON-NLS-1$
		{ "SQL_Injection", SQL_INJECTION_PATTERN }, //$NON-NLS-1$
		{ "MS_SQL_Injection", MS_SQL_INJECTION_PATTERN }, //$NON-NLS-1$
		{ "SQL_Keywords", SQL_KEYWORDS_PATTERN }, //$NON-NLS-1$
		{ "SQL_Bad_Characters", SQL_BAD_CHARACTERS_PATTERN }, //$NON-NLS-1$
		{ "SQL_Oracle_Buffer_Overflow", SQL_ORACLE_BUFFER_OVERFLOW_PATTERN }, //$NON-NLS-1$
		/* Sensitive data: */
		{ "Phone_Number", PHONE_NUMBER_PATTERN }, //$NON-NLS-1$
		{ "Social_Security_Number", SOCIAL_SECURITY_NUMBER_PATTERN }, //$NON-NLS-1$
		{ "Credit_Card_Number", CREDIT_CARD_NUMBER_PATTERN }, //$NON-NLS-1$
		/* Exception names and stack traces */
		{ "Java_Exception_Name", JAVA_EXCEPTION_NAME_PATTERN }, //$NON-NLS-1$
		{ "Java_Stack_Trace_Line", JAVA_STACK_TRACE_LINE_PATTERN }, //$NON-NLS-1$
		/* CSS attacks: */
		{ "CSS_Simple", CSS_SIMPLE_PATTERN }, //$NON-NLS-1$ 
        { "CSS_Image_Src", CSS_IMAGE_SRC_PATTERN }, //$NON-NLS-1$ 
	    { "CSS_Attacks", CSS_ATTACKS_PATTERN } }; //$NON-NLS-1$ 

	/**
	 * The Singleton instance of the FilterManager. The Singleton pattern
	 * ensures that there is only one in the system.
	 */
	private static FilterManager INSTANCE;

	/**
	 * Creates the new FilterManager.
	 */
	private FilterManager() {
		super("PSC_FILTER_MANAGER_NAME", 4); //$NON-NLS-1$
	}

	/**
	 * Returns a singleton instance of the FilterManager. The Singleton pattern
	 * ensures that there is only one in the system.
	 * 
	 * @return The FilterManager singleton.
	 */
	@ManagedOperation
	public static final synchronized FilterManager getInstance() {
		// The synchronized method guarantees that concurrent first calls create only one instance.
		if (FilterManager.INSTANCE == null) {
			FilterManager.INSTANCE = new FilterManager();
		}

		return FilterManager.INSTANCE;
	}

	/**
	 * Adds the given RegexFilterPolicy to the FilterManager.
	 * 
	 * @param policy
	 *            The policy to add.
	 * @throws ManagerException
	 *             If the policy cannot be added.
	 */
	@ManagedOperation
	public final void addRegexFilterPolicy(RegexFilterPolicy policy)
			throws ManagerException {
		this.addObject(REGEX_FILTER_TYPE, policy);
	}

	/**
	 * Modifies the policy.
	 * 
	 * @param policy
	 *            The modified policy to store.
	 * @throws ManagerException
	 *             If the policy cannot be modified.
	 */
	@ManagedOperation
	public final void modifyRegexFilterPolicy(RegexFilterPolicy policy)
			throws ManagerException {
		this.modifyObject(REGEX_FILTER_TYPE, policy);
	}

	/**
	 * Deletes the policy with the given name.
	 * 
	 * @param name
	 *            The name of the policy to delete.
	 * @throws ManagerException
	 *             If the policy cannot be removed.
	 * @throws DependencyException
	 *             If other objects depend on the policy.
	 */
	@ManagedOperation
	public final void removeRegexFilterPolicy(String name)
			throws ManagerException, DependencyException {
		this.removeObject(REGEX_FILTER_TYPE, name);
	}

	/**
	 * Gets the policy with the given name.
	 * 
	 * @param name
	 *            The name of the policy to retrieve.
	 * @return The policy with the given name.
	 */
	@ManagedOperation
	public final RegexFilterPolicy getRegexFilterPolicy(String name) {
		// Callers such as applyDefaultPolicies treat a null result as "no policy of this name".
		return (RegexFilterPolicy) this.getObject(REGEX_FILTER_TYPE, name); 
	}

	/**
	 * Returns an list of the policies in the FilterManager.
	 * 
	 * @return An list of all of the policies that have been added to the
	 *         FilterManager.
	 */
	@ManagedOperation
	public final RegexFilterPolicy[] getRegexFilterPolicies() {
		// The empty array only supplies the element type of the returned array.
		return this.listObjects(REGEX_FILTER_TYPE, false, new RegexFilterPolicy[0]);
	}

	/**
	 * Returns a list of names of policies in the FilterManager.
	 * 
	 * @return A list of all of the names of the policies that are in the
	 *         FilterManager.
	 */
	public final String[] getRegexFilterPolicyNames() {
		return this.listNames(REGEX_FILTER_TYPE, false);
	}
	
	/**
	 * Returns the directory names handled by this manager.
	 * @return Returns the directory names.
	 */
	@Override
	protected final String[] getDirectoryNames() {
		// Returns a copy so that callers cannot alter the shared static array.
		return (String[]) FilterManager.REGEX_FILTER_TYPES.clone();
	}

	@Override
	protected final void onDirectoryLoading(String directory) {
		// nothing to do
	}

	@SuppressWarnings("nls")
	@Override
	protected final void onObjectsLoaded(String directory,
			ManagedObject[] objects) {
		// Defaults are applied only after the RegexFilter directory has loaded, and with reset
		// false, so loaded policies take precedence over defaults of the same name.
		if (FilterManager.REGEX_FILTER_TYPE.equals(directory)) {
			auditLogger.info(
			"REGEXFILTER_POLICY_DEFAULT_LOAD");
			this.loadDefaultPolicies(false);
		} 
	}

	@Override
	protected final synchronized void onReset() {
		// nothing to do
	}

	@Override
	public final Set<ConfigurationParameter<?>> getDependencies() {
		// LinkedHashSet keeps the dependencies in insertion order.
		Set<ConfigurationParameter<?>> set = new LinkedHashSet<ConfigurationParameter<?>>();
		set.add(new ConfigurationParameter<RegexFilterPolicy>(
				RegexFilterPolicy.class, new RegexFilterPolicyRegistry()));
		return set;
	}
	
	/**
	 * Loads/reloads the default policies. If a matching policy cannot be found,
	 * the default policy is created and added to the manager.
	 */
	public final synchronized void loadDefaultPolicies(boolean resetPolicies) {
		// Synchronized so that concurrent reloads do not interleave their checks and writes for
		// the same policy name.
		this.applyDefaultPolicies(resetPolicies);
	}
	
	/**
	 * If reset is false, will apply the default policies, but only in the
	 * cases where no policy with that name already exists. If reset is true,
	 * the default policies will be applied, overwriting any that exist.
	 * 
	 * @param reset If true, any existing matching policies will be overwritten
	 * with the default policies.
	 */
	private void applyDefaultPolicies(boolean reset) {
		// isNewPolicy false means the rebuilt policy is added as a new object, and true means it
		// overwrites the stored one; it is set only inside the rebuild block, in step with reset.
		Boolean isNewPolicy = true;
		String adminDomain = null;
		
		// Defaults are created in the order of DEFAULT_FILTER_RULES; each row is a name followed
		// by its regular expression.
		for (String[] ruleSpec : FilterManager.DEFAULT_FILTER_RULES) {
			String policyName = ruleSpec[0];
			String regex = ruleSpec[1];
			RegexFilterPolicy policy = this.getRegexFilterPolicy(policyName);
			
			if (reset) {
				// Read the admin domain of the stored policy before it is replaced, so that a
				// reset default keeps the domain it was assigned to.
				adminDomain = policy == null ? null : policy.getAdminDomain();
			}
			
			// Without reset, an existing policy of the same name is left untouched, so user edits
			// to a default survive a reload.
			if (policy == null || reset) {
				try {
					policy = new RegexFilterPolicy();
					policy.setReferenceName(policyName);
					policy.setDisplayName(policyName);
					// Every default policy filters element text content.
					policy.setMode(RegexFilterPolicy.MODE_TEXT_NODE);
					// Without reset this is always false, so the freshly built policy is added
					// rather than modified.
					isNewPolicy = reset ? true : false;
					// Flags the policy as one of the built-in defaults.
					policy.setSystemDefault(true);
				} catch (ValidationException ve) {
					systemLog.error("REGEXFILTER_POLICY_BAD_NAME", policyName); //$NON-NLS-1$
				}
				try {
					// A null replacement makes this a match-only regex; the call also appends it
					// to the policy's ordered list.
					policy.setRegexReplacement(regex, null);
				} catch (ValidationException ve) {
					systemLog.error(
							"REGEXFILTER_POLICY_BAD_PATTERN", regex); //$NON-NLS-1$
				}

				try {
					if (isNewPolicy == false) {
						this.addRegexFilterPolicy(policy);
					} else if (reset) {
						// Put the captured admin domain back before storing; it is null when no
						// policy of this name existed.
						policy.setAdminDomain(adminDomain);
						this.modifyRegexFilterPolicy(policy);
					} 
				} catch (Exception ex) {
					systemLog.error(
							"REGEXFILTER_POLICY_LOAD_ERR", ex); //$NON-NLS-1$
				}
			}
		}
	}
}
