/*
 * Form bean for the XML policy list page, holding which rows are expanded, the policies to display
 * grouped under string keys, a name tags string and an int node type. The nested Port and
 * XmlPolicy classes are plain beans. Each XmlPolicy carries its own list of Port objects, and
 * lists of XmlPolicy are the values of the display map, so data runs from map entry to policy to
 * port. Every setter stores the given value or reference as it is, with no copy or check, and
 * reset clears only the show-expanded flag after the base reset.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiManagedObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class XmlPolicyListForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	private boolean _showExpanded;
	/**
	 * Starts as an empty array rather than null, so a read before any request binds yields zero
	 * ids. reset leaves it alone, so it keeps the last array set until a request or caller
	 * replaces it.
	 */
	private String[] _expandedRowIds = new String[0];

	@Override
	public boolean isShowExpanded() {
		return _showExpanded;
	}

	@Override
	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that changes its elements changes
	 * this form's state.
	 */
	@Override
	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	@Override
	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}

	/**
	 * Null until setDisplayListMap is called; each string key maps to the XmlPolicy rows listed
	 * under it.
	 */
	private Map<String,List<XmlPolicy>> _displayListMap;
	private String _nameTags;
	/**
	 * Held as an int here, whereas XmlPolicyNewForm and XmlPolicyNewSetServerPolicyForm carry the
	 * node type as a String, so values passed between these forms need converting.
	 */
	private int _nodeType;

	public Map<String,List<XmlPolicy>> getDisplayListMap() {
		return _displayListMap;
	}

	public void setDisplayListMap(Map<String,List<XmlPolicy>> displayListMap) {
		_displayListMap = displayListMap;
	}

	public String getNameTags() {
		return _nameTags;
	}

	public void setNameTags(String nameTags) {
		_nameTags = nameTags;
	}

	public int getNodeType() {
		return _nodeType;
	}

	public void setNodeType(int nodeType) {
		_nodeType = nodeType;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs whatever BaseListForm resets before the local flag is cleared; without this call
		// the base state would not be reset by this override.
		super.reset(mapping, request);
		_showExpanded = false;
	}

	/**
	 * One port of an XML policy: listener-side settings (host header, policy, ACL, protocol),
	 * remote-side settings (policy, protocol, URI), the virtual host and URI, two enabled flags
	 * and a node id. Nothing keeps enabled and enabledNotActive consistent; they are independent
	 * booleans.
	 */
	public static class Port {
		private String _hostHeader;
		private String _listenerPolicy;
		private String _portAcl;
		private String _remotePolicy;
		private String _virtualHost;

		public String getHostHeader() {
			return _hostHeader;
		}

		public void setHostHeader(String hostHeader) {
			_hostHeader = hostHeader;
		}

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

		public String getRemotePolicy() {
			return _remotePolicy;
		}

		public void setRemotePolicy(String remotePolicy) {
			_remotePolicy = remotePolicy;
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

		private String _remoteProtocol;

		public String getRemoteProtocol() {
			return _remoteProtocol;
		}

		public void setRemoteProtocol(String remoteProtocol) {
			_remoteProtocol = remoteProtocol;
		}

		private String _virtualUri;

		public String getVirtualUri() {
			return _virtualUri;
		}

		public void setVirtualUri(String virtualUri) {
			_virtualUri = virtualUri;
		}

		private Integer _nodeId;
		private String _name;
		private String _remoteUri;

		public Integer getNodeId() {
			return _nodeId;
		}

		public void setNodeId(Integer nodeId) {
			_nodeId = nodeId;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public String getRemoteUri() {
			return _remoteUri;
		}

		public void setRemoteUri(String remoteUri) {
			_remoteUri = remoteUri;
		}
	}

	/**
	 * One policy row: name, description, modification date, node id, its ports, a serialized
	 * descriptor, labels and a UiManagedObject for the IDP group. The date is a String, so it is
	 * shown exactly as set and any formatting happens before setDateModified.
	 */
	public static class XmlPolicy {
		private String _dateModified;
		private String _description;
		private String _name;
		private Integer _nodeId;
		/**
		 * Null until setPortList is called; the given list itself is kept, so later changes to it
		 * show here.
		 */
		private List<Port> _portList;
		private String _serializedDescriptor;

		public String getDateModified() {
			return _dateModified;
		}

		public void setDateModified(String dateModified) {
			_dateModified = dateModified;
		}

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

		public String getSerializedDescriptor() {
			return _serializedDescriptor;
		}

		public void setSerializedDescriptor(String serializedDescriptor) {
			_serializedDescriptor = serializedDescriptor;
		}

		private UiManagedObject _uiIdpGroup;
		private String _labels;

		public UiManagedObject getUiIdpGroup() {
			return _uiIdpGroup;
		}

		public void setUiIdpGroup(UiManagedObject uiIdpGroup) {
			_uiIdpGroup = uiIdpGroup;
		}

		public String getLabels() {
			return _labels;
		}

		public void setLabels(String labels) {
			_labels = labels;
		}
	}
}
