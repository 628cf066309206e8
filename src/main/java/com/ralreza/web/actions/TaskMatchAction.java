/*
 * Edits a Match task's XPath match elements and its list of header filters through one Struts
 * action. Each match element pairs an XPath with a regex filter policy name. execute dispatches on
 * the mapping parameter: removeMatchElement rebuilds the element list without the selected rows
 * and saves it, while delete, enable and disable rewrite the header filters and persist through
 * TaskListManager.modifyTask. populateTask fills the form from the task, and saveTask copies
 * edited expression rows back before appending XPaths picked in the document tree. Failures are
 * collected in the shared ActionErrors rather than thrown out of the helpers.
 */
package com.ralreza.web.actions;

import com.ralreza.server.filter.FilterManager;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Match;
import com.ralreza.server.process.task.MatchElement;
import com.ralreza.server.process.task.MatchHeaderFilter;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskMatchForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form rows are addressed by their list position, so indexes sent back by the page must match the
 * order in which the rows were built.
 */
public final class TaskMatchAction
    extends AbstractXmlChooserAction
{
    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception
    {
        // One ActionErrors instance is handed to every helper below, and removeMatchElement checks
        // whether it is still empty before saving.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String cmd = mapping.getParameter();
        TaskMatchForm niceform = (TaskMatchForm)form;

        // The element flag set to true drops the selected rows. The parent's saveTask is called
        // directly, so addElements in this class does not run and no tree selections are appended.
        if("removeMatchElement".equals(cmd)) {
            TaskList parent = getTaskList(niceform);
            Match m = (Match)getTask(niceform, errors, parent);
            modifyExpressions(niceform, errors, parent, m, true);
            if (errors.isEmpty()) {
                super.saveTask(niceform, errors, request, parent, m);
            }
        }
        else if("delete".equals(cmd)) {
            delete(niceform, errors);
        }
        else if("enable".equals(cmd)) {
            enable(true, niceform, errors);
        }
        else if("disable".equals(cmd)) {
            enable(false, niceform, errors);
        }
        // Every branch, and any other command value, continues into the parent class's execute.
        return super.execute(mapping, form, request, response);
    }

    @Override
    protected void populateTask(TaskForm form,
                                ActionErrors errors,
                                HttpServletRequest request,
                                AbstractTask t,
                                TaskList parent)
        throws Exception
    {
        TaskMatchForm niceform = (TaskMatchForm)form;
        Match m = (Match)t;
        List policies = new ArrayList();
        // Policy names are copied into a list and sorted in natural String order, so {"b","a"}
        // becomes [a, b] for the dropdown.
        Collections.addAll(policies, FilterManager.getInstance().getRegexFilterPolicyNames());
        Collections.sort(policies);
        niceform.setPolicies(policies);

        // The task may be null here; populateExpressionTable then loads it itself, while
        // populateHeaderTable skips the header table.
        if (m != null) {
            niceform.setUseIdp(m.isUseIdp());
        }
        populateExpressionTable(niceform, errors, request, m);
        populateHeaderTable(m, niceform);
    }

    /**
     * Builds one XPathFilter row per match element, then marks those same XPaths as selected in
     * the processed document tree.
     */
    private void populateExpressionTable(TaskMatchForm niceform,
                                         ActionErrors errors,
                                         HttpServletRequest request,
                                         Match m)
        throws Exception
    {
        if (m == null) {
            TaskList parent = getTaskList(niceform);
            m = (Match)getTask(niceform, errors, parent);
        }
        List selectedXPaths=new ArrayList();
        List mes = m.getMatchElements();
        List xpFilters = new ArrayList();
        Iterator iter = mes.iterator();
        while (iter.hasNext()) {
            MatchElement me=(MatchElement)iter.next();
            XPath xp=me.getXPath();
            TaskMatchForm.XPathFilter filter=new TaskMatchForm.XPathFilter(xp.getXPath(), xp.getNamespaces(), me.getPolicyName());
            selectedXPaths.add(xp);
            xpFilters.add(filter);
        }
        // Rows are sorted by their xPath property before the blank row is added, so the blank row
        // always stays last.
        WebUtils.sortByProperty(xpFilters, TaskMatchForm.XPathFilter.class, "xPath", true);
        if (isAdvancedXpath()) {
            // The trailing blank row lets the user type a new expression. addXPaths skips it on
            // save while its expression is blank.
            xpFilters.add(new TaskMatchForm.XPathFilter("", new HashMap(), ""));
        }
        niceform.setExpressionList(xpFilters);

        // selectedXPaths keeps the task's own element order, not the sorted row order.
        populateNodeTask(niceform, 
                         processDocument(niceform, errors, request), 
                         (XPath[])selectedXPaths.toArray(new XPath[0]),
                         errors);
    }

    /**
     * Header rows are not sorted, so row i corresponds to header filter i of the task; delete and
     * enable depend on this when they use indexes.
     */
    private void populateHeaderTable(Match m, TaskMatchForm niceform) {
        if (m == null) {
            return;
        }
        List mhfs = m.getHeaderFilters();
        List forms = new ArrayList();
        Iterator iter = mhfs.iterator();
        while (iter.hasNext()) {
            MatchHeaderFilter source=(MatchHeaderFilter)iter.next();
            TaskMatchForm.HeaderFilter dest=new TaskMatchForm.HeaderFilter();
            dest.setFilterType(source.getFilterType().toString());
            dest.setHeaderName(source.getHeaderName());
            dest.setPolicyName(source.getPolicyName());
            dest.setRequired(source.isRequired());
            dest.setEnabled(source.isEnabled());
            forms.add(dest);
        }
        niceform.setHeaderFilters(forms);
    }

    @Override
    protected void saveTask(TaskForm form,
                            ActionErrors errors,
                            HttpServletRequest request,
                            TaskList parent,
                            AbstractTask t)
    throws Exception
    {
        TaskMatchForm niceform = (TaskMatchForm)form;
        Match m = (Match)t;
        m.setUseIdp(niceform.isUseIdp());
        // A failure in either step is recorded in errors instead of propagating, and the parent
        // saveTask is still called afterwards.
        try {
            // This must run before addElements, because setMatchElements replaces the whole list
            // and would discard any elements appended earlier.
            modifyExpressions(niceform, errors, parent, m, false);
            addElements(niceform, errors, request, m);
        }
        catch (Exception x) {
            WebUtils.addError(errors, x);
        }
        super.saveTask(form, errors, request, parent, t);
    }

    /**
     * Each XPath chosen in the processed document becomes a new MatchElement using the first name
     * in FilterManager's array. That array is unsorted, so the name is not necessarily the
     * alphabetically first one.
     */
    private void addElements(TaskMatchForm niceform, 
                             ActionErrors errors, 
                             HttpServletRequest request,
                             Match m)
        throws Exception
    {
        List selectedXPaths = getSelectedXPaths(niceform, processDocument(niceform, errors, request));
        String[] policyNames = FilterManager.getInstance().getRegexFilterPolicyNames();
        Iterator iter = selectedXPaths.iterator();
        while (iter.hasNext()) {
            XPath xp = (XPath)iter.next();
            m.addMatchElement(new MatchElement(policyNames[0], xp));
        }
    }

    /**
     * Turns any exception from addXPaths into an error entry. The element flag decides whether
     * selected rows are removed or kept.
     */
    private void modifyExpressions(TaskMatchForm niceform,
                                   ActionErrors errors,
                                   TaskList parent,
                                   Match m,
                                   boolean element)
    {
        try {
            addXPaths(niceform, parent, m, errors, element);
        }
        catch (Exception x) {
            WebUtils.addError(errors, x);
        }
    }

    private void addXPaths(TaskMatchForm niceform, 
                           TaskList parent,
                           Match m,
                           ActionErrors errors,
                           boolean removeElement)
        throws Exception
    {
        // A null result means there is nothing to apply, so the task's elements are left
        // unchanged.
        List selected = TaskIdentifyAction.getValidatedSelected(errors,
                                                                removeElement,
                                                                niceform);
        if (selected == null) {
            return;
        }
        // Without a parent the task is fetched again from the form; otherwise the Match passed in
        // is edited.
        Match m2 = parent == null ? (Match)getTask(niceform, errors, getTaskList(niceform)) : m;
        List selectedXPaths=new ArrayList();
        List filters = niceform.getExpressionList();
        // Example: rows 0 "/a", 1 "/b" and 2 "" with selected ["1"] and removeElement true skip
        // row 1 and the blank row 2, leaving only /a.
        for (int i=0; i<filters.size(); i++) {
            if (removeElement && selected.contains(String.valueOf(i))) {
                continue;
            }
            TaskMatchForm.XPathFilter filter=(TaskMatchForm.XPathFilter)filters.get(i);
            String expression = filter.getXPath();
            Map namespaces = filter.getNamespaces();
            if (StringUtils.isBlank(expression)) {
                continue;
            }
            XPath xp=new XPath(expression, namespaces);
            selectedXPaths.add(new MatchElement(filter.getPolicyName(), xp));
        }
        // The element list is replaced wholesale, so any element without a non-blank row is
        // dropped.
        m2.setMatchElements(selectedXPaths);
    }

    /**
     * Removes the header filters whose indexes are selected and persists the task. Example:
     * filters [A,B,C] with selected ["0","2"] leave [B].
     */
    private void delete(TaskMatchForm niceform, ActionErrors errors) {
        try{
            Match m = (Match)getTask(niceform, errors, getTaskList(niceform));
            String[] selected = niceform.getSelectedFilters();
            Set<Integer> selectedIndicies = new TreeSet<Integer>();
            List headerFilters = m.getHeaderFilters();
            List newHeaderFilters = new ArrayList(headerFilters.size());
            TaskListManager mgr = TaskListManager.getInstance();
            if (selected == null || selected.length == 0) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
            } else {
                for (String s : selected) {
                    // The TreeSet collapses duplicate indexes. A non-numeric string throws here
                    // and is recorded by the catch below.
                    selectedIndicies.add(new Integer(s));
                }
                // Only existing positions are tested, so a selected index beyond the list size has
                // no effect.
                for (int i=0; i<headerFilters.size(); i++) {
                    if (!selectedIndicies.contains(i)) {
                        newHeaderFilters.add(headerFilters.get(i));
                    }
                }
                m.setHeaderFilters(newHeaderFilters);
                mgr.modifyTask(m);
            }
        } catch (Exception x){
            WebUtils.addError(errors, x);
        }
    }
    
    /**
     * Sets the enabled flag on each selected header filter in place; a repeated index simply sets
     * the same flag twice.
     */
    private void enable(boolean enable, TaskMatchForm niceform, ActionErrors errors) {
        try {
            Match m = (Match)getTask(niceform, errors, getTaskList(niceform));
            String[] selected = niceform.getSelectedFilters();
            List headerFilters = m.getHeaderFilters();
            TaskListManager mgr = TaskListManager.getInstance();
            if (selected == null || selected.length == 0) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
            } else {
                for (String s : selected) {
                    MatchHeaderFilter filter = (MatchHeaderFilter)headerFilters.get(Integer.parseInt(s));
                    filter.setEnabled(enable);
                }
                // The same list is stored back before modifyTask persists the whole task.
                m.setHeaderFilters(headerFilters);
                mgr.modifyTask(m);
            }
        } catch (Exception x){
            WebUtils.addError(errors, x);
        }
    }

    @Override
    protected boolean isSelectable(Object obj) {
        // Every object offered by the chooser may be selected.
        return true;
    }

    @Override
    protected AbstractTask createTask(TaskForm form, ActionErrors errors) {
        // A fresh Match is returned regardless of the form's contents.
        return new Match();
    }
}
