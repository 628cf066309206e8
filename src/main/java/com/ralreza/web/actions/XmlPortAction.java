/*
 * Serves the editor page for one virtual directory node: the action mapping's parameter picks the
 * operation, and the form carries state between the steps. "download" streams generated SAML
 * metadata XML for the node. "new" defaults the form to enabled. "save"/"apply" validate the form
 * and persist an edited copy of the node. "bucket" creates a bucket named by the first segment of
 * the physical path. Every path except a successful download then re-reads the node and either
 * refills the whole form from it or, after errors or a bucket request, only rebuilds the
 * dropdowns.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.group.GroupListenerPolicy;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.listener.s3.BucketOperations;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.SavingException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.security.saml2.SamlMetadata;
import com.ralreza.server.security.xacml.XacmlManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlPortForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiRequestFilterPolicy;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Holds no fields; every step works only on the form, the request and the request-scoped error and
 * message collections passed down to it.
 */
public class XmlPortAction extends Action {

      //- PUBLIC

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception
    {

        XmlPortForm thisForm = (XmlPortForm)form;
        // Errors and messages come from the request, so anything added by this action joins what
        // is already there; the same errors object is handed to findForward at the end.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        // The mapping parameter selects the branch below; a value matching none of them skips
        // straight to filling the form and dropdowns.
        String operation = mapping.getParameter();
        NodeType nodeType = XmlPolicyListAction.getNodeType(request);
        boolean doUpdate = true;
        // When the request carries a portNodeID attribute, it replaces the form's id, so every
        // later lookup, save and bucket call uses that node.
        Integer portNodeId = (Integer) request.getAttribute("portNodeID");

        if (portNodeId != null)
            thisForm.setId(portNodeId);

        if ("download".equals(operation)) {
            try {
                // The cast assumes the id names an FSVirtualDirectoryNode; a failing cast or
                // lookup is caught below and reported as an error.
                FSVirtualDirectoryNode node = (FSVirtualDirectoryNode)NamespaceManager.getInstance().getNodeById(thisForm.getId(), false);
                byte[] metadataXmlBytes = SamlMetadata.generateMetadata(node, request.getServerName());
                String outputFilename = "SpMetadata.xml";
                WebUtils.setContentDisposition(response, outputFilename, "text/xml; charset=\"utf-8\"");
                WebUtils.streamToBrowser(metadataXmlBytes, response, errors, "text/xml");
                // Returning null tells Struts the response is already written, so no page is
                // rendered; a failure instead falls through to the normal page with the error.
                return null;
            } catch(Exception e) {
                WebUtils.addError(errors, e);
            }
        } else if ("new".equals(operation)) {
            // Default is enabled
            thisForm.setEnabled(true);
        } else if ("save".equals(operation) || "apply".equals(operation)) {
            // save catches its own exceptions and reports every problem through errors, so control
            // always continues to the form population below.
            save(thisForm, errors, messages);
        } else if ("bucket".equals(operation)) {
            createBucket(thisForm, errors);
            // Clearing doUpdate keeps the user's unsaved field values on screen instead of
            // overwriting them from the stored node.
            doUpdate = false;
        }

        // Read after save has run, so a successful save is shown with its stored values, including
        // the trimmed port name.
        FSVirtualDirectoryNode node = (FSVirtualDirectoryNode)NamespaceManager.getInstance().getNodeById(thisForm.getId(), false);
        // With errors, or after a bucket request, only the dropdowns are refilled so the entered
        // values stay for correction; otherwise every field is reloaded from the node.
        if (!errors.isEmpty() || !doUpdate)
            populateDropdowns(thisForm);
        else
            populateForm(thisForm, node);

        thisForm.setNodeType(nodeType.getId());
        return WebUtils.findForward(request, mapping, errors);
    }


    //- PRIVATE

    private static void createBucket(XmlPortForm form, ActionErrors errors) {
        // The bucket name is the first non-empty path segment: "/docs/a/b" splits into "", "docs",
        // "a", "b", giving "docs"; a path such as "///" leaves it null and nothing is done or
        // reported.
        String[] pathparts = form.getPhysicalPath().split("/");
        String bucketName = null;

        for (String pathPart : pathparts) {
            if ( pathPart.length() > 0 ) {
                bucketName = pathPart;
                break;
            }
        }

        if ( !StringUtils.isEmpty(bucketName) ) {
            String policyName = form.getRemotePolicy();

            String fieldName = "physicalPath";
            try {
                // Both outcomes, "already exists" and "created", are added to errors under
                // physicalPath, so even success is shown beside that field.
                if ( BucketOperations.bucketExists(policyName, bucketName) ) {
                    errors.add(fieldName, new ActionMessage("xmlPort.message.bucketExists"));
                } else {
                    BucketOperations.createBucket(policyName, bucketName);
                    errors.add(fieldName, new ActionMessage("xmlPort.message.bucketCreated"));
                }
            } catch (ProcessException e) {
                // Only ProcessException is attached to the field; any other exception propagates
                // out of execute.
                WebUtils.addError(errors, fieldName, e);
            }
        }
    }

    private void populateForm(XmlPortForm form, FSVirtualDirectoryNode node) {
        try {
            // The project id is set only for a node bound to a project; an unbound node leaves
            // xmlPolicyID at whatever the form already held.
            form.setXmlPolicyID(NamespaceManager.getInstance().getProjectOf(node).getId());
        } catch (UnboundNodeException e) {
            // node is not bound to a project
        }
        form.setPortName(node.getDisplayName());
        form.setDescription(node.getDescription());
        form.setListenerPolicy(node.getListenerPolicyName());
        form.setEnableVirtualHostRegExp(node.isEnableVirtualHostRegExp());
        form.setVirtualHost(node.getVirtualHost());
        form.setVirtualPath(node.getPath());
        form.setVirtualPathCaseInsensitive(node.isVirtualPathCaseInsensitive());
        form.setFilterExpression(node.getFilterExpression());
        form.setReplaceExpression(node.getReplaceExpression());
        form.setUseBasicAuth(node.isUseBasicAuth());
        form.setUseCookieAuth(node.isUseCookieAuth());
        form.setUseDigestAuth(node.isUseDigestAuth());
        form.setUseListenerAuth(node.isUseListenerAuth());
        form.setUsernameParameter(node.getUsernameParameter());
        form.setPasswordParameter(node.getPasswordParameter());
        form.setUseFormAuth(node.isUseFormAuth());
        form.setUseKerberosAuth(node.isUseKerberosAuth());
        form.setRequireAuth(node.isRequireAuth());
        form.setPasswordAuthRealm(node.getPasswordAuthRealm());
        form.setIpAcl(node.getIpAclPolicyName());
        form.setHostAcl(node.getHostAclPolicyName());
        form.setAcl(node.getAclPolicyName());
        form.setXacmlPolicy(node.getXacmlPolicyName());
        form.setRedirectPolicy(node.getRedirectPolicyName());
        form.setErrorTemplate(node.getErrorTemplateName());
        form.setGoogleAnalyticPolicy(node.getGAPolicyReferenceName());
        form.setUseAltLocation(node.isUseAltLocation());
        form.setAltProtocol(node.getAltProtocol());
        form.setAltHost(node.getAltHost());
        form.setAltPort(node.getAltPort());
        form.setSendToRemote(node.isUseRemotePolicy());
        form.setDiscardResponse(node.isDiscardResponse());
        form.setRemotePolicy(node.getRemotePolicyName());
        form.setPhysicalPath(node.getRemotePath());
        form.setHostHeader(node.getHostHeader());
        form.setRequestProcess(node.getRequestProcessName());
        form.setResponseProcess(node.getResponseProcessName());
        // Process types are written as enum names, the same strings save later parses back with
        // ProcessType.valueOf.
        form.setRequestProcessType(node.getRequestProcessType().name());
        form.setResponseProcessType(node.getResponseProcessType().name());
        form.setRequestFilterPolicy(node.getRequestFilterPolicy());
        form.setSamlMetadataProcess(node.getSamlMetadataProcessName());
        form.setSamlMetadataProcessType(node.getSamlMetadataProcessType().name());

        try {
            // The flag is true when at least one identity reference is collected; if collecting
            // fails, the form keeps its previous value.
            form.setMetadata(SamlMetadata.collectIdentityReferences(node, null).size() > 0);
        }
        catch (Exception e) {
            // metadata flag stays unset
        }

        // Called last because populateDropdowns reads the listener and remote selections just
        // copied from the node to detect ones no longer available.
        populateDropdowns(form);
    }

    /**
     * Rebuilds every dropdown from current server state; the listener and remote lists also mark a
     * selected name that no longer resolves.
     */
    private void populateDropdowns(XmlPortForm form) {
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        ListenerEndpoint[] listenerPolicies = communicationManager.getListenerInfos();
        List<XmlPortForm.Listener> listeners = new ArrayList<>(listenerPolicies.length);
        String listenerPolicy = form.getListenerPolicy();

        boolean listenerInList = false;
        for (ListenerEndpoint info : listenerPolicies) {
            String name = info.getName();
            String urls;
            boolean supportIpAcl;
            boolean supportHostAcl;
            UiAbstractNetworkPolicy uiListener;
            // Any PolicyNotFoundException, whether from this lookup or from a missing group member
            // in getGroupUrls, drops this listener from the list.
            try {
                AbstractNetworkPolicy fsListener = communicationManager.getNetworkPolicy(name);
                if (fsListener instanceof GroupListenerPolicy) {
                    GroupListenerPolicy group = (GroupListenerPolicy) fsListener;
                    // A group listener shows the URLs of all its members joined by spaces instead
                    // of its own URL.
                    urls = getGroupUrls(group.getListenerPolicies(), communicationManager, true);
                } else{
                    urls = info.getUrl();
                }

                Protocol protocol = fsListener.getNetworkProtocol();
                supportIpAcl = protocol.supportIpAcl();
                supportHostAcl = protocol.supportHostAcl();
                uiListener = (UiAbstractNetworkPolicy) UiManagedObjectFactory.createUiManagedObject(fsListener);

            } catch (PolicyNotFoundException e) {
                continue;
            }

            String manageUrl = uiListener.getLinkUrl();
            if(!listenerInList && name.equals(listenerPolicy)){
                listenerInList = true;
            }

            listeners.add(new XmlPortForm.Listener( name, name, urls, manageUrl, supportIpAcl, supportHostAcl ));
        }
        // Sorting happens before the placeholder is inserted at index 0, so an unresolved
        // selection always appears first.
        WebUtils.sortByProperty(listeners, XmlPortForm.Listener.class, "name", true);
        
        // If the stored listener name matched no listed entry, a placeholder carrying that name,
        // an "invalid" label and "???" URLs is prepended, so the selection is kept visibly instead
        // of silently switching.
        if (!listenerInList && !StringUtils.isEmpty(listenerPolicy)) {
        	listeners.add(0, new XmlPortForm.Listener( listenerPolicy, WebUtils.lookupMessage("common.option.invalid", new Object[] {listenerPolicy}), "???", "", false, false ));
        }

        form.setListenerPolicyDropdown(listeners);

        ListenerEndpoint[] remotePolicies = communicationManager.getRemoteInfos();
        List<XmlPortForm.Remote> remotes = new ArrayList<>(remotePolicies.length);
        String remotePolicy = form.getRemotePolicy();

        boolean remoteInList = false;
        for (ListenerEndpoint info : remotePolicies) {
            String name = info.getName();
            String remoteUrls;
            UiAbstractNetworkPolicy remote;
            try {
                AbstractNetworkPolicy fsRemote = communicationManager.getNetworkPolicy(name);
                if (fsRemote instanceof SmtpRemotePolicy) {
                    SmtpRemotePolicy smtpPolicy = (SmtpRemotePolicy) fsRemote;
                    // Remotes of the SMTP_RESPONSE subtype are left out of the remote choices.
                    if( smtpPolicy.getSubTypeEnum() == SmtpRemotePolicy.SubType.SMTP_RESPONSE )
                        continue;
                    remoteUrls = info.getRemoteUrl();
                }
                else if (fsRemote instanceof GroupRemotePolicy) {
                    GroupRemotePolicy group = (GroupRemotePolicy) fsRemote;
                    remoteUrls = getGroupUrls(group.getRemotePolicyNames(), communicationManager, false);
                } else {
                    remoteUrls = info.getRemoteUrl();
                }

                remote = (UiAbstractNetworkPolicy) UiManagedObjectFactory.createUiManagedObject(fsRemote);
            } catch (PolicyNotFoundException e) {
                continue;
            }

            if(!remoteInList && name.equals(remotePolicy)){
                remoteInList = true;
            }

            // Group remotes, recognised by their protocol string equalling the GroupRemotePolicy
            // class name, show an empty SSL column; every other remote shows on/off text for
            // isSecure.
            String ssl = "";
            if (!GroupRemotePolicy.class.getName().equals(info.getProtocol())) {
                ssl = LogUtils.onOffText(info.isSecure());
            }

            String linkUrl = remote.getLinkUrl();
            remotes.add(new XmlPortForm.Remote( name, name, remoteUrls, ssl, linkUrl ));
        }
        WebUtils.sortByProperty(remotes, XmlPortForm.Remote.class, "name", true);

        // Same placeholder rule as for listeners: an unknown stored remote name is kept at the top
        // with "???" columns.
        if (!remoteInList && !StringUtils.isEmpty(remotePolicy)) {
            remotes.add(0, new XmlPortForm.Remote( remotePolicy, WebUtils.lookupMessage("common.option.invalid", new Object[] {remotePolicy}), "???", "???", "" ));
        }

        form.setRemotePolicyDropdown(remotes);

        form.setIpAclDropdown(IpAclListAction.getIpAclDropdown());

        form.setAclDropdown(AclListAction.getAclPolicyDropdown());

        form.setXacmlPolicyDropdown(WebUtils.getDropdown(XacmlManager.getInstance().getXacmlPolicies()));

        form.setRedirectPolicyDropdown(WebUtils.getDropdown(CommunicationManager.getInstance().getRedirectPolicies()));

        List<String> names = ErrorManager.getInstance().listTemplateNames();
        // Sorts the list returned by listTemplateNames in place, using
        // NaturalOrderComparator.NATURAL.
        names.sort(NaturalOrderComparator.NATURAL);
        form.setErrorTemplateDropdown(names);

        form.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());

        RequestFilterPolicy[] policies = RequestManager.getInstance().getRequestFilterPolicies();
        // Sized to the policy count and passed as the target array that receives the converted UI
        // objects.
        UiRequestFilterPolicy[] uiRequestFilterPolicies = new UiRequestFilterPolicy[policies.length];
        form.setRequestFilterPoliciesDropdown(Arrays.asList(UiManagedObjectFactory.createUiManagedObjects(policies, null, null, uiRequestFilterPolicies )));

        form.setGoogleAnalyticPoliciesDropdown(WebUtils.getDropdown(MonitoringManager.getInstance().getGAPolicies()));
    }


    private String getGroupUrls(List<String> listenerPolicies, CommunicationManager communicationManager, boolean isListener) throws PolicyNotFoundException {
        StringBuilder buf = new StringBuilder();

        for (String policyName : listenerPolicies) {
            AbstractNetworkPolicy nPolicy = communicationManager.getNetworkPolicy(policyName);
            ListenerEndpoint info = nPolicy.getServerPolicyInfo();
            if(buf.length() > 0)
                 buf.append(" ");
            if (isListener) {
                buf.append(info.getUrl());
            }
            else {
                buf.append(info.getRemoteUrl());
            }
        }

        return buf.toString();
    }

    /**
     * Edits a copy of the node so nothing changes until persistNode. Validation runs in two
     * phases: name and remote checks first; then, only if those pass, the field checks made while
     * copying. The node is persisted only if both leave errors empty.
     */
    private void save(XmlPortForm form, ActionErrors errors, ActionMessages messages) {
        try{

            // Surrounding spaces are removed and a blank name becomes null.
            String portName = StringUtils.trimToNull(form.getPortName());

            FSVirtualDirectoryNode node = (FSVirtualDirectoryNode)NamespaceManager.getNodeCopy(form.getId(), false);
            boolean originallyEnabled = node.isEnabled();
            NamespaceManager manager = NamespaceManager.getInstance();
            // Looks for a sibling with the same name under the same parent; it counts as a clash
            // only when its id differs, so keeping the node's own name passes.
            final Node otherNodeWithName = manager.findChildByName(manager.getParentId(form.getId()), portName);

            // A remote policy is required only when the form asks to send to a remote.
            if (StringUtils.isEmpty(form.getRemotePolicy()) && form.isSendToRemote())
                errors.add("remotePolicy", new ActionMessage("common.error.required"));

            if(otherNodeWithName != null && !otherNodeWithName.getId().equals(node.getId()))
                errors.add("portName", new ActionMessage("common.error.nameAlreadyInUse"));

            // The name rules are checked only when the name changed, so an existing name is
            // accepted as is.
            if(!node.getDisplayName().equals(portName)){
                try{
                    ManagedObjectUtil.validateDefaultName(portName);
                }catch(ValidationException e){
                    WebUtils.addError(errors, "portName", e);
                }
            }
                // Captures the first phase only; errors added during copying are caught by the
                // second isEmpty check before persisting.
                boolean noErrors = errors.isEmpty();

            if (noErrors) {
                // Node properties
                node.setDisplayName(portName);
                node.setDescription(form.getDescription());
                node.setListenerPolicyName(form.getListenerPolicy());
                node.setEnableVirtualHostRegExp(form.isEnableVirtualHostRegExp());
                // The virtual host is copied even when invalid; the added error still stops the
                // save.
                WebUtils.validateVirtualHost(errors, form.getVirtualHost(), form.isEnableVirtualHostRegExp());
                node.setVirtualHost(form.getVirtualHost());
                try {
                    // getVirtualPath clears the path for non-HTTP listeners; its
                    // PolicyNotFoundException is not caught here, so it lands in the outer catch
                    // as a general error.
                    node.setPath(getVirtualPath(form.getVirtualPath(), form.getListenerPolicy()));
                } catch (ValidationException e) {
                    errors.add("virtualPath", new ActionMessage("common.msg", e.getMessage()));
                }
                node.setVirtualPathCaseInsensitive(form.isVirtualPathCaseInsensitive());
                try{
                    node.setFilterExpression(form.getFilterExpression());
                }catch(ValidationException ve){
                    String msg = WebUtils.lookupMessage("wa.bad.filter.exp", new Object[] {form.getFilterExpression()});
                    errors.add("filterExpression", new ActionMessage("common.msg", msg));
                }
                node.setReplaceExpression(form.getReplaceExpression());
                // The username and password parameters are required only for form auth without
                // listener auth; in every other case they are copied as given, empty included.
                if (!form.isUseListenerAuth() && form.isUseFormAuth()) {
                    if (StringUtils.isEmpty(form.getUsernameParameter()))
                        errors.add("usernameParameter", new ActionMessage("common.error.required"));
                    else
                        node.setUsernameParameter(form.getUsernameParameter());
                    if (StringUtils.isEmpty(form.getPasswordParameter()))
                        errors.add("passwordParameter", new ActionMessage("common.error.required"));
                    else
                        node.setPasswordParameter(form.getPasswordParameter());
                } else {
                	node.setUsernameParameter(form.getUsernameParameter());
                	node.setPasswordParameter(form.getPasswordParameter());
                }
                node.setUseListenerAuth(form.isUseListenerAuth());
                node.setUseBasicAuth(form.isUseBasicAuth());
                node.setUseDigestAuth(form.isUseDigestAuth());
                node.setUseCookieAuth(form.isUseCookieAuth());
                node.setUseFormAuth(form.isUseFormAuth());
                node.setUseKerberosAuth(form.isUseKerberosAuth());
                node.setRequireAuth(form.isRequireAuth());
                node.setPasswordAuthRealm(form.getPasswordAuthRealm());
                node.setIpAclPolicyName(form.getIpAcl());
                node.setHostAclPolicyName(form.getHostAcl());
                node.setAclPolicyName(form.getAcl());
                node.setXacmlPolicyName(form.getXacmlPolicy());
                node.setRedirectPolicyName(form.getRedirectPolicy());
                node.setErrorTemplateName(form.getErrorTemplate());
                node.setGAPolicyReferenceName(form.getGoogleAnalyticPolicy());
                // Analytics is switched on exactly when a policy name is chosen.
                node.setGAEnabled(!StringUtils.isEmpty(form.getGoogleAnalyticPolicy()));
                node.setUseRemotePolicy(form.isSendToRemote());
                node.setDiscardResponse(form.isDiscardResponse());
                // Proxy mode always follows the send-to-remote choice.
                node.setProxyMode(form.isSendToRemote());
                node.setRemotePolicyName(form.getRemotePolicy());
                node.setRemotePath(form.getPhysicalPath());
                String hostHeader = form.getHostHeader();
                // The host header may be empty; otherwise it must pass
                // AddressValidator.isHostOrAddress.
                if (! (StringUtils.isEmpty(hostHeader) || AddressValidator.isHostOrAddress(hostHeader)) ) {
                    errors.add("hostHeader", new ActionMessage("wsdlPort.invalidHostHeader"));
                }
                node.setHostHeader(hostHeader);

                node.setRequestProcessName(form.getRequestProcess());
                node.setResponseProcessName(form.getResponseProcess());
                // valueOf throws for a null or unknown type name, and that is reported through the
                // outer catch.
                node.setRequestProcessType(ProcessType.valueOf(form.getRequestProcessType()));
                node.setResponseProcessType(ProcessType.valueOf(form.getResponseProcessType()));

                node.setRequestFilterPolicy(form.getRequestFilterPolicy());

                boolean useAltLocation = form.isUseAltLocation();
                String altProtocol = form.getAltProtocol();
                String altHost = form.getAltHost();
                String altPort = form.getAltPort();
                node.setUseAltLocation(useAltLocation);
                node.setAltProtocol(altProtocol);

                // Error when an alternate location is on but the host is blank, or when a
                // non-blank host fails validation; with the location off and the host blank,
                // nothing is reported.
                if ((useAltLocation && StringUtils.isBlank(altHost)) || !(StringUtils.isBlank(altHost) || AddressValidator.isHostOrAddress(altHost)))
                {
                    String msg = WebUtils.lookupMessage("wa.bad.alt.host", new Object[] {altHost});
                    errors.add("altHost", new ActionMessage("common.msg", msg));
                }
                node.setAltHost(altHost);

                // Same rule for the port, checked with isValidPortString.
                if ((useAltLocation && StringUtils.isBlank(altPort)) || !(StringUtils.isBlank(altPort) || AddressValidator.isValidPortString(altPort)))
                {
                    String msg = WebUtils.lookupMessage("wa.bad.alt.port", new Object[] {altPort});
                    errors.add("altPort", new ActionMessage("common.msg", msg));
                }
                node.setAltPort(altPort);

                // The checkbox can only switch the node on; an unchecked box leaves its stored
                // enabled state unchanged.
                if (form.isEnabled())
                    node.setEnabled(true);
                if (node.isEnabled()) {
                    // Don't enable if proxying and no remote is configured
                    if( node.isUseRemotePolicy() &&
                        StringUtils.isEmpty(node.getRemotePolicyName()) ) {

                        messages.add(ActionMessages.GLOBAL_MESSAGE,
                                new ActionMessage("xmlPort.message.cannotEnable"));

                        node.setEnabled(false);
                    }

                    // An enabled node without a listener policy is switched off, with a message
                    // rather than an error, so the save still goes ahead with the node disabled.
                    if( node.isEnabled() && StringUtils.isEmpty(node.getListenerPolicyName()) ) {

                        messages.add(ActionMessages.GLOBAL_MESSAGE,
                                new ActionMessage("xmlPort.message.cannotEnable"));

                        node.setEnabled(false);
                    }
                }
                node.setSamlMetadataProcessName(form.getSamlMetadataProcess());
                node.setSamlMetadataProcessType(ProcessType.valueOf(form.getSamlMetadataProcessType()));
            }
            // Persisting happens only when neither phase added an error.
            if (errors.isEmpty()) {
                updateNode(manager, node, originallyEnabled);
            }
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
    }

    /**
     * Updates and saves the given node. If the operation fails and the node was enabled by this operation, the enabled
     * status is reset to false. Any exceptions are re-thrown.
     */
    private void updateNode(NamespaceManager manager, FSVirtualDirectoryNode node, boolean originallyEnabled)
        throws SavingException, UnboundNodeException, PolicyNotFoundException, AccessException
    {
        try {
            manager.persistNode(node);
        } catch (Exception e) {
            // If there was an error updating, and this node was enabled by this operation, make sure it is not
            // left enabled.
            if (node.isEnabled() && !originallyEnabled) {
                node.setEnabled(false);
                try {
                    manager.persistNode(node);
                } catch (Exception e1) {
                    // Already a failure case; preserve the original exception.
                }
            }

            // Java's precise rethrow lets this catch-all rethrow e under the method's declared
            // checked exceptions, because e is never reassigned and the try block only calls
            // persistNode.
            throw e; // Rethrow the original exception caught in this block
        }
    }

    /**
     * Resolves the listener by name, requiring an AbstractListenerPolicy. For a group, the
     * protocol comes from the group's protocol id; otherwise it comes from the listener itself.
     * Only "http" and "https" keep the path, so a listener whose protocol string is "ftp" turns
     * "/x" into "".
     */
    private static String getVirtualPath( String virtualPath, String listenerPolicyName ) throws PolicyNotFoundException {
        CommunicationManager comm = CommunicationManager.getInstance();
        AbstractListenerPolicy l = comm.requirePolicyOfType( listenerPolicyName, AbstractListenerPolicy.class );
        String npName;

        if (l instanceof GroupListenerPolicy) {
            GroupListenerPolicy g = (GroupListenerPolicy) l;
            npName = Protocol.getById(g.getProtocol()).getNetworkPolicy();
        }
        else {
            npName = l.getListenerProtocolString();
        }
        if (!"http".equals(npName) && !"https".equals(npName)) {
            return "";
        }
        return virtualPath;
    }
    
}
