/*
 * Drives both regular-expression filter policy pages from the mapping parameter. "delete" removes
 * the selected policies, "new" and "show" fill the form, and "save" rebuilds a policy from the
 * form's parallel regex and replacement arrays, then adds or modifies it. A successful save
 * forwards straight to success, while a failed one shows the form again with its rows compacted.
 * Every other path ends by refreshing the mode strings and the sorted policy list the pages show.
 */
package com.ralreza.web.actions;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.filter.RegexPair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.FilterPolicyForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Struts action of the pattern match (regular expression filter) policy pages, stored through the
 * FilterManager. The mapping parameter selects the behavior: "list" and "delete" on the list page,
 * "show", "new" and "save" on the edit page.
 */
public class FilterPolicyAction extends Action {

	/** Empty rows the edit page offers for new expressions. */
	private static final int NEW_ROWS = 3;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		FilterPolicyForm policyForm = (FilterPolicyForm) form;
		FilterManager manager = FilterManager.getInstance();
		String behavior = mapping.getParameter();

		if ("delete".equals(behavior)) {
			for (String name : policyForm.getSelected()) {
				try {
					manager.removeRegexFilterPolicy(name);
				} catch (ManagerException | DependencyException e) {
					WebUtils.addError(errors, e);
				}
			}
		} else if ("save".equals(behavior)) {
			save(policyForm, manager, errors);
			if (errors.isEmpty()) {
				// Success skips the list refresh below and the forward with errors.
				return mapping.findForward(WebUtils.SUCCESS);
			}
			// A failed save keeps the user's rows, drops the empty ones and adds new blanks.
			addEmptyRows(policyForm);
		} else if ("new".equals(behavior)) {
			policyForm.setNewPolicy(true);
			populateForm(policyForm, new RegexFilterPolicy());
		} else if ("show".equals(behavior)) {
			RegexFilterPolicy policy = manager.getRegexFilterPolicy(policyForm.getName());
			if (policy == null) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("filterPolicy.error.doesNotExist", policyForm.getName()));
				// An unknown name goes to "failure" without the list refresh below.
				return WebUtils.findForward(request, mapping, "failure", errors);
			}
			// The old name is the key that save uses to find the stored policy, whatever the name
			// field later holds.
			policyForm.setOldName(policy.getReferenceName());
			populateForm(policyForm, policy);
		}
		policyForm.setModeStrings(RegexFilterPolicy.getModeStrings());
		policyForm.setList(manager.getRegexFilterPolicies());
		WebUtils.sortByProperty(policyForm.getList(), RegexFilterPolicy.class, "displayName", true);
		return WebUtils.findForward(request, mapping, errors);
	}

	private void populateForm(FilterPolicyForm form, RegexFilterPolicy policy) {
		form.setName(policy.getReferenceName());
		int mode = policy.getMode();
		String[] modeStrings = RegexFilterPolicy.getModeStrings();
		// Query-string mode always shows the third mode string; any other mode indexes the array,
		// and a mode past its end shows as digits. With three strings, mode 5 would show "5".
		form.setMode(mode == RegexFilterPolicy.MODE_QUERY_STRING ? modeStrings[2]
				: mode < modeStrings.length ? modeStrings[mode] : Integer.toString(mode));
		form.setAttachments(policy.isAttachments());
		form.setDeny(policy.isDeny());
		// Replacements are looked up by regex in the policy's order, so the two arrays stay
		// aligned by index.
		String[] regexes = policy.getOrderedRegexArray();
		String[] replacements = new String[regexes.length];
		for (int i = 0; i < regexes.length; i++) {
			replacements[i] = policy.getRegexReplacement(regexes[i]);
		}
		form.setRegex(regexes);
		form.setReplacement(replacements);
		addEmptyRows(form);
	}

	private void addEmptyRows(FilterPolicyForm form) {
		List<String> regexes = new ArrayList<String>();
		List<String> replacements = new ArrayList<String>();
		// Compacts the rows: empty regexes are dropped, and each kept regex keeps the replacement
		// at its own index, or null if the replacement array is shorter.
		for (int i = 0; i < form.getRegex().length; i++) {
			if (!StringUtils.isEmpty(form.getRegex()[i])) {
				regexes.add(form.getRegex()[i]);
				replacements.add(i < form.getReplacement().length ? form.getReplacement()[i] : null);
			}
		}
		// Each row's regex and replacement arrays grow together, so the two stay the same length.
		for (int i = 0; i < NEW_ROWS; i++) {
			regexes.add("");
			replacements.add("");
		}
		form.setRegex(regexes.toArray(new String[0]));
		form.setReplacement(replacements.toArray(new String[0]));
	}

	private void save(FilterPolicyForm form, FilterManager manager, ActionErrors errors) {
		// A form that is not new but whose old name is no longer stored falls through to adding a
		// new policy.
		RegexFilterPolicy old = form.isNewPolicy() ? null : manager.getRegexFilterPolicy(form.getOldName());
		RegexFilterPolicy policy;
		if (old == null) {
			policy = new RegexFilterPolicy();
			try {
				policy.setReferenceName(form.getName());
				policy.setDisplayName(form.getName());
			} catch (ValidationException e) {
				// Errors are collected and saving goes on, so every invalid field is reported in
				// one pass.
				errors.add("name", new ActionMessage("common.msg", e.getMessage()));
			}
		} else {
			// the name of a stored policy stays; its expressions are replaced by the page's rows
			form.setName(old.getReferenceName());
			policy = old.clone();
			// Both the ordered array and the pairs are cleared, so only the rows on the page
			// remain.
			policy.setOrderedRegexArray(new String[0]);
			policy.setRegexPairs(new ArrayList<RegexPair>());
		}
		try {
			policy.setMode(form.getMode());
		} catch (ValidationException e) {
			errors.add("mode", new ActionMessage("common.msg", e.getMessage()));
		}
		policy.setAttachments(form.isAttachments());
		policy.setDeny(form.isDeny());
		for (int i = 0; i < form.getRegex().length; i++) {
			String regex = form.getRegex()[i];
			if (StringUtils.isEmpty(regex)) {
				continue;
			}
			String replacement = i < form.getReplacement().length ? form.getReplacement()[i] : null;
			try {
				// An empty replacement field is stored as null.
				policy.setRegexReplacement(regex, StringUtils.isEmpty(replacement) ? null : replacement);
			} catch (ValidationException e) {
				errors.add("regex", new ActionMessage("common.msg", e.getMessage()));
			}
		}
		// Any validation error stops the save before the manager sees the policy.
		if (!errors.isEmpty()) {
			return;
		}
		try {
			if (old == null) {
				manager.addRegexFilterPolicy(policy);
			} else {
				manager.modifyRegexFilterPolicy(policy);
			}
		} catch (ManagerException e) {
			WebUtils.addError(errors, e);
		}
	}
}
