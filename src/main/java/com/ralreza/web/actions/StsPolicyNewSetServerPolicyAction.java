/*
 * Assigns a listener (server) policy and a virtual directory path to an STS port. execute takes
 * the policy and port node ids from request attributes when they are present. It then either fills
 * the form with defaults for a "new" request or calls savePort, refilling the form only if the
 * save produced errors. savePort edits a copy of the port node, either creating a listener through
 * the XML policy action's helper or pointing the port at an existing listener, and persists the
 * copy only when no error was recorded. populateForm proposes a free listener name from
 * getDefaultServerPolicyName and takes the host, port and device-IP defaults from a new
 * HttpListenerPolicy.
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
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.StsPolicyNewSetServerPolicyForm;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class StsPolicyNewSetServerPolicyAction extends Action {
	private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
    
	public StsPolicyNewSetServerPolicyAction() {
		super();
	}
	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final StsPolicyNewSetServerPolicyForm myform = (StsPolicyNewSetServerPolicyForm) form;
        
    	// Handle access control checking
        MenuManager menuManager = MenuManager.getInstance();
        // The flag is stored for the page; savePort repeats the same menu check before it touches
        // listener settings.
        boolean hasAccess = AccessSessionUtil.hasMenuAccess(menuManager.getMenu(MenuId.NETWORK_POLICIES));
        myform.setHasAccess(hasAccess);
        
        // Request attributes, when set, override the ids submitted with the form.
        Integer passedStsID = (Integer) request.getAttribute("stsPolicyID");
        if (passedStsID != null) {
        	myform.setStsPolicyID(passedStsID);
        }
        
        Integer passedNodeID = (Integer) request.getAttribute("portNodeID");
        if (passedNodeID != null) {
        	myform.setPortNodeID(passedNodeID);
        }
    	
        if ("new".equals(mapping.getParameter())) {
            populateForm(myform);
        } else {
            savePort(myform, errors);
            // After a successful save the form is not refilled and findForward receives an empty
            // error list.
            if (!errors.isEmpty()) {
                populateForm(myform);
            }
        }
        
		return WebUtils.findForward(request, mapping, errors);
    }

	private FSVirtualDirectoryNode savePort(StsPolicyNewSetServerPolicyForm myform, ActionErrors errors) {
        final CommunicationManager cm = CommunicationManager.getInstance();
        final Integer nodeId = myform.getPortNodeID();
    	logger.finest("port node to modify " + nodeId);
        // A copy is edited, so nothing reaches the namespace unless persistNode runs. The original
        // listener name is captured first so the cleanup below can tell whether the name changed.
        final FSVirtualDirectoryNode portNode = (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy( nodeId, false );  
        final String originalListenerName = portNode.getListenerPolicyName();
        try {
        	// Set up new listener
	    	// Handle access control checking
	        MenuManager menuManager = MenuManager.getInstance();
	        // Without menu access an error is recorded instead, and that error also blocks
	        // persisting the port.
	        if (AccessSessionUtil.hasMenuAccess(menuManager.getMenu(MenuId.NETWORK_POLICIES))) {
		        boolean newListener = myform.isNewListenerPolicy();
		        if( newListener ) {
		        	logger.finest("going to create new listener policy");
		            XmlPolicyNewSetServerPolicyAction.createListenerPolicy(errors, cm, portNode, myform.getListenerPolicyName(), myform.getListenerHost(), myform.getListenerPort(), myform.isUseDeviceIp());
		        } else {
		            String listenerName = myform.getExistingListenerPolicyName();
		            logger.finest("setting listener policy to existing one: " + listenerName);
		            portNode.setListenerPolicyName( listenerName );
		        }
	        } else {
		    	errors.add(ActionErrors.GLOBAL_MESSAGE,
		        		new ActionMessage("newWsdlPolicy.noAccessListener"));        	
	        }
	
		    // basic HTTP listener
	            try {
					// Path errors are keyed to the virtualDirectoryPath field, while the flags
					// below are still applied to the copy.
					portNode.setPath(myform.getVirtualDirectoryPath());
				} catch (ValidationException e) {
					errors.add("virtualDirectoryPath", new ActionMessage("common.msg", e.getMessage()));
				}
	        // Whatever the form holds, the port is saved as a local, non-proxy, enabled port.
	        portNode.setUseRemotePolicy( false );
	        portNode.setProxyMode( false );
	        portNode.setEnabled( true );
	        
	        // Persist it
	        if (errors.isEmpty())  {
		        // Reached only when neither the listener setup nor the path validation added an
		        // error.
		        NamespaceManager.getInstance().persistNode(portNode);
		        logger.finest("updated port node");
	        }
        } catch (Exception e) {
            // Any other failure is logged at info and becomes a form error, which also triggers
            // the cleanup below.
            logger.info("Exception occurred trying to save server policy information for port", e);

            WebUtils.addError(errors, e);
        }
        // If a new listener was requested and the save failed, a listener newly named on the port
        // is removed. This keeps a failed save from leaving an unused listener policy. Removal
        // failures are only logged.
        if (!errors.isEmpty()) {
        	// cleanup errors as best as we can
        	final String listenerName = portNode.getListenerPolicyName();
	        if( myform.isNewListenerPolicy() && !StringUtils.isEmpty(listenerName) && !listenerName.equals(originalListenerName) ) {
	            try {
		            cm.removeNetworkPolicy( listenerName );
	            } catch ( Exception e ) {
	                // log and swallow exception if we got this far
	            	logger.info( "Exception removing server policy ", e );
	            }    	
	        }
        }
        return (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy( nodeId, false );  
    }

    /**
     * Reads the project node and the port node by the ids now on the form. The listener dropdown
     * is filled by the WSDL action's helper and sorted by referenceId.
     */
    private void populateForm(StsPolicyNewSetServerPolicyForm myform) throws MalformedURLException {
        CommunicationManager cm = CommunicationManager.getInstance();
        FSProjectNode projectNode = (FSProjectNode) NamespaceManager.getInstance().getNodeById(myform.getStsPolicyID(), false);
        FSVirtualDirectoryNode portNode = (FSVirtualDirectoryNode) NamespaceManager.getInstance().getNodeById(myform.getPortNodeID(), false);
	    myform.setPort(portNode.getDisplayName());
	        
        ListenerEndpoint[] listenerInfos = cm.getListenerInfos();
        ArrayList<UiAbstractNetworkPolicy> listenerDropdown = new ArrayList<UiAbstractNetworkPolicy>(listenerInfos.length);
        WsdlPolicyNewSetServerPolicyAction.populateListenerPolicyDropdown(cm, listenerInfos, listenerDropdown);
        WebUtils.sortByProperty(listenerDropdown, UiAbstractNetworkPolicy.class, "referenceId", true);
        myform.setListenerPolicyDropdown(listenerDropdown);
                
        // give them sane defaults to work from
        myform.setListenerPolicyName(getDefaultServerPolicyName(projectNode));
        // The new, unsaved HttpListenerPolicy supplies the default host, device-IP flag and port
        // string shown on the form.
        HttpListenerPolicy listenerPolicy = new HttpListenerPolicy();
        myform.setListenerHost(listenerPolicy.getListenerIp());
        myform.setUseDeviceIp(listenerPolicy.isUseDeviceIp());
        myform.setListenerPort(listenerPolicy.getListenerPortStr());
        myform.setVirtualDirectoryPath(portNode.getPath());
    }

    /**
     * Derives a listener name from the project's display name, then asks the communication manager
     * about candidate names until one is not found.
     */
    private String getDefaultServerPolicyName(FSProjectNode projectNode) {
        CommunicationManager cm = CommunicationManager.getInstance();
        StringBuilder sb = new StringBuilder();
        String s = projectNode.getDisplayName();
        int slen = s.length();
        for( int i = 0; i < slen; i++ ) {
        	char c = s.charAt(i);
        	// Only Java identifier characters are kept, so "My Service (v2)" becomes
        	// "MyServicev2".
        	if( Character.isJavaIdentifierPart(c) )
        		sb.append(c);        		
        }
        String svcName = sb.toString();
        int len = svcName.length();

        // Trims the base so that base length plus 12 does not exceed 80. A 75-character base gives
        // 87, so cutlen is 7 and 68 characters remain.
        int intlen = len + 12;
        final int maxlen = 80;
        if( intlen > maxlen ) {
            int cutlen = intlen - maxlen;
                svcName = svcName.substring(0, svcName.length() - cutlen);
        }
        final String trimSvcName = svcName;

        // An uppercase letter anywhere in the base selects "-Listener"; otherwise "-listener" is
        // used.
        boolean caps = trimSvcName.matches(".*\\p{Lu}.*");
        String policyNameBase = trimSvcName + (caps?"-Listener":"-listener");
        String proposedPolicyName = policyNameBase;
        
        int iteration = 2;
        String testPolicyName = null;
        // The loop ends only when getNetworkPolicy throws PolicyNotFoundException. Each name
        // already in use moves on to the next suffix, so "MyService-Listener" is followed by
        // "MyService-Listener-2", then "-3".
        while (true) {
            try {
                cm.getNetworkPolicy(testPolicyName = proposedPolicyName.toString());
            } catch (PolicyNotFoundException e) {
                // OK.
            	return testPolicyName;
            }
            proposedPolicyName = policyNameBase + "-" + iteration++;
        }
	}
}
