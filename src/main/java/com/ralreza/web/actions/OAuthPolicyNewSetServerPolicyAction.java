/*
 * Handles one step of a wizard that gives each port of an OAuth policy a listener policy and a
 * virtual directory path. execute takes the policy id from a request attribute or the form, saves
 * the posted port through savePort when a port id is present, then, if no error exists, looks for
 * a port that is not fully configured. If one is found, populateForm fills the form for that port
 * and the step repeats with forward "more"; otherwise the forward is "success". populateForm fills
 * the listener dropdown, a free default policy name from getDefaultServerPolicyName,
 * HttpListenerPolicy defaults and the port's stored path.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.OAuthPolicyNewSetServerPolicyForm;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public final class OAuthPolicyNewSetServerPolicyAction extends Action {

    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {

        final ActionErrors errors = WebUtils.getOrCreateErrors(request);
        OAuthPolicyNewSetServerPolicyForm vform = (OAuthPolicyNewSetServerPolicyForm) form;

        String forward = "success";

        // The form's access flag comes from the NETWORK_POLICIES menu, the same check savePort
        // makes before touching listener policies.
        vform.setHasAccess(AccessSessionUtil.hasMenuAccess(MenuManager.getInstance().getMenu(MenuId.NETWORK_POLICIES)));

        // populate oauth policy id from request attribute if present
        Integer oauthPolicyId = (Integer) request.getAttribute("oauthPolicyId");
        // A request attribute overrides the form value and is written back, because populateForm
        // reads the id from the form.
        Integer policyId = vform.getOauthPolicyId();
        if(oauthPolicyId != null) {
            policyId = oauthPolicyId;
            vform.setOauthPolicyId(policyId);
        }

        // Saving happens only when the form already carries a port id, so a first entry without
        // one goes straight to the port scan.
        if(vform.getPortNodeID() != null) savePort(vform, errors);

        // errors is the request-wide set, so an error recorded before this action also skips the
        // scan.
        if(errors.isEmpty()) {
            NamespaceManager nm = NamespaceManager.getInstance();
            PortInfo[] ports = nm.getWsdlArray(policyId);

            // The loop has no break, so the last port in array order that still needs configuring
            // is the one put in the form. Forward stays "success" only if none is found.
            for(PortInfo pi : ports) {
                FSVirtualDirectoryNode port = (FSVirtualDirectoryNode)nm.getNodeById(pi.getNodeId(), false);
                if(port.isNotFullyConfigured()) {
                    logger.debug("going to next port that needs a network policy: " + pi.getPortName());

                    vform.setPortNodeID(pi.getNodeId());
                    vform.setPort(pi.getPortName());
                    populateForm(vform);

                    forward = "more";
                }
            }
        } else {
            // After an error the form is refilled for the posted port. This resets the name, host,
            // port and path fields to the suggested defaults and the node's stored path.
            populateForm(vform);
        }

        return WebUtils.findForward(request, mapping, forward, errors);
    }

    /**
     * Applies the chosen listener policy and path to one port node. The node is saved only if no
     * error was recorded. If an error was recorded and a new listener policy was asked for, the
     * listener policy created by this call, if any, is removed.
     */
    private static void savePort(OAuthPolicyNewSetServerPolicyForm que, ActionErrors errors) {
        CommunicationManager cm = CommunicationManager.getInstance();

        Integer portId = que.getPortNodeID();
        logger.debug("port node to modify " + portId);
        // This is set only after enableAndAdd returns, so the cleanup below removes only a policy
        // this call actually added.
        String createdListenerPolicyName = null;

        FSVirtualDirectoryNode port = (FSVirtualDirectoryNode)NamespaceManager.getInstance().getNodeById(portId, false);

        try {

            // Without network policy access no listener policy is set or created. The error
            // recorded below then also blocks the save.
            if(AccessSessionUtil.hasMenuAccess(MenuManager.getInstance().getMenu(MenuId.NETWORK_POLICIES))) {
                if(que.isNewListenerPolicy()) {
                    logger.debug("going to create new listener policy");

                    try {
                        // The port string is parsed with Integer.parseInt. Input such as "80a"
                        // throws NumberFormatException and is reported on the listenerPort field.
                        HttpListenerPolicy newListenerPolicy =
                                new HttpListenerPolicy.Builder(que.getListenerPolicyName())
                                .autoRemove(true)
                                .listenerHost(que.getListenerHost())
                                .useDeviceIp(que.isUseDeviceIp()).listenerPort(Integer.parseInt(que.getListenerPort()))
                                .errorTemplateName("Default Template")
                                .build();                        

                        // create the policy
                        cm.enableAndAdd(newListenerPolicy);
                        createdListenerPolicyName = que.getListenerPolicyName();

                        // set listener policy on the port
                        port.setListenerPolicyName(que.getListenerPolicyName());
                    } catch (UnknownHostException uhe) {
                        errors.add("listenerHost", new ActionMessage("common.msg", uhe.getMessage()));
                    } catch(NumberFormatException nfe) {
                        errors.add("listenerPort", new ActionMessage("common.error.port"));
                    } 
                    catch (Exception e) {
                        WebUtils.addError(errors, e);
                    }
                } else {
                    String existingListenerPolicy = que.getExistingListenerPolicyName();

                    logger.debug("setting listener policy to existing one: " + existingListenerPolicy);

                    port.setListenerPolicyName(existingListenerPolicy);
                }
            } else {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.noAccessListener"));
            }
            // The path is applied even after a listener error, so that a path validation message
            // is shown on the same submit.
            try {
                port.setPath(que.getVirtualDirectoryPath());
            } catch (ValidationException ve) {
                errors.add("virtualDirectoryPath", new ActionMessage("common.msg", ve.getMessage()));
            }

            // These flags change only the in-memory node. They are saved only when no error is
            // present.
            port.setUseRemotePolicy(false);
            port.setProxyMode(false);
            port.setEnabled(true);

            // The save is skipped whenever any error exists, including one from earlier in the
            // request.
            if(errors.isEmpty()) {
                NamespaceManager nm = NamespaceManager.getInstance();
                nm.saveNode(port, false);
                logger.debug("updated port node");
            }

        } catch (Exception e) {
            logger.error("Exception occurred trying to save server policy information for port", e);
            WebUtils.addError(errors, e);
        }

        // When an error exists and a new policy was requested, the listener policy created by this
        // call is removed. A failure to remove it is only logged.
        if(!errors.isEmpty()) { // remove created resources
            String listenerPolicyName = createdListenerPolicyName;

            if (que.isNewListenerPolicy() &&
                    !StringUtils.isEmpty((CharSequence)listenerPolicyName)) {
                try {
                    cm.removeNetworkPolicy(listenerPolicyName);
                } catch (Exception e) {
                    logger.error("Exception removing server policy ", e);
                }
            }
        }

        NamespaceManager.getInstance().getNodeById(portId, false);
        
    }

    private static void populateForm(OAuthPolicyNewSetServerPolicyForm vform) {
        CommunicationManager cm = CommunicationManager.getInstance();
        NamespaceManager nm = NamespaceManager.getInstance();
        FSProjectNode vService = (FSProjectNode) nm.getNodeById(vform.getOauthPolicyId(), false);
        FSVirtualDirectoryNode port = (FSVirtualDirectoryNode)nm.getNodeById(vform.getPortNodeID(), false);

        vform.setPort(port.getDisplayName());

        ListenerEndpoint[] listeners = cm.getListenerInfos();
        // The dropdown is filled by the helper in WsdlPolicyNewSetServerPolicyAction and sorted by
        // referenceId, ascending.
        ArrayList<UiAbstractNetworkPolicy> listenerPolicyDropdown = new ArrayList<UiAbstractNetworkPolicy>(listeners.length);
        WsdlPolicyNewSetServerPolicyAction.populateListenerPolicyDropdown(cm, listeners, listenerPolicyDropdown);
        WebUtils.sortByProperty(listenerPolicyDropdown, UiAbstractNetworkPolicy.class, "referenceId", true);
        vform.setListenerPolicyDropdown(listenerPolicyDropdown);

        vform.setListenerPolicyName(getDefaultServerPolicyName(vService));
        // A freshly constructed HttpListenerPolicy is used only to read its default host,
        // device-IP flag and port string.
        HttpListenerPolicy listenerPolicyDefaults = new HttpListenerPolicy();

        vform.setListenerHost(listenerPolicyDefaults.getListenerIp());
        vform.setUseDeviceIp(listenerPolicyDefaults.isUseDeviceIp());
        vform.setListenerPort(listenerPolicyDefaults.getListenerPortStr());

        vform.setVirtualDirectoryPath(port.getPath());
    }

    /**
     * Keeps only the Java identifier characters of the service display name and shortens the
     * result to at most 68 characters. It adds "-Listener" if any uppercase letter remains, else
     * "-listener", then appends -2, -3, … until the name is free. Example: "My OAuth API" becomes
     * "MyOAuthAPI-Listener", then "MyOAuthAPI-Listener-2" if that name is taken.
     */
    private static String getDefaultServerPolicyName( FSProjectNode service ) {
        CommunicationManager cm = CommunicationManager.getInstance();

        final String serviceName = service.getDisplayName();
        final int sLength = serviceName.length();

        StringBuilder buffer = new StringBuilder( sLength );

        for ( int i=0; i<sLength; i++ ) {
            char character = serviceName.charAt( i );

            if ( Character.isJavaIdentifierPart(character) ) {
                buffer.append( character );
            }
        }

        String serverPolicyName = buffer.toString();

        // check for over length
        final int policyNameOverlen = serverPolicyName.length() + 12 - 80;

        if ( policyNameOverlen > 0 )
            serverPolicyName = serverPolicyName.substring( 0, serverPolicyName.length() - policyNameOverlen );

        String mid = "-listener";
        // check for uppercase
        if ( serverPolicyName.matches(".*\\p{Lu}.*") ) mid = "-Listener";

        String baseName = serverPolicyName + mid;
        String suggestedPolicyName = baseName;

        int counter = 2;
        // A name counts as free only when getNetworkPolicy throws PolicyNotFoundException. Any
        // other exception leaves this method, and the counter starts at 2, so no "-1" suffix is
        // ever tried.
        for ( ;; ) {
            // check if name exists
            boolean exists = false;
            try {
                cm.getNetworkPolicy( suggestedPolicyName );
                exists = true;
            } catch ( PolicyNotFoundException e ) {
                // name is free
            }

            // break if name is ok
            if ( !exists ) break;

            // make another name
            suggestedPolicyName = baseName + "-" + counter;
            counter++;
        }

        serverPolicyName = suggestedPolicyName;
        return serverPolicyName;
    }

}
