package com.ralreza.web.actions;

import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.openapi.OpenApiValidator;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.SavingException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlDocumentListForm;
import com.ralreza.web.uiobjects.UiFSProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.everit.json.schema.ValidationException;
import org.json.JSONException;

/**
 * A simple action for displaying the XML Document list under an
 * XML policy.
 */
public final class XmlDocumentListAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm          form,
                                 HttpServletRequest  request,
                                 HttpServletResponse response)
        throws IOException {

        XmlDocumentListForm aForm = (XmlDocumentListForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages successMessages = WebUtils.getOrCreateMessages(request);

        String params  = mapping.getParameter();


        FSProjectNode projectNode = null;
        projectNode = (FSProjectNode)NamespaceManager.getInstance().getNodeById(aForm.getXmlPolicyID(), true);

        // "save" and "apply" both save the policy; any other parameter only displays it.
        if ("save".equals(params) || "apply".equals(params)) {
            save(aForm, projectNode, errors);

            if (errors.isEmpty()) {
                successMessages.add(
                        ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage("xmlPolicy.saveSucceeded", projectNode.getDisplayType()));
            }
        }

        // After a failed save this step is skipped, so the form keeps the submitted values instead
        // of the node's.
        if (errors.isEmpty()) {
            populateForm(aForm, projectNode);
        }

        // The document list is rebuilt even after errors.
        populateList(aForm, projectNode, errors);

        /* forward it. */
        return WebUtils.findForward(request, mapping, errors);
    }

    private static void populateForm(XmlDocumentListForm form, FSProjectNode policyNode) {
        form.setOpenApiFilename(policyNode.getOpenApiFileName());

        form.setPortalEnabled(policyNode.isPortalEnabled());
        form.setSubscriptionEnabled(policyNode.isSubscriptionEnabled());
    }

    private static void populateList(XmlDocumentListForm form, FSProjectNode policyNode, ActionErrors errors) {
        try {
            LinkedList<Node> list = new LinkedList<>();
            ArrayList<Node> xmlPolicyAsList = new ArrayList<>(1);

            NamespaceManager mgr = NamespaceManager.getInstance();

            form.setUiFSProjectNode(
                    (UiFSProjectNode)UiManagedObjectFactory.createUiManagedObject(policyNode));
            xmlPolicyAsList.add(policyNode);
            // collectNodesOfType takes a list of roots, so the policy node is wrapped in a
            // one-element list.
            mgr.collectNodesOfType(NodeType.FS_CONTENT_NODE, xmlPolicyAsList, list);
            List<XmlDocumentListForm.Document> docs = new ArrayList<>(list.size());
            for (Node node : list ) {
                docs.add(new XmlDocumentListForm.Document(node.getId(), node.getDisplayName()));
            }
            WebUtils.sortByProperty(docs, XmlDocumentListForm.Document.class, "name", true);
            form.setList(docs);
        } catch (UnboundNodeException ex) {
            WebUtils.addError(errors, ex);
        }
    }

    /**
     * Save the form into the policy node and persist it
     *
     * @param form       the form to save
     * @param policyNode the policy node to update
     * @param errors     collects the errors
     */
    private static void save(XmlDocumentListForm form, FSProjectNode policyNode, ActionErrors errors)
            throws IOException {
        FormFile file = form.getOpenApiFile();
        // An empty filename means no file was chosen. In that case an OpenAPI filename must
        // already be set, or a "required" error is added.
        boolean isFileSpecified = !StringUtils.isEmpty(file.getFileName());
        String oldDirectoryPath = null;
        // The old spec is read before any change so that updateDirectory can compare paths. It is
        // null on the first upload.
        byte[] oldOpenApi = policyNode.getOpenApi();
        boolean oldOpenApiDidNotExist = oldOpenApi == null;

        // The portal flags change the node in memory at once, but they are persisted only if no
        // errors are recorded.
        policyNode.setPortalEnabled(form.isPortalEnabled());
        policyNode.setSubscriptionEnabled(form.isSubscriptionEnabled());

        if (isFileSpecified) {
            String filename = file.getFileName();
            byte[] fileData = file.getFileData();

            // This may return the same array it was given, and the identity check below relies on
            // that to tell whether a conversion happened.
            byte[] openApiData = OpenApiValidator.convertToJson(fileData);

            // This stays true unless validation and every setter succeed. Any failure adds the
            // generic format error on top of the specific ones.
            boolean unableToSet = true;

            try {
                OpenApiValidator.validateJson(openApiData);
                // The old path is derived only once the new spec has validated, and before the
                // node is changed.
                oldDirectoryPath = OpenApiValidator.toVirtualDirectory(oldOpenApi);
                policyNode.setOpenApiFileName(filename);
                policyNode.setOpenApi(openApiData);
                unableToSet = false;

                //The upload was used unconverted, so no original data needs to be kept
                if (openApiData == fileData) {
                    policyNode.setOrigApi(null);
                } else {
                    //The upload was converted, so keep the original data
                    policyNode.setOrigApi(fileData);
                }
            } catch (ValidationException ex) {
                // Each causing exception is reported separately; the top-level one is reported
                // only when there are none.
                List<? extends Exception> list = ex.getCausingExceptions();
                if(list.size() > 0) {
                    for (Exception exception : list) {
                        WebUtils.addError(errors, exception);
                    }
                } else {
                    WebUtils.addError(errors, ex);
                }
            } catch (Exception ex) {
                WebUtils.addError(errors, ex);
            }

            if (unableToSet) {
                errors.add("openApiFile", new ActionMessage("xmlPolicy.document.error.invalidOpenApiFormat"));
            }
        } else if (StringUtils.isEmpty(form.getOpenApiFilename())) {
            errors.add("openApiFile", new ActionMessage("common.error.required"));
        }

        if (errors.isEmpty()) {
            try {
                NamespaceManager nsmgr = NamespaceManager.getInstance();
                nsmgr.persistNode(policyNode);
                // Directories are updated only after the policy node has been persisted, and only
                // for a new upload.
                if (isFileSpecified) {
                    updateDirectory(policyNode, oldOpenApiDidNotExist, oldDirectoryPath);
                }
            } catch (Exception ex) {
                WebUtils.addError(errors, ex);
            }
        }

    }

    /**
     * If the OpenAPI spec changes, we need to update all of the virtual directory's named under the policy node.
     * If the OpenAPI spec did not exist before and has changed, we want all virtual directories to have their path updated.
     * If the OpenAPI spec existed before and has changed, we still want to update the OpenAPI spec directory but also non-OpenAPI spec directories
     * that have different than the expected reference name on the virtual directory (as a convenience for people who accidentally named their virtual
     * directories different to whatever the OpenAPI spec's path was).
     *
     * @param policyNode changed the OpenAPI spec
     * @param oldOpenApiDidNotExist if the previous OpenAPI spec did not exist before we upload a new OpenAPI spec
     * @param oldDirectoryPath the directory path from the old OpenAPI spec
     * @throws UnboundNodeException policy node does not exist
     * @throws com.ralreza.server.ValidationException invalid settings for virtual directory, or no path can be derived
     * from the new OpenAPI spec
     * @throws PolicyNotFoundException policy node does not exist
     * @throws SavingException persistence error
     * @throws AccessException doesn't have privilege to change policy node
     */
    private static void updateDirectory(FSProjectNode policyNode, boolean oldOpenApiDidNotExist, String oldDirectoryPath)
            throws UnboundNodeException, com.ralreza.server.ValidationException, PolicyNotFoundException,
            SavingException, AccessException {
        byte[] openApi = policyNode.getOpenApi();

        if (openApi != null) {
            // If the path cannot be derived, the directories below are left as they are and the
            // failure is reported.
            String newDirectoryPath = "";

            try {
                newDirectoryPath = OpenApiValidator.toVirtualDirectory(openApi);
            } catch (IOException | JSONException ex) {
                throw new com.ralreza.server.ValidationException(ex);
            }

            // Nothing changes when the new path equals the old spec's path.
            if (!newDirectoryPath.equals(oldDirectoryPath)) {
                NamespaceManager nsmgr = NamespaceManager.getInstance();
                List<FSVirtualDirectoryNode> list = nsmgr.getVirtualDirectories(policyNode.getId(), true);

                for (FSVirtualDirectoryNode vdNode : list) {
                    boolean changed = false;
                    // The remote path always follows the new spec. The local path changes only on
                    // a first upload or when it still equals the old spec's path.
                    if (!newDirectoryPath.equals(vdNode.getRemotePath())) {
                        vdNode.setRemotePath(newDirectoryPath);
                        changed = true;
                    }

                    if (oldOpenApiDidNotExist || oldDirectoryPath.equals(vdNode.getPath())) {
                        vdNode.setPath(newDirectoryPath);
                        changed = true;
                    }

                    // Each directory is persisted on its own, and only when something changed.
                    if (changed) {
                        nsmgr.persistNode(vdNode);
                    }
                }
            }
        }

    }
}
