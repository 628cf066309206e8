/*
 * Holds what a performance monitoring page shows: the selected field, a list of Gateway objects,
 * and timespan choices as pairs of a label and an Integer. Every member is a plain property with
 * no checks or derived values.
 */
package com.ralreza.web.forms;

import com.ralreza.server.monitoring.Gateway;
import com.ralreza.util.Pair;

import java.util.List;

public class PerfMonitoringForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _field;

	public String getField() {
		return _field;
	}

	public void setField(String field) {
		_field = field;
	}

	private List<Gateway> _gateways;

	public List<Gateway> getGateways() {
		return _gateways;
	}

	public void setGateways(List<Gateway> gateways) {
		_gateways = gateways;
	}

	private List<Pair<String,Integer>> _timespanDropdown;

	public List<Pair<String,Integer>> getTimespanDropdown() {
		return _timespanDropdown;
	}

	public void setTimespanDropdown(List<Pair<String,Integer>> timespanDropdown) {
		_timespanDropdown = timespanDropdown;
	}
}
