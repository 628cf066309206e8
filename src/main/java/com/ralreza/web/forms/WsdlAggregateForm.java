/*
 * Holds an aggregate's name, display name, description and id on a list page built on
 * BaseListForm. It also has a _newPolicy checkbox flag and a nested Wsdl holder of a name and
 * description.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WsdlAggregateForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _aggregateDisplayName;
	private String _description;
	/**
	 * An Integer, so it can read null, unlike the primitive flag beside it.
	 */
	private Integer _id;
	private boolean _newPolicy;
	private String _aggregateName;

	public String getAggregateDisplayName() {
		return _aggregateDisplayName;
	}

	public void setAggregateDisplayName(String aggregateDisplayName) {
		_aggregateDisplayName = aggregateDisplayName;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public Integer getId() {
		return _id;
	}

	public void setId(Integer id) {
		_id = id;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	public String getAggregateName() {
		return _aggregateName;
	}

	public void setAggregateName(String aggregateName) {
		_aggregateName = aggregateName;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Calling the parent first lets BaseListForm's reset run before the flag here is cleared;
		// dropping the call would skip that reset.
		super.reset(mapping, request);
		_newPolicy = false;
	}

	/**
	 * A plain mutable pair of name and description; both are null until set.
	 */
	public static class Wsdl {
		private String _description;
		private String _name;

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			_description = description;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}
	}
}
