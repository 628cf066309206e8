package com.ralreza.web.tapestry;

import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.actions.WsdlPolicyNewSetServerPolicyAction;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.tapestry5.ClientElement;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.internal.OptionModelImpl;
import org.apache.tapestry5.internal.SelectModelImpl;
import org.apache.tapestry5.json.JSONObject;

/**
 * Utility class for Tapestry pages.
 */
public final class TapestryUtil {
	private TapestryUtil() {
		// empty
	}

	/**
	 * Creates an event URI that can be used in Javascript.
	 * @param resources The ComponentResources
	 * @param event The event name
	 * @return The URI as a String
	 */
	public static String createEventURI(ComponentResources resources, String event) {
		// The link is absolute, so it does not depend on the page the script runs in.
		return resources.createEventLink(event).toAbsoluteURI();
	}

	/**
	 * Adds the key-value pair to the nested JSON object stored under the element's client id,
	 * creating the nested object if it is missing.
	 * @param object the given JSON object
	 * @param clientElement the Tapestry component whose client id selects the nested object
	 * @param key the key
	 * @param value the value
	 */
	public static void put(JSONObject object, ClientElement clientElement, String key, Object value) {
		// Each element gets its own nested object keyed by its client id. Later calls for the same
		// element add to that object rather than replacing it.
		String id = clientElement.getClientId();
		if (! object.has(id))
			object.put(id, new JSONObject());

		object.getJSONObject(id).put(key, value);
	}

	/**
	 * Returns t itself when it has no cause.
	 */
	public static Throwable getRootCause(Throwable t) {
		//Figure out the root cause.
		Throwable rootCause = t;
		while (rootCause.getCause() != null) {
			rootCause = rootCause.getCause();
		}

		return rootCause;
	}

	/**
	 * Endpoints whose policy can no longer be found are left out, as are SMTP response policies.
	 * The result may therefore be shorter than the endpoint count used for its capacity.
	 */
	public static List<UiAbstractNetworkPolicy> getUiRemotePolicies() {
		final CommunicationManager cm = CommunicationManager.getInstance();
		final ListenerEndpoint[] remoteInfos = cm.getRemoteInfos();
		final List<UiAbstractNetworkPolicy> result =
			new ArrayList<UiAbstractNetworkPolicy>(remoteInfos.length);

		for (ListenerEndpoint remoteInfo : remoteInfos) {
			final String remotePolicyName = remoteInfo.getName();
			try {
				AbstractNetworkPolicy remotePolicy = cm.getNetworkPolicy(remotePolicyName);

				// exclude SMTP-Response policies
				final boolean isTypeSmtpResponse =
					remotePolicy instanceof SmtpRemotePolicy
					&& ((SmtpRemotePolicy)remotePolicy).getSubTypeEnum() ==
							SmtpRemotePolicy.SubType.SMTP_RESPONSE;
				if (! isTypeSmtpResponse) {
					// The cast relies on the factory returning a UiAbstractNetworkPolicy for every
					// network policy.
					result.add((UiAbstractNetworkPolicy)UiManagedObjectFactory.createUiManagedObject(
						remotePolicy
					));
				}
			} catch (PolicyNotFoundException e) {
				// Ignore.. don't even add it if we can't find it.
			}
		}

		// sort by reference id
		WebUtils.sortByProperty(
			result, UiAbstractNetworkPolicy.class, "referenceId", true //$NON-NLS-1$
		);

		return result;
	}
	
	public static List<UiAbstractNetworkPolicy> getUiListenerPolicies() {
		final CommunicationManager cm = 
				CommunicationManager.getInstance();
		final ListenerEndpoint[] listenerInfos = cm.getListenerInfos();
		final ArrayList<UiAbstractNetworkPolicy> result =
				new ArrayList<UiAbstractNetworkPolicy>(listenerInfos.length);
		// Filled by the shared dropdown helper, then sorted by reference id like the remote list.
		WsdlPolicyNewSetServerPolicyAction.populateListenerPolicyDropdown(cm, listenerInfos, result);
		WebUtils.sortByProperty(
				result, 
				UiAbstractNetworkPolicy.class, 
				"referenceId", //$NON-NLS-1$
				true);
			
		return result;
	}

	/**
	 * Returns SelectModelImpl containing TimeUnit values, localized.
	 * @return the select model of time units
	 */
	public static SelectModelImpl getTimeUnitModel() {
		// Options appear largest unit first. Each option's value is the TimeUnit constant itself,
		// and the labels come from the web admin bundle.
		return new SelectModelImpl(new OptionModel[] {
			new OptionModelImpl(ResourceBundleWrapper.WEBADMIN.getString("TIME_UNIT_DAYS"), TimeUnit.DAYS),
			new OptionModelImpl(ResourceBundleWrapper.WEBADMIN.getString("TIME_UNIT_HOURS"), TimeUnit.HOURS),
			new OptionModelImpl(ResourceBundleWrapper.WEBADMIN.getString("TIME_UNIT_MINUTES"), TimeUnit.MINUTES),
			new OptionModelImpl(ResourceBundleWrapper.WEBADMIN.getString("TIME_UNIT_SECONDS"), TimeUnit.SECONDS)
		} );
	}

}
