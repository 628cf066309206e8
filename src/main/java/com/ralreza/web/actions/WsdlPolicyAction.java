/*
 * Struts action behind a WSDL or web service policy page, which runs one operation chosen by the
 * mapping parameter and then reloads the form for display. The operations are saving the policy's
 * settings, enabling or disabling selected ports or operations, and exporting the service
 * definitions. The policy id is resolved first, and a "wsdlPolicyID" request attribute is copied
 * into the form so that every later step reading the form's id sees the same value. Each handler
 * reports problems by adding to the shared ActionErrors, and a non-empty error set stops the form
 * from being repopulated. Nodes are read and written through the NamespaceManager singleton.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsrm.ReliableMessagingManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ArchiveAccess;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlPolicyForm;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * This action handles WSDL policies.
 */
public class WsdlPolicyAction extends Action {
    /**
     * Shared audit logger; the finer-level entries note policies or operations with no or unknown
     * IDP group, and export failures go to severe.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    @Override
    public ActionForward execute( final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
                                  final HttpServletResponse response ) throws Exception {
        // Errors and messages come from the request, so problems raised by earlier request
        // processing are seen here as well and stop the repopulation below.
        final WsdlPolicyForm frm = (WsdlPolicyForm) form;
        final ActionErrors errors = WebUtils.getOrCreateErrors( request );
        final ActionMessages messages = WebUtils.getOrCreateMessages( request );
        final NamespaceManager nsm = NamespaceManager.getInstance();

        final Integer wsdlPolicyId = getWsdlPolicyId( request, frm );
        // A null id skips the access check and goes straight to the dispatch.
        if( wsdlPolicyId != null ) {
            final Node node = nsm.getNodeById( wsdlPolicyId );
            // Only web service project nodes carry a web service type with an access menu, so
            // plain WSDL project nodes pass without a menu check.
            if( node instanceof FSWebServiceProjectNode ) {
                final Menu accessMenu = ( (FSWebServiceProjectNode) node ).getWebServiceType().getAccessMenu();
                try {
                    AccessManager.getInstance().checkMenuAccess( accessMenu );
                } catch( final ManagerException e ) {
                    // On denied access no operation runs and the form is not populated; the
                    // forward is chosen from the errors.
                    WebUtils.addError( errors, e );
                    return WebUtils.findForward( request, mapping, errors );
                }
            }
        }

        // The mapping parameter picks the operation; an unknown or null parameter runs none and
        // only repopulates the form.
        final String parameter = mapping.getParameter();
        if( "save".equals( parameter ) ) {
            save( frm, errors, messages );
        } else if( "enablePorts".equals( parameter ) ) {
            enablePorts( true, frm, errors );
        } else if( "disablePorts".equals( parameter ) ) {
            enablePorts( false, frm, errors );
        } else if( "enableOperations".equals( parameter ) ) {
            enableOperations( true, frm, errors );
        } else if( "disableOperations".equals( parameter ) ) {
            enableOperations( false, frm, errors );
        } else if( "export".equals( parameter ) ) {
            export( frm, nsm, request, response, errors );
            // A successful export has already written the file or zip to the response, so
            // returning null tells Struts not to forward to a page.
            if( errors.isEmpty() ) { // populate form and find the forward only in case of errors
                return null;
            }
        }

        // The form is reloaded from stored state only when no errors exist, so on a failed save
        // the user's input is shown again rather than overwritten.
        if( errors.isEmpty() ) {
            populateForm( frm, nsm, request );
        }
        return WebUtils.findForward( request, mapping, errors );
    }

    /**
     * Load WsdlPolicyForm with WSDL info.
     *
     * @param frm the WsdlPolicyForm
     * @param nsm the NamespaceManager
     * @param request the HttpServletRequest
     * @throws com.ralreza.server.process.UnboundNodeException fs unbound node exception
     */
    private void populateForm( final WsdlPolicyForm frm, final NamespaceManager nsm, final HttpServletRequest request )
            throws UnboundNodeException {
        // Resolving the id again here copies any request attribute into the form, which getPorts
        // below relies on through frm.getWsdlPolicyID().
        final FSWsdlProjectNode projectNode = (FSWsdlProjectNode) nsm.getNodeById(
                getWsdlPolicyId( request, frm ), true );

        populateWebServiceType( frm, projectNode );

        frm.setUiFSWsdlProjectNode( (UiFSWsdlProjectNode) UiManagedObjectFactory.createUiManagedObject( projectNode ) );
        frm.setPolicyName( projectNode.getDisplayName() );
        frm.setDescription( projectNode.getDescription() );
        // When the node has no labels, the form's labels field is left as it was.
        final List labels = projectNode.getLabels();
        if( labels != null ) {
            frm.setLabels( StringUtils.join( labels ) );
        }
        // Web service project nodes always show the virtual resource as protected, whatever the
        // node stores; other nodes show their stored flag.
        if( projectNode instanceof FSWebServiceProjectNode ) {
            frm.setProtectVirtualResource( true );
        } else {
            frm.setProtectVirtualResource( projectNode.isProtectVirtualResource() );
        }
        frm.setProtectRootResource( projectNode.isProtectRootResource() );
        frm.setSessionCookies( projectNode.isSessionCookies() );
        frm.setSessionCookieName( projectNode.getSessionCookieName() );
        frm.setCookiePath( projectNode.getCookiePath() );
        frm.setCookieDomain( projectNode.getCookieDomain() );
        frm.setSecureCookie( projectNode.isSecureCookie() );
        frm.setHttpOnlyCookie( projectNode.isHttpOnlyCookie() );
        frm.setSecureCookie( projectNode.isSecureCookie() );
        frm.setSessionTimeout( Integer.toString( projectNode.getSessionTimeout() ) );
        frm.setSessionIdleTimeout( Integer.toString( projectNode.getSessionIdleTimeout() ) );
        frm.setPersistentSessions( projectNode.isPersistentSessions() );
        frm.setDatabasePolicy( projectNode.getDatabasePolicy() );
        frm.setIncludeWSSPolicy( projectNode.isIncludeWSSPolicy() );

        frm.setValidateEnvelope( projectNode.isEnvelopeValidation() );
        frm.setValidateHeaders( projectNode.isHeaderValidation() );
        frm.setAllowAdditionalHeaders( projectNode.isAllowAdditionalHeaders() );
        frm.setValidateBody( projectNode.isBodyValidation() );
        frm.setValidateWSI( projectNode.isWsiValidation() );

        // A missing or unknown IDP group leaves the form's UI group unset and is only logged, so
        // the page still loads.
        final String idpGroupRefName = projectNode.getIdpGroup();
        final IdpManager idpManager = IdpManager.getInstance();
        if( idpGroupRefName != null ) {
            final IdpGroup idpGroup = idpManager.getIdpGroup( idpGroupRefName );
            if( idpGroup != null ) {
                frm.setUiIdpGroup( UiManagedObjectFactory.createUiManagedObject( idpGroup ) );
            } else {
                logger.finer( "Missing IDP Group with reference name: " + idpGroupRefName );
            }
        } else {
            logger.finer( "projectNode (" + projectNode.getId() + ") contains no IDP group." );
        }

        // Builds the port and operation rows and may set the form's sendToRemote flag as a side
        // effect.
        frm.setList( getPorts( frm, nsm, idpManager ) );
        frm.setAclDropdown( AclListAction.getAclPolicyDropdown() );

        // Keeps track of which table rows were expanded, so the page redisplays in the same state.
        WebUtils.populateExpandedRowIds( frm, request );
        frm.setProcessRequests( projectNode.isProcessRequest() );
        frm.setRequestProcess( projectNode.getRequestProcessName() );
        frm.setPostProcessRequests( projectNode.isPostProcessRequest() );
        frm.setPostRequestProcess( projectNode.getPostRequestProcessName() );
        frm.setProcessResponses( projectNode.isProcessResponse() );
        frm.setResponseProcess( projectNode.getResponseProcessName() );
        frm.setPostProcessResponses( projectNode.isPostProcessResponse() );
        frm.setPostResponseProcess( projectNode.getPostResponseProcessName() );
        frm.setWsrmPolicy( projectNode.getReliableMessagingPolicy() );
        // These calls use name() on the stored process types, so the node must return a non-null
        // type for each even when that processing step is off.
        frm.setRequestProcessType( projectNode.getRequestProcessType().name() );
        frm.setResponseProcessType( projectNode.getResponseProcessType().name() );
        frm.setPostRequestProcessType( projectNode.getPostRequestProcessType().name() );
        frm.setPostResponseProcessType( projectNode.getPostResponseProcessType().name() );

        frm.setExcluded( projectNode.isExcluded() );

        frm.setWsrmDropdown( WebUtils.getDropdown( ReliableMessagingManager.getInstance()
                .getReliableMessagingPolicies() ) );

        // The stored policy reference is shown even if analytics is disabled, because save only
        // writes it when enabled.
        frm.setGoogleAnalyticPolicy( projectNode.getGAPolicyReferenceName() );
        frm.setGoogleAnalyticsEnabled( projectNode.isGAEnabled() );
        frm.setGoogleAnalyticPoliciesDropdown( WebUtils.getDropdown( MonitoringManager.getInstance().getGAPolicies() ) );
    }

    /**
     * Builds one form row per port of the policy, each holding its operations sorted by name, and
     * marks ports and operations that are enabled yet cannot be active.
     */
    private List<WsdlPolicyForm.Port> getPorts( final WsdlPolicyForm frm, final NamespaceManager nsm,
                                                final IdpManager idpManager ) throws UnboundNodeException {
        final PortInfo[] ports = nsm.getWsdlArray( frm.getWsdlPolicyID() );

        final List<WsdlPolicyForm.Port> list = new ArrayList<>( ports.length );

        final CommunicationManager cm = CommunicationManager.getInstance();
        for( final PortInfo portInfo : ports ) {
            // Once an enabled proxy-mode port has set sendToRemote to true, later ports do not
            // reset it; it is only raised, never lowered, here.
            if( !frm.isSendToRemote() ) {
                frm.setSendToRemote( portInfo.isEnabled() && portInfo.isProxyMode() );
            }

            final WsdlPolicyForm.Port port = new WsdlPolicyForm.Port();
            port.setId( portInfo.getNodeId() );
            port.setServiceName( portInfo.getServiceName() );
            port.setPortName( portInfo.getPortName() );
            port.setVirtualURI( portInfo.getVirtualUri() );
            port.setPhysicalURI( portInfo.getRemoteUri() );
            port.setEnabled( portInfo.isEnabled() );
            port.setEnabledNotActive( portInfo.isEnabledNotActive() );
            port.setProxy( portInfo.isProxyMode() );

            // Assumes every port node id from the WSDL array resolves to a virtual directory node,
            // from which the virtual host is taken.
            final FSVirtualDirectoryNode portNode = (FSVirtualDirectoryNode) nsm.getNodeById( portInfo.getNodeId() );
            port.setVirtualHost( portNode.getVirtualHost() );

            final List<FSOperationNode> operations = nsm.getOperations( portInfo.getNodeId() );
            final List<WsdlPolicyForm.Operation> ops = new ArrayList<>( operations.size() );

            boolean hasEnabledNotActive = false;
            for( final FSOperationNode operationNode : operations ) {
                final WsdlPolicyForm.Operation operation = new WsdlPolicyForm.Operation();
                operation.setId( operationNode.getId() );
                operation.setName( operationNode.getDisplayName() );
                operation.setEnabled( operationNode.isEnabled() );

                // An operation bound to a remote policy counts as remotely enabled only when that
                // policy exists and is enabled; no policy name means enabled.
                final String remoteUri = operationNode.getRemotePolicyName();
                boolean remoteEnabled = true;
                if( !StringUtils.isEmpty( remoteUri ) ) {
                    try {
                        final AbstractRemotePolicy policy =
                                cm.requirePolicyOfType( remoteUri, AbstractRemotePolicy.class );
                        remoteEnabled = policy.isEnabled();
                    } catch( final PolicyNotFoundException e ) {
                        // a missing remote policy counts as enabled
                    }
                }
                // An enabled operation is flagged as not active when its port is disabled, when
                // the port is itself flagged, or when its remote policy is disabled. Example: an
                // enabled operation on an enabled port whose remote policy is disabled gets the
                // flag, and so does its port below. Disabled operations are never flagged.
                if( operationNode.isEnabled() ) {
                    operation.setEnabledNotActive( !portInfo.isEnabled() || portInfo.isEnabledNotActive()
                            || !remoteEnabled );
                    if( operation.isEnabledNotActive() ) {
                        hasEnabledNotActive = true;
                    }
                }

                operation.setAcl( operationNode.getAclPolicyName() );
                // Message nodes under the operation fill the input fields for type 0 and the
                // output fields for type 1; other types are ignored, and if several share a type
                // the last one wins.
                final List children = nsm.getChildNodes( operationNode );
                final List messages = new LinkedList();
                nsm.collectNodesOfType( NodeType.FS_MESSAGE_NODE, children, messages );
                for( final Object messageObject : messages ) {
                    final FSMessageNode messageNode = (FSMessageNode) messageObject;
                    if( messageNode.getMessageType() == 0 ) {
                        operation.setInputID( messageNode.getId() );
                        operation.setInputName( messageNode.getDisplayName() );
                    } else if( messageNode.getMessageType() == 1 ) {
                        operation.setOutputID( messageNode.getId() );
                        operation.setOutputName( messageNode.getDisplayName() );
                    }
                }

                final String idpGroupRefName = operationNode.getIdpGroup();
                if( idpGroupRefName != null ) {
                    final IdpGroup idpGroup = idpManager.getIdpGroup( idpGroupRefName );
                    if( idpGroup != null ) {
                        operation.setUiIdpGroup( UiManagedObjectFactory.createUiManagedObject( idpGroup ) );
                    } else {
                        logger.finer( "Missing IDP Group with reference name: " + idpGroupRefName );
                    }
                } else {
                    logger.finer( "operationNode (" + operationNode.getId() + ") contains no IDP group." );
                }
                ops.add( operation );
            }

            // An enabled port that is not already flagged inherits the flag when any of its
            // operations was flagged; a disabled port keeps its own value.
            if( port.isEnabled() && !port.isEnabledNotActive() ) {
                port.setEnabledNotActive( hasEnabledNotActive );
            }

            // Sorted by operation display name in ascending order, independent of the order the
            // namespace returns.
            WebUtils.sortByProperty( ops, WsdlPolicyForm.Operation.class, "name", true );
            port.setOperations( ops );

            list.add( port );
        }
        return list;
    }

    /**
     * Populates the webservice type related form fields.
     *
     * @param frm         the form
     * @param projectNode the project node
     */
    private void populateWebServiceType( final WsdlPolicyForm frm, final FSWsdlProjectNode projectNode ) {
        // For a plain WSDL project node all four type fields are set to null, so the view shows no
        // web service type.
        if( projectNode instanceof FSWebServiceProjectNode ) {
            final WebServiceType webServiceType = ( (FSWebServiceProjectNode) projectNode ).getWebServiceType();

            frm.setWebServiceType( webServiceType.name() );
            frm.setWebServiceTypeDisplayName( webServiceType.getDisplayName() );
            frm.setWebServiceTypePolicyDisplayName( webServiceType.getPolicyDisplayName() );
            frm.setWebServiceTypePolicyDisplayNamePlural( webServiceType.getPolicyDisplayNamePlural() );
        } else {
            frm.setWebServiceType( null );
            frm.setWebServiceTypeDisplayName( null );
            frm.setWebServiceTypePolicyDisplayName( null );
            frm.setWebServiceTypePolicyDisplayNamePlural( null );
        }
    }

    /**
     * Save WSDL policy.
     *
     * @param frm      the WsdlPolicyForm
     * @param errors   the ActionErrors
     * @param messages the ActionMessages
     */
    private void save( final WsdlPolicyForm frm, final ActionErrors errors, final ActionMessages messages ) {
        // Any exception in this method, such as an unknown process type name at
        // ProcessType.valueOf, is caught at the end and shown as an error instead of reaching
        // Struts.
        try {
            final NamespaceManager nsm = NamespaceManager.getInstance();

            // A blank or whitespace-only name becomes null before the name lookup and validation.
            final String policyName = StringUtils.trimToNull( frm.getPolicyName() );
            // Checks that the name is not used by another policy and returns the node to edit; may
            // add errors.
            final FSWsdlProjectNode projectNode = getFSWsdlProjectNode( frm, errors, nsm, policyName );

            final String databasePolicy = frm.getDatabasePolicy();
            // Validates the session and persistence input and already writes the two timeouts onto
            // the node when they parse.
            populateSessionCookies( frm, errors, messages, projectNode, databasePolicy );

            try {
                projectNode.setLabels( WebUtils.getLabelList( frm.getLabels() ) );
            } catch( final ValidationException ve ) {
                WebUtils.addError( errors, "labels", ve );
            }

            // The analytics policy reference is written only when analytics is enabled, and this
            // happens before the error check, so a disabled checkbox keeps the old reference.
            if( frm.isGoogleAnalyticsEnabled() ) {
                projectNode.setGAPolicyReferenceName( frm.getGoogleAnalyticPolicy() );
            }

            // Each enabled processing step needs a process name. Example: request processing on
            // with an empty name adds a required error on "requestProcess", and nothing is written
            // below.
            final boolean processRequests = frm.isProcessRequests();
            if( processRequests ) {
                if( StringUtils.isEmpty( frm.getRequestProcess() ) ) {
                    errors.add( "requestProcess", new ActionMessage( "common.error.required" ) );
                }
            }

            final boolean postProcessRequests = frm.isPostProcessRequests();
            if( postProcessRequests ) {
                if( StringUtils.isEmpty( frm.getPostRequestProcess() ) ) {
                    errors.add( "postRequestProcess", new ActionMessage( "common.error.required" ) );
                }
            }

            final boolean processResponses = frm.isProcessResponses();
            if( processResponses ) {
                if( StringUtils.isEmpty( frm.getResponseProcess() ) ) {
                    errors.add( "responseProcess", new ActionMessage( "common.error.required" ) );
                }
            }

            final boolean postProcessResponses = frm.isPostProcessResponses();
            if( postProcessResponses ) {
                if( StringUtils.isEmpty( frm.getPostResponseProcess() ) ) {
                    errors.add( "postResponseProcess", new ActionMessage( "common.error.required" ) );
                }
            }

            // All remaining settings are copied to the node only when every check above has
            // passed; otherwise the node is not persisted.
            if( errors.isEmpty() ) {
                projectNode.setDisplayName( policyName );
                projectNode.setDescription( frm.getDescription() );
                projectNode.setProtectVirtualResource( frm.isProtectVirtualResource() );
                projectNode.setProtectRootResource( frm.isProtectRootResource() );
                projectNode.setSessionCookies( frm.isSessionCookies() );
                projectNode.setSessionCookieName( frm.getSessionCookieName() );
                projectNode.setCookiePath( frm.getCookiePath() );
                projectNode.setCookieDomain( frm.getCookieDomain() );
                projectNode.setSecureCookie( frm.isSecureCookie() );
                projectNode.setHttpOnlyCookie( frm.isHttpOnlyCookie() );
                projectNode.setPersistentSessions( frm.isPersistentSessions() );
                projectNode.setDatabasePolicy( databasePolicy );
                projectNode.setIncludeWSSPolicy( frm.isIncludeWSSPolicy() );

                projectNode.setEnvelopeValidation( frm.isValidateEnvelope() );
                projectNode.setHeaderValidation( frm.isValidateHeaders() );
                projectNode.setAllowAdditionalHeaders( frm.isAllowAdditionalHeaders() );
                projectNode.setBodyValidation( frm.isValidateBody() );
                projectNode.setWsiValidation( frm.isValidateWSI() );

                projectNode.setProcessRequest( processRequests );

                projectNode.setExcluded( frm.isExcluded() );

                projectNode.setGAEnabled( frm.isGoogleAnalyticsEnabled() );

                // The name and type of a processing step are written only while it is on, so
                // turning it off keeps the previous name and type on the node.
                if( processRequests ) {

                    projectNode.setRequestProcessName( frm.getRequestProcess() );
                    projectNode.setRequestProcessType( ProcessType.valueOf( frm.getRequestProcessType() ) );
                }
                projectNode.setPostProcessRequest( postProcessRequests );
                if( postProcessRequests ) {
                    projectNode.setPostRequestProcessName( frm.getPostRequestProcess() );
                    projectNode.setPostRequestProcessType( ProcessType.valueOf( frm.getPostRequestProcessType() ) );
                }

                projectNode.setProcessResponse( processResponses );
                if( processResponses ) {
                    projectNode.setResponseProcessName( frm.getResponseProcess() );
                    projectNode.setResponseProcessType( ProcessType.valueOf( frm.getResponseProcessType() ) );
                }
                projectNode.setPostProcessResponse( postProcessResponses );
                if( postProcessResponses ) {
                    projectNode.setPostResponseProcessName( frm.getPostResponseProcess() );
                    projectNode.setPostResponseProcessType( ProcessType.valueOf( frm.getPostResponseProcessType() ) );
                }
                final String wsrmPolicy = frm.getWsrmPolicy();
                // Reliable messaging is switched on exactly when a non-blank policy name was
                // chosen; the name is stored as given.
                projectNode.setEnableReliableMessaging( !StringUtils.isBlank( wsrmPolicy ) );
                projectNode.setReliableMessagingPolicy( wsrmPolicy );

                // The node is persisted, the success message is queued, and then saveNode is
                // called with false; an exception from saveNode still leaves the success message
                // in place next to the error.
                nsm.persistNode( projectNode );
                messages.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage( "wsdlPolicy.saveSucceeded" ) );
                nsm.saveNode( projectNode, false );
            }
        } catch( final Exception e ) {
            WebUtils.addError( errors, e );
        }
    }

    /**
     * Validates the session fields only when session cookies are on; with them off no timeout is
     * parsed and nothing here is checked.
     */
    private void populateSessionCookies( final WsdlPolicyForm frm, final ActionErrors errors,
                                         final ActionMessages messages,
                                         final FSWsdlProjectNode projectNode,
                                         final String databasePolicy ) {
        if( frm.isSessionCookies() ) {
            if( StringUtils.isEmpty( frm.getSessionCookieName() ) ) {
                errors.add( "sessionCookieName", new ActionMessage( "common.error.required" ) );
            }

            // Tracks which field is being parsed, so a parse failure is reported on the right
            // input. Example: timeout "30" and idle timeout "abc" give the positive-integer error
            // on "sessionIdleTimeout", after the timeout of 30 was already set on the node.
            String field = "sessionTimeout";
            try {
                final int timeout = Integer.parseInt( frm.getSessionTimeout() );
                projectNode.setSessionTimeout( timeout );

                field = "sessionIdleTimeout";
                final int idleTimeout = Integer.parseInt( frm.getSessionIdleTimeout() );
                projectNode.setSessionIdleTimeout( idleTimeout );

                // The idle timeout may not exceed the total timeout. Example: timeout 10 and idle
                // 20 add an invalidTimeout error on "sessionIdleTimeout"; 20 and 20 pass.
                if( timeout < idleTimeout ) {
                    errors.add( field, new ActionMessage( "wsdlPolicy.error.invalidTimeout" ) );
                }
            } catch( final NumberFormatException e ) {
                errors.add( field, new ActionMessage( "common.error.positiveInt" ) );
            } catch( final IllegalArgumentException e ) {
                errors.add( field, new ActionMessage( "common.msg", e.getMessage() ) );
            }

            // Persistent sessions need an existing database policy; a missing name or unknown
            // policy is an error, while a disabled policy or one without archive access only adds
            // a warning and the save goes on.
            if( frm.isPersistentSessions() ) {
                if( StringUtils.isEmpty( databasePolicy ) ) {
                    errors.add( "databasePolicy", new ActionMessage( "common.error.required" ) );
                } else {
                    final DatabasePolicy policy =
                            DatabaseManager.getInstance().getDatabasePolicy( databasePolicy );
                    if( policy == null ) {
                        errors.add( "databasePolicy", new ActionMessage( "common.error.required" ) );
                    } else if( !policy.isEnabled() || !ArchiveAccess.isEnabledFor( policy ) ) {
                        messages.add( ActionMessages.GLOBAL_MESSAGE,
                                new ActionMessage( "wsdlPolicy.error.archivingDisabled" ) );
                    }
                }
            }
        }
    }

    /**
     * Looks up the new name among WSDL project nodes and then web service project nodes; if a node
     * with that name has a different id than the form's, the name counts as in use.
     */
    private FSWsdlProjectNode getFSWsdlProjectNode( final WsdlPolicyForm frm, final ActionErrors errors,
                                                    final NamespaceManager nsm, final String policyName ) {
        FSWsdlProjectNode projectNode;
        projectNode = (FSWsdlProjectNode)
                nsm.findProjectNode( policyName, NodeType.FS_WSDL_PROJECT_NODE );
        if( projectNode == null ) {
            projectNode = (FSWebServiceProjectNode)
                    nsm.findProjectNode( policyName, NodeType.FS_WEB_SERVICE_PROJECT_NODE );
        }

        final Integer wsdlPolicyID = frm.getWsdlPolicyID();
        if( projectNode != null && !projectNode.getId().equals( wsdlPolicyID ) ) {
            errors.add( "policyName", new ActionMessage( "common.error.nameAlreadyInUse" ) );
        }

        // Only with no errors so far is the node reloaded by the form's id through getNodeCopy;
        // otherwise the node found by name, which may be null, is returned.
        if( errors.isEmpty() ) {
            projectNode = (FSWsdlProjectNode) NamespaceManager.getNodeCopy( wsdlPolicyID, false );
            // The default-name rules are applied only when the name actually changes, so an
            // existing name is accepted unchanged.
            if( !( projectNode.getDisplayName().equals( policyName ) ) ) {
                try {
                    ManagedObjectUtil.validateDefaultName( policyName );
                } catch( final ValidationException e ) {
                    WebUtils.addError( errors, "policyName", e );
                }
            }
        }

        return projectNode;
    }

    /**
     * Enables or disables the selected ports, limited to the ports of this policy, so ids posted
     * for ports of other policies are skipped.
     */
    private void enablePorts( final boolean enable, final WsdlPolicyForm frm, final ActionErrors errors ) {
        final String[] selection = frm.getSelected();
        final NamespaceManager nsm = NamespaceManager.getInstance();

        final Set<String> portIds = new HashSet<>();
        try {
            // A failure while reading the policy's ports adds one error and stops before any port
            // is touched.
            for( final PortInfo portInfo : nsm.getWsdlArray( frm.getWsdlPolicyID() ) ) {
                portIds.add( String.valueOf( portInfo.getNodeId() ) );
            }
        } catch( final Exception e ) {
            WebUtils.addError( errors, e );
            return;
        }

        // Ids are compared as strings after a round trip through Integer, so a value like "007"
        // normalises to "7" before the lookup.
        for( final String aSelection : selection ) {
            final Integer portId = new Integer( aSelection );
            if( !portIds.contains( String.valueOf( portId ) ) ) {
                continue;
            }
            togglePort( enable, errors, nsm, portId );
        }
    }

    /**
     * Toggle the enable/disable status of a web service port.
     *
     * @param enable  true enable, false disable
     * @param errors  the Struts action errors
     * @param nsm     the NamespaceManager
     * @param portId  the port id
     */
    public static void togglePort( final boolean enable, final ActionErrors errors, final NamespaceManager nsm,
                                    final Integer portId ) {
        // Enable and disable share this path; only enabling is checked for a missing listener or
        // remote policy.
        final FSVirtualDirectoryNode virtDirNode = (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy( portId, false );

        boolean missingListeningPolicy = false;
        if( enable ) {
            if( StringUtils.isEmpty( virtDirNode.getListenerPolicyName() ) ) {
                missingListeningPolicy = true;
            } else if( virtDirNode.isProxyMode() ) {
                final BoundRemotePolicy[] remoteSpecs = nsm.getRemoteSpecs( virtDirNode.getId() );
                for( final BoundRemotePolicy remoteSpec : remoteSpecs ) {
                    if( StringUtils.isEmpty( remoteSpec.getRemotePolicyName() ) ) {
                        missingListeningPolicy = true;
                        break;
                    }
                }
            }
        }

        // A port that cannot be enabled is explicitly set disabled and reported by display name,
        // rather than left in its previous state.
        if( missingListeningPolicy ) {
            virtDirNode.setEnabled( false );
            errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage( "wsdlPolicy.error.enablePort",
                    virtDirNode.getDisplayName() ) );
        } else {
            virtDirNode.setEnabled( enable );
        }

        // The node is persisted in every case, including after a refused enable; a persistence
        // failure is added to the errors.
        try {
            nsm.persistNode( virtDirNode );
        } catch( final Exception e ) {
            WebUtils.addError( errors, e );
        }
    }

    /**
     * Enables or disables selected operations, limited to operations under this policy's ports;
     * selections outside that set are skipped.
     */
    private void enableOperations( final boolean enable, final WsdlPolicyForm frm, final ActionErrors errors ) {
        final String[] selection = frm.getSelectedOperations();
        final NamespaceManager nsm = NamespaceManager.getInstance();

        final Set<String> operationIds = new HashSet<>();
        try {
            for( final PortInfo portInfo : nsm.getWsdlArray( frm.getWsdlPolicyID() ) ) {
                for( final FSOperationNode node : nsm.getOperations( portInfo.getNodeId() ) ) {
                    operationIds.add( String.valueOf( node.getId() ) );
                }
            }
        } catch( final Exception e ) {
            WebUtils.addError( errors, e );
            return;
        }

        // Each operation is persisted on its own, so one failure adds an error while the remaining
        // selections are still processed.
        for( final String aSelection : selection ) {
            final Integer operationId = new Integer( aSelection );
            if( !operationIds.contains( String.valueOf( operationId ) ) ) {
                continue;
            }
            final FSOperationNode operationNode =
                    (FSOperationNode) NamespaceManager.getNodeCopy( operationId, false );
            operationNode.setEnabled( enable );

            try {
                nsm.persistNode( operationNode );
            } catch( final Exception e ) {
                WebUtils.addError( errors, e );
            }
        }
    }

    /**
     * Export selected service definitions in one file
     * (single wsdl file) or in a zip if several files
     *
     * @param frm the form
     * @param nsm the namespace manager
     * @param request HttpServletRequest
     * @param response HttpServletResponse so we can set mime-types
     * @param errors the errors
     */
    private void export( final WsdlPolicyForm frm, final NamespaceManager nsm,
            final HttpServletRequest request, final HttpServletResponse response,
            final ActionErrors errors ) {
        try {
            // ACL filtering is optional; when it is on, a null selection becomes an empty array so
            // getWsdlInfo always gets an array, and when it is off null is passed.
            String[] acls = null;
            final boolean useAcls = frm.isUseAcls();
            if( useAcls ) {
                acls = frm.getAcls();
                if( acls == null ) {
                    acls = new String[0];
                }
            }

            // The same useAcls flag is passed twice; the server name of the request is also passed
            // along with the ACL selection.
            final WsdlInfo info = nsm.getWsdlInfo( frm.getWsdlPolicyID(), useAcls, useAcls, acls,
                    request.getServerName(), null, false );

            final Map files = info.getFiles();
            final Iterator it = info.getSchemas().values().iterator();

            final List lst = new ArrayList();
            // The map's values are copied to an array, so the export order follows the map's
            // iteration order.
            final WsdlFile[] wsdlFiles = (WsdlFile[]) files.values().toArray( new WsdlFile[0] );
            while( it.hasNext() ) {
                lst.add( it.next() );
            }

            final Schema[] schemas = (Schema[]) lst.toArray( new Schema[0] );

            // Exactly one WSDL and no schemas is sent as a single text/xml file with a forced
            // .wsdl name; any other mix, including no WSDL files, goes into a zip.
            if( wsdlFiles.length == 1 && schemas.length == 0 ) {
                // only 1 file: no need for zip file
                final WsdlFile wsdlFile = wsdlFiles[0];
                final String filename = getFilename( wsdlFile, true );
                WebUtils.saveToFile( wsdlFile.getBytes(), filename, "text/xml", response, errors );
            } else {
                // zip
                final FSWsdlProjectNode projectNode = (FSWsdlProjectNode) nsm.getNodeById( frm.getWsdlPolicyID(), true );
                // The zip is named after the policy's display name, and the header is set before
                // any zip bytes are written.
                WebUtils.setContentDisposition( response, projectNode.getDisplayName() + ".zip" );

                // Entry names must be unique in a zip, and ZipOutputStream throws on a duplicate;
                // the first file to claim a name wins and later ones with the same name are left
                // out.
                final Set filenames = new HashSet();

                // Closing the zip stream at the end of this block also closes the response output
                // stream.
                try( final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() ) ) {
                    for( final WsdlFile wsdlFile : wsdlFiles ) {
                        final String filename = getFilename( wsdlFile, false );
                        if( !filenames.contains( filename ) ) {
                            addZipEntry( zos, filenames,wsdlFile.getBytes(), filename );
                        }
                    }

                    for( final Schema schema : schemas ) {
                        final String filename = getFilename( schema );
                        if( !filenames.contains( filename ) ) {
                            addZipEntry( zos, filenames, schema.getBytes(), filename );
                        }
                    }

                    zos.flush();
                }
            }
        } catch( final Exception e ) {
            WebUtils.addError( errors, e );
            logger.severe( "exception while exporting", e );
        }
    }

    /**
     * Records the name before writing, so the caller's duplicate check also covers an entry whose
     * write failed.
     */
    private void addZipEntry( final ZipOutputStream zos, final Set<String> filenames, final byte[] content,
                              final String filename ) throws IOException {
        filenames.add( filename );

        zos.putNextEntry( new ZipEntry( filename ) );
        zos.write( content );
        zos.closeEntry();
    }

    /**
     * Get the basic filename without path from the wsdl.
     *
     * @param wsdlFile the wsdl file
     * @param endWithWsdl true to add a .wsdl extension (only if not already there)
     * @return the filename
     */
    static String getFilename(final WsdlFile wsdlFile, final boolean endWithWsdl) {
        return getFilename(endWithWsdl, wsdlFile.getFileName(), "?wsdl", ".wsdl");
    }

    private static String getFilename(final boolean forceSuffix, final String path, final String type, final String suffix) {
        String filename = getFilename(path);
        if (forceSuffix || path.indexOf(type) > 0) {
            // Uses the last dot in the whole path, so the dot is looked for anywhere in the
            // relative path, not just after the last slash.
            final int index = filename.lastIndexOf('.');
            if (index < 0) {
                // name with no extension
                filename += suffix;
            } else {
                // add or correct extension
                final String ext = filename.substring(index);
                // The case is ignored in this comparison, so "A.WSDL" keeps its upper-case
                // extension.
                if (!ext.equalsIgnoreCase(suffix)) {
                    // not the right suffix
                    filename = filename.substring(0, index) +  suffix;
                }
            }
        }
        return filename;
    }

    static String getFilename(final Schema schema) {
        return getFilename(false, schema.getName(), "?xsd=", ".xsd");
    }

    /**
     * Turns a URL into a relative path: the URL's path without its leading slash, plus a part
     * derived from the query. A string that is not a valid URL is returned unchanged, with no
     * query part added.
     */
    private static String getFilename(final String file) {
        String ext = null;
        int index = file.indexOf("?wsdl=wsdl");
        if (index < 0) {
            index = file.indexOf("?xsd=xsd");
        }

        if (index > 0) {
            final int eqIndex = file.indexOf("=", index);
            ext = "/" + file.substring(eqIndex + 1);
        } else {
            // ?wsdl
            index = file.indexOf("?wsdl");
            if (index > 0) {
                int slashIndex = file.lastIndexOf("/");
                // With no slash before the query, everything before the query is used as the added
                // part.
                if (slashIndex < 0 || slashIndex >= index) {
                    // no / before the index
                    ext = "/" + file.substring(0, index);
                } else {
                    ext = file.substring(slashIndex, index);
                }
            }
        }

        String path = file;
        try {
            final URL url = new URL(path);
            // URL.getPath() leaves out the scheme, host and query, so only the path is kept here.
            path = url.getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (ext != null) {
                path += ext;
            }
        } catch (final MalformedURLException e) {
            // just keep going
        }
        return path;
    }


    /**
     * Returns null when neither the request attribute nor the form holds an id.
     */
    private static final Integer getWsdlPolicyId(final HttpServletRequest request, final WsdlPolicyForm form) {
        Integer wsdlPolicyID = form.getWsdlPolicyID();

        // A "wsdlPolicyID" request attribute, if present, takes precedence over
        // the form's property and is copied into the form.
        Integer reqParam =  (Integer) request.getAttribute("wsdlPolicyID");
        if (null != reqParam) {
            wsdlPolicyID = reqParam;
            form.setWsdlPolicyID(wsdlPolicyID);
        }
        return wsdlPolicyID;
    }
}
