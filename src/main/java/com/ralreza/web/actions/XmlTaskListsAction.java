package com.ralreza.web.actions;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlTaskListsForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Provides a UI to pick task lists for both request and responses.
 */
public class XmlTaskListsAction extends Action {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        XmlTaskListsForm listsForm = (XmlTaskListsForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        String command = mapping.getParameter();
        // "create" leaves for the task-list creation page and skips populating this form.
        if ("create".equals(command)) {
            // Create a new task list and go to it
            return getActionForward(listsForm, mapping, errors, request);
        }

        // The form is populated after saving, so it shows the node as re-read from the namespace
        // manager.
        if ("save".equals(command)) saveProcess(listsForm, errors, messages);
        populateForm(listsForm);

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Assign the chosen task lists to the XML process.
     * @param form  the form bean
     * @param errors  the error messagee-container
     * @param messages  the informational messages-container
     */
    private void saveProcess(XmlTaskListsForm form, ActionErrors errors, ActionMessages messages) {
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        FSProjectNode projectNode = (FSProjectNode) namespaceManager.getNodeById(form.getXmlPolicyID());
        if ( projectNode == null ) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.policyNotFound", form.getXmlPolicyID()));
            return;
        }
        // The setters act on the clone. The node is written back only through persistNode
        // below.
        projectNode = projectNode.clone();
        projectNode.setRequestProcessName(form.getRequestProcess());
        // Enum.valueOf throws for an unknown or null type name. These calls sit outside the try
        // block, so that exception is not turned into a form error.
        projectNode.setRequestProcessType(ProcessType.valueOf(form.getRequestProcessType()));
        projectNode.setResponseProcessName(form.getResponseProcess());
        projectNode.setResponseProcessType(ProcessType.valueOf(form.getResponseProcessType()));

        try {
            // Success is reported only when persisting does not throw. Any exception becomes a
            // form error.
            namespaceManager.persistNode(projectNode);
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("xmlTaskLists.saveSucceeded"));
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }

    /**
     * Prepare the form for display.
     * @param form  the form to prepare
     */
    private void populateForm(XmlTaskListsForm form) {
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        FSProjectNode projectNode = (FSProjectNode) namespaceManager.getNodeById(form.getXmlPolicyID());

        // List the task lists to be picked
        form.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
        if (projectNode == null) return;
        final String requestProcessName = projectNode.getRequestProcessName();
        form.setRequestProcessType(projectNode.getRequestProcessType().name());
        form.setRequestProcess(requestProcessName);
        form.setResponseProcess(projectNode.getResponseProcessName());
        form.setResponseProcessType(projectNode.getResponseProcessType().name());
        try {
            // Remote sending is flagged when at least one port is both remote and enabled. The
            // loop stops at the first such port.
            PortInfo[] wsdlArray = namespaceManager.getWsdlArray(form.getXmlPolicyID());
            boolean sendToRemote = false;
            for (PortInfo portInfo : wsdlArray) {
                if (portInfo.isProxyMode() && portInfo.isEnabled()) {
                    sendToRemote = true;
                    break;
                }
            }
            // If the node is unbound, the exception is ignored and the send-to-remote flag is left
            // as the form already had it.
            form.setSendToRemote(sendToRemote);
        } catch (UnboundNodeException e) {
            // ignore
        }
    }

    /**
     * Select the action forward object for the current task.
     * @param form the task form bean
     * @param mapping the action mapping being used
     * @param errors collector for error messages
     * @param request The HTTP request object
     * @return the ActionForward object for the current tasks
     */
    private ActionForward getActionForward(XmlTaskListsForm form, ActionMapping mapping, ActionErrors errors, HttpServletRequest request) {
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        FSProjectNode xmlProjectNode = (FSProjectNode) namespaceManager.getNodeById(form.getXmlPolicyID());
        String defaultDisplayName = xmlProjectNode.getDisplayName();
        TaskListManager taskListManager = TaskListManager.getInstance();
        ActionForward af = WebUtils.findForward(request, mapping, errors);
        // The display name is suffixed "-TaskList" and made unique by the task-list manager. The
        // source policy is passed so the new list can be linked back to it.
        String createTLPath = af.getPath() + "?displayName=" + taskListManager.uniqueTaskName(defaultDisplayName + "-TaskList")
            + "&sourceReferenceName=" + form.getXmlPolicyID() + "&sourcePolicyType=" + "XML";
        // Keeps the configured forward's name, redirect flag and module, changing only its path to
        // carry the query string.
        return new ActionForward(af.getName(), createTLPath, af.getRedirect(), af.getModule());
    }
}
