/*
 * Carries the rows of a policy list page. Each StsPolicy holds its labels, descriptor text, a
 * UiManagedObject group and a list of Port rows, and each Port describes one listener with its
 * ACLs, protocol, virtual host, URI and two status flags. The outer form implements ExpandableForm
 * and adds two pieces of expansion state: a show-expanded flag and the ids of the rows shown
 * expanded. Every member is a plain holder. Setters store what they get by reference and getters
 * return it unchanged, so lists and arrays are shared with whoever filled them.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiManagedObject;

import java.util.List;

/**
 * The expansion fields at the end of the class are the only state of its own. The row data lives
 * in the nested types, which the caller builds and hands over.
 */
public class StsPolicyListForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;


	/**
	 * One listener row under a policy. Nothing is computed here, so an unset object field reads
	 * back as null and an unset flag as false.
	 */
	public static class Port {
		private String _listenerPolicy;
		private String _portAcl;
		private String _virtualHost;

		public String getListenerPolicy() {
			return _listenerPolicy;
		}

		public void setListenerPolicy(String listenerPolicy) {
			_listenerPolicy = listenerPolicy;
		}

		public String getPortAcl() {
			return _portAcl;
		}

		public void setPortAcl(String portAcl) {
			_portAcl = portAcl;
		}

		public String getVirtualHost() {
			return _virtualHost;
		}

		public void setVirtualHost(String virtualHost) {
			_virtualHost = virtualHost;
		}

		private boolean _enabled;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		/**
		 * Kept apart from _enabled. Nothing in this class ties the two together, so a row can
		 * carry any of the four combinations, and the code that fills it decides which one
		 * applies.
		 */
		private boolean _enabledNotActive;

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
		}

		private String _listenerAcl;

		public String getListenerAcl() {
			return _listenerAcl;
		}

		public void setListenerAcl(String listenerAcl) {
			_listenerAcl = listenerAcl;
		}

		private String _listenerProtocol;

		public String getListenerProtocol() {
			return _listenerProtocol;
		}

		public void setListenerProtocol(String listenerProtocol) {
			_listenerProtocol = listenerProtocol;
		}

		/**
		 * A boxed Integer, so a row with no node reads back as null, and unboxing it into an int
		 * would throw.
		 */
		private Integer _nodeId;

		public Integer getNodeId() {
			return _nodeId;
		}

		public void setNodeId(Integer nodeId) {
			_nodeId = nodeId;
		}

		private String _virtualUri;

		public String getVirtualUri() {
			return _virtualUri;
		}

		public void setVirtualUri(String virtualUri) {
			_virtualUri = virtualUri;
		}

		private String _name;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}
	}

	/**
	 * One policy row. _portList holds its Port rows in whatever order the caller supplied, and a
	 * null list means it was never set.
	 */
	public static class StsPolicy {
		private List<String> _labels;
		private Integer _nodeId;
		private List<Port> _portList;

		public List<String> getLabels() {
			return _labels;
		}

		public void setLabels(List<String> labels) {
			_labels = labels;
		}

		public Integer getNodeId() {
			return _nodeId;
		}

		public void setNodeId(Integer nodeId) {
			_nodeId = nodeId;
		}

		public List<Port> getPortList() {
			return _portList;
		}

		public void setPortList(List<Port> portList) {
			_portList = portList;
		}

		/**
		 * Held as text. This class neither parses nor formats the value.
		 */
		private String _dateModified;

		public String getDateModified() {
			return _dateModified;
		}

		public void setDateModified(String dateModified) {
			_dateModified = dateModified;
		}

		private String _description;

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			_description = description;
		}

		private String _name;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		/**
		 * Stored and returned as the exact string given, with no decoding here.
		 */
		private String _serializedDescriptor;

		public String getSerializedDescriptor() {
			return _serializedDescriptor;
		}

		public void setSerializedDescriptor(String serializedDescriptor) {
			_serializedDescriptor = serializedDescriptor;
		}

		private UiManagedObject _uiIdpGroup;

		public UiManagedObject getUiIdpGroup() {
			return _uiIdpGroup;
		}

		public void setUiIdpGroup(UiManagedObject uiIdpGroup) {
			_uiIdpGroup = uiIdpGroup;
		}
	}

	/**
	 * The flag and the row-id array are independent of each other. The array stays null until
	 * setExpandedRowIds is called, and the caller's array is kept by reference.
	 */
	private boolean _showExpanded;
	private String[] _expandedRowIds;

	public boolean isShowExpanded() {
		return _showExpanded;
	}

	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}

	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}
}
