/*
 * Holds the filters and per-policy figures of a policy monitoring page. Field, gateway id and a
 * central-console flag choose the view, the gateway and timespan dropdowns are pairs of a label
 * and an Integer, and _policies holds monitoring Policy objects. TransactionStats is a nested bean
 * in which every figure except the request count is a preformatted string, so this form does no
 * arithmetic. reset clears only the central-console flag.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class PolicyMonitorForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _field;
	/**
	 * A primitive int, so an unset gateway reads as 0 rather than null.
	 */
	private int _gateway;
	private boolean _centralConsole;

	public String getField() {
		return _field;
	}

	public void setField(String field) {
		_field = field;
	}

	public int getGateway() {
		return _gateway;
	}

	public void setGateway(int gateway) {
		_gateway = gateway;
	}

	public boolean isCentralConsole() {
		return _centralConsole;
	}

	public void setCentralConsole(boolean centralConsole) {
		_centralConsole = centralConsole;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_centralConsole = false;
	}

	/**
	 * Transaction figures grouped by stage: client, sentry, service and identity latencies, plus
	 * totals, sizes and error percentage. Each is a string set by the caller, so the class neither
	 * computes averages nor checks that min, average and max are in order.
	 */
	public static class TransactionStats {
		private String _avgReqSize;
		private String _avgResSize;
		/**
		 * Request and response latencies are stored as a pair for each stage; identity has a
		 * single average only.
		 */
		private String _clientAvgReqLatency;
		private String _clientAvgResLatency;
		/**
		 * A string, so its percentage format and rounding come from whoever sets it.
		 */
		private String _errorPct;
		private String _identityAvgLatency;
		/**
		 * The only numeric figure; left unset it reads 0.
		 */
		private int _requests;
		private String _sentryAvgReqLatency;
		private String _sentryAvgResLatency;
		private String _serviceAvgReqLatency;
		private String _serviceAvgResLatency;
		/**
		 * The totals carry average, max, min and standard deviation, while the stages carry
		 * averages only.
		 */
		private String _totalAvgLatency;
		private String _totalMaxLatency;
		private String _totalMinLatency;
		private String _totalStdDevLatency;

		public String getAvgReqSize() {
			return _avgReqSize;
		}

		public void setAvgReqSize(String avgReqSize) {
			_avgReqSize = avgReqSize;
		}

		public String getAvgResSize() {
			return _avgResSize;
		}

		public void setAvgResSize(String avgResSize) {
			_avgResSize = avgResSize;
		}

		public String getClientAvgReqLatency() {
			return _clientAvgReqLatency;
		}

		public void setClientAvgReqLatency(String clientAvgReqLatency) {
			_clientAvgReqLatency = clientAvgReqLatency;
		}

		public String getClientAvgResLatency() {
			return _clientAvgResLatency;
		}

		public void setClientAvgResLatency(String clientAvgResLatency) {
			_clientAvgResLatency = clientAvgResLatency;
		}

		public String getErrorPct() {
			return _errorPct;
		}

		public void setErrorPct(String errorPct) {
			_errorPct = errorPct;
		}

		public String getIdentityAvgLatency() {
			return _identityAvgLatency;
		}

		public void setIdentityAvgLatency(String identityAvgLatency) {
			_identityAvgLatency = identityAvgLatency;
		}

		public int getRequests() {
			return _requests;
		}

		public void setRequests(int requests) {
			_requests = requests;
		}

		public String getSentryAvgReqLatency() {
			return _sentryAvgReqLatency;
		}

		public void setSentryAvgReqLatency(String sentryAvgReqLatency) {
			_sentryAvgReqLatency = sentryAvgReqLatency;
		}

		public String getSentryAvgResLatency() {
			return _sentryAvgResLatency;
		}

		public void setSentryAvgResLatency(String sentryAvgResLatency) {
			_sentryAvgResLatency = sentryAvgResLatency;
		}

		public String getServiceAvgReqLatency() {
			return _serviceAvgReqLatency;
		}

		public void setServiceAvgReqLatency(String serviceAvgReqLatency) {
			_serviceAvgReqLatency = serviceAvgReqLatency;
		}

		public String getServiceAvgResLatency() {
			return _serviceAvgResLatency;
		}

		public void setServiceAvgResLatency(String serviceAvgResLatency) {
			_serviceAvgResLatency = serviceAvgResLatency;
		}

		public String getTotalAvgLatency() {
			return _totalAvgLatency;
		}

		public void setTotalAvgLatency(String totalAvgLatency) {
			_totalAvgLatency = totalAvgLatency;
		}

		public String getTotalMaxLatency() {
			return _totalMaxLatency;
		}

		public void setTotalMaxLatency(String totalMaxLatency) {
			_totalMaxLatency = totalMaxLatency;
		}

		public String getTotalMinLatency() {
			return _totalMinLatency;
		}

		public void setTotalMinLatency(String totalMinLatency) {
			_totalMinLatency = totalMinLatency;
		}

		public String getTotalStdDevLatency() {
			return _totalStdDevLatency;
		}

		public void setTotalStdDevLatency(String totalStdDevLatency) {
			_totalStdDevLatency = totalStdDevLatency;
		}
	}

	/**
	 * Gateway choices as pairs of a label and an Integer.
	 */
	private List<Pair<String,Integer>> _gateways;

	public List<Pair<String,Integer>> getGateways() {
		return _gateways;
	}

	public void setGateways(List<Pair<String,Integer>> gateways) {
		_gateways = gateways;
	}

	private List<Pair<String,Integer>> _timespanDropdown;

	public List<Pair<String,Integer>> getTimespanDropdown() {
		return _timespanDropdown;
	}

	public void setTimespanDropdown(List<Pair<String,Integer>> timespanDropdown) {
		_timespanDropdown = timespanDropdown;
	}

	/**
	 * Uses the fully qualified monitoring Policy type, since no import names it.
	 */
	private List<com.ralreza.server.monitoring.Policy> _policies;

	public List<com.ralreza.server.monitoring.Policy> getPolicies() {
		return _policies;
	}

	public void setPolicies(List<com.ralreza.server.monitoring.Policy> policies) {
		_policies = policies;
	}
}
