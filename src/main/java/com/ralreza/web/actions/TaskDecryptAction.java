/*
 * Builds the edit form for a decryption task and writes the chosen decryption policy back into the
 * task. populateTask copies the task's policy into the form, fills the policy dropdown and hands
 * off to the expression builder. saveTask does the reverse and then delegates to the base class.
 * Both paths add a global hint when the security policy manager has no decryption policies.
 * isSelectable limits the XML chooser to EncryptedData elements. The static dropdown helpers are
 * also used by TaskEbmsAction.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Decryption;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskDecryptForm;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.XmlChooserForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Node;

/**
 * Action for edit forms of task decrypt.
 * 
 */
public class TaskDecryptAction extends AbstractSecurityXmlChooser {

	/**
	 * The leading colon makes this match a namespace-prefixed element name such as
	 * ns:EncryptedData, but not a bare suffix such as FooEncryptedData.
	 */
	private static final String NS_ENCRYPTED_TAG = ":EncryptedData";
	
	/**
	 * Creates an empty decryption task
	 */
	@Override
	protected AbstractTask createTask(TaskForm form,  ActionErrors errors) {
		// The new task has no policy yet; it only gets one in saveTask, from the form.
		return new Decryption();
	}

	@Override
	public final void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask task) throws Exception {
		TaskDecryptForm taskform = (TaskDecryptForm)form;
		Decryption dec = (Decryption)task;
		// A null task leaves the form untouched, with no dropdown and no expression builder data.
		if (dec != null) {
			taskform.setDecryptionPolicy(dec.getPolicy());

			// On the populate path the empty-policies hint is added only when no error has been
			// recorded yet.
			if (errors.isEmpty()) {
				checkDecryptionPolicies( errors);
			}

			populateDropdown(taskform);
			populateExpressionBuilder(taskform, errors, request, dec);
		}
	}

	@Override
	protected void populateDropdown(XmlChooserForm form) {
		List<XmlChooserForm.Policy> dropdown = getDropdown(SecurityPolicyManager.getInstance().getDecryptionPolicies());
		WebUtils.sortByProperty(dropdown, XmlChooserForm.Policy.class, "displayName", true);
		((TaskDecryptForm)form).setDecPolicyDropdown(dropdown);
	}

	/**
	 * Keeps the manager's array order, with one entry per policy; callers sort the list
	 * afterwards, and an empty array gives an empty list.
	 */
	public static List<XmlChooserForm.Policy> getDropdown(DecryptionPolicy[] arr) {
		List<XmlChooserForm.Policy> list = new ArrayList<XmlChooserForm.Policy>();
		for (DecryptionPolicy pol : arr) {
			String refName = pol.getReferenceName();
			String displayName = getDisplayName(pol);
			list.add(new XmlChooserForm.Policy(refName, displayName));
		}
		return list;
	}

	/**
	 * Any algorithm the policy pins down is appended to the reference name. For example, reference
	 * p1 with key wrapping kw and algorithm alg gives "p1 (kw, alg)", and with only alg pinned
	 * gives "p1 (alg)". When both "allow any" flags are set, the result is just "p1".
	 */
	public static String getDisplayName(DecryptionPolicy pol) {
		String refName = pol.getReferenceName();
		String algsName = "";
		if (!pol.isAllowAnyKeyWrappingAlgorithm()) {
			algsName += pol.getKeyWrappingAlgorithm();
		}
		if (!pol.isAllowAnyAlgorithm()) {
			// The comma is added only when a key wrapping algorithm is already present, so a lone
			// algorithm has no leading separator.
			if (!StringUtils.isEmpty(algsName)) {
				algsName += ", ";
			}
			algsName += pol.getAlgorithm();
		}
		if (!StringUtils.isEmpty(algsName)) {
			refName = refName + " (" + algsName + ")";
		}
		return refName;
	}

	@Override
	public final void saveTask(TaskForm form, ActionErrors errors, HttpServletRequest request, TaskList taskList, AbstractTask task) throws Exception {
		TaskDecryptForm taskform = (TaskDecryptForm)form;
		Decryption dec = (Decryption)task;
		int i = 0;
		if (dec != null) {
			dec.setPolicy(taskform.getDecryptionPolicy());
			// On save the check always runs for a non-null task, so saving while no decryption
			// policies exist always records the global message.
			checkDecryptionPolicies(errors);
		}

		// Runs even when the task is null, before the expressions are modified and the base class
		// saves.
		addElements(taskform, errors, request);
		modifyExpressions(taskform, taskList, task, errors, request, false);

		super.saveTask(form, errors, request, taskList, task);
	}
	
	/**
	 * If there are no policies, at least gives a hint that the admin can create some first.
	 * Otherwise the dropdown remains empty and the user might give up.
	 * @param errors
	 */
	private void checkDecryptionPolicies( ActionErrors errors) {
		DecryptionPolicy[] arr = SecurityPolicyManager.getInstance().getDecryptionPolicies();
		if (arr.length == 0) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("taskDecrypt.noDecryptionPolicies"));
		}
	}

	/**
	 * Checks if the specified tag is <code>EncryptedData</code>.
	 */
	protected boolean isSelectable(Node node) {
		String tag = node.getNodeName();
		// Matches the unprefixed name "EncryptedData" or any prefixed form ending in
		// ":EncryptedData".
		return "EncryptedData".equals(tag) || tag.endsWith(NS_ENCRYPTED_TAG);
	}

	@Override
	protected boolean isSelectable(Object el) {
		// Only DOM nodes can be chosen; any other object the chooser offers is rejected.
		if (el instanceof Node) {
			return isSelectable((Node)el);
		}
		return false;
	}

}
