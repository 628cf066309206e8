/*
 * Serves the server list page. execute reads the operation from the action mapping's parameter and
 * applies delete, enable, disable or copy to each selected policy name through the
 * CommunicationManager singleton. It then always rebuilds the listing. getLabelMap filters every
 * network policy by search text and licensed feature and groups it under each of its labels.
 * populateLists keeps the labels inside the search scope, sorts them and splits each label's
 * servers into listener, remote and group categories. A failure on one policy is collected into
 * the request's ActionErrors instead of stopping the batch, and the forward is then chosen from
 * those errors.
 */
package com.ralreza.web.actions;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ftp.FtpListenerException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.listener.tibems.TibemsException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ServerListForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiGroupListenerPolicy;
import com.ralreza.web.uiobjects.UiGroupRemotePolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

import static org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE;

public class ServerListAction extends Action {
    /**
     * Audit logger; only unexpected runtime exceptions from the operations are written to it,
     * together with the exception.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
    private static final String COOKIE_SEARCH_NAME = "ServerListSearch";
    private static final String COOKIE_SCOPE_NAME = "ServerListScope";

    /**
     * Builds the log link URL for a virtual directory's project node in addVirtualDirectories.
     */
    private final LogAction.LogTableDecorator _logTableDecorator = new LogAction.LogTableDecorator();

    /**
     *     1) process any delete request
     *     2) process any enable or disable request
     *     3) process any copy request
     *     4) populate the server list
     *
     * @param mapping  The ActionMapping used to select this instance
     * @param form     The ActionForm - if any - for this request
     * @param request  The HttpServletRequest we are processing
     * @param response The HttpServletResponse we are creating
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        ServerListForm sForm = (ServerListForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        String operation = mapping.getParameter();
        String[] checked = sForm.getSelected();

        sForm.setSearchCookies(request, response, COOKIE_SEARCH_NAME, COOKIE_SCOPE_NAME);
        // A mapping parameter that matches none of these names performs no operation and only
        // lists the servers.
        if ("delete".equals(operation)) {
            delete(checked, errors);
        } else if ("enable".equals(operation)) {
            enable(checked, errors);
        } else if ("disable".equals(operation)) {
            disable(checked, errors);
        } else if ("copy".equals(operation)) {
            copy(checked, errors);
        }

        // The listing is rebuilt after the operation, so it shows the deletes, state changes and
        // copies made above.
        populateLists(sForm, request);

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Turns the label map into the form's sorted label list, the comma-separated string of all
     * label names and the expanded-row state.
     */
    private void populateLists(ServerListForm form, HttpServletRequest request) {
        String searchStr = form.getSearch();
        ArrayList<ServerListForm.ServerListLabel> labelList = new ArrayList<>();
        StringBuilder expandAll = new StringBuilder();
        Map<String, ArrayList<ServerListForm.Server>> map = getLabelMap(searchStr);
        List<ServerListForm.Server> serverList;
        for (Map.Entry<String, ArrayList<ServerListForm.Server>> entry : map.entrySet()) {
            String labelName = entry.getKey();
            // The scope test is a plain substring check. A scope of "Prod,Test" admits the labels
            // "Prod" and "Test" but also "Pro". An empty scope admits every label.
            String scopeSearch = form.getSearchScope();

            if (StringUtils.isEmpty(scopeSearch) || scopeSearch.contains(labelName)) {
                ServerListForm.ServerListLabel label = new ServerListForm.ServerListLabel();
                label.setName(labelName);
                serverList = entry.getValue();
                // Servers are sorted by name before they are split up, so each category list
                // inside a label keeps name order.
                WebUtils.sortByProperty(serverList, ServerListForm.Server.class, "name", true);
                for (ServerListForm.Server server : serverList) {
                    UiAbstractNetworkPolicy curPolicy = server.getUiPolicy();
                    // The order of these tests matters. Group listener policies are taken before
                    // the general listener test. Listeners that are also remote go to the
                    // other-policies bucket. Group remote policies are taken before the plain
                    // remote test. A policy that matches none of the tests is left out of the
                    // label.
                    if (curPolicy instanceof UiGroupListenerPolicy)
                        label.addGroupListenerPolicy(server);
                    else if (curPolicy.isListener() && !curPolicy.isRemote())
                        label.addListenerPolicy(server);
                    else if (curPolicy.isListener() && curPolicy.isRemote())
                        label.addOtherPolicies(server);
                    else if (curPolicy instanceof UiGroupRemotePolicy)
                        label.addGroupRemotePolicy(server);
                    else if (curPolicy.isRemote())
                        label.addRemotePolicy(server);
                }

                labelList.add(label);
            }

            // Every label name is joined into the expand-all string, including labels excluded by
            // the scope filter; labels A and B give "A,B".
            if (expandAll.length() > 0)
                expandAll.append(",");
            expandAll.append(labelName);
        }

        // The map is a HashMap and has no iteration order, so the labels are sorted by name here.
        WebUtils.sortByProperty(labelList, ServerListForm.ServerListLabel.class, "name", true);

        form.setList(labelList);
        form.setLabelTags(expandAll.toString());
        WebUtils.populateExpandedRowIds(form, request);
    }

    /**
     * Removes each selected policy on its own; a failure adds a message and the loop moves on to
     * the next name. Runtime exceptions are also logged with their stack, while other exceptions
     * report only their message.
     */
    private void delete(String[] checked, ActionErrors errors) {
        CommunicationManager manager = CommunicationManager.getInstance();
        for (String referenceName : checked) {
            try {
                manager.removeNetworkPolicy(referenceName);
            } catch (RuntimeException rex) {
                logger.severe("WA_UNEXPECTED_EXCEPTION", rex);
                errors.add(GLOBAL_MESSAGE, new ActionMessage("common.error.unexpectedException", rex.toString()));
            } catch (Exception e) {
                errors.add(GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }

    private void disable(String[] checked, ActionErrors errors) {
        toggle(checked, errors, false);
    }

    private void enable(String[] checked, ActionErrors errors) {
        toggle(checked, errors, true);
    }

    /**
     * Loads all selected policies first, then toggles them by kind in an order that depends on
     * direction. Enabling handles remote policies before listeners, and disabling handles
     * listeners before remote policies, so the two passes mirror each other.
     */
    private void toggle(String[] checked, ActionErrors errors, boolean enable) {
        CommunicationManager manager = CommunicationManager.getInstance();
        List<AbstractListenerPolicy> listenerPolicies = new ArrayList<>();
        List<AbstractRemotePolicy> remotePolicies = new ArrayList<>();
        loadNetworkPolicies(checked,errors,manager,listenerPolicies, remotePolicies);
        if(enable) {
            remotePolicies.forEach(policy->toggleNetworkPolicy(errors, manager, policy, enable));
            listenerPolicies.forEach(policy->toggleNetworkPolicy(errors, manager, policy, enable));
        } else{
            listenerPolicies.forEach(policy->toggleNetworkPolicy(errors, manager, policy, enable));
            remotePolicies.forEach(policy->toggleNetworkPolicy(errors, manager, policy, enable));
        }
    }

    /**
     * Sets the enabled flag and submits the changed policy to the manager. Every exception becomes
     * a message in errors, so one failing policy does not stop the rest of the batch.
     */
    private void toggleNetworkPolicy(ActionErrors errors, CommunicationManager manager,AbstractNetworkPolicy policy, boolean enable) {
        try {
            // Convert listener host to ip address
            if (policy instanceof HttpListenerPolicy) {
                HttpListenerPolicy httpListenerPolicy = (HttpListenerPolicy) policy;
                String host = httpListenerPolicy.getListenerHost();

                // Resolve variable references in the host before looking it up
                if (!StringUtils.isEmpty(host))
                    httpListenerPolicy.setListenerIp(InetAddress.getByName(GlobalVariables.resolveVariables(host)).getHostAddress());
            }
            policy.setEnabled(enable);
            manager.modifyNetworkPolicy(policy);
        } catch (TibemsException e) {
            // Each of the first three handlers maps its exception type to its own message key, and
            // getErrorMessage supplies the cause's text when there is one.
            errors.add(GLOBAL_MESSAGE, new ActionMessage("serverList.error.tel.listenerStartErr", getErrorMessage(e)));
        } catch (JmsProxyException | FtpListenerException e) {
            errors.add(GLOBAL_MESSAGE, new ActionMessage("serverList.error.mq.listenerStartErr", getErrorMessage(e)));
        } catch (ListenerException e) {
            errors.add(GLOBAL_MESSAGE, new ActionMessage("serverList.error.listenerError", getErrorMessage(e)));
        } catch(RuntimeException rex) {
            logger.severe("WA_UNEXPECTED_EXCEPTION", rex);
            errors.add(GLOBAL_MESSAGE, new ActionMessage("common.error.unexpectedException",rex.toString()));
        } catch (Exception e) {
            errors.add(GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }

    /**
     * Resolves each name and sorts the policy into the listener or remote list passed in. A name
     * that cannot be found adds a message and becomes null, which is then skipped. A policy of
     * neither kind throws a RuntimeException that neither this method, toggle nor execute catches.
     */
    private void loadNetworkPolicies(String[] names, ActionErrors errors,
                                                CommunicationManager manager, List<AbstractListenerPolicy> listenerPolicies,
                                                List<AbstractRemotePolicy> remotePolicies){
        Arrays.stream(names)
                .map(name->{
                    try {
                        return manager.getNetworkPolicy(name);
                    } catch (PolicyNotFoundException e) {
                        errors.add(GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                        return null;
                    }
                })
                .forEach(policy->{
                    if (policy instanceof AbstractListenerPolicy)
                        listenerPolicies.add((AbstractListenerPolicy) policy);
                    else if (policy instanceof AbstractRemotePolicy)
                        remotePolicies.add((AbstractRemotePolicy) policy);
                    else if(policy!=null)//policy is null if the lookup above failed
                        throw new RuntimeException("Unexpected policy type: "+policy.getClass().getSimpleName());
                });
    }

    /**
     * Looks up each selected policy and re-registers it under its own reference name. As with
     * delete, each name is handled on its own and its failures become messages.
     */
    private void copy(String[] checked, ActionErrors errors) {
        CommunicationManager manager = CommunicationManager.getInstance();

        for (String referenceName : checked) {
            try {
                AbstractNetworkPolicy policy = manager.getNetworkPolicy(referenceName);
                manager.reregisterPolicy(policy.getReferenceName());
            } catch (ListenerException e) {
                errors.add(GLOBAL_MESSAGE, new ActionMessage("serverList.error.listenerError", getErrorMessage(e)));
            } catch (RuntimeException rex) {
                logger.severe("WA_UNEXPECTED_EXCEPTION", rex);
                errors.add(GLOBAL_MESSAGE, new ActionMessage("common.error.unexpectedException", rex.toString()));
            } catch (Exception e) {
                errors.add(GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }

    /**
     * Prefers the cause's message when a cause exists and its message is not empty. A wrapper
     * saying "start failed" with a cause saying "port in use" yields "port in use". Otherwise the
     * exception's own message is returned, which may be null.
     */
    private String getErrorMessage(Exception e) {
        String retVal = e.getMessage();

        Throwable cause = e.getCause();
        if (cause != null && !StringUtils.isEmpty(cause.getMessage()))
            retVal = cause.getMessage();

        return retVal;
    }

    /**
     * Builds display entries for the virtual directory nodes that the DependencyManager records as
     * dependents of the given policy.
     */
    private List<ServerListForm.VirtualDirectory> getVirtualDirectories(AbstractNetworkPolicy policy) {
        Set<ManagedObjectDescriptor<?>> dependents = DependencyManager.getInstance().getDependents(policy);
        NamespaceManager namespaceManager = NamespaceManager.getInstance();

        List<ServerListForm.VirtualDirectory> virtualDirectories = new ArrayList<>();
        for (ManagedObjectDescriptor descriptor : dependents) {
            // Accepts descriptors whose class is FSVirtualDirectoryNode or one of its supertypes.
            // Their reference name is parsed as the integer node id used for the lookup.
            if (descriptor.getManagedObjectClass().isAssignableFrom(FSVirtualDirectoryNode.class)) {
                try {
                    FSVirtualDirectoryNode node = namespaceManager.getFSVirtualDirectoryNode(new Integer(descriptor.getManagedObjectReferenceName()));
                    if (node != null)
                        addVirtualDirectories(virtualDirectories, node, namespaceManager);
                } catch (UnboundNodeException e) {
                    // An unbound node is printed to standard error and skipped; the remaining
                    // dependents are still processed.
                    e.printStackTrace();
                }
            }
        }

        return virtualDirectories;
    }

    private void addVirtualDirectories(List<ServerListForm.VirtualDirectory> virtualDirectories, FSVirtualDirectoryNode node, NamespaceManager namespaceManager) {
        ServerListForm.VirtualDirectory virtualDirectory = new ServerListForm.VirtualDirectory();

        String virtualPath = node.getVirtualPath();
        // An empty virtual path is the root, so it is shown as "/".
        if ("".equals(virtualPath))
            virtualPath = "/";
        virtualDirectory.setPath(virtualPath);

        try {
            // Fills the node id, display name, type id and log link from the project that contains
            // the node. If the project cannot be found, the failure is logged at finer level and
            // the entry is still added with only its path.
            Node virtualDirectoryNode = namespaceManager.getProjectOf(node);
            virtualDirectory.setNodeId(virtualDirectoryNode.getId());
            String displayName = virtualDirectoryNode.getDisplayName();
            virtualDirectory.setPolicyName(displayName);
            NodeType type = virtualDirectoryNode.getType();
            virtualDirectory.setPolicyType(type.getId());
            virtualDirectory.setPolicyLink(_logTableDecorator.getLinkUrl(displayName, type, ()->virtualDirectoryNode));
        } catch (UnboundNodeException e) {
            logger.finer("Can't find project node", e);
        }

        virtualDirectories.add(virtualDirectory);
    }

    /**
     * Maps each label to its servers. A policy is included if it matches the search filter and its
     * class has no entry in POLICY_FEATURE or has a feature the license supports. Each matching
     * policy becomes one Server object added to the list of every label it carries, so the same
     * object can appear under several labels. Unlabelled policies go under the localized noLabels
     * text.
     */
    public Map<String, ArrayList<ServerListForm.Server>> getLabelMap(String searchFilter) {
        AbstractNetworkPolicy[] serverList = CommunicationManager.getInstance().getAllPolicies();
        String NO_LABELS = WebUtils.lookupMessage("noLabels");
        LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
        Map<String, ArrayList<ServerListForm.Server>> map = new HashMap<>();
        for (AbstractNetworkPolicy server : serverList) {
            Feature feature = ServerListForm.POLICY_FEATURE.get(server.getClass());

            if (ManagedObjectUtil.matchesFilter(searchFilter, server) && (feature == null || manager.supportsFeature(feature))) {
                ServerListForm.Server s = new ServerListForm.Server();
                s.setUiPolicy((UiAbstractNetworkPolicy) UiManagedObjectFactory.createUiManagedObject(server));
                s.setName(server.getReferenceName());
                s.setLabels(server.getLabels());
                s.setDateModified(ManagedObjectUtil.getModifiedDate(server));
                // Virtual directories are looked up once per policy here, so the listing needs no
                // further dependency queries.
                s.setVirtualDirectoryList(getVirtualDirectories(server));

                List<String> labels = s.getLabels();

                if (labels == null || labels.size() < 1)
                    addLabel(NO_LABELS, s, map);
                else
                    for (String label : labels)
                        addLabel(label, s, map);
            }
        }
        return map;
    }

    /**
     * Appends the server to the label's list, creating the list on first use. Adding the same
     * server twice under one label puts it in that list twice.
     */
    public void addLabel(String label, ServerListForm.Server server, Map<String, ArrayList<ServerListForm.Server>> map) {
        if (map.get(label) != null) {
            ArrayList<ServerListForm.Server> a = map.get(label);
            a.add(server);
        } else {
            ArrayList<ServerListForm.Server> a = new ArrayList<>();
            a.add(server);
            map.put(label, a);
        }
    }
}
