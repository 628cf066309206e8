/*
 * Drives a wizard step that assigns a server (listener) policy and remote policies to each port of
 * a WSDL policy node. execute resolves the WSDL policy id, fills the web service type fields and
 * checks menu access. If the form carries a port node id, it saves that port through savePort. It
 * then forwards with the next port still flagged as not fully configured, filled in by
 * populateForm. savePort records every policy it creates and removes them all if any error occurs.
 * The per-URL form maps are keyed by the remote URL with periods stripped, and removePeriods and
 * getMappedParameter keep that rule the same for writing and reading.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlPolicyNewSetServerPolicyForm;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class WsdlPolicyNewSetServerPolicyAction extends Action {
    /**
     * Used only for low-level messages: failed cleanup of created policies and a missing default
     * port for a URI scheme.
     */
    private static final TypedLogger log = LoggingManager.getInstance().getAuditLogger();

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Errors and messages live on the request, so ones added by an earlier action in the same
        // request are kept, and a non-empty message list later marks a postback.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        WsdlPolicyNewSetServerPolicyForm servletForm = (WsdlPolicyNewSetServerPolicyForm)form;

        NamespaceManager namespaceManager = NamespaceManager.getInstance();

        // Check user access to create Server Policy
        boolean hasAccess = AccessSessionUtil.hasMenuAccess( MenuManager.getInstance().getMenu( MenuId.NETWORK_POLICIES ) );
        // The flag is only stored for the view; it does not gate anything in this method.
        servletForm.setHasAccess( hasAccess );

        Integer wsdlPolicyId = servletForm.getWsdlPolicyID();
        // A request attribute set by a forwarding action overrides the submitted value, and it is
        // copied back into the form so populateForm reads the same id through getWsdlPolicyID.
        Integer wsdlPolicyIDrequest = (Integer)request.getAttribute( "wsdlPolicyID" );
        if ( wsdlPolicyIDrequest != null ) {
            wsdlPolicyId = wsdlPolicyIDrequest;
            servletForm.setWsdlPolicyID( wsdlPolicyId );
        }

        // For any node that is not a web service project, the type fields are cleared. That leaves
        // getWebServiceType empty, so savePort bases proxy mode on sendToRemote alone.
        Node node = namespaceManager.getNodeById( wsdlPolicyId );
        if ( node instanceof FSWebServiceProjectNode ) {
            FSWebServiceProjectNode wsnode = (FSWebServiceProjectNode)node;
            WebServiceType wsType = wsnode.getWebServiceType();
            servletForm.setWebServiceType( wsType.name() );
            servletForm.setWebServiceTypeDisplayName( wsType.getDisplayName() );
            servletForm.setWebServiceTypePolicyDisplayName( wsType.getPolicyDisplayName() );
            servletForm.setWebServiceTypePolicyDisplayNamePlural( wsType.getPolicyDisplayNamePlural() );

            // Check User access
            Menu accessMenu = wsType.getAccessMenu();
            try {
                AccessManager mgr = AccessManager.getInstance();
                // Denied access surfaces as a ManagerException, whose message becomes a global
                // error; the method returns before any port is saved.
                mgr.checkMenuAccess( accessMenu );
            } catch ( ManagerException e ) {
                errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionMessage( "common.msg", e.getMessage() ) );
                return WebUtils.findForward( request, mapping, errors );
            }
        } else {
            servletForm.setWebServiceType( null );
            servletForm.setWebServiceTypeDisplayName( null );
            servletForm.setWebServiceTypePolicyDisplayName( null );
            servletForm.setWebServiceTypePolicyDisplayNamePlural( null );
        }

        // A null port id means no port was submitted, as on the first visit, so nothing is saved.
        Integer portNodeId = servletForm.getPortNodeID();
        if ( portNodeId != null ) {
            FSVirtualDirectoryNode portNode = savePort( servletForm, namespaceManager, errors );
            if(!errors.isEmpty()) {
                // Refilling with postBack true keeps the user's entries; portNode is the node
                // savePort fetched again by id, not its edited object.
                populateForm( servletForm, portNode, namespaceManager, errors, true );
                return WebUtils.findForward( request, mapping, errors );
            }
        }

        // Populate the form for the first port that is not fully configured
        for (PortInfo portInfo : namespaceManager.getWsdlArray(wsdlPolicyId)) {
            Integer wsdliNodeId = portInfo.getNodeId();
            // The cast relies on every port node id resolving to an FSVirtualDirectoryNode.
            FSVirtualDirectoryNode wsdli = (FSVirtualDirectoryNode)namespaceManager.getNodeById( wsdliNodeId, false );
            if ( wsdli.isNotFullyConfigured() ) {
                String wsdliAddress = portInfo.getPortName();
                servletForm.setPortNodeID( wsdliNodeId );
                servletForm.setService( portInfo.getServiceName() );
                servletForm.setPort( wsdliAddress );
                // postBack false resets the listener and remote choices to defaults for this newly
                // shown port.
                populateForm( servletForm, wsdli, namespaceManager, errors, false );
                return WebUtils.findForward( request, mapping, "more", errors );
            }
        }

        if ( !messages.isEmpty() ) {
            // Finished previous WSDL but posting messages,
            //   only Messages indicate it's a postback
            servletForm.setOnlyMessages( true );
            return WebUtils.findForward( request, mapping, "more", errors );
        }

        // No port is left to configure and there is no message to show, so the default forward is
        // used.
        return WebUtils.findForward( request, mapping, errors );
    }

    /**
     * Edits a node obtained with getNodeCopy, and changes are stored only through persistNode or
     * applyRemoteSpecs once no error exists. The result is fetched again by id rather than
     * returning the edited object.
     */
    private FSVirtualDirectoryNode savePort(WsdlPolicyNewSetServerPolicyForm servletForm, NamespaceManager namespaceManager, ActionErrors errors) {

        CommunicationManager commManager = CommunicationManager.getInstance();

        // Unboxes the Integer; execute only calls this after checking that it is non-null.
        int portNodeId = servletForm.getPortNodeID();
        FSVirtualDirectoryNode portNode = (FSVirtualDirectoryNode)NamespaceManager.getNodeCopy( portNodeId, false );

        // keep track of the policies created thus far so, in case of a later failure, they can be removed.
        List<String/*policyNames*/> newPoliciesCreated = new ArrayList<String>();

        try {
            MenuManager menuManager = MenuManager.getInstance();
            if ( servletForm.isNewListenerPolicy() ) {
                // Only create new Listener Policy if current user has access
                if ( AccessSessionUtil.hasMenuAccess( menuManager.getMenu( MenuId.NETWORK_POLICIES ) ) ) {
                    try {
                        // Create and add the new Listener Policy
                        final String newPolName = servletForm.getListenerPolicyName();
                        HttpListenerPolicy newPol;
                        HttpListenerPolicy.Builder builder = new HttpListenerPolicy.Builder(newPolName);
                        // Integer.parseInt rejects a port such as "80a" with
                        // NumberFormatException, which becomes a field error on listenerPort.
                        newPol = builder
                                .autoRemove(true)
                                .listenerHost(servletForm.getListenerHost())
                                .useDeviceIp(servletForm.isUseDeviceIp())
                                .listenerPort(Integer.parseInt(servletForm.getListenerPort()))
                                .errorTemplateName("SOAP 1.1 Fault Template")
                                .build();
                        // The name is added to the rollback list only after enableAndAdd returns,
                        // so a policy that failed to add is never removed later.
                        commManager.enableAndAdd( newPol );

                        // Keep track of created policy so it can be removed if necessary later
                        newPoliciesCreated.add( newPolName );
                        // attach it to the node
                        portNode.setListenerPolicyName(newPolName);
                    } catch ( UnknownHostException uhe ) {
                        // Keying errors by form field name lets the view show them beside that
                        // field.
                        errors.add("listenerHost", new ActionMessage( "common.msg", uhe.getMessage()) );
                    } catch ( NumberFormatException nfe ) {
                        errors.add("listenerPort", new ActionMessage( "common.error.port" ));
                    } catch ( Exception e ) {
                        WebUtils.addError( errors, e );
                    }
                } else {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.noAccessRemote"));
                }
            } else {
                // With an existing policy chosen, the name is used exactly as submitted.
                portNode.setListenerPolicyName( servletForm.getExistingListenerPolicyName() );
            }

            // Get the list of remote policies attached to this port
            BoundRemotePolicy[] remotePolicies = namespaceManager.getRemoteSpecs(portNode.getId());
            // The replacement expression is built from the submitted path before the bindings are
            // updated below.
            portNode.setPortNodeReplaceExpression(servletForm.getVirtualDirectoryPath(), remotePolicies);
            // These maps are keyed by remote URL without periods, so every lookup goes through
            // getMappedParameter or getStringParameter.
            Map<String, String> createNewRemotePolicy = servletForm.getCreateNewRemotePolicyMap();
            Map<String, String> newRemotePolicyName = servletForm.getNewRemotePolicyNameMap();
            Map<String, String> newRemotePolicyHost = servletForm.getNewRemotePolicyHostMap();
            Map<String, String> newRemotePolicyPort = servletForm.getNewRemotePolicyPortMap();
            Map<String, String> existingRemotePolicyName = servletForm.getExistingRemotePolicyNameMap();
            boolean showAllRemotePolicies = false;
            // When sending to remote is off, the bindings are left untouched and
            // showAllRemotePolicies stays false.
            if ( servletForm.isSendToRemote() ) {
                for (BoundRemotePolicy remotePolicy : remotePolicies)
                {
                    String remoteUrl = remotePolicy.getOriginalUri();
                    String remotePolicyName;
                    // The flag is the string "true" or "false"; a missing entry gives null, which
                    // parseBoolean reads as false, so the existing policy path is taken.
                    if ( Boolean.parseBoolean( getMappedParameter(createNewRemotePolicy, remoteUrl) )) {
                        if ( !AccessSessionUtil.hasMenuAccess( menuManager.getMenu( MenuId.NETWORK_POLICIES ) ) ) {
                            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.noAccessListener"));
                            // Breaking leaves later bindings unprocessed; the error blocks
                            // persisting and triggers removal of anything already created.
                            break;
                        }
                        // Create New Remote Listener Policy
                        remotePolicyName = getStringParameter(newRemotePolicyName, remoteUrl);
                        String remotePolicyHost = getStringParameter(newRemotePolicyHost, remoteUrl);
                        String remotePolicyPort = getStringParameter(newRemotePolicyPort, remoteUrl);
                        try {
                            commManager.createRemotePolicy( remotePolicyName, remoteUrl, remotePolicyHost, remotePolicyPort );

                            // Keep track of created policy so it can be removed if necessary later
                            newPoliciesCreated.add( remotePolicyName );

                            // If we create a remote listener AND it's not http/s then we need to set "show all" flag to true
                            if ( !remoteUrl.startsWith( "http://" ) && !remoteUrl.startsWith( "https://" ) ) {
                                showAllRemotePolicies = true;
                            }
                        } catch ( Exception e ) {
                            // remotePolicyName is still set on the binding below, but the recorded
                            // error prevents it from being applied.
                            WebUtils.addError( errors, e );
                        }
                    } else {
                        remotePolicyName = getMappedParameter(existingRemotePolicyName, remoteUrl);
                        // if selected policy not in any list then need to show all remote policies
                        showAllRemotePolicies |= !searchForMatch(remotePolicy.getMatchingPolicies(), remotePolicyName);
                    }
                    // The binding object is updated in place and passed to applyRemoteSpecs later.
                    remotePolicy.setRemotePolicyName(remotePolicyName);
                }
            }
            portNode.setShowAllRemote( showAllRemotePolicies );

            // A path rejected by validation becomes a field error, and processing continues so
            // other errors are collected in the same pass.
            try {
                portNode.setPath(servletForm.getVirtualDirectoryPath());
            } catch (ValidationException e) {
                errors.add("virtualDirectoryPath", new ActionMessage( "common.msg", e.getMessage() ));
            }
            portNode.setEnabled(true);

            // Nothing is stored unless every earlier step succeeded.
            if (errors.isEmpty()) {
                // Proxy mode is on when forwarding to remote is requested or the node is a web
                // service project, which is when the type name is non-empty.
                portNode.setProxyMode(servletForm.isSendToRemote() || !StringUtils.isEmpty(servletForm.getWebServiceType()));
                // With no bindings, the remote fields are blanked and the node is persisted
                // directly; otherwise applyRemoteSpecs stores the node with the updated bindings.
                if (remotePolicies.length == 0) {
                    portNode.setRemotePolicyName( "" );
                    portNode.setUseRemotePolicy( false );
                    portNode.setRemoteURI( "" );
                    portNode.setRemotePath( "" );
                    namespaceManager.persistNode( portNode );
                } else {
                    namespaceManager.applyRemoteSpecs(portNode, remotePolicies);
                }
            }
        } catch ( Exception e ) {
            // Any other failure is recorded as an error, which also triggers the rollback below.
            WebUtils.addError( errors, e );
        }

        if (!errors.isEmpty()) {
            // Every policy created in this call is removed in creation order. A failed removal is
            // logged and ignored so that the rest are still attempted.
            for ( String policyName : newPoliciesCreated ) {
                try {
                    commManager.removeNetworkPolicy(policyName);
                } catch ( Exception e ) {
                    log.finest("Exception trying to remove server policy ", e);
                }
            }
        }

        return (FSVirtualDirectoryNode)NamespaceManager.getNodeCopy( portNodeId, false );
    }

    /**
     * Blank values become null, e.g. "  " gives null.
     */
    private String getStringParameter(Map<String, String> map, String remoteUrl) {
        return StringUtils.trimToNull( getMappedParameter( map, remoteUrl ) );
    }


    /**
     * Compares the name exactly (case-sensitive) against the binding's matching policies only, not
     * its lightweight ones; returns false for a null name or an empty list.
     */
    private boolean searchForMatch( List<ListenerEndpoint> listenerList, String policyName )
    {
        if ( policyName == null ) {
            return false;
        }

        for ( ListenerEndpoint endpoint : listenerList )
        {
            if ( policyName.equals( endpoint.getName() ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * When postBack is true, values the user already entered are kept where present; when false,
     * the choices are reset to defaults for a newly shown port.
     */
    private void populateForm(WsdlPolicyNewSetServerPolicyForm servletForm, FSVirtualDirectoryNode portNode, NamespaceManager namespaceManager, ActionErrors errors, boolean postBack) {
        final CommunicationManager commManager = CommunicationManager.getInstance();

        // The dropdown is rebuilt on every call because it is not part of the posted data.
        servletForm.setListenerPolicyDropdown( getListenerPolicies() );

        if ( !postBack ) {
            servletForm.setNewListenerPolicy( false );
        }

        String listenerPolicyName = servletForm.getListenerPolicyName();
        // On a first visit, the form's current listener name becomes the existing-policy selection
        // before the new-policy name is replaced by a generated one.
        if ( listenerPolicyName != null && !postBack ) {
            servletForm.setExistingListenerPolicyName(listenerPolicyName);
        }

        // A default-constructed policy supplies the default device-IP flag, port string and host.
        HttpListenerPolicy defHttpListenerPolicy = new HttpListenerPolicy();
        if ( !postBack || listenerPolicyName == null ) {
            // The suggested name is derived from the display name of the WSDL policy node.
            final String suggestedName = commManager.generateUniqueName(false, namespaceManager.getNodeById(servletForm.getWsdlPolicyID()).getDisplayName());
            servletForm.setListenerPolicyName(suggestedName);
            servletForm.setUseDeviceIp( defHttpListenerPolicy.isUseDeviceIp() );

            String defPortStr = defHttpListenerPolicy.getListenerPortStr();
            servletForm.setListenerPort( defPortStr );

            servletForm.setVirtualDirectoryPath( portNode.getPath() );
        }
        // The host is defaulted separately, so a postback keeps a submitted host even when other
        // fields are reset.
        if ( !postBack || servletForm.getListenerHost() == null ) {
            servletForm.setListenerHost( defHttpListenerPolicy.getListenerIp() );
        }

        // Remote Policies bindings

        BoundRemotePolicy[] remotePolicies = namespaceManager.getRemoteSpecs(portNode.getId());

        // The maps are TreeMaps, so keys are sorted. urlMinusPeriods, canAutoCreate and
        // matchingRemotePolicies are keyed by the original URL. The others use the period-free key
        // that savePort reads through getMappedParameter.
        Map<String, String> urlMinusPeriods = new TreeMap<>();
        Map<String, String> canAutoCreate = new TreeMap<>();
        Map<String, String> createNewRemotePolicy = new TreeMap<>();
        Map<String, List<UiAbstractNetworkPolicy>> matchingRemotePolicies = new TreeMap<>();
        Map<String, String> newRemotePolicyName = new TreeMap<>();
        Map<String, String> newRemotePolicyHost = new TreeMap<>();
        Map<String, String> newRemotePolicyPort = new TreeMap<>();
        for (BoundRemotePolicy remotePolicy : remotePolicies)
        {
            final String bindingPointUrl = remotePolicy.getOriginalUri();
            URI uri = null;
            try {
                // An unparsable URI adds a global error for each bad binding, and the loop
                // continues with uri left null.
                uri = new URI(remotePolicy.getOriginalUri());
            } catch (URISyntaxException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("newWsdlPolicy.remotePolicy.invalidRemoteURI"));
            }
            final String remoteUrl = removePeriods(bindingPointUrl);
            urlMinusPeriods.put(bindingPointUrl, remoteUrl);

            String scheme;
            if ( uri != null ) {
                scheme = uri.getScheme();
                // Auto-creation is allowed only for the http, https and jms schemes, compared
                // without case; a null scheme gives false.
                canAutoCreate.put( bindingPointUrl, Boolean.toString("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "jms".equalsIgnoreCase(
                        scheme) ));
            } else {
                scheme = null;
                canAutoCreate.put( bindingPointUrl, Boolean.FALSE.toString() );
            }

            List<ListenerEndpoint> matchingListenerPolicies = remotePolicy.getMatchingPolicies();
            WebUtils.sortByProperty( matchingListenerPolicies, ListenerEndpoint.class, "policyName", true);

            List<ListenerEndpoint> lightweightPolicies = remotePolicy.getLightweightPolicies();
            WebUtils.sortByProperty( lightweightPolicies, ListenerEndpoint.class, "policyName", true);

            // Matching policies come first, then lightweight ones. Each group is sorted on its
            // own, so the combined list is not sorted as a whole.
            List<ListenerEndpoint> validMatchingRemotePolicies = new ArrayList<>(matchingListenerPolicies);
            validMatchingRemotePolicies.addAll( lightweightPolicies );

            List<UiAbstractNetworkPolicy> uiMatchingList = new ArrayList<>(validMatchingRemotePolicies.size());
            for ( ListenerEndpoint listenerEndpoint : validMatchingRemotePolicies ) {
                String epName = listenerEndpoint.getName();
                try {
                    AbstractNetworkPolicy abstractNetworkPolicy = commManager.getNetworkPolicy( epName );
                    // SMTP remote policies of the response sub-type are left out of the dropdown.
                    if ( abstractNetworkPolicy instanceof SmtpRemotePolicy && ((SmtpRemotePolicy)abstractNetworkPolicy).getSubTypeEnum() == SmtpRemotePolicy.SubType.SMTP_RESPONSE ) {
                        continue;
                    }
                    uiMatchingList.add( UiManagedObjectFactory.createUiManagedObject( abstractNetworkPolicy ) );
                } catch ( PolicyNotFoundException e ) {
                    // skip unknown policies
                }
            }
            matchingRemotePolicies.put( bindingPointUrl, uiMatchingList );
            // The default is false whenever a matching (non-lightweight) policy exists; otherwise
            // it is the auto-create value. For example, an https URL with no matches gives "true",
            // and with one match gives "false".
            createNewRemotePolicy.put(remoteUrl, matchingListenerPolicies.size() > 0 ? Boolean.FALSE.toString() : canAutoCreate.get(bindingPointUrl));

            // Names already suggested earlier in this loop are passed to generateUniqueName along
            // with the display name.
            newRemotePolicyName.put( remoteUrl, commManager.generateUniqueName(true, namespaceManager.getNodeById(servletForm.getWsdlPolicyID()).getDisplayName(), newRemotePolicyName.values()));
            if (uri != null) {
                newRemotePolicyHost.put( remoteUrl, uri.getHost() );
                int port = uri.getPort();
                if (port < 0) {
                    try {
                        port = uri.toURL().getDefaultPort();
                    } catch (MalformedURLException e) {
                        log.finer("No default TCP port for protocol '" + scheme + "'");
                    }
                }
                newRemotePolicyPort.put( remoteUrl, String.valueOf(port) );
            }
        }

        // These maps are always replaced. The create-new choices and sendToRemote are set only on
        // a first visit, so posted choices survive a postback.
        servletForm.setUrlMinusPeriodsMap( urlMinusPeriods );
        servletForm.setCanAutoCreateMap( canAutoCreate );
        if ( !postBack ) {
            servletForm.setCreateNewRemotePolicyMap( createNewRemotePolicy );
            servletForm.setSendToRemote( portNode.isProxyMode() );
        }
        servletForm.setMatchingRemotePolicyDropdownMap( matchingRemotePolicies );
        // Name, host and port are replaced together, either on a first visit or when the posted
        // name map is empty.
        if ( !postBack || servletForm.getNewRemotePolicyNameMap().isEmpty() ) {
            servletForm.setNewRemotePolicyNameMap( newRemotePolicyName );
            servletForm.setNewRemotePolicyHostMap( newRemotePolicyHost );
            servletForm.setNewRemotePolicyPortMap( newRemotePolicyPort );
        }
    }

    static <T> T getMappedParameter(Map<String, T> map, String key) {
        return map.get(removePeriods(key));
    }

    static String removePeriods(String str) {
        // The regex escapes the dot, so every literal period is removed and no other character is
        // affected.
        return str.replaceAll("\\.", "");
    }

    /**
     * Turns every listener endpoint whose policy still exists into a UI object and sorts the
     * result ascending by fullDisplayName.
     */
    public static List<UiAbstractNetworkPolicy> getListenerPolicies()
    {
        CommunicationManager commManager = CommunicationManager.getInstance();
        ListenerEndpoint[] listenerEndpoints = commManager.getListenerInfos();
        List<UiAbstractNetworkPolicy> infoList = new ArrayList<>( listenerEndpoints.length );

        populateListenerPolicyDropdown( commManager, listenerEndpoints, infoList );

        // sort policies by full display name
        WebUtils.sortByProperty(infoList, UiAbstractNetworkPolicy.class, "fullDisplayName", true);

        return infoList;
    }


    /**
     * Populate infoList with the Listener Policies of the given endpoints.
     * @param endpoints  The list of endpoints to extract Listener Policies from.
     * @param infoList   The list to add Listener Policies Information too.
     */
    public static void populateListenerPolicyDropdown( final CommunicationManager commManager,
                                                final ListenerEndpoint[] endpoints,
                                                final List<UiAbstractNetworkPolicy> infoList ) {
        // Results are appended to infoList without clearing it, and endpoints whose policy is not
        // found are skipped.
        for ( ListenerEndpoint endpoint : endpoints ) {
            try
            {
                infoList.add( UiManagedObjectFactory.createUiManagedObject( commManager.getNetworkPolicy( endpoint.getName() ) ) );
            }
            catch ( PolicyNotFoundException e )
            {
                // skip unknown policies
            }
        }
    }

}
