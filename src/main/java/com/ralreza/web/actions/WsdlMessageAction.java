/*
 * Serves the web pages for a single WSDL message node: it fills a form from the node and its
 * ancestors, saves edited validation and process settings back, or builds a forward that starts a
 * task list for the message. The mapping parameter picks the path in execute. The "create" and
 * "createDoc" paths also register a sample document built from the WSDL with the task list manager
 * before redirecting. All node lookups and writes go through the NamespaceManager singleton.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlMessageForm;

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
 * Struts Action that handles request for rendering and updating FSMessageNode objects.
 *
 */
public class WsdlMessageAction extends Action {

    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Dispatches on the mapping parameter; any value other than the three named ones only refills
     * the form for display.
     */
    @Override
    public ActionForward execute( ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest req,
                                  HttpServletResponse res)
                throws Exception
    {
        ActionErrors errors = WebUtils.getOrCreateErrors(req);
        ActionMessages messages = WebUtils.getOrCreateMessages(req);
        WsdlMessageForm msgForm = (WsdlMessageForm)form;
        String parameter = mapping.getParameter();
        // After a save the code falls through to populateForm, so the page shows the stored node
        // plus the save result.
        if ( "save".equals(parameter) ) {
            save(msgForm, errors, messages);
        }
        else if ( "create".equals(parameter) ) {
            return getActionForward(req, msgForm, errors, mapping, false);
        }
        else if ( "createDoc".equals(parameter) ) {
            return getActionForward(req, msgForm, errors, mapping, true);
        }
        // Reached for "save" and for unmatched parameters, but not for "create" or "createDoc",
        // which return early.
        populateForm(msgForm);

        // figure out how to get there
        return WebUtils.findForward(req, mapping, errors);
    }

    /**
     * Builds a forward to the mapped page with query parameters that seed a new task list for this
     * message; with buildDocument set it also first registers a sample document for the message.
     */
    private ActionForward getActionForward(HttpServletRequest req, WsdlMessageForm form, ActionErrors errors, ActionMapping mapping, boolean buildDocument) {
        TaskListManager tlManager = TaskListManager.getInstance();
        NamespaceManager nsManager = NamespaceManager.getInstance();
        FSMessageNode message = (FSMessageNode)NamespaceManager.getInstance().getNodeById(form.getMessageID(), true);
        Node service = null;
        Node project = null;
        try {
            project = nsManager.getProjectOf(message);
            // Takes the message's grandparent, which populateForm treats as the port, even though
            // the variable is named service.
            service = nsManager.getParent(nsManager.getParent(message));
        } catch (UnboundNodeException e) {
        }

        // For project "P", grandparent "G" and message "M" this gives "P-G-M". If a document with
        // that name already exists, none is created, but the name is still used as sampleDocument
        // below.
        String docName = project.getDisplayName() + "-" + service.getDisplayName() + "-" + message.getDisplayName();
        // add it to the task list manager if it does not exist
        if (buildDocument && tlManager.getDocument(docName) == null) {
            byte[] bytes = DocumentActionNew.createDocumentFromWsdl(message, form.getWsdlPolicyID());

            Document document = new Document();
            try {
                document.setReferenceName(docName);
                document.setDisplayName(docName);
            } catch (ValidationException ve) {
                // try again
                docName = tlManager.uniqueDocumentName(message.getDisplayName());
                // Second try with a name derived only from the message name; if that also fails,
                // the exception is swallowed and the document is still added.
                try {
                    document.setReferenceName(docName);
                    document.setDisplayName(docName);
                } catch (ValidationException ve2) {
                    //give up
                }
            }

            document.setDocument(bytes);

            try {
                // A failed add is reported as a page error, but the forward is still built and
                // returned.
                tlManager.addDocument(document);
            } catch (ManagerException e) {
                WebUtils.addError(errors, e);
            }
        }

        ActionForward oldForward = WebUtils.findForward(req, mapping, errors);
        // With forward path "/x" and buildDocument true this yields
        // "/x?sampleDocument=P-G-M&displayName=<unique name from
        // P-G-M-TaskList>&sourceReferenceName=<message id>&sourcePolicyType=WSDL". Without
        // buildDocument the sampleDocument pair is left out.
        String path = oldForward.getPath() + "?" + (buildDocument ? ("sampleDocument=" + docName + "&"):"") + "displayName=" +
                tlManager.uniqueTaskName(docName + "-TaskList") + "&sourceReferenceName="
                + form.getMessageID() + "&sourcePolicyType=WSDL";
        // Keeps the original forward's name, redirect flag and module, changing only the path.
        return new ActionForward(oldForward.getName(), path, oldForward.getRedirect(), oldForward.getModule());
    }

    /**
     * Copies the message's own settings, its ancestor names and ids, and the project's default
     * settings into the form, so the page can show both the message values and the project
     * defaults.
     */
    private void populateForm( WsdlMessageForm form ) {
        NamespaceManager nsMan = NamespaceManager.getInstance();
        FSMessageNode messageNode = (FSMessageNode)nsMan.getNodeById(form.getMessageID(), false);
        form.setMessageName(messageNode.getDisplayName());
        // Codes 0, 1 and 2 map to input, output and fault; any other code leaves messageType as it
        // was and is only logged.
        switch ( messageNode.getMessageType() ) {
            case 0:
                form.setMessageType("input");
                break;
            case 1:
                form.setMessageType("output");
                break;
            case 2:
                form.setMessageType("fault");
                break;
            default:
                logger.finer("Unknown message type: " + messageNode.getMessageType());
                break;
        }

        // Walks up operation, then port, then service; if a lookup fails partway, the fields after
        // it stay unset.
        try {
            Node operation = nsMan.getParent(messageNode);
            form.setOperationName(operation.getDisplayName());
            form.setOperationID(operation.getId());
            Node port = nsMan.getParent(operation);
            form.setPortName(port.getDisplayName());
            form.setPortID(port.getId());
            form.setServiceName(nsMan.getParent(port).getDisplayName());
        } catch (UnboundNodeException e) {
            logger.error("Error finding parent(s) of message node", e);
        }

        form.setUsePolicySettings(messageNode.isUseProjectSettings());
        form.setValidateEnvelope(messageNode.isEnvelopeValidation());
        form.setValidateHeaders(messageNode.isHeaderValidation());
        form.setAllowAdditionalHeaders(messageNode.isAllowAdditionalHeaders());
        form.setValidateBody(messageNode.isBodyValidation());
        form.setValidateWSI(messageNode.isWsiValidation());

        // The project's settings are the defaults shown next to the message's own validation
        // flags.
        try {
            FSWsdlProjectNode p = (FSWsdlProjectNode)nsMan.getProjectOf(messageNode);
            if (p == null) {
                logger.finer("Null project node");
                // This early return also skips the task list group dropdown and the process fields
                // set below.
                return;
            }
            form.setWsdlPolicyID(p.getId());
            form.setDefaultValidateEnvelope(p.isEnvelopeValidation());
            form.setDefaultValidateHeaders(p.isHeaderValidation());
            form.setDefaultAllowAdditionalHeaders(p.isAllowAdditionalHeaders());
            form.setDefaultValidateBody(p.isBodyValidation());
            form.setDefaultValidateWSI(p.isWsiValidation());
        } catch (UnboundNodeException e) {
            logger.error("Error finding project node of message node", e);
        }

        form.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
        form.setProcess(messageNode.getProcessName());
        form.setProcessType(messageNode.getProcessType().name());
    }

    /**
     * Writes the submitted validation and process settings onto the node and persists it, adding a
     * success message only if persisting does not throw.
     */
    private void save( WsdlMessageForm form, ActionErrors errors, ActionMessages messages ) {
        FSMessageNode messageNode = (FSMessageNode)NamespaceManager.getNodeCopy(form.getMessageID(), false);
        messageNode.setUseProjectSettings(form.isUsePolicySettings());
        messageNode.setEnvelopeValidation(form.isValidateEnvelope());
        messageNode.setHeaderValidation(form.isValidateHeaders());
        messageNode.setAllowAdditionalHeaders(form.isAllowAdditionalHeaders());
        messageNode.setBodyValidation(form.isValidateBody());
        messageNode.setWsiValidation(form.isValidateWSI());
        messageNode.setProcessName(form.getProcess());
        // ProcessType.valueOf is outside the try, so an unknown or null name throws out of execute
        // instead of becoming a form error.
        messageNode.setProcessType(ProcessType.valueOf(form.getProcessType()));
        try {
            // Any exception here, not just a checked one, is turned into a page error, and the
            // success message is skipped.
            NamespaceManager.getInstance().persistNode(messageNode);
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("wsdlMessage.saveSucceeded"));
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }
}
