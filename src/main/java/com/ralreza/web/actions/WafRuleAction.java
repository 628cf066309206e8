/*
 * Handles the edit page for one rule inside a WAF policy. The policy is chosen by the form's
 * reference name, and the rule by its index in that policy's rule list. The mapping parameter
 * selects the path. "new" shows a blank rule, "save" validates and stores, "apply" stores and then
 * reloads the form from the stored rule, and anything else loads the existing rule. save changes a
 * rule object in the policy's list and hands the whole policy to the manager. Dropdowns are
 * rebuilt on every request, including failed saves.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.waf.WafManager;
import com.ralreza.server.waf.WafPolicy;
import com.ralreza.server.waf.WafRule;
import com.ralreza.server.waf.WafValueType;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WafRuleForm;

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
 * Action for editing a WAF rule.
 * 
 */
public class WafRuleAction extends Action {


    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                              HttpServletResponse response) throws Exception {

        WafRuleForm wafForm = (WafRuleForm) form;

        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String parameter = mapping.getParameter();
        // Marking the form as new makes a later save append a rule instead of overwriting the one
        // at the form's index.
        if ("new".equals(parameter)) {
            wafForm.setNewRule(true);
            populateForm(wafForm);
        } else if ("save".equals(parameter)) {
            // The form is not repopulated after "save", so the submitted values stay on the page
            // whether or not errors were recorded.
            save(wafForm, errors);
        } else if ("apply".equals(parameter)) {
            save(wafForm, errors);
            // The form is reloaded from the stored rule only when the save succeeded; on errors
            // the submitted values remain for correction.
            if (errors.isEmpty()) {
                if (wafForm.isNewRule()) {
                    // The new rule was appended to the end of the policy's rules.
                    wafForm.setIndex(WafManager.getInstance().getWafPolicy(wafForm.getReferenceName()).getRules().size() - 1);
                    // Clearing the flag makes further applies update this same rule rather than
                    // append another copy.
                    wafForm.setNewRule(false);
                }
                populateForm(wafForm);
            }
        } else {
            populateForm(wafForm);
        }
        // Runs on every path, so the page has its category and value type options even after
        // validation errors.
        populateDropdowns(wafForm);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates the form from the selected rule, or from a new rule.
     */
    private void populateForm(WafRuleForm form) {
        // The reference name identifies the policy, not the rule; the rule is then chosen by
        // newRule or by index.
        WafPolicy wp = WafManager.getInstance().getWafPolicy(form.getReferenceName());
        WafRule w;
        if (form.isNewRule()) {
            w = new WafRule();
        } else {
            // The index must be a valid position in the policy's rule list, or get throws.
            w = wp.getRules().get(form.getIndex());
        }
        // The name shown is the policy's display name, not anything belonging to the rule.
        form.setName(wp.getDisplayName());
        form.setPath(w.getPath());
        form.setParameter(w.getParameter());
        form.setValueType(w.getValueTypeName());
        form.setRequired(w.isRequired());
        form.setRuleType(w.getRuleType().toString());
        form.setEnabled(w.isEnabled());
    }

    /**
     * Populates the dropdowns.
     */
    private void populateDropdowns(WafRuleForm form) {
        List<String> categories = WafManager.getInstance().getWafValueTypeCategories();
        List<Pair<String, String>> valueTypes = getValueTypeNames();
        form.setCategoryDropdown(categories);
        form.setValueTypeDropdown(valueTypes);
    }

    /**
     * Creates/updates the rule.
     */
    private void save(WafRuleForm form, ActionErrors errors) {
        WafManager wafManager = WafManager.getInstance();

        WafPolicy wafPolicy = wafManager.getWafPolicy(form.getReferenceName());
        List<WafRule> rules = wafPolicy.getRules();

        // An unknown or missing rule type yields null and records an invalidChoice error, which
        // blocks the update below.
        WafRule.RuleType ruleType = getRuleType(form, errors);
        String parameter = StringUtils.trimToNull(form.getParameter());
        String valueType = StringUtils.trimToNull(form.getValueType());
        String path = StringUtils.trimToNull(form.getPath());

        WafRule rule;
        // A new rule goes at the end of the list; "apply" relies on that position when it sets the
        // form's index to size minus one.
        if (form.isNewRule()) {
            rule = new WafRule();
            rules.add(rule);
        } else {
            rule = rules.get(form.getIndex());
        }

        // if the path is not empty, clean it
        if (!StringUtils.isEmpty(path)) {
            path = WebUtils.normalizeUrlPath(path, false);
        }

        /*
         * if the rule type is either HEADER  or PARAMETER, then the parameter expression is required
         */
        if ((ruleType == WafRule.RuleType.HEADER || ruleType == WafRule.RuleType.PARAMETER) && StringUtils.isEmpty(parameter)) {
            errors.add("parameter", new ActionMessage("common.error.required"));
        }

        // The value type must be present and must also name a value type the manager knows; an
        // unknown name gets the same "required" message.
        if (StringUtils.isEmpty(valueType) || wafManager.getWafValueType(valueType) == null) {
            errors.add("valueType", new ActionMessage("common.error.required"));
        }

        // The rule's fields are changed only when no check recorded an error.
        if (errors.isEmpty()) {
            rule.setPath(path);
            rule.setRuleType(ruleType);
            rule.setParameter(parameter);
            rule.setValueTypeName(form.getValueType());
            rule.setRequired(form.isRequired());
            rule.setEnabled(form.isEnabled());
            wafPolicy.setRules(rules);
            // A ManagerException from storing the policy becomes a form error instead of
            // propagating.
            try {
                wafManager.modifyWafPolicy(wafPolicy);
            } catch (ManagerException e) {
                WebUtils.addError(errors, e);
            }
        }
    }

    /**
     * Maps the submitted rule type name through the form's lookup table. It returns null and adds
     * a "ruleType" error when the name is not in the map.
     */
    private static WafRule.RuleType getRuleType(WafRuleForm form, ActionErrors errors) {
        WafRule.RuleType ruleType;
        String ruleTypeName = form.getRuleType();
        ruleType = WafRuleForm.getRuleTypeMap().get(ruleTypeName);
        if (ruleType == null) {
            errors.add("ruleType", new ActionMessage("common.error.invalidChoice"));
        }
        return ruleType;
    }

    /**
     * Returns the WAF value types as dropdown entries.
     */
    private static List<Pair<String, String>> getValueTypeNames() {
        WafValueType[] vts = WafManager.getInstance().getWafValueTypes();
        return WebUtils.getDropdown(vts);
    }
}
