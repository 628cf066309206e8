/*
 * Serves the logging configuration page in two modes chosen by the Struts mapping parameter:
 * display copies the LoggingManager's current LoggingConfiguration into LogConfigForm, and "save"
 * validates the submitted form into a copy of that configuration and applies it. Both modes end by
 * filling the form's dropdowns (backup policies, regex filter policies, key pairs) from
 * BackupManager, FilterManager and PKIManager. Validation problems are gathered per form field in
 * the request's ActionErrors, and the configuration is applied only when that collection is empty.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ValidationException;
import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.LogConfigForm;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class LogConfigAction extends Action {

	/**
	 * Handles both page modes; WebUtils.findForward picks the destination from the errors
	 * collected in the request, so a failed save goes back to the form.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LogConfigForm logConfigForm = (LogConfigForm) form;

		LoggingManager loggingManager = LoggingManager.getInstance();

		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);

		// After a save only the dropdowns are refreshed, not the field values, so the user's
		// submitted input stays in the form for redisplay alongside any errors.
		if ("save".equals(mapping.getParameter())) {
			save(logConfigForm, loggingManager, errors, messages);
			populateDropdown(logConfigForm);
		} else {
			populateForm(logConfigForm, loggingManager);
		}

		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Each value is turned into its form shape: enums become their ids, sizes become megabytes,
	 * and code lists become comma-separated text; save reverses each of these conversions.
	 */
	private void populateForm(LogConfigForm logConfigForm, LoggingManager loggingManager) {
		LoggingConfiguration loggingConfiguration = loggingManager.getLoggingConfiguration();
		logConfigForm.setKeyPair(loggingConfiguration.getKeyPairAlias());
		logConfigForm.setDownloadFormat(loggingConfiguration.getDownloadFormatEnum().getId());
		logConfigForm.setCompressionMode(loggingConfiguration.getCompressionType().getId());
		// The configuration holds the size in bytes while the form edits megabytes; save converts
		// back with MEGABYTES.toBytes.
		logConfigForm.setLogFileSize(BinaryDataUnit.BYTES.toMegabytes(loggingConfiguration.getLogFileSize()));
		logConfigForm.setDisplayMaxLength(loggingConfiguration.getDisplayMessageLength());
		logConfigForm.setGlobalLogLevel(loggingConfiguration.getGlobalLogLevel());
		logConfigForm.setCompressLogRecords(loggingConfiguration.isCompressLogRecords());

		logConfigForm.setIncludeCodes(loggingConfiguration.isLogLevelOverrideEnabled());
		logConfigForm.setFilterCodes(loggingConfiguration.isFilterErrorCodes());
		// Codes are joined with ", " for a single text field; save parses that text back through
		// PolicyLogConfig.getErrorCodesList.
		logConfigForm.setCodes(StringUtils.join(loggingConfiguration.getErrorCodes(), ", "));
		logConfigForm.setPatternMatch(loggingConfiguration.getPatternMatch());

		logConfigForm.setAuditLogLifespan(loggingConfiguration.getAuditMaxTime());
		logConfigForm.setAuditLogLevel(loggingConfiguration.getAuditLogLevel());
		logConfigForm.setSystemLogLifespan(loggingConfiguration.getSystemMaxTime());
		logConfigForm.setSystemLogLevel(loggingConfiguration.getSystemLogLevel());
		logConfigForm.setAccessLogLifespan(loggingConfiguration.getAccessMaxTime());
		logConfigForm.setAccessLogLevel(loggingConfiguration.getAccessLogLevel());
		logConfigForm.setAiLogLifespan(loggingConfiguration.getAiMaxTime());
		// The AI log level is shown as a checkbox that is ticked when the level counts as
		// loggable; save maps a ticked box to FINE and an unticked box to SEVERE.
		logConfigForm.setAiLogEnabled(LogUtils.isLoggableLevel(loggingConfiguration.getAiLogLevel()));
		logConfigForm.setBackup(loggingConfiguration.isBackupLogs());
		logConfigForm.setBackupPolicy(loggingConfiguration.getBackupPolicy());
		logConfigForm.setEventLogEnabled(loggingConfiguration.isEventLogEnabled());
		logConfigForm.setFilterEvents(loggingConfiguration.isFilterEvents());
		logConfigForm.setHttpCodes(StringUtils.join(loggingConfiguration.getHttpCodes(), ", "));
		logConfigForm.setObfuscateLogs(loggingConfiguration.isObfuscateLogs());
		logConfigForm.setObfuscatePatternMatch(loggingConfiguration.getObfuscatePatternMatch());

		populateDropdown(logConfigForm);
	}

	/**
	 * Called on every request path, because dropdown lists are not kept in the submitted form and
	 * must be rebuilt before the page renders.
	 */
	private void populateDropdown(LogConfigForm logConfigForm) {
		BackupManager backupManager = BackupManager.getInstance();
		logConfigForm.setBackupPolicyDropdown(WebUtils.getDropdown(backupManager.getBackupPolicies()));
		logConfigForm.setRegexpDropdown(getPatternMatchDropdown());

		PKIManager pkiManager = PKIManager.getInstance();

		// Only the names are listed first; each name is then resolved to its active key pair.
		List<String> keyPairNames = pkiManager.findFSTrustedNames(FSTrustedKeyPair.class, null, 0);
		List<FSTrustedKeyPair> keyPairs = new ArrayList<FSTrustedKeyPair>(keyPairNames.size());
		for (String name : keyPairNames) {
			keyPairs.add(pkiManager.getActiveFSTrustedKeyPair(name));
		}

		GlobalVariables.addTrustedKeyPairs(keyPairs);

		final UiFSTrustedKeyPair[] uiKeyPairs = UiManagedObjectFactory.createUiManagedObjects(keyPairs.toArray(new FSTrustedKeyPair[0]), null, null, new UiFSTrustedKeyPair[keyPairs.size()]);
		// The capacity is one larger than the UI array because the default key pair is added to it
		// next.
		List<UiFSTrustedKeyPair> _keyPairs = new ArrayList<UiFSTrustedKeyPair>(uiKeyPairs.length + 1);
		_keyPairs.addAll(Arrays.asList(uiKeyPairs));

		// Inserting at index 0 makes the default key pair the first option, ahead of the trusted
		// pairs found by name.
		_keyPairs.add(0, (UiFSTrustedKeyPair) UiManagedObjectFactory.createUiManagedObject(PKIManager.getDefaultKeyPair()));

		logConfigForm.setKeyPairs(_keyPairs);


	}

	/**
	 * Public and static so that other code can build the same regex-policy choices without an
	 * action instance.
	 */
	public static final List<Pair<String, String>> getPatternMatchDropdown() {
		FilterManager fm = FilterManager.getInstance();
		return WebUtils.getDropdown(fm.getRegexFilterPolicies());
	}


	/**
	 * Edits are made on a clone and handed to applyConfiguration only if no error was recorded, so
	 * a partly invalid submission never reaches the manager. Because the errors come from the
	 * request, errors added earlier in that request also block the apply.
	 */
	private void save(LogConfigForm logConfigForm, LoggingManager loggingManager, ActionErrors errors, ActionMessages messages) {
		LoggingConfiguration loggingConfiguration = loggingManager.getLoggingConfiguration();
		// With no current configuration there is nothing to clone, so the save is skipped without
		// adding an error or message.
		if (loggingConfiguration == null) return;

		loggingConfiguration = loggingConfiguration.clone();
		loggingConfiguration.setKeyPairAlias(logConfigForm.getKeyPair());
		// Each validating setter has its own try block, so every invalid field is reported in one
		// pass, keyed by its form property name, and later fields are still processed.
		try {loggingConfiguration.setAuditMaxTime(logConfigForm.getAuditLogLifespan());} catch (ValidationException e) {errors.add("auditLogLifespan", new ActionMessage("common.msg", e.getMessage()));}
		loggingConfiguration.setAuditLogLevel(logConfigForm.getAuditLogLevel());
		try {loggingConfiguration.setSystemMaxTime(logConfigForm.getSystemLogLifespan());} catch (ValidationException e) {errors.add("systemLogLifespan", new ActionMessage("common.msg", e.getMessage()));}
		loggingConfiguration.setSystemLogLevel(logConfigForm.getSystemLogLevel());
		try {loggingConfiguration.setAccessMaxTime(logConfigForm.getAccessLogLifespan());} catch (ValidationException e) {errors.add("accessLogLifespan", new ActionMessage("common.msg", e.getMessage()));}
		loggingConfiguration.setAccessLogLevel(logConfigForm.getAccessLogLevel());
		try {loggingConfiguration.setAiMaxTime(logConfigForm.getAiLogLifespan());} catch (ValidationException e) {errors.add("aiLogLifespan", new ActionMessage("common.msg", e.getMessage()));}
		loggingConfiguration.setAiLogLevel(logConfigForm.getAiLogEnabled() ? Level.FINE.getName() : Level.SEVERE.getName());
		loggingConfiguration.setCompressionType(LoggingConfiguration.CompressionType.getById(logConfigForm.getCompressionMode()));
		try {loggingConfiguration.setLogFileSize(BinaryDataUnit.MEGABYTES.toBytes(logConfigForm.getLogFileSize()));} catch (ValidationException e) {errors.add("logFileSize", new ActionMessage("common.msg", e.getMessage()));}
		try {loggingConfiguration.setDisplayMessageLength(logConfigForm.getDisplayMaxLength());} catch (ValidationException e) {errors.add("displayMaxLength", new ActionMessage("common.msg", e.getMessage()));}
		loggingConfiguration.setGlobalLogLevel(logConfigForm.getGlobalLogLevel());
		loggingConfiguration.setCompressLogRecords(logConfigForm.isCompressLogRecords());
		loggingConfiguration.setLogLevelOverrideEnabled(logConfigForm.isIncludeCodes());
		loggingConfiguration.setFilterErrorCodes(logConfigForm.isFilterCodes());
		String codes = logConfigForm.getCodes();
		// A null codes field keeps the error codes that were already in the configuration.
		if (codes != null) {
			try {loggingConfiguration.setErrorCodes(PolicyLogConfig.getErrorCodesList(codes));} catch (ValidationException e) {errors.add("codes", new ActionMessage("common.msg", e.getMessage()));}
		}
		loggingConfiguration.setPatternMatch(logConfigForm.getPatternMatch());
		loggingConfiguration.setDownloadFormatEnum(LoggingConfiguration.DownloadFormat.getById(logConfigForm.getDownloadFormat()));
		String backupPolicy = logConfigForm.getBackupPolicy();
		boolean backupLogs = logConfigForm.isBackup();
		// Turning backup on without choosing a policy counts as a required-field error, though
		// both values are still written to the clone.
		if (backupLogs && StringUtils.isEmpty(backupPolicy)) {
			errors.add("backupPolicy", new ActionMessage("common.error.required"));
		}
		loggingConfiguration.setBackupLogs(backupLogs);
		loggingConfiguration.setBackupPolicy(backupPolicy);
		loggingConfiguration.setPatternMatch(logConfigForm.getPatternMatch());
		loggingConfiguration.setEventLogEnabled(logConfigForm.isEventLogEnabled());
		loggingConfiguration.setFilterEvents(logConfigForm.isFilterEvents());
		String httpCodes = logConfigForm.getHttpCodes();
		// An empty field keeps the HTTP codes already in the configuration rather than clearing
		// them.
		if (!StringUtils.isEmpty(httpCodes)) {
			// Runs of whitespace and commas separate codes, so "200, 404 500" gives [200, 404,
			// 500]; a leading separator yields an empty first element.
			try {loggingConfiguration.setHttpCodes(Arrays.asList(httpCodes.split("[\\s,]+")));} catch (ValidationException e) {errors.add("httpCodes", new ActionMessage("common.msg", e.getMessage()));}
		}
		boolean obfuscateLogs = logConfigForm.isObfuscateLogs();
		loggingConfiguration.setObfuscateLogs(obfuscateLogs);
		// When the flag is off, an empty pattern is stored so that a leftover pattern is dropped;
		// when it is on, an empty pattern is reported below as required.
		String obfuscatePatternMatch = obfuscateLogs ? logConfigForm.getObfuscatePatternMatch() : "";
		loggingConfiguration.setObfuscatePatternMatch(obfuscatePatternMatch);
		if (obfuscateLogs && StringUtils.isEmpty(obfuscatePatternMatch)) {
			errors.add("obfuscateLogs", new ActionMessage("common.error.required"));
		}
		// Only an error-free pass applies the configuration and adds the success message.
		if (errors.isEmpty()) {
			loggingManager.applyConfiguration(loggingConfiguration);
			messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("logConfig.saveSucceeded"));
		}

	}
}
