/*
 * Lists OAuth project nodes for a Struts page, grouped by label, and can first delete the selected
 * ones. execute applies the search cookies, runs delete when the mapping parameter is "delete",
 * then calls populateForm. populateForm gets rows from getLabelMap, which filters the nodes,
 * builds one OAuthPolicy row per node with its ports (populatePortList) and IdP group, and files
 * the row under each of its labels through addLabel. Labels within the search scope become sorted
 * Label entries, while every label name goes into a comma-joined tag string.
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
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.OAuthProjectNode;
import com.ralreza.server.process.webservice.WebServiceManager;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.Label;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.OAuthPolicyListForm;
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

public final class OAuthPolicyListAction extends Action {

    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * These names are passed to setSearchCookies as the cookies for the search text and the search
     * scope, which populateForm later reads through getSearch and getSearchScope.
     */
    private static final String COOKIE_SEARCH_NAME = "OAuthPolicyListSearch";
    private static final String COOKIE_SCOPE_NAME = "OAuthPolicyListScope";

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {

        final ActionErrors errors = WebUtils.getOrCreateErrors(request);

        OAuthPolicyListForm contform = (OAuthPolicyListForm) form;

        String parameter = mapping.getParameter();

        contform.setSearchCookies(request, response, COOKIE_SEARCH_NAME, COOKIE_SCOPE_NAME);
        // Deletion runs before populateForm, so the list built afterwards no longer shows removed
        // policies. Delete failures are recorded in the request's error set, and the list is still
        // built.
        if ("delete".equals(parameter))
            delete(contform, errors);

        populateForm(contform, request);

        return WebUtils.findForward(request, mapping, null);

    }

    @SuppressWarnings({"unchecked"})
    private static void populateForm(final OAuthPolicyListForm contform, final HttpServletRequest request) {

        NamespaceManager nm = NamespaceManager.getInstance();

        List<OAuthProjectNode> oauthPolicies = nm.getOAuthProjectNodes(false);

        Map<String, ArrayList<OAuthPolicyListForm.OAuthPolicy>> labelMap = getLabelMap(contform.getSearch(), oauthPolicies);

        List<Label> labelList = new ArrayList<Label>();

        StringBuilder tags = new StringBuilder();

        for (final Map.Entry<String, ArrayList<OAuthPolicyListForm.OAuthPolicy>> entry : labelMap.entrySet()) {

            // An empty scope shows every label; otherwise only labels named in the scope get a
            // Label entry.
            if (contform.getSearchScope().isEmpty() ||
                    contform.getSearchScope().contains(entry.getKey())) {

                Label l = new Label();

                l.setName(entry.getKey());

                List<OAuthPolicyListForm.OAuthPolicy> policies = entry.getValue();

                // Sorts the map's own ArrayList in place by name, ascending, before it is handed
                // to the Label.
                WebUtils.sortByProperty(policies, OAuthPolicyListForm.OAuthPolicy.class, "name", true);

                l.setItems(policies);

                labelList.add(l);
            }

            // Each label key is added to tags even when the scope hides it. The order follows
            // HashMap iteration, so labels "a" and "b" may give either "a,b" or "b,a".
            if(tags.length() > 0) {
                tags.append(",");
            }

            tags.append(entry.getKey());
        }

        // The Labels are sorted by name because the HashMap gives them in no fixed order.
        WebUtils.sortByProperty(labelList, Label.class, "name", true);

        contform.setList(labelList);
        contform.setLabelTags(tags.toString());

        WebUtils.populateExpandedRowIds(contform, request);
    }

    /**
     * Builds one Port row for each PortInfo of the policy, taking the ACL, virtual host and
     * listener policy name from the port's FSVirtualDirectoryNode.
     */
    private static List<OAuthPolicyListForm.Port> populatePortList(Integer oapNodeId) {

        try {
            NamespaceManager nm = NamespaceManager.getInstance();
            CommunicationManager cm = CommunicationManager.getInstance();

            PortInfo[] portInfoArray = nm.getWsdlArray(oapNodeId);
            List<OAuthPolicyListForm.Port> portList = new ArrayList<OAuthPolicyListForm.Port>(portInfoArray.length);

            for (PortInfo pi : portInfoArray) {

                OAuthPolicyListForm.Port port = new OAuthPolicyListForm.Port();

                FSVirtualDirectoryNode vd = (FSVirtualDirectoryNode)nm.getNodeById(pi.getNodeId());

                String listenerPolicyName = vd.getListenerPolicyName();

                port.setNodeId(pi.getNodeId());
                port.setName(pi.getPortName());
                port.setEnabled(pi.isEnabled());
                port.setVirtualUri(pi.getVirtualUri());
                port.setListenerProtocol(pi.getListenerProtocol());
                port.setEnabledNotActive(pi.isEnabledNotActive());
                port.setPortAcl(vd.getAclPolicyName());
                port.setVirtualHost(vd.getVirtualHost());
                port.setListenerPolicy(listenerPolicyName);
                
                // A listener ACL is shown only when the port names a listener policy and that
                // policy reports ACL support.
                if (!StringUtils.isEmpty((CharSequence)listenerPolicyName)) {
                    AbstractListenerPolicy lp = cm.getPolicyOfType(listenerPolicyName, AbstractListenerPolicy.class);
                    
                    if (lp.isAclSupported()) {
                        port.setListenerAcl(lp.getAclPolicyName());
                    }
                }

                portList.add(port);
            }

            return portList;

        } catch (UnboundNodeException une) {
            // On either exception the rows built so far are dropped, and the empty list below is
            // returned. One unresolvable port therefore hides every port of that policy.
            logger.debug("exception while getting port nodes", une);
        } catch (PolicyNotFoundException e) {
            logger.debug("exception while getting listener policy", e);
        }

        return Collections.emptyList();
    }

    private static void delete(OAuthPolicyListForm contform, ActionErrors errors) {

        WebServiceManager wsm = WebServiceManager.getInstance();

        // Each selected id is parsed with new Integer. A non-numeric id throws
        // NumberFormatException, which is not caught here.
        for(int i = 0; i < contform.getSelected().length; i++) {

            String selectedId = contform.getSelected()[i];

            Integer oauthPolicyId = new Integer(selectedId);

            try {

                NamespaceManager nm = NamespaceManager.getInstance();

                OAuthProjectNode opn = (OAuthProjectNode)nm.getNodeById(oauthPolicyId, true);

                // Removal goes through the node's web service policy, not the node id.
                wsm.removeOAuthPolicy(opn.getWebServicePolicy());

            } catch (ManagerException e) {
                // A failure is recorded per item, and the loop goes on to the next selected id.
                WebUtils.addError(errors, e);
            } catch (DependencyException de) {
                WebUtils.addError(errors, de);
            }
        }
    }

    /**
     * Get a list of all OAuthPolicies grouped by label.
     *
     * @param filter  Search filter the OAuthPolicies have to match.
     * @param projects List of OAuthProjectNode to pick up all of the Labels from
     * @return Label map. The OAuthProjectNodes are broken down into an ArrayList identified by label so that each
     *         policy can appear multiple times if it has multiple labels
     */
    public static Map<String, ArrayList<OAuthPolicyListForm.OAuthPolicy>> getLabelMap(
            String filter,
            List<OAuthProjectNode> projects) {

        // Unlabeled policies are grouped under the localized "noLabels" message text.
        String NO_LABEL = WebUtils.lookupMessage("noLabels");

        IdpManager iam = IdpManager.getInstance();

        Map<String, ArrayList<OAuthPolicyListForm.OAuthPolicy>> map = new HashMap<String, ArrayList<OAuthPolicyListForm.OAuthPolicy>>();

        for (OAuthProjectNode projectNode : projects) {

            // Nodes that do not match the filter get no row and add no labels.
            if (! ManagedObjectUtil.matchesFilter(filter, projectNode))
                continue;

            OAuthPolicyListForm.OAuthPolicy pol = new OAuthPolicyListForm.OAuthPolicy();

            Integer oauthId = projectNode.getId();

            pol.setNodeId(oauthId);
            pol.setName(projectNode.getDisplayName());
            pol.setDescription(projectNode.getDescription());
            pol.setLabels(projectNode.getLabels());
            // Each kept node triggers populatePortList, so every row carries its own port list.
            pol.setPortList(populatePortList(oauthId));
            pol.setSerializedDescriptor(projectNode.getSerializedDescriptor());
            pol.setDateModified(ManagedObjectUtil.getModifiedDate(projectNode));

            try {

                IdpGroup idpGroup = iam.getIdpGroup(projectNode.getIdpGroup());

                logger.finest("projectNode.getId()=" + projectNode.getId());

                pol.setUiIdpGroup(UiManagedObjectFactory.createUiManagedObject(idpGroup));

            } catch (Exception e) {
                // Any failure while resolving the IdP group is only logged at debug level. The row
                // is still listed, without a UI IdP group.
                logger.debug("Could not set UI IDP Group on OAuth policy", e);
            }

            // A null or empty label list files the row under NO_LABEL. Otherwise the same row
            // object is added to each label's list, so labels ["x","y"] put one shared instance in
            // both lists.
            if (pol.getLabels() == null || pol.getLabels().size() < 1) {
                addLabel(NO_LABEL, pol, map);
            }
            else {
                for (String label : pol.getLabels()) {
                    addLabel(label, pol, map);
                }
            }
        }

        return map;
    }

    /**
     * Add the policy to the ArrayList of the specified label - creating a new ArrayList if needed.
     *
     * @param label Label to add the policy to
     * @param user The policy to add
     */
    public static void addLabel(String label,
                                OAuthPolicyListForm.OAuthPolicy user,
                                Map<String, ArrayList<OAuthPolicyListForm.OAuthPolicy>> map) {

        // Appends to an existing list or creates one. A label repeated in a policy's labels adds
        // the row twice to the same list.
        if (map.get(label) != null) {
            map.get(label).add(user);
        }
        else {
            ArrayList<OAuthPolicyListForm.OAuthPolicy> list = new ArrayList<OAuthPolicyListForm.OAuthPolicy>();
            list.add(user);

            map.put(label, list);
        }
    }

}
