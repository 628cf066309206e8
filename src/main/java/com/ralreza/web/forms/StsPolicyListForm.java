package com.ralreza.web.forms;

import java.util.List;

public class StsPolicyListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;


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
	}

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
	}
}
