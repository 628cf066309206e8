/*
 * Shows and saves the settings of one STS port, which is stored as a virtual directory node.
 * execute takes the node id from the portNodeID request attribute when it is present, marks the
 * form enabled for a "new" request, and calls save for "save" or "apply". The node is then read
 * again. With no errors, populateForm copies every stored setting onto the form and builds the
 * dropdowns. With errors, only the dropdowns are rebuilt so the user's entries stay on the page.
 * save edits a copy of the node and persists it only if validation recorded no error.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.StsPortForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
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

public class StsPortAction extends Action {
	private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
	public StsPortAction() {
		super();
	}
	public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
	throws Exception {
		StsPortForm myform = (StsPortForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		
        String action = mapping.getParameter();
		
        // When set, this overrides the id submitted with the form.
        Integer attribute = (Integer) request.getAttribute("portNodeID");
        if (null != attribute) {
        	myform.setId(attribute);
        }        

        if("new".equals(action)) {
        	// A new port starts with the enabled box checked.
        	myform.setEnabled(true);
        }
        else
        	if ("save".equals(action) || "apply".equals(action)) {		
        		save(myform,errors,messages);	
        	}
        // Loaded after save, so after a successful save the form shows the stored node.
        FSVirtualDirectoryNode portNode = (FSVirtualDirectoryNode)NamespaceManager.getInstance().getNodeById(myform.getId(), false);
 		if(errors.isEmpty()) {
 			populateForm(myform, portNode);
 		} else {
 			populateDropdowns(myform);
 		}
        return WebUtils.findForward(request, mapping, errors);
    }
	
	/**
	 * Copies the stored port settings onto the form field by field, sets the owning project's id
	 * when the node is bound, and then fills the dropdowns.
	 */
	private void populateForm(StsPortForm form, FSVirtualDirectoryNode portNode) {
		try {
			Node projectNode = NamespaceManager.getInstance().getProjectOf(portNode);
			form.setStsPolicyID(projectNode.getId());
		} catch (UnboundNodeException e) {
			// leave the policy ID unset
		}
		form.setPortName(portNode.getDisplayName());
		form.setDescription(portNode.getDescription());
        form.setListenerPolicy(portNode.getListenerPolicyName());
        form.setEnableVirtualHostRegExp(portNode.isEnableVirtualHostRegExp());
        form.setVirtualHost(portNode.getVirtualHost());

        form.setVirtualPathCaseInsensitive(portNode.isVirtualPathCaseInsensitive());
        form.setVirtualPath(portNode.getPath());
        form.setFilterExpression(portNode.getFilterExpression());

        form.setUseBasicAuth(portNode.isUseBasicAuth());
        form.setUseCookieAuth(portNode.isUseCookieAuth());
        form.setUseDigestAuth(portNode.isUseDigestAuth());
        form.setUseListenerAuth(portNode.isUseListenerAuth());
        form.setUsernameParameter(portNode.getUsernameParameter());
        form.setPasswordParameter(portNode.getPasswordParameter());
        form.setUseFormAuth(portNode.isUseFormAuth());
        form.setUseKerberosAuth(portNode.isUseKerberosAuth());
        form.setRequireAuth(portNode.isRequireAuth());
        form.setPasswordAuthRealm(portNode.getPasswordAuthRealm());

        form.setIpAcl(portNode.getIpAclPolicyName());
        form.setHostAcl(portNode.getHostAclPolicyName());
        form.setAcl(portNode.getAclPolicyName());

        form.setRedirectPolicy(portNode.getRedirectPolicyName());

        form.setErrorTemplate(portNode.getErrorTemplateName());
        form.setGoogleAnalyticPolicy(portNode.getGAPolicyReferenceName());

		populateDropdowns(form);
	}

	/**
	 * The listener list checks the form's current listener, which after a failed save is the
	 * user's own choice rather than the stored one.
	 */
	private void populateDropdowns(StsPortForm form) {
		CommunicationManager cm = CommunicationManager.getInstance();
		ListenerEndpoint[] listenerEndpoints = cm.getListenerInfos();
		List<StsPortForm.Listener> listenerPolicyDropdown = new ArrayList<StsPortForm.Listener>(listenerEndpoints.length);
		String currentListener = form.getListenerPolicy();
		// stays true while the current listener is not among the known listeners
		boolean currentListenerFound = true;
        for (ListenerEndpoint endpoint : listenerEndpoints) {
        	String name = endpoint.getName();
        	UiAbstractNetworkPolicy uiListener;
		    try {
		        // Endpoints whose network policy can no longer be found are left out of the
		        // dropdown.
		        uiListener = (UiAbstractNetworkPolicy) UiManagedObjectFactory.createUiManagedObject(cm.getNetworkPolicy( name ));
			} catch (PolicyNotFoundException e) {
				continue;
			}
			final String listenerPolicyUrl = endpoint.getUrl();
			if (currentListenerFound && name.equals(currentListener)) {
				currentListenerFound = false;
			}
        	listenerPolicyDropdown.add(new StsPortForm.Listener(name, name, listenerPolicyUrl, uiListener.getLinkUrl()));
        }
        WebUtils.sortByProperty(listenerPolicyDropdown, StsPortForm.Listener.class, "name", true);
		// A non-empty listener name that matched no listed endpoint is inserted at position 0
		// after sorting, labelled with the common.option.invalid message and a "???" URL. For a
		// form listener "old" and endpoints "a" and "b", the list reads old (invalid), a, b.
		if (currentListenerFound && !StringUtils.isEmpty(currentListener)) {
			listenerPolicyDropdown.add(0, new StsPortForm.Listener(currentListener, WebUtils.lookupMessage("common.option.invalid", new Object[] { currentListener }), "???", ""));
		}
        form.setListenerPolicyDropdown(listenerPolicyDropdown);
        
        form.setIpAclDropdown(IpAclListAction.getIpAclDropdown());
        form.setAclDropdown(AclListAction.getAclPolicyDropdown());
        form.setRedirectPolicyDropdown(WebUtils.getDropdown(cm.getRedirectPolicies()));
        final ErrorManager errorManager = ErrorManager.getInstance();
		List<String> templateDropdown = errorManager.listTemplateNames();
		// Natural order puts "err2" before "err10".
		Collections.sort(templateDropdown, NaturalOrderComparator.NATURAL);
		form.setErrorTemplateDropdown(templateDropdown);
		form.setGoogleAnalyticPoliciesDropdown(WebUtils.getDropdown(MonitoringManager.getInstance().getGAPolicies()));
	}

	/**
	 * Validates the form input against a copy of the port node and persists the copy only when no
	 * error has been added. Any exception, including a failed node lookup, becomes a form error.
	 */
	private void save(StsPortForm form, ActionErrors errors , ActionMessages messages) {
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
		try {
			// A blank name becomes null, which never equals the current display name and so goes
			// through name validation below.
			String portName = StringUtils.trimToNull(form.getPortName());
			final FSVirtualDirectoryNode portNode = (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy( form.getId(), false );
	        // A sibling under the same parent with this name is a conflict unless it is this port
	        // itself.
	        Node existingNode = namespaceManager.findChildByName(namespaceManager.getParentId(form.getId()), portName);
	    	if (existingNode != null && !existingNode.getId().equals(portNode.getId())) {
	    		errors.add("portName", new ActionMessage("common.error.nameAlreadyInUse"));
	    	}
	    	// Name validation if this isn't a rename.
	    	if (!portNode.getDisplayName().equals(portName)) {
		        try {
		            ManagedObjectUtil.validateDefaultName(portName);
		        } catch (ValidationException e) {
		            WebUtils.addError(errors, "portName", e);
		        }
		    }
	        
	        // Values are copied only if the name checks passed. The later checks add errors but
	        // still set their values on the copy, and the second errors check decides whether
	        // anything is persisted.
	        if (errors.isEmpty()) {
	            portNode.setDisplayName(portName);
	            portNode.setDescription(form.getDescription());
	            portNode.setListenerPolicyName(form.getListenerPolicy());
	            portNode.setEnableVirtualHostRegExp(form.isEnableVirtualHostRegExp());
	            // A host error is recorded, but the host is still set on the copy; the final check
	            // then blocks the save.
	            WebUtils.validateVirtualHost(errors, form.getVirtualHost(), form.isEnableVirtualHostRegExp());
	            portNode.setVirtualHost(form.getVirtualHost());

	            portNode.setVirtualPathCaseInsensitive(form.isVirtualPathCaseInsensitive());
	            try {
					portNode.setPath(form.getVirtualPath());
				} catch (ValidationException e) {
					errors.add("virtualPath", new ActionMessage("common.msg", e.getMessage()));
				}
	           try {
	                portNode.setFilterExpression(form.getFilterExpression());
	            } catch (ValidationException e) {
	            	String msg = WebUtils.lookupMessage("wa.bad.filter.exp", new Object[] { form.getFilterExpression() });
	                errors.add("filterExpression", new ActionMessage("common.msg", msg));
	            }

	            OAuthPortAction.validateAndSetCredentials(errors, portNode, form.isUseListenerAuth(), form.isUseFormAuth(), form.getUsernameParameter(), form.getPasswordParameter());
	            portNode.setUseListenerAuth(form.isUseListenerAuth());
	            portNode.setUseBasicAuth(form.isUseBasicAuth());
	            portNode.setUseDigestAuth(form.isUseDigestAuth());
	            portNode.setUseCookieAuth(form.isUseCookieAuth());
	            portNode.setUseFormAuth(form.isUseFormAuth());
	            portNode.setUseKerberosAuth(form.isUseKerberosAuth());
	            portNode.setRequireAuth(form.isRequireAuth());
	            portNode.setPasswordAuthRealm(form.getPasswordAuthRealm());

	            portNode.setIpAclPolicyName(form.getIpAcl());
	            portNode.setHostAclPolicyName(form.getHostAcl());
	            portNode.setAclPolicyName(form.getAcl());

	            portNode.setRedirectPolicyName(form.getRedirectPolicy());

	            portNode.setErrorTemplateName(form.getErrorTemplate());
	            final String googleAnalyticPolicy = form.getGoogleAnalyticPolicy();
				portNode.setGAPolicyReferenceName(googleAnalyticPolicy);
				// Analytics are turned on exactly when a policy name is chosen.
				portNode.setGAEnabled(!StringUtils.isEmpty(googleAnalyticPolicy));
	            // The form can only switch the port on here; an unchecked box keeps the stored
	            // enabled state, apart from the listener check below.
	            if( form.isEnabled() ) {
	            	portNode.setEnabled(true);	            	
	            }

	            // An enabled port without a listener is switched off with an informational message
	            // rather than an error, so the save still goes ahead.
	            if (portNode.isEnabled() && StringUtils.isEmpty(portNode.getListenerPolicyName())) {
		        	messages.add(ActionErrors.GLOBAL_MESSAGE,
		            		new ActionMessage("stsPort.message.cannotEnable"));
	            	portNode.setEnabled(false);
	            }

	        }
	        if (errors.isEmpty()) namespaceManager.persistNode( portNode );
			
		} catch (Exception e) {
            WebUtils.addError(errors, e);
		}
	}

}
