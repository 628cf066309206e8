/*
 * Backs the monitoring settings page: it carries the chosen listener, remote and data source names
 * plus flags for enabling monitoring, sending or accepting statistics and central console mode.
 * The dropdown and URI getters keep no state and build fresh lists from the communication and
 * database managers on each call. The listener dropdown offers only the fixed name AdminListener,
 * and getUris looks up that same name, so the two agree only while both use the same string.
 */
package com.ralreza.web.forms;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

public class MonitoringConfigForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private String _listener;
	private String _remote;
	private String _dataSource;
	private boolean _enabled;
	private boolean _sendStatsToCentralConsole;
	private boolean _acceptIncomingStats;
	private boolean _centralConsole;
	private boolean _enabledNotActive;

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public final String getListener() {
		return _listener;
	}

	public final void setListener(String listener) {
		_listener = listener;
	}

	public final String getRemote() {
		return _remote;
	}

	public final void setRemote(String remote) {
		_remote = remote;
	}

	public final String getDataSource() {
		return _dataSource;
	}

	public final void setDataSource(String dataSource) {
		_dataSource = dataSource;
	}

	public final boolean isEnabledNotActive() {
		return _enabledNotActive;
	}

	public final void setEnabledNotActive(boolean enabledNotActive) {
		_enabledNotActive = enabledNotActive;
	}

	public final boolean isSendStatsToCentralConsole() {
		return _sendStatsToCentralConsole;
	}

	public final void setSendStatsToCentralConsole(boolean value) {
		_sendStatsToCentralConsole = value;
	}

	public final boolean isAcceptIncomingStats() {
		return _acceptIncomingStats;
	}

	public final void setAcceptIncomingStats(boolean value) {
		_acceptIncomingStats = value;
	}

	public final boolean isCentralConsole() {
		return _centralConsole;
	}

	public final void setCentralConsole(boolean value) {
		_centralConsole = value;
	}

	public List<Pair<String, String>> getListenerPolicyDropdown() {
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>(0);
		// Value and label are both AdminListener; getUris looks up this exact name, so renaming it
		// means changing both places.
		list.add(new Pair<String, String>("AdminListener", "AdminListener"));
		return list;
	}

	public List<Pair<String, String>> getRemotePolicyDropdown() {
		return WebUtils.getNetworkPolicyDropdown(HttpRemotePolicy.class);
	}

	public List<Pair<String, String>> getUris() {
		CommunicationManager manager = CommunicationManager.getInstance();
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>(1);
		try {
			// The policy found under that name is cast to HttpListenerPolicy to read its URL, so
			// the result holds at most one pair of reference name and URL.
			HttpListenerPolicy policy = (HttpListenerPolicy) manager.getNetworkPolicy("AdminListener");
			String uri = policy.getURL();
			result.add(new Pair<String, String>(policy.getReferenceName(), uri));
		} catch (PolicyNotFoundException e) {
			// no admin listener: return an empty list
		}
		return result;
	}

	public List<Pair<String, String>> getRemoteUris() {
		// Delegates to WebUtils with the path /perf; the shape of each pair comes from that
		// helper.
		return WebUtils.getRemoteUris("/perf");
	}

	public List<Pair<String, String>> getDataSourceDropdown() {
		// Options are built from the policies DatabaseManager returns, turned into pairs by
		// WebUtils.getDropdown.
		return WebUtils.getDropdown(DatabaseManager.getInstance().getDatabasePolicies());
	}
}
