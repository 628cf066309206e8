/*
 * Backs the web form that creates, edits and deletes users of an FTP listener policy. execute
 * picks its branch from the mapping parameter: "new" builds a default policy and copies it into
 * the form, "create" saves a fresh policy, and any other value first looks up an existing policy
 * and then saves it, deletes selected users from it, or just shows it. save copies form fields
 * into the policy one by one, collecting a per-field error for each rejected value, and only hands
 * the policy to CommunicationManager through modifyNetworkPolicy when no errors are present. Every
 * branch that does not return the missing-policy message ends by filling the dropdowns and user
 * list before forwarding.
 */
package com.ralreza.web.actions;

import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ListenerInterfaceType;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ftp.CompressionUtils;
import com.ralreza.server.listener.ftp.CompressionUtils.CompressionMode;
import com.ralreza.server.listener.ftp.FtpPolicy;
import com.ralreza.server.listener.ftp.FtpPolicy.FtpUserMode;
import com.ralreza.server.listener.ftp.FtpUserPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.FtpServerForm;
import com.ralreza.web.forms.FtpServerForm.UserPolicyInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Instances keep no per-request state in fields; only the static logger and error map are shared.
 */
public class FtpServerAction extends Action {
	// constants
	private static final TypedLogger warnLogger = LoggingManager.getInstance().getAuditLogger();

	/**
	 * Errors are taken from the request so that messages gathered here join any already attached,
	 * and the forward is chosen with that same collection.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {

		FtpServerForm form = (FtpServerForm) actionForm;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		// get target ftp server policy
		FtpPolicy policy = null;
		String parameter = mapping.getParameter();
		// Passive IP use is switched on before populateForm so a new policy's form starts with
		// that option set.
		if ("new".equals(parameter)) {
			form.setNewPolicy(true);
			policy = new FtpPolicy();
			policy.setUsePasvIp(true);
			populateForm(form, policy);
		}
		else if ("create".equals(parameter)) {
			policy = new FtpPolicy();
			save(form, policy, errors);
		}
		else {
			CommunicationManager cm = CommunicationManager.getInstance();
			try {
				// A missing name is not an error yet; the exception is swallowed and policy stays
				// null so the fallback below runs.
				policy = cm.requirePolicyOfType(form.getOldName(), FtpPolicy.class);
			}
			catch (PolicyNotFoundException ignore) {
				// Leave policy null here as we'll try to find the policy based
				// on the value of the "ftpServerName" parameter.
			}
			if (policy == null) {
				// If we get to this code, the policy name was not found in
				// the list of current FTP policies, so try the request parameter.
				try {
					// On success the request parameter becomes the old name, so a later save or
					// user deletion targets this policy.
					String serverName = request.getParameter("ftpServerName");
					policy = cm.requirePolicyOfType(serverName, FtpPolicy.class);
					form.setOldName(serverName);
				}
				catch (PolicyNotFoundException ignore) {
				}
				// Both lookups failed, so a message page is returned at once and dropdowns are not
				// filled.
				if (policy == null) {
					return WebUtils.message( request, "serverList.title",
							"showServerList.do", "ftpServer.title", "ftpServer.error.missingPolicy",
							new Object[] { form.getOldName() }, mapping );
				}
			}

			if ("save".equals(parameter)) {
				save(form, policy, errors);
			}
			else if ("deleteFtpUsers".equals(parameter)) {
				// The form is refilled afterwards so it lists only the users that remain.
				deleteFtpUsers(form, policy, errors);
				populateForm(form, policy);
			}
			else {
				populateForm(form, policy);
			}
		}

		// Runs after failed saves too, so the form can be shown again with its errors and current
		// choices.
		populateDropdowns(form, policy);
		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Copies the stored policy into the form, converting timeout units and deriving the flags the
	 * form shows.
	 */
	private void populateForm(FtpServerForm form, FtpPolicy policy) {
		form.setName(policy.getReferenceName());

		List<String> labels = policy.getLabels();
		form.setLabels(labels == null ? "" : StringUtils.join(labels));

		form.setListenerIP(policy.getListenerIp());
		form.setUseDeviceIp(policy.isUseDeviceIp());
		form.setListenerPort(policy.getListenerPortStr());
		form.setIpAclPolicy(policy.getIpAclPolicy());
		int listenerReadTimeout = policy.getListenerReadTimeout();
		// Milliseconds become whole minutes, truncating: 90000 ms shows as 1, and save writes
		// 60000 back.
		form.setListenerReadTimeout((int) TimeUnit.MILLISECONDS.toMinutes(listenerReadTimeout));
		form.setOverridePasvIp(policy.isOverridePasvIp());
		form.setPasvIp(policy.getPasvIp());
		int startPasvPort = policy.getStartPasvPort();
		// A start port of 0 means ranges are off; save stores 0 when the box is cleared, and the
		// end port is only shown when ranges are on.
		form.setEnablePasvPortRanges(startPasvPort > 0);
		if (form.isEnablePasvPortRanges()) {
			form.setPasvStartPort(Integer.toString(startPasvPort));
			form.setPasvEndPort(Integer.toString(policy.getEndPasvPort()));
		}
		form.setPreventUserAtHostSyntax(policy.getPreventUserHostSyntax());
		form.setRemoteHost(policy.getRemoteServerIp());
		form.setRemotePort(policy.getRemoteServerPortStr());
		form.setUsePasvIp(policy.isUsePasvIp());
		form.setProcessAsXml(policy.isProcessAsXml());
		form.setPgpGet(policy.getGetPgpPolicy());
		form.setPgpPut(policy.getPutPgpPolicy());
		form.setUserPolicyRule(policy.getFtpUserModeEnum().getId());
		form.setComment(policy.getComment());

		// compression
		form.setCompressionPut(policy.getPutCompressionModeEnum().getName());
		form.setCompressionGet(policy.getGetCompressionModeEnum().getName());

		// topology mode
		form.setInlineTwoPort(NetworkInterfacePolicy.getNetworkInterfacePolicy().getTopologyMode() == 2);
		form.setWan(policy.isListenerWan());

		// populated fields
		form.setPolicyModified(policy.getModificationDate() != policy.getCreationDate());
		// Medium date with short time, in the server's default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		form.setCreationDate(df.format(new Date(policy.getCreationDate())));
		form.setModificationDate(df.format(new Date(policy.getModificationDate())));

		// TLS listener and remote server parameters
		form.setListenerSecure(policy.isSecureListener());
		form.setRemoteSecure(policy.isSecureRemote());
		form.setListenerFtpsMode(policy.getListenerFtpsMode().name());
		form.setRemoteFtpsMode(policy.getRemoteFtpsMode().name());
		form.setSslListenerInitiationPolicy(policy.getListenerInitiationPolicy());
		form.setSslListenerTerminationPolicy(policy.getListenerTerminationPolicy());
		form.setSslRemoteInitiationPolicy(policy.getRemoteInitiationPolicy());
		form.setSslRemoteTerminationPolicy(policy.getRemoteTerminationPolicy());

		// policy enabled flag
		form.setWasEnabled(policy.isEnabled());
	}

	/**
	 * Fills every option list the page needs plus the table of the policy's FTP users.
	 */
	private void populateDropdowns(FtpServerForm form, FtpPolicy policy) {
		// set PGP policy dropdown
		form.setPgpDropdown(getPgpDropdown());

		// SSL policies
		form.setSslTerminationPolicyDropdown(getSslTerminationPolicyDropdown());

		// SSL initiation policies
		form.setSslInitiationPolicyDropdown(getSslInitiationPolicyDropdown());

		// compression policy
		form.setCompressionDropDown(CompressionUtils.modeNames);

		CommunicationManager cm = CommunicationManager.getInstance();

		// set user policy info list
		String[] users = policy.getFtpUserReferenceNames();
		// With no user array the form's list is left as it was.
		if (users != null) {

			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

			List<UserPolicyInfo> userPolicyInfoList = new ArrayList<UserPolicyInfo>(users.length);
			for (String user : users) {
				// Each stored reference name is resolved to its user policy, whose display name
				// and dates fill one table row.
				FtpUserPolicy userPolicy = cm.getFtpUserPolicy(user);

				UserPolicyInfo userPolicyInfo = new UserPolicyInfo();
				userPolicyInfo.setCreationDate(df.format(new Date(userPolicy.getCreationDate())));
				userPolicyInfo.setModificationDate(df.format(new Date(userPolicy.getModificationDate())));
				userPolicyInfo.setPolicyModified(userPolicy.getModificationDate() != userPolicy.getCreationDate());
				userPolicyInfo.setPolicyName(userPolicy.getDisplayName());
				userPolicyInfoList.add(userPolicyInfo);
			}
			// Rows are ordered by their policyName property before being handed to the form.
			WebUtils.sortByProperty(userPolicyInfoList, UserPolicyInfo.class, "policyName", true);
			form.setList(userPolicyInfoList);
		}

		// Ip Acl Policies
		form.setIpAclPolicyDropdown(WebUtils.getDropdown(IpAclPolicy.class));
	}

	/**
	 * Reference names of all PGP policies, sorted with NaturalOrderComparator.NATURAL.
	 */
	static List<String> getPgpDropdown() {
		// create PGP policy dropdown
		List<String> pgpPolicyDropdown;

		// get PGP policies from security policy manager
		PgpPolicy[] policies = SecurityPolicyManager.getInstance().getPgpPolicies();
		pgpPolicyDropdown = new ArrayList<String>(policies.length);
		for (PgpPolicy policy : policies) {
			pgpPolicyDropdown.add(policy.getReferenceName());
		}

		// sort PGP policy dropdown
		Collections.sort(pgpPolicyDropdown, NaturalOrderComparator.NATURAL);

		return pgpPolicyDropdown;
	}

	/**
	 * Writes each form field into the policy, recording a field error for each rejected value and
	 * continuing, so one submit reports all problems.
	 */
	private void save(FtpServerForm form, FtpPolicy policy, ActionErrors errors) {

		// The clone is taken before any setter runs so it still holds the pre-edit reference name
		// that applyModification needs when the policy is renamed.
		FtpPolicy oldPolicy = null;
		if (!form.isNewPolicy()) {
			oldPolicy = policy.clone();
		}

		// set policy name
		setPolicyName(form, policy, errors);

		// set label list
		List<String> labels = WebUtils.getLabelList(form.getLabels());
		try {
			policy.setLabels(labels);
		}
		catch (ValidationException e) {
			WebUtils.addError(errors, "labels", e);
		}

		// use device ip
		policy.setUseDeviceIp(form.isUseDeviceIp());

		// listener ip (if not using device ip)
		if (!form.isUseDeviceIp()) {
			try {
				policy.setListenerIp(form.getListenerIP());
			}
			catch (ValidationException e) {
				errors.add("listenerIP", new ActionMessage("common.msg", e.getMessage()));
			}
		}

		// ip acl policy
		policy.setIpAclPolicy(form.getIpAclPolicy());

		// listener port
		try {
			policy.setListenerPort(form.getListenerPort());
		}
		catch (ValidationException e) {
			errors.add("listenerPort", new ActionMessage("common.msg", e.getMessage()));
		}

		// listener read timeout
		try {
			// Minutes become milliseconds cast to int: 5 becomes 300000.
			int mins = form.getListenerReadTimeout();
			long millis = TimeUnit.MINUTES.toMillis(mins);
			policy.setListenerReadTimeout((int) millis);
		}
		catch (ValidationException e) {
			errors.add("listenerReadTimeout", new ActionMessage("common.msg", e.getMessage()));
		}

		// pasv ip
		policy.setOverridePasvIp(form.isOverridePasvIp());
		// With override on, an empty passive IP yields a required-field error and the policy keeps
		// its old value.
		if (policy.isOverridePasvIp()) {
			try {
				String pasvIp = form.getPasvIp();
				if (StringUtils.isEmpty((CharSequence) pasvIp)) {
					errors.add("pasvIp", new ActionMessage("common.error.required"));
				}
				else {
					policy.setPasvIp(pasvIp);
				}
			}
			catch (ValidationException e) {
				errors.add("pasvIp", new ActionMessage("common.msg", e.getMessage()));
			}
		}

		// pasv ports
		if (form.isEnablePasvPortRanges()) {
			setPassivePorts(form, policy, errors);
		}
		else {
			policy.setStartPasvPort(0);
		}

		// prevent user@host syntax
		policy.setPreventUserHostSyntax(form.isPreventUserAtHostSyntax());

		// remote host
		try {
			policy.setRemoteServerIp(form.getRemoteHost());
		}
		catch (ValidationException e) {
			errors.add("remoteHost", new ActionMessage("common.msg", e.getMessage()));
		}

		// remote port
		try {
			// An empty or non-numeric port makes parseInt throw, and that exception's message
			// becomes the remotePort error.
			policy.setRemoteServerPort(Integer.parseInt(form.getRemotePort()));
		}
		catch (ValidationException| NumberFormatException e) {
			errors.add("remotePort", new ActionMessage("common.msg", e.getMessage()));
		}

		// pasv
		policy.setUsePasvIp(form.isUsePasvIp());

		// processAsXml
		boolean processAsXml = form.isProcessAsXml();
		String pgpGet = form.getPgpGet();
		String pgpPut = form.getPgpPut();
		// XML processing is rejected when either PGP policy is chosen; the flag is still stored,
		// but the recorded error stops the change from being applied.
		if (processAsXml) {
			if (!StringUtils.isEmpty((CharSequence) pgpGet) || !StringUtils.isEmpty((CharSequence) pgpPut)) {
				errors.add("processAsXml", new ActionMessage("ftpServer.error.processAsXml"));
			}
		}
		policy.setProcessAsXml(processAsXml);

		// listener ftps
		policy.setSecureListener(form.isListenerSecure());
		// TLS settings are copied only when secure mode is on, so turning it off keeps the earlier
		// choices in the policy.
		if (policy.isSecureListener()) {
			policy.setListenerInitiationPolicy(form.getSslListenerInitiationPolicy());
			policy.setListenerTerminationPolicy(form.getSslListenerTerminationPolicy());
			// valueOf needs the form value to be the exact name of an FtpsMode constant.
			policy.setListenerFtpsMode(FtpPolicy.FtpsMode.valueOf(form.getListenerFtpsMode()));
		}

		// remote ftps
		policy.setSecureRemote(form.isRemoteSecure());
		if (policy.isSecureRemote()) {
			policy.setRemoteInitiationPolicy(form.getSslRemoteInitiationPolicy());
			policy.setRemoteTerminationPolicy(form.getSslRemoteTerminationPolicy());
			policy.setRemoteFtpsMode(FtpPolicy.FtpsMode.valueOf(form.getRemoteFtpsMode()));
		}

		// pgp get policy
		policy.setGetPgpPolicy(pgpGet);

		// pgp put policy
		policy.setPutPgpPolicy(pgpPut);

		// compression put
		String compressionPutName = form.getCompressionPut();
		// An empty choice falls back to NONE; a non-empty name that getByName does not know gives
		// a required-field error.
		if (StringUtils.isEmpty((CharSequence) compressionPutName)) {
			compressionPutName = CompressionMode.NONE.getName();
		}
		CompressionMode putCompressionMode = CompressionMode.getByName(compressionPutName);
		if (putCompressionMode == null) {
			errors.add("compressionPut", new ActionMessage("common.error.required"));
		}
		else {
			policy.setPutCompressionModeEnum(putCompressionMode);
		}

		// compression get
		String compressionGetName = form.getCompressionGet();
		if (StringUtils.isEmpty((CharSequence) compressionGetName)) {
			compressionGetName = CompressionMode.NONE.getName();
		}
		CompressionMode getCompressionMode = CompressionMode.getByName(compressionGetName);
		if (getCompressionMode == null) {
			errors.add("compressionGet", new ActionMessage("common.error.required"));
		}
		else {
			policy.setGetCompressionModeEnum(getCompressionMode);
		}

		// user policy rule
		try {
			// An unknown id becomes a ValidationException with a localized message, caught below
			// and reported on the userPolicyRule field.
			FtpUserMode mode = FtpUserMode.getById(form.getUserPolicyRule());
			if (mode == null) {
				throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CM_FTP_INVALID_MODE"));
			}
			policy.setFtpUserModeEnum(mode);
		}
		catch (ValidationException e) {
			errors.add("userPolicyRule", new ActionMessage("common.msg", e.getMessage()));
		}

		// comment
		try {
			policy.setComment(form.getComment());
		}
		catch (ValidationException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}

		// set modification date
		policy.setModificationDate(System.currentTimeMillis());

		// listener interface type
		policy.setListenerInterfaceType(form.getWan() ? ListenerInterfaceType.WAN : ListenerInterfaceType.LAN);

		// Any earlier error, including ones already on the request, skips applying, so the
		// registered policy stays unchanged.
		if (errors.isEmpty()) {
			modifyNetworkPolicy(form, policy, errors, oldPolicy);
		}
	}

	/**
	 * Parses and checks the start port first, then checks the end port against the start port now
	 * held by the policy.
	 */
	private void setPassivePorts(FtpServerForm form, FtpPolicy policy, ActionErrors errors) {
		String startPort = form.getPasvStartPort();
		String endPort = form.getPasvEndPort();

		try {
			int port = Integer.parseInt(startPort);
			// A port that passes isValidPort but is below 1024, such as 80, gets the passive-range
			// error instead.
			if (!AddressValidator.isValidPort(port)) {
				errors.add("pasvStartPort", new ActionMessage("common.error.port"));
			} else if (port < 1024) {
				// ports below 1024 are reserved
				errors.add("pasvStartPort", new ActionMessage("ftpServer.pasv.error"));
			} else {
				policy.setStartPasvPort(port);
			}
		} catch (NumberFormatException e) {
			errors.add("pasvStartPort", new ActionMessage("common.error.int"));
		}

		try {
			int port = Integer.parseInt(endPort);
			if (!AddressValidator.isValidPort(port)) {
				errors.add("pasvEndPort", new ActionMessage("common.error.port"));
			} else if (policy.getStartPasvPort() >= port) {
				errors.add("pasvEndPort", new ActionMessage("ftpServer.pasv.error"));
			} else {
				policy.setEndPasvPort(port);
			}
		} catch (NumberFormatException e) {
			errors.add("pasvEndPort", new ActionMessage("common.error.int"));
		}
	}

	/**
	 * Registers a new policy or replaces an existing one, turning any thrown exception into form
	 * errors.
	 */
	private void modifyNetworkPolicy(FtpServerForm form, FtpPolicy policy, ActionErrors errors, FtpPolicy oldPolicy) {
		try {

			CommunicationManager cm = CommunicationManager.getInstance();
			if (form.isNewPolicy()) {

				// New policies are enabled when added; the form then switches to edit mode with
				// the saved name as its old name, so a further save modifies rather than adds.
				policy.setEnabled(true);
				cm.addNetworkPolicy(policy);

				form.setNewPolicy(false);
				form.setOldName(form.getName());

			}
			else if (oldPolicy != null) {

				// The change is keyed by the pre-edit reference name held in the clone, which lets
				// a rename replace the right policy.
				cm.applyModification(oldPolicy.getReferenceName(), policy);
				form.setOldName(form.getName());
			}

		}
		catch (MultiFieldValidationException e) {
			// Numbered errors are routed to form fields through ERROR_FIELD_MAP.
			WebUtils.handleMultiFieldValidationException(e, errors, ERROR_FIELD_MAP);
		}
		catch (RuntimeException e) {
			warnLogger.severe("WA_UNEXPECTED_EXCEPTION", e);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.error.unexpectedException", e.toString()));
		}
		catch (Exception e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}
	}

	/**
	 * Uses the form name as both reference and display name; if the reference name is rejected,
	 * the display name is not set.
	 */
	private void setPolicyName(FtpServerForm form, FtpPolicy newPolicy, ActionErrors errors) {
		try {
			String policyName = form.getName();
			newPolicy.setReferenceName(policyName);
			newPolicy.setDisplayName(policyName);
		}
		catch (ValidationException e) {
			errors.add("name", new ActionMessage("common.msg", e.getMessage()));
		}
	}

	// maps validation error numbers to form fields
	private static final Map<Integer,String> ERROR_FIELD_MAP = new TreeMap<>();
	static {
		// Keys are error numbers carried by MultiFieldValidationException; several may share one
		// field, as 3 and 210 both do for remoteHost.
		addErrorFieldEntry(4, "name");
		addErrorFieldEntry(8, "listenerIP");
		addErrorFieldEntry(3, "remoteHost");
		addErrorFieldEntry(210, "remoteHost");
		addErrorFieldEntry(220, "remotePort");
		addErrorFieldEntry(200, "processAsXml");
	}

	private static void addErrorFieldEntry(int errNum, String fieldName) {
		ERROR_FIELD_MAP.put(Integer.valueOf(errNum), fieldName);
	}

	/**
	 * Detaches each selected user from the policy, applies the changed policy, and only then
	 * deletes the user policies themselves.
	 */
	private void deleteFtpUsers(FtpServerForm form, FtpPolicy policy, ActionErrors errors) {
		CommunicationManager cm = CommunicationManager.getInstance();
		String names[] = form.getSelected();

		List<String> referenceNames = new ArrayList<String>();
		for (String policyName : names) {
			try {
				// The reference name is read before removal; a user whose lookup or removal throws
				// is reported and left out of the deletion list, while the rest continue.
				String referenceName = policy.getFtpUserReferenceName(policyName);
				policy.removeFtpUserPolicy(policyName);
				referenceNames.add(referenceName);
			}
			catch (Exception e) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
			}
		}

		try {
			// If applying the modified policy throws, the loop below never runs and no user policy
			// is deleted.
			cm.applyModification(form.getOldName(), policy);

			for (String name : referenceNames) {
				cm.removeFtpUserPolicy(name);
			}
		}
		catch (Exception e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}
	}

	/**
	 * Reference names of all SSL termination policies, sorted with NaturalOrderComparator.NATURAL.
	 */
	public final static List<String> getSslTerminationPolicyDropdown() {
		SecurityPolicyManager spc = SecurityPolicyManager.getInstance();
		SslTerminationPolicy[] policies = spc.getSslTerminationPolicies();
		List<String> dropdown = new ArrayList<String>();
		for (SslTerminationPolicy policy : policies) {
			dropdown.add(policy.getReferenceName());
		}
		Collections.sort(dropdown, NaturalOrderComparator.NATURAL);
		return dropdown;
	}

	/**
	 * Reference names of all SSL initiation policies, sorted the same way.
	 */
	public final static List<String> getSslInitiationPolicyDropdown() {
		SecurityPolicyManager spc = SecurityPolicyManager.getInstance();
		SslInitiationPolicy[] initPolicies = spc.getSslInitiationPolicies();
		List<String> dropdown = new ArrayList<String>();
		for (SslInitiationPolicy policy : initPolicies) {
			dropdown.add(policy.getReferenceName());
		}
		Collections.sort(dropdown, NaturalOrderComparator.NATURAL);
		return dropdown;
	}
}
