/*
 * Backs the server list page. It adds expand and collapse state to the list state from
 * BaseListForm. It also holds a table of which licence feature each network policy class needs,
 * and three row types. ServerListLabel gathers Server rows under one label into five kinds of
 * policy, and each Server can carry VirtualDirectory rows. reset clears the expand flag after the
 * parent reset, before Struts binds the request.
 */
package com.ralreza.web.forms;

import com.ralreza.license.Feature;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.amq.ActiveMqListenerPolicy;
import com.ralreza.server.listener.amq.ActiveMqRemotePolicy;
import com.ralreza.server.listener.amqp.AmqpListenerPolicy;
import com.ralreza.server.listener.amqp.AmqpRemotePolicy;
import com.ralreza.server.listener.amqp10.Amqp10ListenerPolicy;
import com.ralreza.server.listener.amqp10.Amqp10RemotePolicy;
import com.ralreza.server.listener.ftp.FtpPolicy;
import com.ralreza.server.listener.ftp.FtpRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.jboss.JbossListenerPolicy;
import com.ralreza.server.listener.jboss.JbossRemotePolicy;
import com.ralreza.server.listener.mq.MqListenerPolicy;
import com.ralreza.server.listener.mq.MqRemotePolicy;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.listener.sftp.SftpListenerPolicy;
import com.ralreza.server.listener.sftp.SftpPolicy;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.listener.smtp.SmtpListenerPolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.listener.solace.SolaceListenerPolicy;
import com.ralreza.server.listener.solace.SolaceRemotePolicy;
import com.ralreza.server.listener.sunmq.SunMqListenerPolicy;
import com.ralreza.server.listener.sunmq.SunMqRemotePolicy;
import com.ralreza.server.listener.tibems.TibemsListenerPolicy;
import com.ralreza.server.listener.tibems.TibemsRemotePolicy;
import com.ralreza.server.listener.weblogic.WebLogicListenerPolicy;
import com.ralreza.server.listener.weblogic.WebLogicRemotePolicy;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ServerListForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The licence feature each network policy type needs to be listed: the feature of its protocol,
	 * and FTP_PGP for the FTP policies, as on the new server page. Types without an entry (the group
	 * policies) are always listed.
	 */
	public static final Map<Class<? extends AbstractNetworkPolicy>, Feature> POLICY_FEATURE;

	static {
		// The map is filled as a plain HashMap inside the static initializer and only then
		// wrapped. It is therefore complete before any code can read it, and any put through
		// POLICY_FEATURE throws UnsupportedOperationException.
		Map<Class<? extends AbstractNetworkPolicy>, Feature> map = new HashMap<>();
		// Keys are exact classes, and HashMap compares Class objects by identity. A lookup for a
		// subclass of HttpListenerPolicy finds no entry unless that subclass is listed itself, and
		// it then falls under the no-entry rule above.
		map.put(HttpListenerPolicy.class, Feature.HTTP);
		map.put(HttpRemotePolicy.class, Feature.HTTP);
		map.put(SmtpListenerPolicy.class, Feature.SMTP);
		map.put(SmtpRemotePolicy.class, Feature.SMTP);
		map.put(MqListenerPolicy.class, Feature.WEBSPHERE_MQ);
		map.put(MqRemotePolicy.class, Feature.WEBSPHERE_MQ);
		map.put(TibemsListenerPolicy.class, Feature.TIBCO_EMS);
		map.put(TibemsRemotePolicy.class, Feature.TIBCO_EMS);
		// Three SFTP classes share one feature, so that single feature governs all three together.
		map.put(SftpListenerPolicy.class, Feature.SFTP);
		map.put(SftpPolicy.class, Feature.SFTP);
		map.put(SftpRemotePolicy.class, Feature.SFTP);
		map.put(ActiveMqListenerPolicy.class, Feature.ACTIVE_MQ);
		map.put(ActiveMqRemotePolicy.class, Feature.ACTIVE_MQ);
		map.put(AmqpListenerPolicy.class, Feature.AMQP);
		map.put(AmqpRemotePolicy.class, Feature.AMQP);
		map.put(WebLogicListenerPolicy.class, Feature.BEA_WEBLOGIC);
		map.put(WebLogicRemotePolicy.class, Feature.BEA_WEBLOGIC);
		map.put(S3RemotePolicy.class, Feature.CLOUD);
		map.put(NfsListenerPolicy.class, Feature.NFS);
		map.put(JbossListenerPolicy.class, Feature.JBOSS);
		map.put(JbossRemotePolicy.class, Feature.JBOSS);
		map.put(FtpPolicy.class, Feature.FTP_PGP);
		map.put(FtpRemotePolicy.class, Feature.FTP_PGP);
		map.put(Amqp10ListenerPolicy.class, Feature.AMQP10);
		map.put(Amqp10RemotePolicy.class, Feature.AMQP10);
		map.put(SolaceListenerPolicy.class, Feature.SOLACE);
		map.put(SolaceRemotePolicy.class, Feature.SOLACE);
		map.put(SunMqListenerPolicy.class, Feature.SUN_MQ);
		map.put(SunMqRemotePolicy.class, Feature.SUN_MQ);
		// A key put twice above would keep only its last feature. Each class appears once here.
		POLICY_FEATURE = Collections.unmodifiableMap(map);
	}

	private boolean _showExpanded;
	/**
	 * Starts as an empty array, so getExpandedRowIds returns a non-null array until a setter
	 * passes null.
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

	@Override
	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	@Override
	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The parent reset runs first. Then _showExpanded is cleared, so the expanded view stays
		// on only when the request submits it.
		super.reset(mapping, request);
		_showExpanded = false;
	}

	/**
	 * One row of the list: a policy's UI object, its name, its modification date kept as a string,
	 * its labels and any virtual directories under it.
	 */
	public static class Server {
		private List<String> _labels;
		private UiAbstractNetworkPolicy _uiPolicy;
		private String _dateModified;
		private String _name;
		private List<VirtualDirectory> _virtualDirectoryList;

		public List<String> getLabels() {
			return _labels;
		}

		public void setLabels(List<String> labels) {
			_labels = labels;
		}

		public UiAbstractNetworkPolicy getUiPolicy() {
			return _uiPolicy;
		}

		public void setUiPolicy(UiAbstractNetworkPolicy uiPolicy) {
			_uiPolicy = uiPolicy;
		}

		public String getDateModified() {
			return _dateModified;
		}

		public void setDateModified(String dateModified) {
			_dateModified = dateModified;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public List<VirtualDirectory> getVirtualDirectoryList() {
			return _virtualDirectoryList;
		}

		public void setVirtualDirectoryList(List<VirtualDirectory> virtualDirectoryList) {
			_virtualDirectoryList = virtualDirectoryList;
		}
	}

	public static class ServerListLabel {
		private String _name;
		/**
		 * The five lists are final and created with the object, so their getters never return
		 * null. The getters return the live lists, so rows added through the add methods appear in
		 * them in insertion order.
		 */
		private final List<Server> _listenerPolicies = new ArrayList<Server>();
		private final List<Server> _remotePolicies = new ArrayList<Server>();
		private final List<Server> _groupListenerPolicies = new ArrayList<Server>();
		private final List<Server> _groupRemotePolicies = new ArrayList<Server>();
		private final List<Server> _otherPolicies = new ArrayList<Server>();

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public List<Server> getListenerPolicies() {
			return _listenerPolicies;
		}

		public void addListenerPolicy(Server server) {
			_listenerPolicies.add(server);
		}

		public List<Server> getRemotePolicies() {
			return _remotePolicies;
		}

		public void addRemotePolicy(Server server) {
			_remotePolicies.add(server);
		}

		public List<Server> getGroupListenerPolicies() {
			return _groupListenerPolicies;
		}

		public void addGroupListenerPolicy(Server server) {
			_groupListenerPolicies.add(server);
		}

		public List<Server> getGroupRemotePolicies() {
			return _groupRemotePolicies;
		}

		public void addGroupRemotePolicy(Server server) {
			_groupRemotePolicies.add(server);
		}

		/**
		 * @return the policies that are both listener and remote
		 */
		public List<Server> getOtherPolicies() {
			return _otherPolicies;
		}

		/**
		 * Adds one server to the list getOtherPolicies returns, with no duplicate check, so adding
		 * the same row twice lists it twice.
		 */
		public void addOtherPolicies(Server server) {
			_otherPolicies.add(server);
		}
	}

	/**
	 * One virtual directory under a server row: its path, a node id, and the name, link and
	 * numeric type of the policy it points to.
	 */
	public static class VirtualDirectory {
		/**
		 * An Integer rather than an int, so it can be null, unlike _policyType, which defaults to
		 * 0.
		 */
		private Integer _nodeId;
		private String _path;
		private String _policyLink;
		private String _policyName;
		private int _policyType;

		public Integer getNodeId() {
			return _nodeId;
		}

		public void setNodeId(Integer nodeId) {
			_nodeId = nodeId;
		}

		public String getPath() {
			return _path;
		}

		public void setPath(String path) {
			_path = path;
		}

		public String getPolicyLink() {
			return _policyLink;
		}

		public void setPolicyLink(String policyLink) {
			_policyLink = policyLink;
		}

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}

		public int getPolicyType() {
			return _policyType;
		}

		public void setPolicyType(int policyType) {
			_policyType = policyType;
		}
	}
}
