/*
 * Runs regex filter policies against parts of the processed message and collects each noteworthy
 * result into one set. execute splits header filters into body-wide types, handled by
 * matchOptimized, and other types, handled by matchHeader. It then runs each XPath element rule
 * through matchElement. A result is kept when its match state equals the policy's deny flag: a
 * deny policy that matched, or an allow policy that did not. Replaced header and element values
 * are written back into the message. When IDP use is on, the whole set is finally recorded as one
 * pattern-match or no-match event.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.filter.RegexFilterPolicyMatcher;
import com.ralreza.server.filter.RegexFilterResult;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.MatchProcessingException;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

@TaskLink(url=Match.LINK_URL)
@ObjectType(displayKey="TL_TYPE")
@TaskIcon(file="tasks/match.png")
public final class Match extends AbstractTask
{
	/**
	 * Format template for the task link; the two %s take the task list reference name and the
	 * task's index.
	 */
	public static final String			LINK_URL	= "/showTaskMatch.do" +
														"?taskListReferenceName=%s" +
														"&index=%s";
	private static final TypedLogger	logger		= LoggingManager.getInstance().getSystemLogger();

	private List<String>				_policyNames;
	private List<MatchHeaderFilter>		_headerFilters;
	private List<MatchElement>			_matchElements;
	/**
	 * Starts true, so results are reported to the IdpManager unless this is switched off.
	 */
	private boolean						_useIdp		= true;


	public Match()
	{
		_policyNames = new ArrayList<String>();
		this.setHeaderFilters(new ArrayList<MatchHeaderFilter>());
		this.setMatchElements(new ArrayList<MatchElement>());
	}


	public boolean isUseIdp()
	{
		return _useIdp;
	}


	public void setUseIdp(boolean useIdp)
	{
		this._useIdp = useIdp;
	}


	@DependsOn(type=RegexFilterPolicy.class)
	public List<String> getPolicyNames()
	{
		return _policyNames;
	}


	public void setPolicyNames(List<String> policyNames)
	{
		this._policyNames = policyNames;
	}


	@DependsOn(expand=true)
	public List<MatchHeaderFilter> getHeaderFilters()
	{
		return _headerFilters;
	}


	/**
	 * Stores the given list itself, unlike setMatchElements, which copies it.
	 */
	public void setHeaderFilters(List<MatchHeaderFilter> headerFilters)
	{
		this._headerFilters = headerFilters;
	}


	@DependsOn(expand=true)
	public List<MatchElement> getMatchElements()
	{
		return _matchElements;
	}


	/**
	 * Copies into a new ArrayList, so later changes to the caller's list do not show here; a null
	 * list makes the ArrayList constructor throw.
	 */
	public void setMatchElements(List<MatchElement> matchElements)
	{
		this._matchElements = new ArrayList<MatchElement>(matchElements);
	}


	public void addMatchElement(MatchElement matchElement)
	{
		_matchElements.add(matchElement);
	}


	/**
	 * Adds a yes/no IDP entry and two section headings with empty values. It then adds each
	 * filter's and each element's entries, numbered with a "1. ", "2. " prefix in list order.
	 */
	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		Map<String, String> displayParameterMap = super.getDisplayParameterMap();

		displayParameterMap.put(
			ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_IDP"),
			LogUtils.yesNo(this.isUseIdp()));

		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_HEADER_FILTERS"), "");

		for (int i = 0; i < _headerFilters.size(); ++i)
		{
			MatchHeaderFilter headerFilter = _headerFilters.get(i);
			String prefix = ((i + 1) + ". ");
			displayParameterMap.putAll(headerFilter.getDisplayParameterMap(prefix));
		}

		displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_ELEMENTS"), "");

		for (int i = 0; i < _matchElements.size(); ++i)
		{
			MatchElement matchElement = _matchElements.get(i);
			String prefix = ((i + 1) + ". ");
			displayParameterMap.putAll(matchElement.getDisplayParameterMap(prefix));
		}

		return displayParameterMap;
	}


	@Override
	public void execute(DataFunnel dataFunnel, ProcessState processState) throws ProcessException,
																					ConstraintException
	{
		IdpManager idpManager = IdpManager.getInstance();
		Set<RegexFilterResult> matches = new HashSet<RegexFilterResult>();

		List<MatchHeaderFilter> optimizedFilters = new ArrayList<MatchHeaderFilter>();
		List<MatchHeaderFilter> nonOptimizedFilters = new ArrayList<MatchHeaderFilter>();

		// Disabled filters are sorted too; the optimized ones are checked with isEnabled inside
		// matchOptimized, and the others in the loop below.
		for (MatchHeaderFilter headerFilter : _headerFilters)
		{
			if (Match.isOptimized(headerFilter))
			{
				optimizedFilters.add(headerFilter);
			}
			else
			{
				nonOptimizedFilters.add(headerFilter);
			}
		}

		// Optimized sequential matching
		Match.matchOptimized(optimizedFilters, dataFunnel, processState, matches);

		// Non-optimized header matching
		for (MatchHeaderFilter headerFilter : nonOptimizedFilters)
		{
			if (headerFilter.isEnabled())
			{
				Match.matchHeader(headerFilter, dataFunnel, processState, matches);
			}
		}

		// Element matching
		for (MatchElement matchElement : _matchElements)
		{
			Match.matchElement(matchElement, dataFunnel, processState, matches);
		}

		if (this.isUseIdp())
		{
			try
			{
				// With no results, EVT_NO_PATTERN_MATCH is recorded with an empty value.
				if (matches.isEmpty())
				{
					int eventId = IdpCriterion.EVT_NO_PATTERN_MATCH.getId();
					idpManager.recordNamedValue(eventId, "", "", processState);
				}
				else
				{
					// Puts a space before each result and a comma between results, so results A
					// and B give " A, B"; their order follows HashSet iteration.
					StringBuilder sb = new StringBuilder();

					for (RegexFilterResult regexFilterResult : matches)
					{
						if (sb.length() > 0)
						{
							sb.append(",");
						}

						sb.append(" ").append(regexFilterResult);
					}

					int eventId = IdpCriterion.EVT_PATTERN_MATCH.getId();
					idpManager.recordNamedValue(eventId, sb.toString(), "", processState);
				}
			}
			catch (LowMemoryException e)
			{
				// A LowMemoryException raised while recording is rethrown as a ProcessException.
				throw new ProcessException(e);
			}
		}
	}


	/**
	 * True for the DOCUMENT, ELEMENTS, QUERY, ATTACHMENTS and ATTACHMENT_ELEMENTS types; every
	 * other type goes through matchHeader with a looked-up value.
	 */
	private static boolean isOptimized(MatchHeaderFilter headerFilter)
	{
		ValueType filterType = headerFilter.getFilterType();
		return (filterType == ValueType.DOCUMENT) ||
			(filterType == ValueType.ELEMENTS) ||
			(filterType == ValueType.QUERY) ||
			(filterType == ValueType.ATTACHMENTS) ||
			(filterType == ValueType.ATTACHMENT_ELEMENTS);
	}


	/**
	 * Works in two passes. First, the enabled deny policies without replacements are merged per
	 * filter type, and each merged policy is run until one reports a match. Second, each enabled
	 * filter is run on its own, except that deny policies without replacements are skipped when no
	 * merged run reported a match.
	 */
	private static void matchOptimized(List<MatchHeaderFilter> optimizedFilters, DataFunnel dataFunnel,
										ProcessState processState, Set<RegexFilterResult> matches)
															throws ProcessException
	{
		Map<String, RegexFilterPolicy> typePolicies = new HashMap<String, RegexFilterPolicy>();
		FilterManager fm = FilterManager.getInstance();

		// Merge the deny policies without replacements by type
		boolean denyMatches = false;
		for (MatchHeaderFilter headerFilter : optimizedFilters)
		{
			if (headerFilter.isEnabled())
			{
				Match.mergePolicies(typePolicies, headerFilter);
			}
		}

		// Try Deny policies first to speed up
		for (String typeStr : typePolicies.keySet())
		{
			// HashMap key order is unspecified; once any type's merged policy hits, checkAndMatch
			// skips the remaining types.
			denyMatches = checkAndMatch(denyMatches, processState, dataFunnel,
				typePolicies.get(typeStr), ValueType.valueOf(typeStr));
		}

		for (MatchHeaderFilter headerFilter : optimizedFilters)
		{
			if (headerFilter.isEnabled())
			{
				ValueType filterType = headerFilter.getFilterType();
				// We can optimize here by only checking ones in which we didn't already compile
				// the optimized form for
				RegexFilterPolicy policy = fm.getRegexFilterPolicy(headerFilter.getPolicyName());
				boolean denyPolicy = policy.isDeny();

				// Runs the filter alone when a merged run has hit, when the policy has
				// replacements, or when it is an allow policy.
				if (denyMatches || policy.hasReplacements() || !denyPolicy)
				{
					RegexFilterResult result = Match.match(processState, dataFunnel, policy,
						filterType);

					// A match is noteworthy only if the policy deny/allow loosely matches the
					// result's match/unmatch
					if (result.isMatchFound() == denyPolicy)
					{
						matches.add(result);
					}
				}
			}
		}
	}


	/**
	 * Only deny policies without replacements are merged, keyed by the type's enum name, which
	 * matchOptimized turns back into a ValueType with valueOf.
	 */
	private static void mergePolicies(Map<String, RegexFilterPolicy> typePolicies,
										MatchHeaderFilter headerFilter)
	{
		String type = headerFilter.getFilterType().name();
		String policyName = headerFilter.getPolicyName();
		RegexFilterPolicy policy = FilterManager.getInstance().getRegexFilterPolicy(policyName);

		if (!policy.hasReplacements() && policy.isDeny())
		{
			RegexFilterPolicy policyByType = typePolicies.get(type);
			if (policyByType == null)
			{
				policyByType = new RegexFilterPolicy();
				typePolicies.put(type, policyByType);
			}

			// Each new policy's regexes go ahead of those merged earlier: filters A then B of one
			// type give B's regexes followed by A's.
			policyByType.setOrderedRegexArray(ArrayUtils.concat(
				policy.getOrderedRegexArray(), policyByType.getOrderedRegexArray()));
		}
	}


	/**
	 * Returns true as soon as a merged policy reports a match. Skips the run when a hit
	 * is already known or the policy has no optimized regexes.
	 */
	private static boolean checkAndMatch(final boolean denyMatches,
											final ProcessState processState,
											final DataFunnel dataFunnel, final RegexFilterPolicy policy,
											final ValueType valueType) throws ProcessException
	{
		boolean denyMatchesNew = denyMatches;

		if (!denyMatchesNew)
		{
			if (policy.getOptimizedRegexp().length > 0)
			{
				RegexFilterResult result = Match.match(processState, dataFunnel, policy, valueType);

				// If we have been detected, then recheck others
				if (result.isMatchFound())
				{
					denyMatchesNew = true;
				}
			}
		}

		return denyMatchesNew;
	}


	private static RegexFilterResult match(ProcessState processState, DataFunnel dataFunnel,
											RegexFilterPolicy policy, ValueType filterType)
															throws ProcessException
	{
		try
		{
			RegexFilterResult result;
			// ELEMENTS is matched as bytes, and ATTACHMENTS and ATTACHMENT_ELEMENTS both use
			// matchFunnel, with false and true; any other type gets an empty result.
			switch (filterType)
			{
				case DOCUMENT:
					result = RegexFilterPolicyMatcher.matchDocument(processState, dataFunnel, policy);
					break;

				case ELEMENTS:
					result = RegexFilterPolicyMatcher.matchBytes(processState, dataFunnel, policy);
					break;

				case QUERY:
					result = RegexFilterPolicyMatcher.matchHttpRequestParameters(processState, policy);
					break;

				case ATTACHMENTS:
					result = RegexFilterPolicyMatcher.matchFunnel(false, processState, dataFunnel,
						policy);
					break;

				case ATTACHMENT_ELEMENTS:
					result = RegexFilterPolicyMatcher.matchFunnel(true, processState, dataFunnel,
						policy);
					break;

				default:
					result = new RegexFilterResult();
					break;
			}

			// Unlike matchHeader, the name recorded here is the policy's display name, and the
			// header is the type's text.
			result.setName(policy.getDisplayName());
			result.setHeader(filterType.toString());
			return result;
		}
		catch (MatchProcessingException e)
		{
			Throwable cause = e.getCause();
			String attachmentFullName = e.getAttachmentFullName();
			// Splits at the first slash: "doc/part.txt" logs "doc" and "/part.txt" with the slash
			// kept, while a name without a slash is logged whole with an empty part name.
			int pos = attachmentFullName.indexOf("/");
			boolean partExists = (pos > -1);
			String attachmentPart = partExists ? attachmentFullName.substring(0, pos)
				: attachmentFullName;
			String partName = partExists ? attachmentFullName.substring(pos) : "";

			Match.logger.warning(
				"REGEXFILTER_MATCHER_ERROR_MATCHING_ATTACHMENT",
				new String[] {
					attachmentPart, partName, cause.getMessage() });

			throw new ProcessException(e);
		}
		catch (Exception e)
		{
			throw new ProcessException(e);
		}
	}


	/**
	 * Looks up the value for the filter's type and name, then runs the policy on it. A missing
	 * required value is recorded as a result flagged as required, without running the policy. A
	 * missing optional value records nothing.
	 */
	private static void matchHeader(MatchHeaderFilter headerFilter, DataFunnel dataFunnel,
									ProcessState processState, Set<RegexFilterResult> matches)
															throws ProcessException
	{
		RegexFilterResult result;
		ValueType filterType = headerFilter.getFilterType();
		String headerName = headerFilter.getHeaderName();
		String headerValue = Identify.getValueOrNull(filterType, headerName, dataFunnel,
			processState);

		// Retrieve the appropriate policy
		String policyName = headerFilter.getPolicyName();
		RegexFilterPolicy policy = FilterManager.getInstance().getRegexFilterPolicy(policyName);
		boolean required = headerFilter.isRequired();

		// If the value doesn't exist but is required
		result = new RegexFilterResult();
		if (required && (headerValue == null))
		{
			result.setName(policyName);
			result.setRequired(true);
			result.setHeader(filterType.toString());
			// The header's name, not its value, goes into the result's header value field, here
			// and in the match branch below.
			result.setHeaderValue(headerName);
			matches.add(result);
		}
		else if (headerValue != null)
		{
			result.setMatched(headerValue);
			RegexFilterPolicyMatcher.applyRegexMatch(policy, result);

			// The result is kept only when its match state equals the deny flag; the replacement
			// below happens either way.
			if (result.isMatchFound() == policy.isDeny())
			{
				result.setName(policyName);
				result.setHeader(filterType.toString());
				result.setHeaderValue(headerName);
				matches.add(result);
			}

			/**
			 * Replace the header/query param with newly subbed value as well
			 */
			if (result.isReplaced())
			{
				// Writes back result.getMatched(), the value after substitution; the log text is
				// passed as a supplier rather than as a built string.
				ProtocolHeaderMapper.setValue(() -> ProtocolHeaderMapper.getLogString(filterType, headerName),
					filterType, headerName, result.getMatched(),
					dataFunnel, processState);
			}
		}
	}


	/**
	 * Does nothing when no XPath is set. Otherwise it parses the funnel's document and runs the
	 * policy on the text of each selected node. Replaced text is written back into the nodes.
	 */
	private static void matchElement(MatchElement matchElement, DataFunnel dataFunnel,
										ProcessState processState, Set<RegexFilterResult> matches)
															throws ProcessException
	{
		XPath xpath = matchElement.getXPath();
		boolean replace = false;
		String policyName = matchElement.getPolicyName();
		RegexFilterPolicy policy = FilterManager.getInstance().getRegexFilterPolicy(policyName);

		if (xpath != null)
		{
			try
			{
				org.w3c.dom.Document doc = dataFunnel.parseDocument(processState);
				List<Node> nodes = XmlUtils.selectNodes(doc, xpath.getXPath(),
					xpath.getNamespaces());
				for (Node node : nodes)
				{
					// Get the value from the node, and check that it matches the policy
					String value = XmlUtils.getNodeText(node);

					// Nodes with empty text are neither matched nor reported.
					if (!StringUtils.isEmpty(value))
					{
						RegexFilterResult result = new RegexFilterResult();
						result.setMatched(value);
						RegexFilterPolicyMatcher.applyRegexMatch(policy, result);

						if (result.isMatchFound() == policy.isDeny())
						{
							// Results are labelled with the localized element heading and the
							// node's name.
							result.setName(policyName);
							result.setHeader(ResourceBundleWrapper.LOGGING.getString("REGEXFILTER_ELEMENT"));
							result.setHeaderValue(node.getNodeName());
							matches.add(result);
						}

						if (result.isReplaced())
						{
							replace = true;
							// Set the replaced value in the node
							XmlUtils.setNodeText(node, result.getMatched());
						}
					}
				}

				// Reset the document if any results changed
				if (replace)
				{
					// The document is handed back only when at least one node changed, so an
					// unchanged document is not set again.
					dataFunnel.setDocument(doc);
				}
			}
			catch (Exception e)
			{
				// Any failure here, including one from parsing, becomes a ProcessException.
				throw new ProcessException(e);
			}
		}
	}


	@Override
	public String getTaskName()
	{
		return ResourceBundleWrapper.LOGGING.getString("TL_TASK_MATCH");
	}


	/**
	 * Returns false; element matching works on the whole parsed document.
	 */
	@Override
	public boolean supportsStreaming()
	{
		return false;
	}


	/**
	 * Policy names and match elements are copied into new lists, but the element objects are
	 * shared with the original; header filters are cloned one by one.
	 */
	@Override
	public Match clone()
	{
		Match clone = (Match) super.clone();

		if (_policyNames != null)
		{
			clone._policyNames = new ArrayList<String>(_policyNames);
		}

		if (_headerFilters != null)
		{
			clone._headerFilters = new ArrayList<MatchHeaderFilter>(_headerFilters.size());
			for (MatchHeaderFilter headerFilter : _headerFilters)
			{
				clone._headerFilters.add(headerFilter.clone());
			}
		}

		if (_matchElements != null)
		{
			clone._matchElements = new ArrayList<MatchElement>(_matchElements);
		}

		return clone;
	}
}
