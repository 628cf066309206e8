/*
 * Builds, displays and saves a JWE encryption task through a Struts form. createTask gives a new
 * task its default algorithms and output format. populateTask copies a task's fields into the form
 * for editing. saveTask runs every field validator, and each one adds its messages to the shared
 * errors collection. The task is changed and handed to the parent save only when no message was
 * added, so a partly valid form never alters the task.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.JweEncryptionTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.jwe.JweAlgorithm;
import com.ralreza.server.security.jwe.JweCompressionAlgorithm;
import com.ralreza.server.security.jwe.JweOutputFormat;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskJweEncryptionForm;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.rs.security.jose.jwa.ContentAlgorithm;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class TaskJweEncryptionAction extends AbstractTaskAction {

	@Override
	protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
		// Defaults for a new task are RSA-OAEP-256 key management, A256GCM content encryption and
		// JSON output; no other field is set here.
		JweEncryptionTask task = new JweEncryptionTask();
		task.setAlgorithm(JweAlgorithm.RSA_OAEP_256.getJwaName());
		task.setEncryptionAlgorithm(ContentAlgorithm.A256GCM.getJwaName());
		task.setOutputFormat(JweOutputFormat.JSON);
		return task;
	}

	@Override
	protected void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask task)
			throws Exception {
		TaskJweEncryptionForm encForm = (TaskJweEncryptionForm) form;
		JweEncryptionTask jweTask = (JweEncryptionTask) task;
		// With a null task, nothing is copied and the form keeps its current values.
		if (jweTask != null) {
			encForm.setEncryptionPolicy(jweTask.getEncryptionPolicy());
			encForm.setAlgorithm(jweTask.getAlgorithm());
			encForm.setEncryptionAlgorithm(jweTask.getEncryptionAlgorithm());
			encForm.setMediaType(jweTask.getMediaType());
			encForm.setKeyId(jweTask.getKeyId());
			encForm.setCompressionAlgorithm(jweTask.getCompressionAlgorithm());
			
			JweOutputFormat outputFormat = jweTask.getOutputFormat();
			// A task with no output format shows as "JSON" in the form, the same default
			// createTask uses, so the form's format field is never null after this.
			encForm.setOutputFormat((outputFormat == null ? JweOutputFormat.JSON : outputFormat).name());
			encForm.setJsonKey(jweTask.getJsonKey());
			encForm.setAttributeName(jweTask.getAttributeName());
			encForm.setAdditionalHeaders(jweTask.getAdditionalHeaders());
		}
	}

	@Override
	protected void saveTask(TaskForm form, ActionErrors errors, HttpServletRequest request, TaskList tasks,
			AbstractTask task) throws Exception {
		TaskJweEncryptionForm encForm = (TaskJweEncryptionForm) form;

		String algoStr = encForm.getAlgorithm();
		String policyStr = encForm.getEncryptionPolicy();
		// Each validator appends to errors and returns nothing, so one submit reports every
		// invalid field together.
		validateEncryptionPolicy(policyStr, errors);
		validateAlgorithm(algoStr, errors);
		String encAlgoStr = encForm.getEncryptionAlgorithm();
		validateEncryptionAlgorithm(encAlgoStr, errors);
		String compressionAlgo = encForm.getCompressionAlgorithm();
		validateCompressionAlgorithm(compressionAlgo, errors);
		String outputFormatStr = encForm.getOutputFormat();
		validateOutputFormat(outputFormatStr, errors);
		String jsonKey = encForm.getJsonKey();
		String attributeName = encForm.getAttributeName();
		try {
			// The string is parsed again to pick which companion field is required; a name that
			// doesn't match a constant exactly throws here.
			JweOutputFormat outputFormat = JweOutputFormat.valueOf(outputFormatStr);
			validateOutputFormat(outputFormat, jsonKey, attributeName, errors);
		} catch (IllegalArgumentException e) {
			// an invalid output format has already been reported above
		}

		// Any error leaves the task untouched and skips the parent save.
		if (errors.isEmpty()) {
			JweEncryptionTask jweTask = (JweEncryptionTask) task;
			jweTask.setEncryptionPolicy(policyStr);
			jweTask.setAlgorithm(algoStr);
			jweTask.setEncryptionAlgorithm(encAlgoStr);
			jweTask.setMediaType(encForm.getMediaType());
			jweTask.setKeyId(encForm.getKeyId());
			jweTask.setCompressionAlgorithm(encForm.getCompressionAlgorithm());
			jweTask.setOutputFormat(JweOutputFormat.valueOf(outputFormatStr));
			// Only the field for the chosen format is written, and the other keeps whatever value
			// the task already had.
			if (jweTask.getOutputFormat() == JweOutputFormat.JSON) {
				jweTask.setJsonKey(jsonKey);
			} else {
				jweTask.setAttributeName(attributeName);
			}
			jweTask.setAdditionalHeaders(encForm.getAdditionalHeaders());
			// Runs only after every field above is set, so the parent save sees the updated task.
			super.saveTask(form, errors, request, tasks, task);
		}
	}

	void validateEncryptionPolicy(String policyStr, ActionErrors errors) {
		// A blank name is reported as missing and is never passed to the policy lookup.
		if (StringUtils.isBlank(policyStr)) {
			errors.add("encryptionPolicy", new ActionMessage("common.error.required"));
		} else if (SecurityPolicyManager.getInstance().getEncryptionPolicy(policyStr) == null) {
			// The described policy name becomes the argument of the not-found message.
			String desc = ManagedObjectUtil.describeClassAs(EncryptionPolicy.class, policyStr);
			errors.add("encryptionPolicy", new ActionMessage("common.error.policyNotFound", desc));
		}
	}

	void validateAlgorithm(String algoStr, ActionErrors errors) {
		if (StringUtils.isBlank(algoStr)) {
			errors.add("algorithm", new ActionMessage("common.error.required"));
		} else {
			// The comparison is exact and case-sensitive against each constant's JWA name, so a
			// value that differs only in case is rejected.
			boolean invalid = Arrays.stream(JweAlgorithm.values()).noneMatch(algo -> algo.getJwaName().equals(algoStr));
			if (invalid) {
				errors.add("algorithm", new ActionMessage("common.error.invalidChoice"));
			}
		}
	}

	void validateEncryptionAlgorithm(String encAlgoStr, ActionErrors errors) {
		if (StringUtils.isBlank(encAlgoStr)) {
			errors.add("encryptionAlgorithm", new ActionMessage("common.error.required"));
		} else {
			// Any content algorithm the CXF ContentAlgorithm enum defines is accepted, not only
			// the A256GCM default.
			boolean invalid = Arrays.stream(ContentAlgorithm.values()).noneMatch(a -> a.getJwaName().equals(encAlgoStr));
			if (invalid) {
				errors.add("encryptionAlgorithm", new ActionMessage("common.error.invalidChoice"));
			}
		}
	}

	void validateCompressionAlgorithm(String compAlgoStr, ActionErrors errors) {
		// A blank value passes, so compression is optional; any other value must equal the DEFLATE
		// algorithm's name.
		if (!StringUtils.isBlank(compAlgoStr)) {
			if (!JweCompressionAlgorithm.DEFLATE.getJweAlgorithm().equals(compAlgoStr)) {
				errors.add("compressionAlgorithm", new ActionMessage("common.error.invalidChoice"));
			}
		}
	}

	public void validateOutputFormat(String outputFormatStr, ActionErrors errors) {
		if (StringUtils.isBlank(outputFormatStr)) {
			errors.add("outputFormat", new ActionMessage("common.error.required"));
		} else {
			// Compares against enum constant names, the same form populateTask writes with name().
			boolean invalid = Arrays.stream(JweOutputFormat.values())
					.noneMatch(format -> format.name().equals(outputFormatStr));
			if (invalid) {
				errors.add("outputFormat", new ActionMessage("common.error.invalidChoice"));
			}
		}
	}

	public void validateOutputFormat(JweOutputFormat outputFormat, String jsonKey, String attributeName,
			ActionErrors errors) {
		// The switch needs a non-null format; saveTask calls this only after valueOf has
		// succeeded.
		switch (outputFormat) {
		case JSON:
			if (StringUtils.isBlank(jsonKey)) {
				errors.add("jsonKey", new ActionMessage("common.error.required"));
			}
			break;
		case ATTRIBUTE:
			if (StringUtils.isBlank(attributeName)) {
				errors.add("attributeName", new ActionMessage("common.error.required"));
			}
			break;
		// Any other format needs neither a JSON key nor an attribute name.
		default:
			break;
		}
	}
}
