/*
 * Drives the edit page for a WAF value type, a named expression with a category, a deny flag and a
 * case-sensitivity flag. "new" fills the form from a value type the manager creates. "save"
 * validates the submitted fields, copies them onto a new or fetched value type, and adds or
 * modifies it through the manager. Any other parameter loads the value type named by the form's
 * reference name. The category dropdown always ends with a localized "new category" entry, and
 * save recognizes that entry and reads a free-text category instead.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.waf.WafManager;
import com.ralreza.server.waf.WafValueType;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WafValueTypeForm;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action for editing a WAF value type.
 * 
 */
public class WafValueTypeAction extends Action {

    /** The resource key for the new category option. */
    private static final String CREATE_NEW_CATEGORY_RESOURCE_KEY = "waf.value.type.new.category";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                              HttpServletResponse response) throws Exception {

        WafValueTypeForm wvtForm = (WafValueTypeForm) form;

        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String referenceName = wvtForm.getReferenceName();
        String parameter = mapping.getParameter();
        WafManager wafManager = WafManager.getInstance();
        if ("new".equals(parameter)) {
            WafValueType wvt = wafManager.createWafValueType();
            // Marks the form so that save creates and adds a value type instead of fetching and
            // modifying one.
            wvtForm.setNew(true);
            populateForm(wvtForm, wvt);
        } else if ("save".equals(parameter)) {
            save(wvtForm, errors);
            // The dropdown is refilled only when the save failed, so the page can be shown again
            // with its choices.
            if (!errors.isEmpty()) {
                populateDropdowns(wvtForm);
            }
        } else {
            WafValueType wvt = wafManager.getWafValueType(referenceName);
            populateForm(wvtForm, wvt);
        }
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates the form from the specified value type.
     */
    private void populateForm(WafValueTypeForm form, WafValueType w) {
        form.setName(w.getDisplayName());
        form.setReferenceName(w.getReferenceName());
        form.setDeny(w.isDeny());
        form.setCategory(w.getCategory());
        form.setExpression(w.getExpression());
        form.setCaseSensitive(w.isCaseSensitive());
        // System default value types are shown as read-only.
        form.setReadOnly(w.isSystemDefault());
        populateDropdowns(form);
    }

    /**
     * Populates the dropdowns.
     */
    private void populateDropdowns(WafValueTypeForm form) {
        List<String> categories = WafManager.getInstance().getWafValueTypeCategories();
        // This label is the same localized text save compares against, so choosing it switches to
        // the free-text category field.
        categories.add(WebUtils.lookupMessage(CREATE_NEW_CATEGORY_RESOURCE_KEY));
        form.setCategoryDropdown(categories);
    }

    /**
     * Creates/updates the value type.
     */
    private void save(WafValueTypeForm form, ActionErrors errors) {
        WafManager wafManager = WafManager.getInstance();
        String name = StringUtils.trimToNull(form.getName());
        String category = StringUtils.trimToNull(form.getCategory());
        String expression = StringUtils.trimToNull(form.getExpression());
        WafValueType w;
        if (form.isNew()) {
            w = wafManager.createWafValueType();
        } else {
            w = wafManager.getWafValueType(form.getReferenceName());
        }
        // Each field is set on w as soon as its own check passes, even if another check fails;
        // only the add or modify call is skipped when errors exist.
        if (StringUtils.isEmpty(name)) {
            errors.add("name", new ActionMessage("common.error.required"));
        } else {
            try {
                w.setDisplayName(name);
                // The reference name comes from the display name only on creation, so renaming an
                // existing type keeps its reference.
                if (form.isNew()) {
                    w.setReferenceName(name);
                }
            } catch (ValidationException e) {
                WebUtils.addError(errors, "name", e);
            }
        }
        // e.g. if the selected category is the "new category" label, the newCategory text is used
        // instead; it is trimmed to null, so a blank entry fails as required.
        if (WebUtils.lookupMessage(CREATE_NEW_CATEGORY_RESOURCE_KEY).equals(category)) {
            category = StringUtils.trimToNull(form.getNewCategory());
        }
        if (StringUtils.isEmpty(category)) {
            errors.add("category", new ActionMessage("common.error.required"));
        } else {
            w.setCategory(category);
        }

        if (StringUtils.isEmpty(expression)) {
            errors.add("expression", new ActionMessage("common.error.required"));
        } else {
            try {
                // Compiling only checks the syntax; the compiled pattern is discarded and the raw
                // expression string is stored.
                Pattern.compile(expression);
                w.setExpression(expression);
            } catch (PatternSyntaxException e) {
                WebUtils.addError(errors, "expression", e);
            }
        }
        // The deny and case-sensitive flags need no validation and are copied unconditionally.
        w.setDeny(form.isDeny());
        w.setCaseSensitive(form.isCaseSensitive());
        if (errors.isEmpty()) {
            try {
                if (form.isNew()) {
                    wafManager.addWafValueType(w);
                } else {
                    wafManager.modifyWafValueType(w);
                }
                // Writes the reference name back so the form points at the stored value type after
                // creation.
                form.setReferenceName(w.getReferenceName());
            } catch (ManagerException e) {
                WebUtils.addError(errors, e);
            }
        }
    }
}
