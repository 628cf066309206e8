/*
 * Base for wizards that create or edit a network policy: it commits the edited policy through the
 * CommunicationManager singleton, keeps a TCP policy's port in step with an SSL choice, and turns
 * the summary row set by a page loop into display text. Modify states change the existing policy;
 * every other state enables the policy and adds it. Text comes from the WEBADMIN resource bundle.
 */
package com.ralreza.web.tapestry.base.wizard;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.commons.wizard.core.State;
import com.ralreza.web.tapestry.commons.wizard.model.Summary;

import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Property;

public abstract class AbstractNetworkPolicyWizard<T extends AbstractNetworkPolicy> extends AbstractWizard<T> {
	/** The summary row that a page's summary loop shows. */
	@Property
	private Summary summary;

	@Override
	protected void updateManagedObject(T mo) throws Exception {
		CommunicationManager mgr = CommunicationManager.getInstance();
		State state = getState();
		// The wizard state comes from the page's activation context, so the same object is either
		// modified in place or registered as a new policy.
		switch (state) {
			case MODIFY:
			case MODIFY_CONTINUATION: {
				mgr.modifyNetworkPolicy(mo);
				break;
			}
			default: {
				// A policy added through the wizard always starts enabled.
				mo.setEnabled(true);
				mgr.addNetworkPolicy(mo);
				break;
			}
		}
	}

	/**
	 * Moves the listener port between the plain and SSL defaults only while it still holds one of
	 * them, so a port the user chose is kept. With defaults 100 and 200, a port of 100 and useSSL
	 * true becomes 200, and a port of 300 stays 300.
	 */
	protected void setDefaultPort(AbstractTcpListenerPolicy mo, int oldDefaultPort, int newDefaultPort, boolean useSSL, ValidationTracker _tracker) {
		int defaultPort = mo.getListenerPort();

		if (oldDefaultPort == defaultPort || newDefaultPort == defaultPort) {
			try {
				if (useSSL) {
					mo.setListenerPort(newDefaultPort);
				} else {
					mo.setListenerPort(oldDefaultPort);
				}
			} catch (ValidationException ve) {
				// A port the policy rejects becomes a form error instead of an exception.
				_tracker.recordError(ve.getMessage());
			}
		}
	}

	/**
	 * Same rule as the listener overload, applied to the remote server port.
	 */
	protected void setDefaultPort(AbstractTcpRemotePolicy mo, int oldDefaultPort, int newDefaultPort, boolean useSSL, ValidationTracker _tracker) {
		int defaultPort = mo.getRemoteServerPort();
		
		if (oldDefaultPort == defaultPort || newDefaultPort == defaultPort) {
			try {
				if (useSSL) {
					mo.setRemoteServerPort(newDefaultPort);
				} else {
					mo.setRemoteServerPort(oldDefaultPort);
				}
			} catch (ValidationException ve) {
				_tracker.recordError(ve.getMessage());
			}
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureFipsMode(T mo)
	throws ValidationException {
		// Any ValidationException from the policy's check propagates to the caller, which decides
		// how to report it.
		mo.checkEnableAllowed();
	}
	
	public String getSummaryLabel() {
		return ResourceBundleWrapper.WEBADMIN.getString(summary.getLabelKey());
	}

	/** The summary's value, or the text of its value key with its arguments. */
	public String getSummaryValue() {
		// A value key takes precedence over a plain value, and its arguments fill the localized
		// text.
		if (summary.getTargetValueKey() != null) {
			return ResourceBundleWrapper.WEBADMIN.getString(summary.getTargetValueKey(), summary.getArguments());
		}
		// A missing value shows as an empty string rather than the text null.
		return summary.getTargetValue() == null ? "" : summary.getTargetValue().toString();
	}
}
