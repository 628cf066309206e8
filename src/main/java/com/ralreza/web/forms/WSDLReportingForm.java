/*
 * Holds traffic statistics for a WSDL's ports for display. The form holds a list of PortStats, and
 * each PortStats names its service, port and policy and holds OperationStats rows. Each row has
 * success, failure and total counts, its last invocation and a map of Records. The top-level form
 * adds a peak traffic value and a log string. All three types are plain holders filled through
 * setters, and none of them computes a count.
 */
package com.ralreza.web.forms;

import com.ralreza.server.monitoring.VirtualDirStats;

import java.util.List;
import java.util.Map;

public class WSDLReportingForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * An int, so it reads 0 until it is set.
	 */
	private int _maxTraffic;
	private List<PortStats> _ports;
	private String _todayLog;

	public int getMaxTraffic() {
		return _maxTraffic;
	}

	public void setMaxTraffic(int maxTraffic) {
		_maxTraffic = maxTraffic;
	}

	public List<PortStats> getPorts() {
		return _ports;
	}

	public void setPorts(List<PortStats> ports) {
		_ports = ports;
	}

	public String getTodayLog() {
		return _todayLog;
	}

	public void setTodayLog(String todayLog) {
		_todayLog = todayLog;
	}

	/**
	 * Counts are stored exactly as given; nothing checks that _successes plus _failures equals
	 * _totalInvocations.
	 */
	public static class OperationStats {
		private int _failures;
		private int _successes;
		private int _totalInvocations;

		public int getFailures() {
			return _failures;
		}

		public void setFailures(int failures) {
			_failures = failures;
		}

		public int getSuccesses() {
			return _successes;
		}

		public void setSuccesses(int successes) {
			_successes = successes;
		}

		public int getTotalInvocations() {
			return _totalInvocations;
		}

		public void setTotalInvocations(int totalInvocations) {
			_totalInvocations = totalInvocations;
		}

		private Integer _id;
		private String _operationName;
		private String _lastInvocation;
		/**
		 * Keyed by String, each value a VirtualDirStats.Record; the map reads null until it is
		 * set.
		 */
		private Map<String, VirtualDirStats.Record> _statsByMethod;

		public Integer getId() {
			return _id;
		}

		public void setId(Integer id) {
			_id = id;
		}

		public String getOperationName() {
			return _operationName;
		}

		public void setOperationName(String operationName) {
			_operationName = operationName;
		}

		public String getLastInvocation() {
			return _lastInvocation;
		}

		public void setLastInvocation(String lastInvocation) {
			_lastInvocation = lastInvocation;
		}

		public Map<String, VirtualDirStats.Record> getStatsByMethod() {
			return _statsByMethod;
		}

		public void setStatsByMethod(Map<String, VirtualDirStats.Record> statsByMethod) {
			_statsByMethod = statsByMethod;
		}
	}

	/**
	 * Fields are declared next to their accessors; all start null, or false for _wsdlPolicy, until
	 * set.
	 */
	public static class PortStats {
		private List<OperationStats> _operations;

		public List<OperationStats> getOperations() {
			return _operations;
		}

		public void setOperations(List<OperationStats> operations) {
			_operations = operations;
		}

		private String _policyName;

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}

		private String _portName;

		public String getPortName() {
			return _portName;
		}

		public void setPortName(String portName) {
			_portName = portName;
		}

		private String _serviceName;

		public String getServiceName() {
			return _serviceName;
		}

		public void setServiceName(String serviceName) {
			_serviceName = serviceName;
		}

		private boolean _wsdlPolicy;

		public boolean isWsdlPolicy() {
			return _wsdlPolicy;
		}

		public void setWsdlPolicy(boolean wsdlPolicy) {
			_wsdlPolicy = wsdlPolicy;
		}
	}
}
