/*
 * Runs a security step on a data funnel: execute skips an empty funnel, refuses to run unless the
 * XML security feature is licensed, hands the work to the subclass's secureExecute and then fails
 * if the funnel was left empty. The policy name and XPath list are kept for subclasses, and
 * setXPaths splits each XPath into two parallel arrays, one of expressions and one of namespace
 * maps, that share its index.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.SecurityException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * Base class for security tasks that apply a policy, referred to by name, to the nodes selected by a set of XPaths.
 * Requires the XML security feature to be licensed.
 */
@TaskIcon(file = "tasks/security.png")
@ObjectType(displayKey = "TL_TYPE")
public abstract class AbstractSecurityTask extends AbstractTask {
	private String _name;
	private String _policy;
	private XPath[] _paths;
	private String[] _xpaths;
	private Map<String,String>[] _namespaces;
	
	protected AbstractSecurityTask(String strName, String strPolicy, XPath[] paths) {
		_name = strName;
		_policy = strPolicy;

		// Going through setXPaths keeps the three path arrays aligned; a null argument leaves all
		// three null.
		setXPaths(paths);
	}

	public String getName() {
		return _name;
	}
	
	public void setName(String strName) {
		_name = strName;
	}

	@DependsOn(accessor="getPolicyType")
	public String getPolicy() {
		return _policy;
	}

	abstract public Class<? extends ManagedObject> getPolicyType();
	
	public void setPolicy(String policyName) {
		_policy = policyName;
	}

	public XPath[] getXPaths() {
		return _paths;
	}
	
	public void setXPaths(XPath[] xpath) {
		// Null is ignored, so the previous paths and both derived arrays stay as they were.
		if (xpath != null) {
			_paths = xpath;
			_xpaths = new String[xpath.length];
			@SuppressWarnings("unchecked")
			Map<String,String>[] namespace = new Map[xpath.length];
			_namespaces = namespace;

			int i=0;
			// Index i of _xpaths and _namespaces always describes the same XPath as index i of
			// _paths.
			for (XPath p:xpath) {
				_xpaths[i] = p.getXPath();
				_namespaces[i] = p.getNamespaces();
				i++;
			}
		}
	}

	public String[] getXPathsArray() {
		return _xpaths;
	}
	
	
	public Map<String,String>[] getNamespacesArray() {
		return _namespaces;
	}
	
	@Override
	public void execute(DataFunnel funnel, ProcessState state) throws ProcessException {
		// An empty funnel returns at once, without the license check or the empty-result error.
		if (!funnel.isEmpty()) {
			try {
				if (!LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.XML_SECURITY)) {
					String strMsg = ResourceBundleWrapper.LOGGING.getString("FSP_XML_SECURITY_NOT_LICENSED");
					throw new ProcessException(strMsg);
				}
				secureExecute(funnel, state);
			} catch (SecurityException | DataFunnelExportException ex) {
				throw new ProcessException(ex);
			}

			// Checked again after the work, so a step that removes all data is reported as a
			// failure rather than passed on empty.
			if (funnel.isEmpty()) {
				SYSTEM_LOG.warning("FSP_EMPTY_RESULT");
				String strMsg = ResourceBundleWrapper.LOGGING.getString("FSP_EMPTY_RESULT");
				throw new ProcessException(strMsg);
			}
		}
	}
	
	abstract public void secureExecute(DataFunnel funnel, ProcessState state) throws ProcessException, DataFunnelExportException, SecurityException;

	@Override
	public String getTaskName() {
		return null;
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	@Override
	public AbstractSecurityTask clone() {
		AbstractSecurityTask task = (AbstractSecurityTask)super.clone();
		// The arrays are copied so setting elements on the clone leaves this task alone, but the
		// XPath objects and namespace maps inside are shared.
		if (null != _paths) {
			task._paths = _paths.clone();
		}
		if (null != _xpaths) {
			task._xpaths = _xpaths.clone();
		}
		if (null != _namespaces) {
			task._namespaces = _namespaces.clone();
		}
		return task;
	}
}
