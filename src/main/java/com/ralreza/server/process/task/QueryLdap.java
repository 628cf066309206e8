/*
 * A task that searches a directory and writes what it finds into process attributes. execute
 * resolves the named LdapPolicy and builds SearchControls from the policy's scope and the
 * requested attributes. It fills {0} in the filter from a process attribute, then borrows a
 * context from a new LdapContextPool to run the search. Values are gathered per attribute id
 * across all entries. They are written to the state only after the search has finished and the
 * context has been released.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.auth.ldap.LdapContextPool;
import com.ralreza.auth.ldap.LdapManager;
import com.ralreza.auth.ldap.LdapPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Processing task that searches the directory of an LDAP policy and sets the attributes of the
 * entries found as process attributes: one value as a string, several as a string array.
 * <p>
 * The search starts at the context of the policy, with its search scope. A <code>{0}</code> in the
 * filter is replaced, escaped, by the value of the filter attribute.
 * </p>
 */
@TaskLink(url = QueryLdap.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/queryLdap.png")
public final class QueryLdap extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskQueryLdap.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Has no default, so the name may be null. The display map shows null as "".
	 */
	private String _ldapPolicy;
	private String _filter = "";
	private String _filterAttribute = "";
	private String _attributes = "";

	/**
	 * @return the name of the LDAP policy whose directory is searched
	 */
	@DependsOn(type = LdapPolicy.class)
	public String getLdapPolicy() {
		return _ldapPolicy;
	}

	public void setLdapPolicy(final String ldapPolicy) {
		_ldapPolicy = ldapPolicy;
	}

	/**
	 * @return the LDAP search filter, e.g. <code>(uid={0})</code>
	 */
	public String getFilter() {
		return _filter;
	}

	public void setFilter(final String filter) {
		// Each setter turns null into "", so the getters used by execute never return null.
		_filter = StringUtils.nullToEmpty(filter);
	}

	/**
	 * @return the process attribute whose value replaces <code>{0}</code> in the filter; empty for none
	 */
	public String getFilterAttribute() {
		return _filterAttribute;
	}

	public void setFilterAttribute(final String filterAttribute) {
		_filterAttribute = StringUtils.nullToEmpty(filterAttribute);
	}

	/**
	 * @return the comma-separated LDAP attributes to return; empty for all
	 */
	public String getAttributes() {
		return _attributes;
	}

	public void setAttributes(final String attributes) {
		_attributes = StringUtils.nullToEmpty(attributes);
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_QUERY_LDAP_POLICY"), StringUtils.nullToEmpty(getLdapPolicy())); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_QUERY_LDAP_FILTER"), getFilter()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_QUERY_LDAP_FILTER_ATTRIBUTE"), getFilterAttribute()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_QUERY_LDAP_ATTRIBUTES"), getAttributes()); //$NON-NLS-1$
		return map;
	}

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// A name that does not resolve is a ProcessException that names the policy.
		final LdapPolicy policy = LdapManager.getInstance().getLdapPolicy(getLdapPolicy());
		if (policy == null) {
			throw new ProcessException(LOGGING.getString("TASK_QUERY_LDAP_NO_POLICY", getLdapPolicy())); //$NON-NLS-1$
		}
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(policy.getSearchScope().getScope());
		// An attribute string that is blank after trimming leaves the returning attributes unset.
		// JNDI then returns all attributes.
		if (!getAttributes().trim().isEmpty()) {
			// Splits on commas and the spaces around them, so " cn , mail " becomes [cn, mail].
			controls.setReturningAttributes(getAttributes().trim().split("\\s*,\\s*")); //$NON-NLS-1$
		}
		// With no filter attribute the argument array is empty. Otherwise JNDI replaces {0} with
		// the escaped value of the process attribute.
		final Object[] filterArgs = getFilterAttribute().isEmpty() ? new Object[0]
				: new Object[] { state.getAttributeAsString(getFilterAttribute()) };
		// Values of the same attribute from several entries are gathered into one array.
		final Map<String, List<String>> found = new LinkedHashMap<>();
		try {
			// Each run builds a pool from the policy and borrows one context from it.
			final LdapContextPool pool = new LdapContextPool(policy);
			final DirContext context = pool.getContext();
			try {
				// The empty name searches relative to the context itself, which comes from the
				// policy.
				final NamingEnumeration<SearchResult> results = context.search("", //$NON-NLS-1$
						getFilter(), filterArgs, controls);
				while (results.hasMore()) {
					final NamingEnumeration<? extends Attribute> attributes = results.next().getAttributes().getAll();
					while (attributes.hasMore()) {
						final Attribute attribute = attributes.next();
						// Values are grouped by attribute id across every entry found, in
						// first-seen order.
						final List<String> values = found.computeIfAbsent(attribute.getID(), id -> new ArrayList<>());
						for (int i = 0; i < attribute.size(); i++) {
							final Object value = attribute.get(i);
							// Binary values become Base64 text. All other values use
							// String.valueOf.
							values.add(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value));
						}
					}
				}
			} finally {
				// The finally block returns the context to the pool even if the search or the
				// enumeration throws.
				pool.releaseContext(context);
			}
		} catch (final NamingException e) {
			// A NamingException is wrapped with the filter in its message. Nothing has been
			// written to the state at that point.
			throw new ProcessException(LOGGING.getString("TASK_QUERY_LDAP_FAILED", getFilter()), e); //$NON-NLS-1$
		}
		for (final Map.Entry<String, List<String>> entry : found.entrySet()) {
			final List<String> values = entry.getValue();
			// Exactly one value is set as a String, and any other count as a String[]. For
			// example, mail found on two entries gives String[2].
			state.setAttribute(entry.getKey(), values.size() == 1 ? values.get(0) : values.toArray(new String[0]));
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_QUERY_LDAP"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public QueryLdap clone() {
		return (QueryLdap) super.clone();
	}
}
