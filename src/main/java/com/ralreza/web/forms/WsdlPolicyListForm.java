/*
 * Holds the data for listing WSDL policies, built as a tree in which each WsdlPolicy has a list of
 * Ports and each Port has a list of Operations, each level carrying its own node id and display
 * values. The outer form adds the web service type with its display strings and the
 * expand/collapse state of the list rows. All accessors store or return references unchanged and
 * apply no defaults, so every list and array is null until a caller sets it. This class does not
 * override reset, so any clearing before binding comes only from its superclass.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiManagedObject;

import java.util.List;

public class WsdlPolicyListForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	/**
	 * These four strings are set independently. The plural display name is not derived from the
	 * singular one.
	 */
	private String _webServiceType;
	private String _webServiceTypeDisplayName;
	private String _webServiceTypePolicyDisplayName;
	private String _webServiceTypePolicyDisplayNamePlural;

	public String getWebServiceType() {
		return _webServiceType;
	}

	public void setWebServiceType(String webServiceType) {
		_webServiceType = webServiceType;
	}

	public String getWebServiceTypeDisplayName() {
		return _webServiceTypeDisplayName;
	}

	public void setWebServiceTypeDisplayName(String webServiceTypeDisplayName) {
		_webServiceTypeDisplayName = webServiceTypeDisplayName;
	}

	public String getWebServiceTypePolicyDisplayName() {
		return _webServiceTypePolicyDisplayName;
	}

	public void setWebServiceTypePolicyDisplayName(String webServiceTypePolicyDisplayName) {
		_webServiceTypePolicyDisplayName = webServiceTypePolicyDisplayName;
	}

	public String getWebServiceTypePolicyDisplayNamePlural() {
		return _webServiceTypePolicyDisplayNamePlural;
	}

	public void setWebServiceTypePolicyDisplayNamePlural(String webServiceTypePolicyDisplayNamePlural) {
		_webServiceTypePolicyDisplayNamePlural = webServiceTypePolicyDisplayNamePlural;
	}

	/**
	 * Operation is a different type from WsdlPolicyForm.Operation: it carries link, remote-target
	 * and local-implementation data instead of input and output ids.
	 */
	public static class Operation {
		private boolean _enabledNotActive;
		private String _acl;
		/**
		 * The link is kept as a finished String; nothing here builds it from the node id.
		 */
		private String _link;
		private String _remotePolicy;
		private String _remoteProtocol;
		private String _remoteUri;
		/**
		 * This flag is stored alongside the remote policy, protocol and URI, and nothing here
		 * clears those values when the flag is true.
		 */
		private boolean _webServiceLocallyImplemented;

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
		}

		public String getAcl() {
			return _acl;
		}

		public void setAcl(String acl) {
			_acl = acl;
		}

		public String getLink() {
			return _link;
		}

		public void setLink(String link) {
			_link = link;
		}

		public String getRemotePolicy() {
			return _remotePolicy;
		}

		public void setRemotePolicy(String remotePolicy) {
			_remotePolicy = remotePolicy;
		}

		public String getRemoteProtocol() {
			return _remoteProtocol;
		}

		public void setRemoteProtocol(String remoteProtocol) {
			_remoteProtocol = remoteProtocol;
		}

		public String getRemoteUri() {
			return _remoteUri;
		}

		public void setRemoteUri(String remoteUri) {
			_remoteUri = remoteUri;
		}

		public boolean isWebServiceLocallyImplemented() {
			return _webServiceLocallyImplemented;
		}

		public void setWebServiceLocallyImplemented(boolean webServiceLocallyImplemented) {
			_webServiceLocallyImplemented = webServiceLocallyImplemented;
		}

		private boolean _enabled;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		private String _name;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		/**
		 * The node id is an Integer wrapper, so an operation that was never assigned one reads as
		 * null rather than 0.
		 */
		private Integer _nodeId;

		public Integer getNodeId() {
			return _nodeId;
		}

		public void setNodeId(Integer nodeId) {
			_nodeId = nodeId;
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
	 * Port holds the remote and listener settings of one port and its operationList. It is
	 * distinct from WsdlPolicyForm.Port, which keeps its operations under getOperations.
	 */
	public static class Port {
		private String _remoteProtocol;
		private boolean _enabled;
		private boolean _enabledNotActive;
		private String _listenerPolicy;
		private String _portAcl;
		private String _virtualHost;

		public String getRemoteProtocol() {
			return _remoteProtocol;
		}

		public void setRemoteProtocol(String remoteProtocol) {
			_remoteProtocol = remoteProtocol;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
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

		public String getVirtualHost() {
			return _virtualHost;
		}

		public void setVirtualHost(String virtualHost) {
			_virtualHost = virtualHost;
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

		private Integer _nodeId;

		public Integer getNodeId() {
			return _nodeId;
		}

		public void setNodeId(Integer nodeId) {
			_nodeId = nodeId;
		}

		/**
		 * The list is null until it is set and is returned without copying, so callers must check
		 * for null and must not expect their later changes to stay private.
		 */
		private List<Operation> _operationList;

		public List<Operation> getOperationList() {
			return _operationList;
		}

		public void setOperationList(List<Operation> operationList) {
			_operationList = operationList;
		}

		private String _remoteUri;

		public String getRemoteUri() {
			return _remoteUri;
		}

		public void setRemoteUri(String remoteUri) {
			_remoteUri = remoteUri;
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
	 * WsdlPolicy is the root of each row in the list. It holds the policy's metadata and its
	 * portList, which in turn holds the Ports and their operations.
	 */
	public static class WsdlPolicy {
		/**
		 * Labels are a List<String> here, whereas WsdlPolicyForm stores them as a single String.
		 */
		private List<String> _labels;
		/**
		 * The modification date is held as already formatted text, so sorting it compares strings
		 * rather than dates.
		 */
		private String _dateModified;
		private String _description;
		private String _name;
		private Integer _nodeId;
		private List<Port> _portList;
		/**
		 * The descriptor is stored as an opaque String; this class neither serializes nor parses
		 * it.
		 */
		private String _serializedDescriptor;

		public List<String> getLabels() {
			return _labels;
		}

		public void setLabels(List<String> labels) {
			_labels = labels;
		}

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

		private UiFSWsdlProjectNode _uiFSWsdlProjectNode;

		public UiFSWsdlProjectNode getUiFSWsdlProjectNode() {
			return _uiFSWsdlProjectNode;
		}

		public void setUiFSWsdlProjectNode(UiFSWsdlProjectNode uiFSWsdlProjectNode) {
			_uiFSWsdlProjectNode = uiFSWsdlProjectNode;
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
	 * This class has no reset, so unlike WsdlPolicyForm it never clears this flag itself before
	 * binding.
	 */
	private boolean _showExpanded;

	public boolean isShowExpanded() {
		return _showExpanded;
	}

	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}

	/**
	 * Unlike WsdlPolicyForm, this field has no empty-array default, so getExpandedRowIds returns
	 * null until it is set.
	 */
	private String[] _expandedRowIds;

	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}
}
