/*
 * Tapestry page that creates or edits one proxy policy held by the CommunicationManager singleton.
 * onActivate takes the policy name from the page context, and setupRender loads that policy into
 * session-persisted form fields, or starts a new one with a generated name. Each button's selected
 * handler records the action, and onSubmit calls save. save validates the fields into an errors
 * map keyed by field, then adds or modifies the policy. Create and Save return to the
 * ProxyPolicies list on success, while Apply stays on this page.
 */
package com.ralreza.web.tapestry.pages.gateway;

import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class ProxyPolicyScreen {

	/**
	 * Shared by all instances of this page.
	 */
	public static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	@Property
	@Persist
	private boolean newPolicy;

	@Property
	@Persist
	private String name;

	@Property
	@Persist
	private String hostname;

	@Property
	@Persist
	private String port;

	@Property
	@Persist
	private String user;

	@Property
	@Persist
	private String password;

	@Property
	@Persist
	private boolean authenticate;

	/**
	 * Keyed by form field name, plus "global" for a failure raised by the manager.
	 */
	@Property
	private final Map<String, ResourceMessage> errors = new HashMap<>();

	private Action action;

	@Property
	private ProxyPolicy proxyPolicy;
	
	@Environmental
	private JavaScriptSupport javaScriptSupport;

	void onActivate(String name) {
		this.name = name;
	}

	/**
	 * Each render overwrites the form fields from the stored policy. If name generation fails for
	 * a new policy, the failure is logged at finer level and name keeps its activation value.
	 */
	void setupRender() {
		final CommunicationManager communicationManager = CommunicationManager.getInstance();
		proxyPolicy = communicationManager.getProxyPolicy(name);
		if (proxyPolicy == null) {
			proxyPolicy = new ProxyPolicy();
			newPolicy = true;
			try {
				name = ManagedObjectSupport.generateName(ProxyPolicy.class);
			} catch (Exception ex) {
				logger.finer("Failed to generate default name for ProxyPolicy", ex);
			}
		} else {
			name = proxyPolicy.getReferenceName();
		}

		hostname = proxyPolicy.getHostname();
		port = Integer.toString(proxyPolicy.getPort());
		authenticate = proxyPolicy.isUseProxyAuth();
		user = proxyPolicy.getUser();
		// The real password is never sent to the form; save treats this placeholder as
		// "unchanged".
		password = "HIDDEN_PASSWORD";
	}

	void onSelectedFromApply() {
		action = Action.APPLY;
	}

	void onSelectedFromSave() {
		action = Action.SAVE;
	}

	void onSelectedFromCreate() {
		action = Action.CREATE;
	}

	/**
	 * A null return re-renders this page, which happens for Apply and whenever save recorded
	 * errors.
	 */
	Object onSubmit() {
		Class pageClass = null;

		if (Action.CREATE == action || Action.SAVE == action) {
			save();
			if (errors.isEmpty()) {
				pageClass = ProxyPolicies.class;
			}
		} else if (Action.APPLY == action) {
			save();
		}

		return pageClass;
	}

	private void save() {
		final CommunicationManager communicationManager = CommunicationManager.getInstance();
		// Re-fetches by name, so newPolicy reflects the manager's current state rather than what
		// was rendered.
		this.proxyPolicy = communicationManager.getProxyPolicy(name);
		newPolicy = this.proxyPolicy == null;

		if (newPolicy) {
			proxyPolicy = new ProxyPolicy();
			// A name is required only for a new policy; an existing policy's reference name is
			// never changed here.
			if (StringUtils.isEmpty(name)) {
				errors.put("name", new ResourceMessage("common.error.required"));
			} else {
				try {
					this.proxyPolicy.setDisplayName(name);
					this.proxyPolicy.setReferenceName(name);
				} catch (Exception ex) {
					errors.put("name", new ResourceMessage(ex.getMessage()));
				}
			}
		}

		if (AddressValidator.isHostOrAddress(hostname)) {
			this.proxyPolicy.setHostname(hostname);
		} else {
			errors.put("hostname", new ResourceMessage("common.error.invalidHost"));
		}

		try {
			// Both a non-number such as "abc" and a negative value such as "-1" give the
			// positiveInt error; 0 passes.
			final int p = Integer.parseInt(port);
			if (p < 0) {
				errors.put("port", new ResourceMessage("common.error.positiveInt"));
			} else {
				this.proxyPolicy.setPort(p);
			}
		} catch (Exception ex) {
			errors.put("port", new ResourceMessage("common.error.positiveInt"));
		}

		// The auth flag is always stored, but the user and password are checked only when it is
		// on. An untouched placeholder keeps the stored password.
		this.proxyPolicy.setUseProxyAuth(authenticate);
		if (authenticate) {
			if (StringUtils.isEmpty(user)) {
				errors.put("user", new ResourceMessage("common.error.required"));
			} else {
				this.proxyPolicy.setUser(user);
			}

			if (!"HIDDEN_PASSWORD".equals(password)) {
				this.proxyPolicy.setPassword(password);
			}
		}

		// Nothing is stored unless every check passed. Clearing newPolicy after an add makes the
		// page treat the policy as existing from then on.
		if (errors.isEmpty()) {
			try {
				if (newPolicy) {
					communicationManager.addProxyPolicy(this.proxyPolicy);
					newPolicy = false;
				} else {
					communicationManager.modifyProxyPolicy(this.proxyPolicy);
				}
			} catch (Exception ex) {
				errors.put("global", new ResourceMessage(ex.getMessage()));
			}
		}
	}

	/**
	 * Errors are shown for one render only.
	 */
	void afterRender() {
		errors.clear();
	}
	
	@AfterRender
	public void addJavascript() {
		javaScriptSupport.require("proxyPolicyScreen");
	}

}
