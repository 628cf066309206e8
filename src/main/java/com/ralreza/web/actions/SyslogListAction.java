package com.ralreza.web.actions;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.syslog.SyslogPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SyslogListForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
 * Implements the actions available on the Syslog list page of the webapp.
 */
public class SyslogListAction extends Action {
    /**
     * The audit logger receives only the finest and finer messages of this page.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Handles the sub actions available on the Syslog list page.
     *
     * @param mapping reference to the ActionMapping
     * @param form reference to the a SyslogListForm
     * @param request reference to the HttpServlet Request
     * @param response Reference to the HttpServlet Response
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) {

        SyslogListForm listForm = (SyslogListForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        // Access the Syslog manager
        DestinationManager manager = DestinationManager.getInstance();
        // Any sub-action other than delete, enable or disable only lists the policies.
        String subAction = mapping.getParameter();

        // Delete the specified Syslog
        if ("delete".equals(subAction)) {
            delete(listForm, manager, errors);
        }

        // Enable Syslog
        else if ("enable".equals(subAction)) {
            enable(true, listForm, manager, errors);
        }

        // Disable Syslog
        else if ("disable".equals(subAction)) {
            enable(false, listForm, manager, errors);
        }

        // The list is read after the sub-action runs, so the page shows its result.
        Collection<SyslogPolicy> list = Arrays.asList(manager.getSyslogPolicies());
        populateList(listForm, list);
        // Always forwards to "success"; errors travel in the request.
        return mapping.findForward("success");
    }

    /**
     * Populates the list in the provided listForm from the provided Syslog.
     *
     * @param listForm reference to the SyslogListForm
     * @param syslog a collection of {@link SyslogPolicy}s
     */
    private void populateList (SyslogListForm listForm, Collection<SyslogPolicy> syslog) {
        List<SyslogListForm.Syslog> list = new ArrayList<SyslogListForm.Syslog>(syslog.size());

        logger.finest("Found " + syslog.size() + " syslog policies");

        for (SyslogPolicy syslogPolicy : syslog) {
            SyslogListForm.Syslog s = new SyslogListForm.Syslog();
            s.setPolicyName(syslogPolicy.getReferenceName());
            s.setEnabled(syslogPolicy.getEnabled());
            list.add(s);
        }

        // Sorts in place by policyName so the page order does not depend on the manager's order.
        WebUtils.sortByProperty(list, SyslogListForm.Syslog.class, "policyName", true);
        // put the list in the form
        listForm.setList(list);
        // clear selected
        listForm.setSelected(null);
    }

    /**
     * Deletes the syslog policies specified in the provided SyslogListForm using the provided
     * DestinationManager.
     *
     * @param listForm reference to the SyslogListForm, contains names of syslog to delete
     * @param manager reference to the DestinationManager
     * @param errors reference to the ActionErrors container
     */
    private void delete (SyslogListForm listForm, DestinationManager manager, ActionErrors errors) {

        // Each selected name is handled on its own: a missing policy is reported and skipped, and
        // one failure never stops the rest.
        for (int i = 0; i < listForm.getSelected().length; i++) {
            String name = listForm.getSelected()[i];
            SyslogPolicy policy = manager.getSyslogPolicy(name);
            if (policy == null) {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                           new ActionMessage("syslogList.error.syslogDoesNotExist", name));
                continue;
            }
            // Delete the syslog
            try {
                manager.removeSyslogPolicy(name);
            } catch (ManagerException ex) {
                logger.finer(ex.getMessage(), ex);
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("syslogList.error.delete"));
            } catch (DependencyException de) {
                logger.finer(de.getMessage(), de);
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", de.getMessage()));
            }
        }
    }

    /**
     * Enables (or disables) the syslog policies specified in the provided SyslogListForm
     * using the provided {@link DestinationManager}.
     * <p/>
     * Enables the policy if the parameter, <code>enable</code> is <code>true</code>,
     * disables otherwise
     *
     * @param enable true for enabling the syslog, false for disabling it
     * @param listForm SyslogListForm containing a list of syslog to enable or disable
     * @param manager reference to the DestinationManager
     * @param errors reference to an ActionErrors object for any errors encountered
     */
    private void enable(boolean enable, SyslogListForm listForm, DestinationManager manager,
                                                           ActionErrors errors) {
        String[] selected = listForm.getSelected();

        // Names that no longer exist are reported and skipped; the remaining names are still
        // processed.
        for (String name : selected) {
            SyslogPolicy policy = manager.getSyslogPolicy(name);

            if (policy == null) {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                           new ActionMessage("syslogList.error.syslogDoesNotExist", name));
                continue;
            }

            // Only enable or disable if the policy is not already in the
            // desired state
            if(enable != policy.getEnabled()) {
                try {
                    if(enable)
                        manager.enableSyslogPolicy(policy);
                    else
                        manager.disableSyslogPolicy(policy);
                } catch (ManagerException me) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", me.getMessage()));
                }
            }
        }
    }
}
