/*
 * Builds the STS policy list page, after deleting the selected policies when the request asks for
 * it. execute runs delete when the mapping parameter is "delete" and stores the search cookies
 * before calling populateForm, so the list is built after any removals. getLabelMap collects each
 * STS project node that matches the search, groups the nodes by label, and attaches ports from
 * populatePortList to each policy. populateForm turns the groups inside the search scope into
 * Label objects sorted by name, while the comma-joined tag list covers every label found.
 */
package com.ralreza.web.actions;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSStsProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.webservice.WebServiceManager;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Label;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.StsPolicyListForm;
import com.ralreza.web.forms.StsPolicyListForm.Port;
import com.ralreza.web.forms.StsPolicyListForm.StsPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class StsPolicyListAction extends Action {
	private static final String COOKIE_SEARCH_NAME = "StsPolicyListSearch";
	private static final String COOKIE_SCOPE_NAME = "StsPolicyListScope";
	/**
	 * Audit logger shared by all instances; the lookups in this class log only at finer and finest
	 * levels.
	 */
	private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
	
	public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
	throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		StsPolicyListForm myform = (StsPolicyListForm) form;
		NamespaceManager namespaceManager = NamespaceManager.getInstance();
		//check if need to do deletes
		if ("delete".equals(mapping.getParameter())) {
			// Deletion runs before the listing is built, so the page reflects the removals made in
			// this request.
			delete(myform, errors);
		}

		// Runs before populateForm reads the search text and search scope from the form.
		myform.setSearchCookies(request, response, COOKIE_SEARCH_NAME, COOKIE_SCOPE_NAME );
		populateForm(myform, request, namespaceManager);

		// Forward control
		return WebUtils.findForward(request, mapping, null);
	}

	/**
	 * An empty search scope keeps every label; otherwise only labels named in the scope become
	 * Label entries. Both the items within each kept label and the labels themselves are sorted
	 * ascending by name.
	 */
	private void populateForm(StsPolicyListForm myform, HttpServletRequest request, NamespaceManager namespaceManager) {
		Map<String,ArrayList<StsPolicy>> labelMap = getLabelMap(myform.getSearch(), namespaceManager);
    	List<Label> labels = new ArrayList<Label>();
    	
    	String separator = "";
    	int idCount = 1;
    	StringBuilder labelTags = new StringBuilder();


    	
    	for (Map.Entry<String, ArrayList<StsPolicy>> labelMapEntry : labelMap.entrySet() ) {
    		if(myform.getSearchScope().isEmpty() || myform.getSearchScope().contains(labelMapEntry.getKey())) {
    			Label label = new Label<StsPolicy>();
    			label.setName(labelMapEntry.getKey());
    	    	List<StsPolicy> items = labelMapEntry.getValue();
    	    	WebUtils.sortByProperty(items, StsPolicy.class, "name", true);
    	    	label.setItems(items);
    	    	labels.add(label);
    		}
    		// The tag list takes every label name, including those filtered out by scope, and adds
    		// a comma only once something is already written: for labels a, b, c it becomes
    		// "a,b,c". The order follows the HashMap from getLabelMap, so the tags are not sorted.
    		if (labelTags.length() > 0) {
    			separator = ",";
    		}
    		labelTags.append(separator).append(labelMapEntry.getKey());
    		separator="";
    	}
        WebUtils.sortByProperty(labels, Label.class, "name", true);
    	myform.setList(labels);
    	myform.setLabelTags(labelTags.toString());
    	WebUtils.populateExpandedRowIds(myform, request);
	}

	/**
	 * Builds the port rows for one STS policy from the WSDL port info and from each port's virtual
	 * directory node. An UnboundNodeException or PolicyNotFoundException on any port discards the
	 * rows already built, returns an empty list and is logged only at finest level.
	 */
	private List<Port> populatePortList(Integer stsPolicyID, NamespaceManager namespaceManager) {
    	try{
    		CommunicationManager cm = CommunicationManager.getInstance();
    		PortInfo[] portNodes = namespaceManager.getWsdlArray(stsPolicyID);
        	List<Port> ports = new ArrayList<Port>(portNodes.length);
        	for( PortInfo portNode : portNodes ) {
        		StsPolicyListForm.Port port = new StsPolicyListForm.Port();
        		port.setNodeId(portNode.getNodeId());
        		port.setName(portNode.getPortName());
        		port.setEnabled(portNode.isEnabled());
        		port.setVirtualUri(portNode.getVirtualUri());
        		port.setListenerProtocol(portNode.getListenerProtocol());
        		port.setEnabledNotActive(portNode.isEnabledNotActive());

        		// The ACL name, virtual host and listener name come from the directory node, not
        		// from PortInfo.
        		FSVirtualDirectoryNode portDirectoryNode = (FSVirtualDirectoryNode) namespaceManager.getNodeById(portNode.getNodeId());
        		port.setPortAcl( portDirectoryNode.getAclPolicyName() );
        		port.setVirtualHost( portDirectoryNode.getVirtualHost() );
        		final String listenerName = portDirectoryNode.getListenerPolicyName();
        		port.setListenerPolicy( listenerName );
        		
        		AbstractListenerPolicy listenerPolicy = null;
        		// A port with no listener name gets no listener ACL. If a listener is named but
        		// missing, requirePolicyOfType throws PolicyNotFoundException and the whole port
        		// list comes back empty.
        		if (!StringUtils.isEmpty(listenerName)) {
        			listenerPolicy = cm.requirePolicyOfType(listenerName, AbstractListenerPolicy.class);
        			// The listener's ACL is shown only when that kind of listener supports ACLs.
        			if(listenerPolicy.isAclSupported())
        				port.setListenerAcl( listenerPolicy.getAclPolicyName() );
        		}
        		ports.add(port);
        	}
        	return ports;
            		
		} catch (UnboundNodeException e) {
			logger.finest("exception while getting port nodes", e);
		} catch (PolicyNotFoundException e) {
			logger.finest("exception while getting listener policy", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Parses each selected value as a node id and removes that STS project node's web service
	 * policy. ManagerException and DependencyException are added to errors and the loop moves on
	 * to the next id. A non-numeric id or a node of another type throws out of the method and
	 * stops the remaining deletes.
	 */
	private void delete(StsPolicyListForm myform, ActionErrors errors) {
		NamespaceManager namespaceManager = NamespaceManager.getInstance();
		for (int i=0; i<myform.getSelected().length; i++) {
			String sid = myform.getSelected()[i];
			try {
				Node node = namespaceManager.getNodeById(new Integer(sid), true);
				WebServiceManager.getInstance().removeStsXmlPolicy(((FSStsProjectNode) node).getWebServicePolicy());
			} catch (ManagerException e) {
				WebUtils.addError(errors, e);
			} catch (DependencyException e) {
				WebUtils.addError(errors, e);
			}
		}
	}
	 
	/**
	 * Maps each label name to the policies that carry it, for every STS project node that matches
	 * the search text. A policy with several labels is added, as the same object, to the list for
	 * each of them.
	 */
	public Map<String,ArrayList<StsPolicy>> getLabelMap(String search,NamespaceManager namespaceManager) {
		
        List<FSStsProjectNode> projectNodes = namespaceManager.getStsProjectNodes(false);
        final String defaultMsg = WebUtils.lookupMessage("noLabels");
        Map<String,ArrayList<StsPolicyListForm.StsPolicy>> labels = new HashMap<String,ArrayList<StsPolicyListForm.StsPolicy>>();


       for (FSStsProjectNode projectNode : projectNodes) {
            if (ManagedObjectUtil.matchesFilter(search, projectNode)) {
                StsPolicy policy = new StsPolicy();
                final Integer stsPolicyID = projectNode.getId();
                policy.setNodeId(stsPolicyID);
                policy.setName(projectNode.getDisplayName());
                policy.setDescription(projectNode.getDescription());
                policy.setPortList(populatePortList(stsPolicyID, namespaceManager));
                policy.setSerializedDescriptor(projectNode.getSerializedDescriptor());
                policy.setDateModified(ManagedObjectUtil.getModifiedDate(projectNode));
                // The IdP group lookup is wrapped per policy, so a failure affects only that
                // policy and the listing continues with the rest.
                try {
                	    IdpManager idpManager = IdpManager.getInstance();
                	    String uuid = projectNode.getIdpGroup();    
                	    IdpGroup idpGroup = idpManager.getIdpGroup(uuid);
	            	    logger.finer("projectNode.getId()="+projectNode.getId());
	            	    policy.setUiIdpGroup(UiManagedObjectFactory.createUiManagedObject(idpGroup));
                } catch (Exception e) {
                		// Failure to look up the IDP group is logged and the UI group left unset
                		logger.finest("Could not set UI IDP Group on STS policy", e);
                }
                policy.setLabels(projectNode.getLabels());                

                // A policy with null or no labels goes under the "noLabels" message text. A policy
                // labelled ["prod","eu"] lands in both the prod and the eu list, and a label
                // repeated in the list adds the policy twice to one group.
                if(policy.getLabels()==null || policy.getLabels().size()<1) {
                	addLabel(defaultMsg, policy,labels);
                } else {
                	for(String label:policy.getLabels()) {
                		addLabel(label, policy, labels);
                	}
                }
            }
        }
       return labels;
	}
	
	/**
	 * Appends the policy to the list for this label, creating and storing a new list the first
	 * time the label is seen.
	 */
	public void addLabel(String label, StsPolicy policy, Map<String,ArrayList<StsPolicy>> labels ){
		ArrayList<StsPolicy> ll=labels.get(label);
		if(ll!=null) {
			ll.add(policy);
		} else {
			ArrayList<StsPolicy> newLabelList = new ArrayList<StsPolicy>();
			newLabelList.add(policy);
			labels.put(label, newLabelList);
		}
	}
}
