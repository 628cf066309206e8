/*
 * Shows, creates, saves and tests Google Analytics policies kept in the MonitoringManager. execute
 * hands the mapping parameter to executeParameter, and every branch ends by copying the resulting
 * policy back into the form with populateForm. populatePolicy moves form values into a policy and
 * records an error per bad field. modifyPolicy adds a store step that runs only when no errors
 * were recorded, and getOrCreatePolicy falls back to createPolicy and its generated unique name
 * when the reference name is unknown. The "test" branch sends one hit built from a stub request
 * and does not store the policy.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.StubHttpServletRequest;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.ga.ClientIDType;
import com.ralreza.server.monitoring.ga.GoogleAnalyticsSender;
import com.ralreza.server.monitoring.ga.GAHit;
import com.ralreza.server.monitoring.ga.GAParameterReference;
import com.ralreza.server.monitoring.ga.GAPolicy;
import com.ralreza.server.monitoring.ga.IPAddressType;
import com.ralreza.server.monitoring.ga.PathType;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.SystemUtil;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.GAPolicyForm;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Main entry for ui Google Analytics policy related logic: showing, creating,
 * saving and testing Google Analytics policies.
 */
public final class GAPolicyAction extends Action
{

	/**
	 * Singleton shared by all requests, fetched once when the class loads.
	 */
	private static final MonitoringManager MONITORING_MANAGER = MonitoringManager.getInstance();

	private static final TypedLogger SYSTEM_LOG = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Described modes of working with GA policy from UI.
	 * 
	 * @param form
	 *            ui form filled after request from ui to server.
	 * @param errors
	 *            ui errors message.
	 * @param messages
	 *            ui success applying request.
	 * @param parameter
	 *            action requested from ui
	 */
	public void executeParameter(GAPolicyForm form, ActionErrors errors, ActionMessages messages, String parameter)
	{
		String referenceName = form.getReferenceName();
		GAPolicy policy;

		switch (parameter)
		{
			case "new": // new policy with a generated name
				// The new policy only gets a generated name and is not registered (updateManager
				// is false); it is stored later by "apply" or "save".
				policy = GAPolicyAction.createPolicy(errors, false);
				break;
			case "apply": // save and report success
				// With an unregistered reference name, getOrCreatePolicy adds a fresh policy under
				// another generated name, and modifyPolicy then overwrites it with the form
				// values. The success message appears only when no error was recorded.
				policy = getOrCreatePolicy(referenceName, errors, true);
				modifyPolicy(form, errors, policy, true);
				if (errors.isEmpty())
				{
					messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("gA.saved"));
				}
				break;
			case "save": // modification of already registered policy
				policy = getOrCreatePolicy(referenceName, errors, true);
				modifyPolicy(form, errors, policy, true);
				break;
			case "test": // GA test message sent to GA service
				// Passes updateManager false so that testing an unknown name does not register a
				// policy; the form values are applied and then sent straight away.
				policy = getOrCreatePolicy(referenceName, errors, false);
				populatePolicy(form, errors, policy);
				testPolicy(policy, errors, messages);
				break;
			// The fresh client id is written into the form before the form is read back, so
			// populatePolicy or modifyPolicy picks it up. modifyPolicy is called with
			// updateManager false, so nothing is stored.
			case "generateUUIDv4": // generate a random constant client id
									// without saving the policy
				form.setConstantClient(UUID.randomUUID().toString());

				policy = MONITORING_MANAGER.getGAPolicy(referenceName);
				if (policy == null)
				{
					policy = GAPolicyAction.createPolicy(errors, false);
					populatePolicy(form, errors, policy);
				}
				else
				{
					modifyPolicy(form, errors, policy, false);
				}
				break;
			case "show":
				policy = MONITORING_MANAGER.getGAPolicy(referenceName);
				if (policy == null)
				{
					policy = new GAPolicy();
				}
				break;
			default:
				// Unknown commands show a blank policy.
				policy = new GAPolicy();
				break;
		}

		// Every branch ends here, so values set on the policy, such as a generated name, reach the
		// page.
		populateForm(form, policy);
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		GAPolicyForm gaForm = (GAPolicyForm) form;

		// Errors and messages are request-scoped, so entries added earlier in the request are seen
		// by the errors.isEmpty checks below.
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);

		this.executeParameter(gaForm, errors, messages, mapping.getParameter());

		return WebUtils.findForward(request, mapping, errors);
	}

	private void testPolicy(GAPolicy policy, ActionErrors errors, ActionMessages messages)
	{
		// The hit is built from a process state that wraps the stub request, standing in for a
		// real client request.
		ProcessState state = new ProcessState();

		StubHttpServletRequest request = this.createFakeRequest();
		state.setRequest(request);

		try
		{

			int responseCode = GoogleAnalyticsSender.sendHit(new GAHit(DocIdentificationManager.getContext(), policy, state,
					UUID.randomUUID().toString()));

			// Success requires both a 200 reply and no recorded errors. For example, a 200 reply
			// after a bad tracking ID still produces the failed message, with 200 as its argument.
			if (errors.isEmpty() && responseCode == HttpServletResponse.SC_OK)
			{
				messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("gA.test.successful"));
			}
			else
			{
				messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("gA.test.failed", Integer.valueOf(responseCode)));
			}
		}
		catch (ValidationException e)
		{
			// A ValidationException from sending is only logged, so the page shows neither a
			// success nor a failure message.
			SYSTEM_LOG.warning("GAP_SEND_FAILED_ONLY_HTTP", e);
		}
	}

	/**
	 * Build request to be send to GA service as test message.
	 * @return the stub request
	 */
	public static StubHttpServletRequest createFakeRequest()
	{
		// Fixed sample values fill each request field the hit may read; only the server name comes
		// from the running system.
		StubHttpServletRequest request = new StubHttpServletRequest();

		request.setCharacterEncoding("UTF-8");
		request.setServerName(SystemUtil.getSystemName());

		// technical
		// ///////////////////////////////////////////////////////////////////////////////////////////////
		request.setRequestUrl("http://foo.com/home?a=b");
		request.setRequestUri("/foo");
		request.setReferer("http://example.com");
		request.setUserAgent("Opera/9.80 (Windows NT 6.0) Presto/2.12.388 Version/12.14");

		// geo-location
		// ///////////////////////////////////////////////////////////////////////////////////////////////
		request.setRemoteAddr("1.2.3.4");
		request.setLanguage("en");
		return request;
	}

	/**
	 * Modification initiator.
	 * 
	 * @param form
	 *            filled by ui scenario.
	 * @param errors
	 *            collected validation and manager errors
	 * @param policy
	 *            policy to be modified
	 * @param updateManager
	 *            whether the policy is stored in the monitoring manager
	 */
	private static void modifyPolicy(GAPolicyForm form, ActionErrors errors, GAPolicy policy, boolean updateManager)
	{
		// Form values are always copied first; the manager is updated only when no error was
		// recorded and updateManager is true.
		GAPolicyAction.populatePolicy(form, errors, policy);

		MonitoringManager manager = MonitoringManager.getInstance();
		if (errors.isEmpty() && updateManager)
		{
			try
			{
				// store the modified policy in the monitoring manager
				manager.modifyGAPolicy(policy);
				// The stored reference name is written back so the next request finds this policy.
				form.setReferenceName(policy.getReferenceName());
			}
			catch (ManagerException e)
			{
				WebUtils.addError(errors, e);
			}
		}
	}

	/**
	 * map policy to UI form
	 */
	public static void populateForm(GAPolicyForm form, GAPolicy policy)
	{

		// Part 1: Google Analytics Account
		// ///////////////////////////////////////////////////////////////////////////////////////////////

		form.setDisplayName(policy.getDisplayName());
		form.setReferenceName(policy.getReferenceName());

		form.setIsDiagnosticsEnabled(policy.getDiagnosticsEnabled());

		form.setTrackingID(policy.getTrackingID());

		// Part 2: Client and Mapping
		// ///////////////////////////////////////////////////////////////////////////////////////////////

		IPAddressType ipAddressType = policy.getIPAddressType();
		form.setIPAddressType(ipAddressType);

		// Each enum value selects its radio button; the constant IP is kept only for CONSTANT and
		// cleared for the other two. Any other value leaves both untouched.
		switch (ipAddressType)
		{
			case CLIENT:
				form.setIpOverrideRadioGroup("clientIP");
				form.setConstantIP("");
				break;
			case SENTRY:
				form.setIpOverrideRadioGroup("sentryIP");
				form.setConstantIP("");
				break;
			case CONSTANT:
				form.setIpOverrideRadioGroup("constantIP");
				form.setConstantIP(policy.getConstantIP());
				break;
			default:
				break;
		}

		ClientIDType clientIDType = policy.getClientIDType();
		form.setClientIDType(clientIDType);

		switch (clientIDType)
		{
			case CONSTANT:
				form.setClientRadioGroup("clientConstant");
				form.setConstantClient(policy.getConstantClient());
				break;
			case COOKIE:
				form.setClientRadioGroup("clientCookie");
				form.setConstantClient("");
				break;
			default:
				break;
		}

		PathType pathType = policy.getPathType();
		form.setPathType(pathType);

		switch (pathType)
		{
			case DOCUMENT_HOST_NAME_AND_PATH:
				form.setPathRadioGroup("documentHostNameAndPath");
				break;
			case DOCUMENT_URL:
				form.setPathRadioGroup("documentURL");
				break;
			default:
				break;
		}

		// The form's key sets decide which parameters are shown, and each key must be a
		// GAParameterReference constant name or valueOf throws IllegalArgumentException.
		for (String key : form.getRequiredSentryConfigurable().keySet())
		{
			GAParameterReference parameterReference = GAParameterReference.valueOf(key);
			form.addRequiredSentryConfigurable(parameterReference, policy.getSentryConfigurable(parameterReference));
		}

		// A LinkedHashSet keeps the selected keys in the form's key order.
		Set<String> selectedValues = new LinkedHashSet<String>();

		for (String key : form.getOptionalSentryConfigurable().keySet())
		{
			GAParameterReference parameterReference = GAParameterReference.valueOf(key);
			boolean enabled = policy.getSentryConfigurable(parameterReference);

			form.addOptionalSentryConfigurable(parameterReference, enabled);

			if (enabled)
			{
				selectedValues.add(key);
			}
		}

		// toArray with an empty array returns a new String array sized to the set.
		String[] temp = new String[0];
		form.setSelectedSentryConfigurable(selectedValues.toArray(temp));
	}

	/**
	 * new instance with a generated name, optionally stored in the monitoring manager.
	 * 
	 * @param errors collected validation and manager errors
	 * @param updateManager whether the new policy is added to the monitoring manager
	 * @return the new policy
	 */
	private static GAPolicy createPolicy(ActionErrors errors, boolean updateManager)
	{
		MonitoringManager manager = MonitoringManager.getInstance();
		GAPolicy policy = new GAPolicy();
		try
		{
			// generate a default display/reference name for the new analytics
			String name = ManagedObjectSupport.generateUniqueName(GAPolicy.class, "Google Analytic Policy", true);

			policy.setDisplayName(name);
			policy.setReferenceName(name);
		}
		catch (ValidationException | ManagerException e1)
		{
			WebUtils.addError(errors, "displayName", e1);
		}

		// add the policy to the system
		if (errors.isEmpty() && updateManager)
		{
			// Skipped when any error is recorded, including errors that were already in the
			// request.
			try
			{
				manager.addGAPolicy(policy);
			}
			catch (ManagerException e)
			{
				WebUtils.addError(errors, e);
			}
		}

		return policy;
	}

	private static void populatePolicy(GAPolicyForm form, ActionErrors errors, GAPolicy policy)
	{
		// Part 1: Google Analytics Account
		// ///////////////////////////////////////////////////////////////////////////////////////////////

		try
		{
			policy.setDisplayName(form.getDisplayName());
		}
		catch (ValidationException e)
		{
			WebUtils.addError(errors, "displayName", e);
		}

		try
		{
			policy.setTrackingID(form.getTrackingID());
		}
		catch (ValidationException e)
		{
			// The exception text is dropped in favour of a fixed message key.
			errors.add("trackingID", new ActionMessage("GAP_TRACKING_ID_FORMAT"));
		}

		policy.setDiagnosticsEnabled(form.getIsDiagnosticsEnabled());

		// Part 2: Client and Mapping
		// ///////////////////////////////////////////////////////////////////////////////////////////////

		// Overriding of IP Address value
		IPAddressType ipAddressType = form.getIPAddressType();

		// The constant IP is read only for CONSTANT and reset otherwise, so no stale address is
		// left behind. The type is set afterwards even when the IP was rejected.
		if (ipAddressType.equals(IPAddressType.CONSTANT))
		{
			try
			{
				policy.setConstantIP(form.getConstantIP());
			}
			catch (ValidationException e)
			{
				errors.add("constantIP", new ActionMessage("GAP_IP_OVERRIDE_FORMAT"));
			}
		}
		else
		{
			policy.resetConstantIP();
		}

		policy.setIPAddressType(ipAddressType);

		// Client ID Type
		if (form.getClientIDType().equals(ClientIDType.CONSTANT))
		{
			// Same pattern for the client id: it is read only for CONSTANT, otherwise reset, and
			// the type is always copied.
			try
			{
				policy.setConstantClient(form.getConstantClient());
			}
			catch (ValidationException e)
			{
				errors.add("clientConstant", new ActionMessage("GAP_CLIENT_ID_FORMAT"));
			}
		}
		else
		{
			policy.resetConstantClient();
		}

		policy.setClientIDType(form.getClientIDType());

		// Path type
		policy.setPathType(form.getPathType());

		for (String key : form.getRequiredSentryConfigurable().keySet())
		{
			// Required parameters take the form's own flag for each key.
			policy.addSentryParameter(key, Boolean.valueOf(form.getRequiredSentryConfigurable(GAParameterReference.valueOf(key))));
		}

		Set<String> selectedValues = new LinkedHashSet<String>(Arrays.asList(form.getSelectedSentryConfigurable()));

		// An optional parameter is enabled only if its key is in the selected array. For example,
		// with keys A, B and C and selection [B], the flags become A false, B true and C false.
		for (String key : form.getOptionalSentryConfigurable().keySet())
		{
			policy.addSentryParameter(key, Boolean.valueOf(selectedValues.contains(key)));
		}
	}

	private GAPolicy getOrCreatePolicy(String referenceName, ActionErrors errors, boolean updateManager)
	{
		// Returns the registered instance when one exists; otherwise createPolicy makes a new one,
		// registered only when updateManager is true.
		GAPolicy policy = MONITORING_MANAGER.getGAPolicy(referenceName);
		if (policy == null)
		{
			policy = GAPolicyAction.createPolicy(errors, updateManager);
		}

		return policy;
	}

}
