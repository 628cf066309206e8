/*
 * Serves the web pages for a WSDL operation node: it either loads the operation, its project,
 * port, service and child messages into a form, or saves the operation's ACL policy and IdP group.
 * The save and display paths are mutually exclusive, but both end by filling the ACL dropdown.
 * Child messages are split into faults and non-fault messages, each sorted by name for display.
 */
package com.ralreza.web.actions;

import com.ralreza.server.idp.IdpTypes;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlOperationForm;
import com.ralreza.web.uiobjects.UiFSMessageNode;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiIdpGroup;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WsdlOperationAction extends Action {

    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * After a save, populateForm is not run, so the returned page keeps the submitted values and
     * only the ACL dropdown is refreshed.
     */
    public ActionForward execute (ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest req,
                                  HttpServletResponse res)
            throws Exception
    {
        ActionErrors errors = WebUtils.getOrCreateErrors(req);

        WsdlOperationForm opForm = (WsdlOperationForm)form;
        String parameter = mapping.getParameter();
        if ( "save".equals(parameter) ) {
            save(opForm, errors);
        }
        else {
            populateForm(opForm);
        }
        populateDropdowns(opForm);

        // figure out how to get there
        return WebUtils.findForward(req, mapping, errors);
    }

    /**
     * Reads the operation node by id and fills the form with its fields, its ancestors and its
     * child messages; lookup failures are logged and leave the affected fields unset.
     */
    private void populateForm( WsdlOperationForm form ) {
        NamespaceManager nsMan = NamespaceManager.getInstance();

        FSOperationNode opNode = (FSOperationNode)nsMan.getNodeById(form.getOperationID(), false);
        form.setOperationName(opNode.getDisplayName());

        try {
            Node project = nsMan.getProjectOf(opNode);
            form.setWsdlPolicyID(project.getId());
            // Assumes the UI factory turns this project into a UiFSWsdlProjectNode; another type
            // would fail the cast.
            form.setUiFSWsdlProjectNode((UiFSWsdlProjectNode)UiManagedObjectFactory.createUiManagedObject(project));
            // Only web service projects have a web service type; for any other project the field
            // is cleared to null.
            if (project instanceof FSWebServiceProjectNode) {
                FSWebServiceProjectNode wsProject = (FSWebServiceProjectNode)project;
                form.setWebServiceType(wsProject.getWebServiceType().name());
            } else {
                form.setWebServiceType(null);
            }
            Node portNode = nsMan.getParent(opNode);
            form.setPortID(portNode.getId());
            form.setPortName(portNode.getDisplayName());
            form.setServiceName(nsMan.getParent(portNode).getDisplayName());
        } catch (UnboundNodeException e) {
            logger.error("Cannot find parent node(s) for operation", e);
        }

        form.setAcl(opNode.getAclPolicyName());
        form.setRemotePolicy(opNode.getRemotePolicyName());
        form.setPhysicalURI(opNode.getRemoteURI());
        form.setIdpGroup(opNode.getIdpGroup());
        // Builds the IdP group choices from all groups the IdpManager returns; the empty array
        // only supplies the element type.
        form.setIdpGroupDropdown(Arrays.asList(UiManagedObjectFactory.createUiManagedObjects(IdpManager.getInstance().getIdpGroups(), IdpTypes.IDP_GROUP, null, new UiIdpGroup[0])));

        try {
            List children = nsMan.getChildNodes(opNode);
            List messages = new LinkedList();
            // Keeps only message nodes from the direct children, collected into messages.
            nsMan.collectNodesOfType(NodeType.FS_MESSAGE_NODE, children, messages);
            List faults = new LinkedList();
            List uiMessageNodes = new LinkedList();
            for ( Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
                FSMessageNode messageNode = (FSMessageNode)iterator.next();
                // Type 2 is the fault code, as in WsdlMessageAction; faults become id/name pairs,
                // while all other messages become UI message objects.
                if ( messageNode.getMessageType() == 2 ) {
                    WsdlOperationForm.Fault f = new WsdlOperationForm.Fault();
                    f.setId(messageNode.getId());
                    f.setName(messageNode.getDisplayName());
                    faults.add(f);
                }
                else
                    uiMessageNodes.add((UiFSMessageNode)UiManagedObjectFactory.createUiManagedObject(messageNode));
            }
            // Both lists are sorted ascending by name so the page order does not depend on child
            // order.
            WebUtils.sortByProperty(faults, WsdlOperationForm.Fault.class, "name", true);
            WebUtils.sortByProperty(uiMessageNodes, UiFSMessageNode.class, "displayName", true);
            form.setFaults(faults);
            form.setUiMessageNodes(uiMessageNodes);
        } catch (UnboundNodeException e) {
            logger.error("Error getting faults", e);
        }
    }

    /**
     * Persists only the ACL policy name and the IdP group; other fields shown on the page are not
     * written here.
     */
    private void save( WsdlOperationForm form, ActionErrors errors ) {
        FSOperationNode opNode = (FSOperationNode)NamespaceManager.getNodeCopy(form.getOperationID(), false);
        opNode.setAclPolicyName( form.getAcl() );
        opNode.setIdpGroup(form.getIdpGroup());
        try {
            NamespaceManager.getInstance().persistNode(opNode);
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }
    private void populateDropdowns(WsdlOperationForm form) 
    {
        form.setAclDropdown( AclListAction.getAclPolicyDropdown() );
    }
}
