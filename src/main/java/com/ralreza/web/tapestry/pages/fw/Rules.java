/*
 * Tapestry page that lists the firewall's forwarding and filtering rules, filters them by a
 * persisted search string, and applies bulk delete, enable or disable actions to the rows the user
 * checked. On each render, setupRender reloads both rule arrays and the "System" policy from the
 * FirewallManager singleton, then caps or filters them. The template iterates the rows through
 * forwardRule, filterRule and index, which the display getters read. On submit, each row's
 * checkbox setter records the rule's reference name and the pressed button's selected handler sets
 * action; onSubmit then dispatches on that action. Errors gathered during submit are shown once
 * and cleared after rendering.
 */
package com.ralreza.web.tapestry.pages.fw;

import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.network.FilteringRule;
import com.ralreza.server.network.FirewallManager;
import com.ralreza.server.network.FirewallPolicy;
import com.ralreza.server.network.ForwardingRule;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.ioc.Messages;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class Rules {
	/**
	 * Default row cap, used when the persisted maxResults is still 0.
	 */
	private static final int MAX_RESULTS = 100;

	@Property
	private final List<ResourceMessage> errors = new ArrayList<>();

	/**
	 * Reference names of the checked forwarding rules, filled by setForwardRuleChecked during form
	 * submission; not persisted, so it starts empty on each request.
	 */
	@Property
	private final List<String> selectedForwardRules = new ArrayList<>();

	@Property
	private final List<String> selectedFilterRules = new ArrayList<>();

	/**
	 * Kept in the session between requests, but setupRender replaces it from the FirewallManager
	 * on every render.
	 */
	@Property
	@Persist
	private ForwardingRule[] forwardingRules;

	@Property
	@Persist
	private FilteringRule[] filteringRules;

	/**
	 * Current row of the forwarding table, set by the template loop; every forwardRule getter
	 * below reads it.
	 */
	@Property
	private ForwardingRule forwardRule;

	@Property
	private FilteringRule filterRule;

	@Property
	private FirewallPolicy firewallPolicy;

	@InjectPage
	private Settings settings;

	/**
	 * Zero-based loop position; getRuleIndex turns it into a one-based row number.
	 */
	@Property
	private int index;

	@Inject
	private Messages messages;

	@Property
	@Persist
	private String search;

	@Property
	@Persist
	private int maxResults;

	@Property
	private int itemsFound;

	@Environmental
	private JavaScriptSupport javaScriptSupport;

	/**
	 * Set by whichever button's selected handler fires, then read by onSubmit in the same request;
	 * it is not persisted.
	 */
	private Action action;

	@OnEvent(value = "selected", component = "settings")
	Object showSettings() {
		// Resetting first makes the Settings page open without leftover state from an earlier
		// visit.
		settings.reset();
		return settings;
	}

	@OnEvent(value = "selected", component = "new")
	Object createRule() {
		// Returning a page class makes Tapestry navigate to the rule type chooser.
		return RuleType.class;
	}

	void onSelectedFromDelete() {
		action = Action.DELETE;
	}

	void onSelectedFromEnable() {
		action = Action.ENABLE;
	}

	void onSelectedFromDisable() {
		action = Action.DISABLE;
	}

	void onSelectedFromShow() {
		action = Action.SHOW;
	}

	void setupRender() {
		final FirewallManager firewallManager = FirewallManager.getInstance();
		this.firewallPolicy = firewallManager.getFirewallPolicy("System");
		this.forwardingRules = firewallManager.getForwardingRules();
		this.filteringRules = firewallManager.getFilteringRules();

		// An int field starts at 0, so 0 means no cap has been set yet.
		if (maxResults == 0) {
			maxResults = MAX_RESULTS;
		}

		// Without a search, itemsFound counts all rules before truncation: with 250 forwarding
		// rules, 30 filtering rules and a cap of 100, it reports 280 while showing 100 and 30
		// rows.
		if (StringUtils.isEmpty(search)) {
			itemsFound = forwardingRules.length + filteringRules.length;
			if (forwardingRules.length > maxResults) {
				final ForwardingRule[] truncated = new ForwardingRule[maxResults];
				forwardingRules = Arrays.copyOfRange(forwardingRules, 0, maxResults);
			}
			if (filteringRules.length > maxResults) {
				final FilteringRule[] truncated = new FilteringRule[maxResults];
				filteringRules = Arrays.copyOfRange(filteringRules, 0, maxResults);
			}
		} else {
			// With a search, itemsFound counts only the matches that findMatches returned.
			this.forwardingRules = findMatches(forwardingRules, search);
			this.filteringRules = findMatches(filteringRules, search);
			itemsFound = forwardingRules.length + filteringRules.length;
		}

	}
	
	/**
	 * True when either table has at least one row after capping or filtering.
	 */
	public boolean isRules() {
		return forwardingRules.length > 0 || filteringRules.length > 0;
	}

	/**
	 * SHOW only clears errors and lets the page re-render with the current search. An empty
	 * selection adds the nothingSelected error, and every action other than DELETE goes to
	 * enableDisableRules.
	 */
	void onSubmit() {
		errors.clear();
		if (Action.SHOW == action) {
			return;
		}
		if (selectedForwardRules.isEmpty() && selectedFilterRules.isEmpty()) {
			final ResourceMessage error = new ResourceMessage("common.error.nothingSelected");
			errors.add(error);
			return;
		}

		if (Action.DELETE == action) {
			deleteRules();
		} else {
			enableDisableRules();
		}
	}

	/**
	 * Clearing after rendering means each error is shown once and is gone on the next request.
	 */
	void afterRender() {
		errors.clear();
	}

	public int getRuleIndex() {
		return index + 1;
	}

	/**
	 * Green means the rule is enabled and the System policy has IP forwarding on; yellow means
	 * enabled with forwarding off; a disabled rule is neither.
	 */
	public boolean isForwardRuleGreen() {
		return forwardRule.isEnabled() && firewallPolicy.isIpForwardingEnabled();
	}

	public boolean isForwardRuleYellow() {
		return forwardRule.isEnabled() && !firewallPolicy.isIpForwardingEnabled();
	}

	public boolean isFilterRuleGreen() {
		return filterRule.isEnabled() && firewallPolicy.isIpForwardingEnabled();
	}

	public boolean isFilterRuleYellow() {
		return filterRule.isEnabled() && !firewallPolicy.isIpForwardingEnabled();
	}

	public String getForwardRulePorts() {
		final String ports = forwardRule.getTargetPort();
		// An empty target port means no port restriction, so the localized "any" is shown.
		if (StringUtils.isEmpty(ports)) {
			return messages.get("any");
		}
		return ports;
	}

	public String getForwardRuleTargetIp() {
		final String targetIp = forwardRule.getTargetIp();
		final String targetIpMask = forwardRule.getTargetNetmask();
		return AddressValidator.toAddressRange(targetIp, targetIpMask);
	}

	public String getFilterRuleSourceIp() {
		final String sourceIp = filterRule.getSourceIp();
		final String sourceIpMask = filterRule.getSourceNetmask();
		return combineIpAndNetmask(sourceIp, sourceIpMask);
	}

	public String getFilterRuleTargetIp() {
		final String targetIp = filterRule.getDestinationIp();
		final String targetIpMask = filterRule.getDestinationNetmask();
		return combineIpAndNetmask(targetIp, targetIpMask);
	}

	private String combineIpAndNetmask(String ip, String netmask) {
		String ipAddress;
		if (StringUtils.isEmpty(ip)) {
			ipAddress = messages.get("any");
		} else {
			if (StringUtils.isEmpty(netmask)) {
				ipAddress = ip;
			} else {
				try {
					ipAddress = ip + AddressValidator.toNetmaskPrefix(netmask);
				} catch (UnknownHostException ex) {
					ipAddress = ip + "/" + netmask;
				}
			}
		}
		return ipAddress;
	}

	public String getForwardRuleDestinationIp() {
		String destinationIp = forwardRule.getDestinationIp();
		final String targetIpMask = forwardRule.getTargetNetmask();
		return AddressValidator.toAddressRange(destinationIp, targetIpMask);
	}

	public String getForwardRuleInterface() {
		// Maps the rule's interface key to its display name.
		return NetworkInterfacePolicy.INTERFACE_LIST.get(forwardRule.getIface());
	}

	public boolean isForwardRuleChecked() {
		final String name = forwardRule.getReferenceName();
		return selectedForwardRules.contains(name);
	}

	/**
	 * Called once per row during submission; the contains check keeps names unique, and unchecking
	 * removes the name.
	 */
	public void setForwardRuleChecked(boolean checked) {
		final String name = forwardRule.getReferenceName();
		if (checked) {
			if (!selectedForwardRules.contains(name)) {
				selectedForwardRules.add(name);
			}
		} else {
			selectedForwardRules.remove(name);
		}
	}

	public boolean isFilterRuleChecked() {
		final String name = filterRule.getReferenceName();
		return selectedFilterRules.contains(name);
	}

	public void setFilterRuleChecked(boolean checked) {
		final String name = filterRule.getReferenceName();
		if (checked) {
			if (!selectedFilterRules.contains(name)) {
				selectedFilterRules.add(name);
			}
		} else {
			selectedFilterRules.remove(name);
		}
	}

	/**
	 * Each name is tried on its own, so one failure does not stop the rest. Failed names stay
	 * selected and their error is logged and shown. Names that succeeded are collected and removed
	 * after the loop, because removing from a list while iterating it with for-each throws
	 * ConcurrentModificationException.
	 */
	private void deleteRules() {
		final FirewallManager firewallManager = FirewallManager.getInstance();
		List<String> toRemove = new ArrayList<>();

		for (String name : selectedForwardRules) {
			try {
				firewallManager.removeForwardingRule(name);
				toRemove.add(name);
			} catch (Exception ex) {
				WebUtils.log(ex);
				errors.add(new ResourceMessage(ex.getMessage()));
			}
		}

		for (String name : toRemove) {
			selectedForwardRules.remove(name);
		}

		// Reused for the filtering rules, so names from the first pass must not be removed again.
		toRemove.clear();

		for (String name : selectedFilterRules) {
			try {
				firewallManager.removeFilteringRule(name);
				toRemove.add(name);
			} catch (Exception ex) {
				WebUtils.log(ex);
				errors.add(new ResourceMessage(ex.getMessage()));
			}
		}

		for (String name : toRemove) {
			selectedFilterRules.remove(name);
		}
	}

	/**
	 * Fetches each selected rule, sets enabled to true for ENABLE and false for any other action,
	 * and stores it back. Failures are logged and reported per rule, and all selections are kept
	 * so the rows stay checked.
	 */
	private void enableDisableRules() {
		final FirewallManager firewallManager = FirewallManager.getInstance();

		for (String name : selectedForwardRules) {
			try {
				final ForwardingRule rule = firewallManager.getForwardingRule(name);
				rule.setEnabled(Action.ENABLE == action);
				firewallManager.modifyForwardingRule(rule);
			} catch (Exception ex) {
				WebUtils.log(ex);
				errors.add(new ResourceMessage(ex.getMessage()));
			}
		}

		for (String name : selectedFilterRules) {
			try {
				final FilteringRule rule = firewallManager.getFilteringRule(name);
				rule.setEnabled(Action.ENABLE == action);
				firewallManager.modifyFilteringRule(rule);
			} catch (Exception ex) {
				WebUtils.log(ex);
				errors.add(new ResourceMessage(ex.getMessage()));
			}
		}
	}

	/**
	 * Linear scan that keeps matching rules in source order and breaks off once the match count
	 * passes maxResults.
	 */
	private ForwardingRule[] findMatches(ForwardingRule[] src, String search) {
		final List<ForwardingRule> temp = new LinkedList<>();
		int count = 0;

		for (ForwardingRule rule : src) {
			if (matches(rule, search)) {
				count++;
				temp.add(rule);
				if (count > maxResults) {
					break;
				}
			}
		}
		return temp.toArray(new ForwardingRule[0]);
	}

	private FilteringRule[] findMatches(FilteringRule[] src, String search) {
		final List<FilteringRule> temp = new LinkedList<>();
		int count = 0;

		for (FilteringRule rule : filteringRules) {
			if (matches(rule, search)) {
				count++;
				temp.add(rule);
				if (count > maxResults) {
					break;
				}
			}
		}
		return temp.toArray(new FilteringRule[0]);
	}

	/**
	 * Case-sensitive substring test against the target IP, destination IP, port (or the localized
	 * "any" when empty) and the interface display name.
	 */
	private boolean matches(ForwardingRule rule, String searchItem) {
		final String targetIp = rule.getTargetIp();
		final String destinationIp = rule.getDestinationIp();
		String port = rule.getTargetPort();
		if (StringUtils.isEmpty(port)) {
			port = messages.get("any");
		}
		String iface = NetworkInterfacePolicy.INTERFACE_LIST.get(rule.getIface());

		return targetIp.contains(search) || destinationIp.contains(search) || port.contains(search)
				|| iface.contains(search);
	}

	/**
	 * A null destination or netmask becomes "" so contains cannot throw, and an empty source
	 * becomes the localized "any", so searching for that word finds unrestricted rules.
	 */
	private boolean matches(FilteringRule rule, String searchItem) {
		String sourceIp = rule.getSourceIp();
		String destinationIp = rule.getDestinationIp();
		String targetIp = rule.getDestinationIp();
		
		if (StringUtils.isEmpty(sourceIp)) {
			sourceIp = messages.get("any");
		}
		
		if (destinationIp == null) {
			destinationIp = "";
		}
		
		if (StringUtils.isEmpty(targetIp)) {
			targetIp = messages.get("any");
		}
		
		String targetMask = rule.getDestinationNetmask();
		if (targetMask == null) {
			targetMask = "";
		}
		
		return sourceIp.contains(searchItem) || destinationIp.contains(searchItem) || targetIp.contains(searchItem) ||
				targetMask.contains(searchItem);
	}
	
	/**
	 * Runs after rendering to initialise the fs/master module once for each table, passing a
	 * different pair of element names each time.
	 */
	@AfterRender
	public void addJavascript() {
		javaScriptSupport.require("fs/master").with("forwardRulesMaster", "selectedForwardRules");
		javaScriptSupport.require("fs/master").with("filterRulesMaster", "selectedFilterRules");
	}
}
