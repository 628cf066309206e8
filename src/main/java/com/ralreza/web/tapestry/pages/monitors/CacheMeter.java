package com.ralreza.web.tapestry.pages.monitors;

import com.ralreza.server.gateway.CacheStatistics;
import com.ralreza.server.gateway.CachePolicyService;
import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.server.gateway.ResponseCache;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Localizable;
import com.ralreza.web.tapestry.TapestryUtil;
import com.ralreza.web.tapestry.components.ActionButton;
import com.ralreza.web.tapestry.components.FsSelect;
import com.ralreza.web.tapestry.components.FsTextField;
import com.ralreza.web.tapestry.components.cache.CacheChart;
import com.ralreza.web.tapestry.components.cache.CacheGrid;
import com.ralreza.web.tapestry.internal.LocalizableSelectModel;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tapestry5.ClientElement;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.ioc.Messages;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.json.JSONObject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * Monitor page for the response cache. It has a filterable grid of cached entries, a hit/miss
 * chart and a policy filter. The client script "cacheMeter" reaches the event handlers below
 * through URIs built in afterRender.
 */
public class CacheMeter
{
	/** The "buttonDeleteAll" event name. */
	private static final String BUTTON_DELETE_ALL_EVENT = "buttonDeleteAll";

	/** The "buttonDelete" event name. */
	private static final String BUTTON_DELETE_EVENT = "buttonDelete";

	/** The "buttonFilter" event name. */
	private static final String BUTTON_FILTER_EVENT = "buttonFilter";

	/** The "buttonRefresh" event. */
	private static final String BUTTON_REFRESH_EVENT = "buttonRefresh";

	/** The "buttonDeleteExpired" event. */
	public static final String BUTTON_DELETE_EXPIRED = "buttonDeleteExpired";

	/** The "textFieldSearch" event name. */
	private static final String TEXT_FIELD_SEARCH_EVENT = "textFieldSearch";

	/** The "selectCachePolicy" event name. */
	private static final String SELECT_CACHE_POLICY_EVENT = "selectCachePolicy";

	/** The "unselectCachePolicy" event name. */
	private static final String UNSELECT_CACHE_POLICY_EVENT = "unselectCachePolicy";

	/** The "selectTimeWindow" event name. */
	private static final String SELECT_TIME_WINDOW_EVENT = "selectTimeWindow";

	/** The component resources. */
	@Inject
	private ComponentResources componentResources;

	/** The javascript support. */
	@Environmental
	private JavaScriptSupport javaScriptSupport;

	/** The search input. */
	@Component
	private FsTextField search;

	/** The search term. */
	@Property
	@Persist
	private String searchTerm;

	/** The search results grid. */
	@Component
	private CacheGrid searchResults;

	/** The cache policies input. */
	@Component
	private FsSelect cachePolicies;

	/** The filter button input. */
	@Component
	private ActionButton filter;

	/** The delete all button input. */
	@Component
	private ActionButton deleteAll;

	/** The delete button input. */
	@Component
	private ActionButton deleteSelected;

	/** The refresh button input. */
	@Component
	private ActionButton refresh;

	/** The delete expired button input. */
	@Component
	private ActionButton deleteExpired;

	/** The model used to render the selects. */
	@Property
	@Persist
	private SelectModel model;

	/** The set of selected policy names. */
	@Property
	@Persist
	private Set<String> selectedCachePolicies;

	/** Time interval selection input. */
	@Component
	private FsSelect jqxDropDownList;

	/** The cache chart. */
	@Component(parameters = { "frequencySecs=5" })
	private CacheChart jqxChart;

	/** The model for the time window select. */
	@Property
	private SelectModel chartTimeIntervals;

	/** The selected chart time interval in minutes. */
	@Property
	private Integer chartTimeInterval;

	/** The messages. */
	@Inject
	private Messages messages;

	/**
	 * The onButtonFilter event handler.
	 */
	@OnEvent(value = BUTTON_FILTER_EVENT)
	public void onButtonFilter()
	{
		// The filter criteria were already applied by the search and policy select events, so the
		// grid only needs to reload.
		searchResults.setRefreshGridData(true);
	}

	/**
	 * The onButtonRefresh event handler.
	 */
	@OnEvent(value = BUTTON_REFRESH_EVENT)
	public void onButtonRefresh()
	{
		searchResults.setRefreshGridData(true);
	}

	/**
	 * The onDeleteExpired event handler.
	 */
	@OnEvent(value = BUTTON_DELETE_EXPIRED)
	public void onDeleteExpired()
	{
		// Covers every defined cache policy, not only the ones selected in the filter.
		final ResponseCache cache = ResponseCache.getInstance();
		final GatewayManager manager = GatewayManager.getInstance();
		final String[] names = manager.getCachePolicyNames();
		for (String name : names)
		{
			cache.purgeExpired(manager.getCachePolicy(name));
		}
		searchResults.setRefreshGridData(true);
	}

	/**
	 * The onButtonDeleteAll event handler.
	 */
	@OnEvent(value = BUTTON_DELETE_ALL_EVENT)
	public void onButtonDeleteAll()
	{
		final ResponseCache cache = ResponseCache.getInstance();
		cache.cleanAllPolicies();
		cache.clearAll();
		// cleanAllPolicies and clearAll take no policy, so this empties the cache for all policies
		// regardless of the filter.
		cache.cleanCacheDirectory();
		searchResults.setRefreshGridData(true);
	}

	/**
	 * The onButtonDelete event handler.
	 * 
	 * @param policyNames The comma separated cache policy names to delete.
	 * @param referenceNames The comma separated cache entry keys to delete.
	 */
	@OnEvent(value = BUTTON_DELETE_EVENT)
	public void onButtonDelete(String policyNames, String referenceNames)
	{
		// The two lists are parallel: the i-th policy name goes with the i-th key. For example,
		// "a,b" and "k1,k2" removes k1 from policy a and k2 from policy b.
		final String[] split = policyNames.split(",");
		final String[] refSplit = referenceNames.split(",");
		final ResponseCache cache = ResponseCache.getInstance();
		final GatewayManager manager = GatewayManager.getInstance();
		for (int i = 0; i < refSplit.length; i++)
		{
			final CachePolicy policy = manager.getCachePolicy(split[i]);
			// Unknown policy names are skipped without error.
			if (policy != null)
			{
				cache.removeStaleEntry(policy, refSplit[i]);
			}
		}
		searchResults.setRefreshGridData(true);
	}

	/**
	 * The onTextFieldSearch event handler.
	 * 
	 * @param newSearchTerm The new search term.
	 */
	@OnEvent(value = TEXT_FIELD_SEARCH_EVENT)
	public void onTextFieldSearch(String newSearchTerm)
	{
		searchResults.setSearch(newSearchTerm);
		// Also kept in the persisted field, so the term survives the next request.
		searchTerm = newSearchTerm;
	}

	/**
	 * The onSelectCachePolicy event handler.
	 * 
	 * @param policyName The name of the selected policy.
	 */
	@OnEvent(value = SELECT_CACHE_POLICY_EVENT)
	public void onSelectCachePolicy(String policyName)
	{
		searchResults.addCachePolicy(policyName);
		// Rebuilt from the grid rather than updated from the event argument, so the set always
		// mirrors the grid's own policy list.
		selectedCachePolicies = toCachePolicyNames();
	}

	/**
	 * Gets the names of the cache policies selected for filtering from the search results panel.
	 * 
	 * @return The cache policy names.
	 */
	private Set<String> toCachePolicyNames()
	{
		// Collectors.toSet drops duplicate names and gives no ordering.
		return searchResults.getCachePolicies().stream().map(CachePolicy::getReferenceName).collect(Collectors.toSet());
	}

	/**
	 * The onUnselectCachePolicy event handler.
	 * 
	 * @param policyName The name of the de-selected policy.
	 */
	@OnEvent(value = UNSELECT_CACHE_POLICY_EVENT)
	public void onUnselectCachePolicy(String policyName)
	{
		searchResults.removeCachePolicy(policyName);
		selectedCachePolicies = toCachePolicyNames();
	}

	/**
	 * The onSelectTimeWindow event handler.
	 * 
	 * @param value The time window in minutes.
	 */
	@OnEvent(value = SELECT_TIME_WINDOW_EVENT)
	public void onSelectTimeWindow(int value)
	{
		chartTimeInterval = value;
		jqxChart.setTimeIntervalInMinutes(chartTimeInterval);
	}

	/**
	 * The setupRender lifecycle event.
	 */
	public void setupRender()
	{
		final CachePolicyService policyService = new CachePolicyService();
		final CachePolicy[] policies = policyService.getAll();
		model = new ManagedObjectSelectModel(policies);

		// The grid is seeded only when it has no policies yet, so a user's existing selection
		// survives re-rendering.
		List<CachePolicy> initialSearchResultsPolicies = searchResults.getCachePolicies();
		if (initialSearchResultsPolicies == null || initialSearchResultsPolicies.isEmpty())
		{
			initializeSearchResults(policies);
		}
		final List<Localizable<Integer>> timeUnits = createTimeIntervals();
		chartTimeIntervals = new LocalizableSelectModel<>(timeUnits, false);
		// The interval field is not persisted, so every render starts again at the first entry,
		// one minute.
		chartTimeInterval = timeUnits.get(0).getValue();
	}

	/**
	 * Creates the time interval model objects.
	 * 
	 * @return The list of provided time intervals.
	 */
	private List<Localizable<Integer>> createTimeIntervals()
	{
		// Values are minutes and keys are message keys. For example, the last entry is 24 × 60 =
		// 1440 minutes, one day.
		final List<Localizable<Integer>> timeUnits = new ArrayList<Localizable<Integer>>();
		timeUnits.add(new Localizable<Integer>("cache.meter.minute.one", 1));
		timeUnits.add(new Localizable<Integer>("cache.meter.minutes.five", 5));
		timeUnits.add(new Localizable<Integer>("cache.meter.minutes.ten", 10));
		timeUnits.add(new Localizable<Integer>("cache.meter.minutes.thirty", 30));
		timeUnits.add(new Localizable<Integer>("cache.meter.hour.one", 60));
		timeUnits.add(new Localizable<Integer>("cache.meter.hour.two", 120));
		timeUnits.add(new Localizable<Integer>("cache.meter.hour.six", 360));
		timeUnits.add(new Localizable<Integer>("cache.meter.hour.twelve", 720));
		timeUnits.add(new Localizable<Integer>("cache.meter.day.one", 1440));
		return timeUnits;
	}

	/**
	 * If the session persistent model has not yet been initialized, initialize it now.
	 * 
	 * @param policies - The cache policies defined in the system.
	 */
	private void initializeSearchResults(final CachePolicy[] policies)
	{
		// Set the initial search results to the first policy.
		if (policies.length != 0)
		{
			// The persisted set is null on the first visit in a session.
			if (selectedCachePolicies == null)
			{
				selectedCachePolicies = new HashSet<String>();
			}
			// The first policy in the array is the default filter. With no policies at all,
			// nothing is selected and the search term is left unchanged.
			selectedCachePolicies.add(policies[0].getReferenceName());
			searchResults.addCachePolicy(policies[0]);
			searchTerm = "";
			searchResults.setSearch(searchTerm);
		}
	}

	/**
	 * The afterRender lifecycle event.
	 */
	@AfterRender
	void afterRender()
	{
		CacheStatistics.getInstance().refresh();
		final JSONObject json = new JSONObject();

		// Every button carries the grid's client id so the script can refresh that grid after the
		// event.
		final String searchResultsId = searchResults.getClientId();

		// Click events.
		buildSpecification(json, deleteAll, BUTTON_DELETE_ALL_EVENT, searchResultsId,
				messages.get("cache.meter.delete.all.msg"));
		buildSpecification(json, deleteSelected, BUTTON_DELETE_EVENT, searchResultsId,
				messages.get("cache.meter.delete.msg"));
		buildSpecification(json, filter, BUTTON_FILTER_EVENT, searchResultsId, null);
		buildSpecification(json, refresh, BUTTON_REFRESH_EVENT, searchResultsId, null);
		buildSpecification(json, deleteExpired, BUTTON_DELETE_EXPIRED, searchResultsId, null);

		// Grid events.
		buildSpecification(json, searchResults, null, null, null);
		buildSpecification(json, search, TEXT_FIELD_SEARCH_EVENT, null, null);

		// Dropdown events.
		buildSpecification(json, cachePolicies, SELECT_CACHE_POLICY_EVENT, null, null);
		// This relies on the entry the previous call created for the policy select. The unselect
		// URI is added to that same entry.
		final JSONObject selectSpec = json.getJSONObject(cachePolicies.getClientId());
		final String uri = TapestryUtil.createEventURI(componentResources, UNSELECT_CACHE_POLICY_EVENT);
		selectSpec.put("unselectEventUri", uri);
		buildSpecification(json, jqxDropDownList, SELECT_TIME_WINDOW_EVENT, null, null);

		// All specifications go to the script in one object, grouped per component by
		// TapestryUtil.put.
		javaScriptSupport.require("cacheMeter").invoke("setup").with(json);
	}

	/**
	 * Adds the JSON object representation of the given element to the json object.
	 * 
	 * @param json The JSONObject to add to.
	 * @param clientElement The element to serialized to json.
	 * @param event The event associated with the element.
	 * @param targetName The target element name - typically the clientId of the search results component.
	 * @param confirmationMsg The javascript confirm dialog - If present.
	 */
	private void buildSpecification(JSONObject json, ClientElement clientElement, String event, String targetName,
			String confirmationMsg)
	{
		TapestryUtil.put(json, clientElement, "clientId", clientElement.getClientId());
		// An empty event, target or message leaves that key out. The script then sees it as
		// absent, for example no confirm dialog.
		if (!StringUtils.isEmpty(event))
		{
			final String uri = TapestryUtil.createEventURI(componentResources, event);
			TapestryUtil.put(json, clientElement, "eventUri", uri);
		}
		if (!StringUtils.isEmpty(targetName))
		{
			TapestryUtil.put(json, clientElement, "searchResultsId", targetName);
		}
		if (!StringUtils.isEmpty(confirmationMsg))
		{
			TapestryUtil.put(json, clientElement, "confirmationMessage", confirmationMsg);
		}
	}

	/**
	 * Gets the hits from the cache statistics.
	 * 
	 * @return The global hits.
	 */
	public long getGlobalHits()
	{
		return CacheStatistics.getInstance().getHits();
	}

	/**
	 * Gets the misses from the cache statistics.
	 * 
	 * @return The global misses.
	 */
	public long getGlobalMisses()
	{
		return CacheStatistics.getInstance().getMisses();
	}

	/**
	 * Gets the cache purges from the cache statistics.
	 * 
	 * @return The global purges.
	 */
	public long getGlobalPurges()
	{
		return CacheStatistics.getInstance().getPurges();
	}

	/**
	 * Gets the hit rate as a percentage.
	 * 
	 * @return The global hit rate.
	 */
	public long getGlobalHitRate()
	{
		// The rate is a fraction, and the cast truncates it. For example, 0.756 becomes 75.
		return (long) (CacheStatistics.getInstance().getHitRate() * 100.0F);
	}

	/**
	 * The pageReset method handler
	 */
	@PageReset
	void resetPage()
	{
		// Drops the persisted search term, select model and selected policies, so the page starts
		// fresh after a reset.
		componentResources.discardPersistentFieldChanges();
	}
}
