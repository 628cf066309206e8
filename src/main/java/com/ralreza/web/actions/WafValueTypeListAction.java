/*
 * Serves the list page of WAF value types. A "delete" or "reload" request is handled first. The
 * category filter and the displayed list are then rebuilt on every request. The filter dropdown
 * starts with a localized "all categories" entry. getValueTypes treats that exact text as no
 * filter and otherwise keeps only the types whose category equals the selection. The filtered list
 * passes through the form's pager before display.
 */
package com.ralreza.web.actions;

import com.ralreza.server.waf.WafManager;
import com.ralreza.server.waf.WafValueType;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WafValueTypeListForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for the WAF value type list.
 * 
 */
public class WafValueTypeListAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                              HttpServletResponse response) throws Exception {

        WafValueTypeListForm wvForm = (WafValueTypeListForm) form;

        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String parameter = mapping.getParameter();
        if ("delete".equals(parameter)) {
            delete(wvForm, errors);
        } else if ("reload".equals(parameter)) {
            reload(wvForm, errors);
        }
        populateDropdowns(wvForm);
        populateList(wvForm, errors);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates the dropdowns.
     */
    private static void populateDropdowns(WafValueTypeListForm form) {
        List<String> categories = WafManager.getInstance().getWafValueTypeCategories();
        // Inserted at index 0 so the "all" option comes first; its text is the same message that
        // getValueTypes compares against.
        categories.add(0, WebUtils.lookupMessage("waf.value.type.all.categories"));
        form.setCategoryDropdown(categories);
    }

    /**
     * Populates the value type list.
     */
    private static void populateList(WafValueTypeListForm form, ActionErrors errors) {
        List<WafValueTypeListForm.ValueType> vms = getValueTypes(form.getCategory());

        // if the categories were changed 'under our feet', and we can't find matches for the selected category,
        // we default to showing all
        if (vms.size() == 0) {
            String val = WebUtils.lookupMessage("waf.value.type.all.categories");
            form.setCategory(val);
            vms = getValueTypes(val);
        }
        form.setList(form.getPager().apply(vms, WafValueTypeListForm.ValueType.class, "displayName", "displayName", false));
    }

    /**
     * Returns the value types for the specified category.
     */
    private static List<WafValueTypeListForm.ValueType> getValueTypes(String category) {
        WafValueType[] vts = WafManager.getInstance().getWafValueTypes();
        List<WafValueTypeListForm.ValueType> vms = new ArrayList<WafValueTypeListForm.ValueType>(vts.length);
        for (WafValueType w : vts) {
            // A value type is skipped only when the selection is not "all" and its category
            // differs; getCategory() must be non-null here, or equals throws.
            if (!WebUtils.lookupMessage("waf.value.type.all.categories").equals(category) && !(w.getCategory().equals(category))) {
                continue;
            }

            vms.add(new WafValueTypeListForm.ValueType(w.getDisplayName(), w.getReferenceName(), w.getCategory(),
                    w.getExpression(), w.isSystemDefault()));
        }
        return vms;
    }

    /**
     * Deletes the selected value types.
     */
    private static void delete(WafValueTypeListForm form, ActionErrors errors) {
        String[] selected = form.getSelected();
        // Each name is removed independently; a failure is recorded as an error and the remaining
        // names are still processed.
        for (String name : selected) {
            try {
                WafManager.getInstance().removeWafValueType(name);
            } catch (Exception e) {
                WebUtils.addError(errors, e);
            }
        }
    }

    /**
     * Reloads the value types.
     */
    private static void reload(WafValueTypeListForm form, ActionErrors errors) {
        WafManager.getInstance().loadDefaultValueTypes(true);
    }
}
