/*
 * Handles the admin screen for one FTP user that belongs to an FTP server policy. execute first
 * resolves the server policy named in the form, then branches on the Struts mapping parameter.
 * "new" and plain display fill the form from a policy. "create" and "save" copy the form into a
 * policy and collect an error per field. When no error has been collected, updateMolicy adds or
 * replaces the user inside the server policy, registers it with the CommunicationManager and
 * applies the server change. Error codes from a MultiFieldValidationException are mapped to form
 * fields through a static code table.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ErrorContext;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ftp.CompressionUtils;
import com.ralreza.server.listener.ftp.FtpPolicy;
import com.ralreza.server.listener.ftp.FtpUserPolicy;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.FtpUserForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Main entry point for web-admin ui logic, which acts here as a controller.
 * Handling of form and processing of validations.
 */
public class FtpUserAction extends Action
{

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		FtpUserForm f = (FtpUserForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		FtpUserPolicy policy = null;
		FtpPolicy serverPolicy = null;

		CommunicationManager manager = CommunicationManager.getInstance();

		try
		{
			// The not-found exception is folded into a null result, so a missing policy and a null
			// return both lead to the same message page below.
			serverPolicy = manager.requirePolicyOfType(f.getFtpServerName(), FtpPolicy.class);
		}
		catch (PolicyNotFoundException e)
		{
			serverPolicy = null;
		}

		if (serverPolicy == null)
		{
			// Returning here skips populateDropdowns and the normal forward, so the user is sent
			// to the server list instead of the user form.
			return WebUtils.message(request, "serverList.title", "showServerList.do",
					"ftpServer.title", "ftpServer.error.missingPolicy", new Object[] { f.getFtpServerName() }, mapping);
		}

		// The command is fixed per Struts mapping rather than read from the request, so each URL
		// maps to exactly one branch.
		String command = mapping.getParameter();

		if ("new".equals(command))
		{
			f.setNewUser(true);

			policy = new FtpUserPolicy(serverPolicy);
			populateForm(f, policy);
		}
		else if ("create".equals(command))
		{
			// The policy built here is local to this call. Whether updateMolicy treats it as new
			// depends on the form's newUser flag, which the "new" step sets when it renders the
			// empty form.
			linkFormValues2Policy(f, new FtpUserPolicy(serverPolicy), serverPolicy, errors);
		}
		else
		{
			// Existing users are found by the reference name the server policy derives from the
			// user name the form was opened with, not from the possibly edited name field.
			policy = manager.getFtpUserPolicy(serverPolicy.getFtpUserReferenceName(f.getOldUserName()));

			if (policy == null)
			{
				return WebUtils.message(request, "ftpServer.title", "showFtpServer.do?oldName=" + serverPolicy.getReferenceName(),
						"ftpUser.title", "ftpUser.error.missingPolicy", new Object[] { f.getOldUserName() }, mapping);
			}

			if ("save".equals(command))
			{
				linkFormValues2Policy(f, policy, serverPolicy, errors);
			}
			else
			{
				// Any command other than "save" just reloads the stored values into the form.
				populateForm(f, policy);
			}
		}

		// Runs on every path that reaches the form, including failed saves, so the re-rendered
		// page still has its lists.
		populateDropdowns(f);

		return WebUtils.findForward(request, mapping, errors);
	}

	private void populateForm(FtpUserForm f, FtpUserPolicy policy)
	{
		f.setName(policy.getDisplayName());

		// A local system user is only shown for auth mode 0, which is the only mode
		// linkFormValues2Policy ever writes.
		if (policy.getLocalAuthMode() == 0)
		{
			f.setLocalSystemUser(policy.getLocalUserName());
		}

		AccessManager accessManager = AccessManager.getInstance();
		// The remote system-user option is shown only for mode 0 when at least one remote-auth
		// user policy exists. With none, a mode-0 policy falls back to the username and password
		// fields.
		boolean useSystemUserForRemote = policy.getRemoteAuthMode() == 0 &&
			accessManager.getRemoteAuthUserPolicies().length > 0;
		f.setUseSystemUserForRemote(useSystemUserForRemote);
		if (useSystemUserForRemote)
		{
			f.setRemoteSystemUser(policy.getRemoteUserName());
		}
		else
		{
			f.setRemoteUsername(policy.getRemoteUserName());
			if (!StringUtils.isEmpty(policy.getRemotePassword()))
			{
				// The stored password never reaches the page. Both fields get this placeholder,
				// and linkFormValues2Policy skips writing the password when the placeholder comes
				// back unchanged.
				f.setRemotePassword("HIDDEN_PASSWORD");
				f.setConfirmRemotePassword("HIDDEN_PASSWORD");
			}
		}

		f.setRemoteSecure(policy.isSecureRemote());
		f.setRemoteIP(policy.getRemoteServerIp());
		f.setRemotePort(policy.getRemoteServerPortStr());
		f.setSslRemoteInitiationPolicy(policy.getRemoteSslInitiationPolicy());
		f.setSslRemoteTerminationPolicy(policy.getRemoteSslTerminationPolicy());
		// The enum is passed as its name string; linkFormValues2Policy converts it back with
		// FtpsMode.valueOf.
		f.setRemoteFtpsMode(policy.getRemoteFtpsMode().name());
		f.setPgpGet(policy.getGetPgpPolicy());
		f.setPgpPut(policy.getPutPgpPolicy());
		f.setCompressionPut(policy.getPutCompressionModeEnum().getName());
		f.setCompressionGet(policy.getGetCompressionModeEnum().getName());
		f.setComment(policy.getComment());

		f.setOverrideLogSettings(policy.isOverrideLogSettings());
		f.setLogLevel(policy.getPolicyLogConfig().getPolicyLogLevel());
	}

	private void populateDropdowns(FtpUserForm f)
	{
		f.setPgpDropdown(getPgpDropdown());
		f.setCompressionDropDown(CompressionUtils.modeNames);

		AccessManager accessManager = AccessManager.getInstance();

		UserPolicy[] policies = accessManager.getUserPolicies();

		// Names are sorted with the natural-order comparator, so for example "user2" comes before
		// "user10".
		List<String> users = new ArrayList<>(policies.length);
		for (UserPolicy policy : policies)
		{
			users.add(policy.getUsername());
		}

		users.sort(NaturalOrderComparator.NATURAL);

		f.setAllUsersDropdown(users);

		// The second dropdown lists only users allowed for remote authentication, the same set
		// that enables the system-user option in populateForm.
		policies = accessManager.getRemoteAuthUserPolicies();

		users = new ArrayList<>(policies.length);
		for (UserPolicy policy : policies)
		{
			users.add(policy.getUsername());
		}

		users.sort(NaturalOrderComparator.NATURAL);

		f.setRemoteAuthUsersDropdown(users);

		f.setSslTerminationPolicyDropdown(FtpServerAction.getSslTerminationPolicyDropdown());
		f.setSslInitiationPolicyDropdown(FtpServerAction.getSslInitiationPolicyDropdown());
	}

	private List<String> getPgpDropdown()
	{
		return FtpServerAction.getPgpDropdown();
	}

	/**
	 * Writes every form value into the policy one setter at a time. Each failure adds an error
	 * under its field and processing carries on, so all problems are reported together. The errors
	 * object comes from the request and may already hold entries, which also block the final
	 * update.
	 */
	private void linkFormValues2Policy(FtpUserForm form, FtpUserPolicy policy, FtpPolicy serverPolicy, ActionErrors errors)
	{

		// save off clone in case stuff fails and we want recover original data
		FtpUserPolicy clonePolicy = null;
		if (!form.isNewUser())
		{
			// The clone is taken before any setter runs, so it holds the pre-edit state that
			// updateMolicy restores if the manager rejects the change.
			clonePolicy = policy.clone();
		}

		try
		{
			// forms use displayName so we have to push the value thru the display name
			policy.setDisplayName(form.getName());
		}
		catch (ValidationException e)
		{
			errors.add("name", new ActionMessage("common.msg", e.getMessage()));
		}

		AccessManager accessManager = AccessManager.getInstance();

		// local authentication settings
		policy.setLocalAuthMode(0);
		// The auth mode was just forced to 0, so only the local system user name is taken from the
		// form.
		try
		{
			policy.setLocalUserName(form.getLocalSystemUser());
		}
		catch (ValidationException e)
		{
			WebUtils.addError(errors, "localSystemUser", e);
		}

		// remote authentication settings
		if (form.isUseSystemUserForRemote())
		{
			// Mode 0 means the remote login uses a remote-auth user policy, and mode 1 means an
			// explicit username and password, matching how populateForm reads them back.
			policy.setRemoteAuthMode(0);
			// check to make sure we have a user policy to pick from
			if (accessManager.getRemoteAuthUserPolicies().length == 0)
			{
				// Without any remote-auth user policy the choice cannot be honoured, so a global
				// error is added and no name is set.
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("ftpUser.error.noRemoteUserPolicies"));
			}
			else
			{
				try
				{
					policy.setRemoteUserName(form.getRemoteSystemUser());
				}
				catch (ValidationException e)
				{
					WebUtils.addError(errors, "remoteSystemUser", e);
				}
			}
		}
		else
		{
			policy.setRemoteAuthMode(1);
			if (StringUtils.isEmpty(form.getRemoteUsername()))
			{
				errors.add("remoteUsername", new ActionMessage("common.error.required"));
			}
			else
			{
				try
				{
					policy.setRemoteUserName(form.getRemoteUsername());
				}
				catch (ValidationException e)
				{
					errors.add("remoteUsername", new ActionMessage("common.msg", e.getMessage()));
				}

			}

			String remotePassword = form.getRemotePassword();

			// If the two password fields differ, only the mismatch error is added. If both still
			// hold the untouched placeholder, nothing is written and the stored password is kept.
			// Any other value, including null, goes to setRemotePassword.
			if (remotePassword != null && !remotePassword.equals(form.getConfirmRemotePassword()))
			{
				errors.add("confirmRemotePassword", new ActionMessage("user.error.confirmPasswordWrong"));
			}
			else if (!"HIDDEN_PASSWORD".equals(remotePassword))
			{
				try
				{
					policy.setRemotePassword(remotePassword);
				}
				catch (ValidationException e)
				{
					errors.add("remotePassword", new ActionMessage("common.msg", e.getMessage()));
				}
			}
		}

		try
		{
			policy.setRemoteServerIp(form.getRemoteIP());
		}
		catch (ValidationException e)
		{
			errors.add("remoteIP", new ActionMessage("common.msg", e.getMessage()));
		}

		try
		{
			policy.setRemoteServerPort(form.getRemotePort());
		}
		catch (ValidationException e)
		{
			errors.add("remotePort", new ActionMessage("common.msg", e.getMessage()));
		}

		policy.setSecureRemote(form.isRemoteSecure());
		// SSL settings are copied only when secure mode is on; otherwise the policy keeps whatever
		// SSL values it already had.
		if (policy.isSecureRemote())
		{
			policy.setRemoteSslInitiationPolicy(form.getSslRemoteInitiationPolicy());
			policy.setRemoteSslTerminationPolicy(form.getSslRemoteTerminationPolicy());
			policy.setRemoteFtpsMode(FtpPolicy.FtpsMode.valueOf(form.getRemoteFtpsMode()));
		}

		try
		{
			// An empty PGP selection is stored as "None".
			policy.setGetPgpPolicy(getPolicy(form.getPgpGet(), "None"));
		}
		catch (ValidationException e)
		{
			errors.add("pgpGet", new ActionMessage("common.msg", e.getMessage()));
		}

		try
		{
			policy.setPutPgpPolicy(getPolicy(form.getPgpPut(), "None"));
		}
		catch (ValidationException e)
		{
			errors.add("pgpPut", new ActionMessage("common.msg", e.getMessage()));
		}

		// An empty choice becomes NONE's name. A name getByName does not recognise returns null
		// and is reported as a required-field error.
		CompressionUtils.CompressionMode mode = CompressionUtils.CompressionMode.getByName(getPolicy(form.getCompressionPut(), CompressionUtils.CompressionMode.NONE.getName()));
		if (mode == null)
		{
			errors.add("compressionPut", new ActionMessage("common.error.required"));
		}
		else
		{
			policy.setPutCompressionModeEnum(mode);
		}

		mode = CompressionUtils.CompressionMode.getByName(getPolicy(form.getCompressionGet(), CompressionUtils.CompressionMode.NONE.getName()));
		if (mode == null)
		{
			errors.add("compressionGet", new ActionMessage("common.error.required"));
		}
		else
		{
			policy.setGetCompressionModeEnum(mode);
		}

		try
		{
			policy.setComment(form.getComment());
		}
		catch (ValidationException e)
		{
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}

		policy.setModificationDate(System.currentTimeMillis());
		policy.setOverrideLogSettings(form.isOverrideLogSettings());
		PolicyLogConfig policyLogConfig = policy.getPolicyLogConfig();
		// The log config's enabled flag mirrors the override checkbox, and the level is copied
		// only while override is on.
		policyLogConfig.setEnabled(form.isOverrideLogSettings());

		if (policyLogConfig.isEnabled())
		{
			policyLogConfig.setPolicyLogLevel(form.getLogLevel());
		}

		// Stores the policy only when no errors are held, including errors from earlier in the
		// request.
		if (errors.isEmpty())
		{
			updateMolicy(form, policy, serverPolicy, errors, clonePolicy);
		}
	}

	/**
	 * Stores the validated user policy in the server policy and registers it
	 * with the system.
	 * 
	 * Error codes are mapped to particular fields to be able to mark/render
	 * them next to that particular field.
	 */
	private void updateMolicy(FtpUserForm form, FtpUserPolicy policy, FtpPolicy serverPolicy, ActionErrors errors,
			FtpUserPolicy clonePolicy)
	{
		CommunicationManager manager = CommunicationManager.getInstance();

		try
		{
			// New users get a reference name generated from their display name, then are added to
			// the server policy before being registered with the manager.
			if (form.isNewUser())
			{
				// update the actual name
				policy.setReferenceName(ManagedObjectSupport.generateNameFrom(
						FtpUserPolicy.class, policy.getDisplayName()));

				// add the policy to the server and register the policy in the
				// system
				serverPolicy.addFtpUserPolicy(policy);
				manager.addFtpUserPolicy(policy);
			}
			else
			{
				// remove user with old name
				serverPolicy.removeFtpUserPolicy(form.getOldUserName());
				// The old entry is removed first so a renamed user does not sit beside its
				// previous name. If the manager rejects the change, the clone is put back, its
				// display name becomes the old name for the next attempt, and applyModification
				// still runs on the restored server policy.
				try
				{
					// add user with new name
					serverPolicy.addFtpUserPolicy(policy);

					manager.modifyFtpUserPolicy(policy);
				}
				catch (MultiFieldValidationException ve)
				{
					// when modifying the user failed, restore the old not
					// modified user policy
					serverPolicy.addFtpUserPolicy(clonePolicy);

					handleMultiFieldValidationException(ve, errors);

					// keep the restored name as the old name for the next
					// attempt
					form.setOldUserName(clonePolicy.getDisplayName());
				}
			}

			// register the updated server policy with the CommunicationManager
			manager.applyModification(serverPolicy.getReferenceName(), serverPolicy);

		}
		catch (MultiFieldValidationException e)
		{
			// Catches rejections from the new-user path and from applyModification, which are
			// outside the inner try.
			handleMultiFieldValidationException(e, errors);
		}
		catch (Exception e)
		{
			// Any other failure is shown as a global message carrying the exception text.
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}
	}

	/* returns the default value when the form value is empty */
	private String getPolicy(String formPolicy, String defaultPolicy)
	{
		// Shared by the PGP and compression fields to substitute a default for an empty selection.
		String pgpPolicy = formPolicy;
		if (StringUtils.isEmpty(pgpPolicy))
		{
			pgpPolicy = defaultPolicy;
		}

		return pgpPolicy;
	}

	/**
	 * Error codes are mapped to particular fields.
	 */
	private static final Map<Integer, String> ERROR_FIELD_MAP = new TreeMap<>();

	/* list of validation error codes and field ids */
	static
	{
		// Codes 410 and 400 both point at the local user field, and 460 is shown as a global
		// message.
		addErrorFieldEntry(470, "name");
		addErrorFieldEntry(410, "localSystemUser");
		addErrorFieldEntry(400, "localSystemUser");
		addErrorFieldEntry(440, "remoteIP");
		addErrorFieldEntry(460, ActionErrors.GLOBAL_MESSAGE);
	}

	/* wrapper to hide implementation details ( key/value and their type ) */
	private static void addErrorFieldEntry(int errorCode, String fieldId)
	{
		ERROR_FIELD_MAP.put(errorCode, fieldId);
	}

	/**
	 * map individual field validation error to particular field to allow ui
	 * highlight wrong element
	 */
	private void handleMultiFieldValidationException(MultiFieldValidationException e, ActionErrors errors)
	{
		for (ErrorContext error : e.getErrors())
		{
			// A code absent from ERROR_FIELD_MAP yields null from get, and that null is passed on
			// as the message property.
			errors.add(FtpUserAction.ERROR_FIELD_MAP.get(error.getErrorCode()), new ActionMessage("common.msg", error.getMessage()));
		}
	}
}
