/*
 * Serves the Struts pages that create and edit STS policies, choosing one branch per request from
 * the action mapping's parameter. Loading goes through populateForm: a new policy starts from a
 * template made by WebServiceManager, and an existing one is read from its STS project node plus
 * the StsXmlPolicy found through ManagedObjectRegistry, then populateFormSts copies it into the
 * form. Saving goes the other way: populateStsPolicy validates the form into an StsXmlPolicy,
 * which WebServiceManager adds or modifies. Every helper adds to the same request-scoped
 * ActionErrors, and callers check errors.isEmpty() to decide whether to persist, stream or
 * forward. populateLists rebuilds the dropdown data each time the input page is shown again.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSStsProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.webservice.AbstractWebServicePolicy;
import com.ralreza.server.process.webservice.WebServiceManager;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.process.webservice.sts.StsXmlPolicy;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.saml.metadata.SpMetadataParser;
import com.ralreza.server.security.saml.metadata.SamlMetadataConfig;
import com.ralreza.server.security.saml.metadata.SamlMetadataSupport;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.ArchiveAccess;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.StsPolicyForm;
import com.ralreza.web.uiobjects.UiEncryptionPolicy;
import com.ralreza.web.uiobjects.UiFSStsProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiSignaturePolicy;
import com.ralreza.web.uiobjects.UiVerificationPolicy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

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
import org.w3c.dom.Element;

/**
 * Struts action to edit STS policy information
 *
 **/
public class StsPolicyAction extends Action
{
    /**
     * {@inheritDoc}
     */
    public ActionForward execute( ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
        // The errors and messages collections are fetched from the request rather than created
        // locally, so every helper below adds to the same collections that the forwarded page
        // displays.
        StsPolicyForm stsPolicyForm = ( StsPolicyForm )form;
        ActionErrors errors = WebUtils.getOrCreateErrors( request );
        ActionMessages messages = WebUtils.getOrCreateMessages( request );
        // The mapping parameter picks the branch below; any value not listed, null included, falls
        // to the final else, which loads an existing policy by its stsPolicyID.
        String action = mapping.getParameter();

        // create new policy
        if ( "new".equals( action ) )
        {
            // When keepEdits is set, the values the user already typed stay in the form and only
            // the dropdown lists are rebuilt.
            if ( !stsPolicyForm.isKeepEdits() )
            {
                stsPolicyForm.setNew( true );
                populateForm( stsPolicyForm );
            }
            // populateLists has to run before the check below, because it is what fills the
            // signature policy list that the check reads.
            populateLists( request, response, stsPolicyForm );

            // validate signature policies
            List signaturePolicies = stsPolicyForm.getUiSignaturePolicyList();
            // populateStsPolicy makes a signature policy mandatory, so with none defined the form
            // could never be saved; the user gets a message page that links back to the policy
            // list instead.
            if ( signaturePolicies.isEmpty() )
            {
                return WebUtils.message( request, "stsPolicyList.title", "showStsPolicyList.do", null,
                                         "newStsPolicy.message.noSignaturePolicies", null, mapping );
            }
        }
        else if ( "save".equals( action ) )
        {
            // This branch updates only the project node's own properties (name, labels, cookies,
            // sessions, encoding, GA policy); the dropdowns are rebuilt only if it records errors.
            save( stsPolicyForm, errors, messages );
        }
        else if ( "saveSts".equals( action ) )
        {
            // false selects modify: the policy is looked up by the form's reference id instead of
            // being created.
            saveStsPolicy( request, false, stsPolicyForm, errors, messages );
            populateLists( request, response, stsPolicyForm );
        }
        else if ( "generate".equals( action ) )
        {
            // On success the response body already holds the metadata file, so returning null
            // stops Struts from forwarding; on error the code falls through and forwards with the
            // lists rebuilt.
            generateIdpMetadata( request, response, stsPolicyForm, errors );
            if ( errors.isEmpty() )
                return null;
        }
        else if ( "upload".equals( action ) )
        {
            // Uploading only fills form fields from the SP metadata; nothing is persisted until
            // the user saves.
            uploadSpMetadata( stsPolicyForm, errors, messages );
            populateLists( request, response, stsPolicyForm );
        }
        else if ( "create".equals( action ) )
        {
            // The form is marked new before saving; saveStsPolicy clears the flag only after a
            // successful add, so a failed create stays new and populateListsSts skips the
            // version-dependent request type list.
            stsPolicyForm.setNew( true );
            saveStsPolicy( request, true, stsPolicyForm, errors, messages );
            populateLists( request, response, stsPolicyForm );
        }
        else if ( "newPort".equals( action ) )
        {
            // create returns null on failure, but errors is then non-empty, so node.getId() is
            // only reached for a node that was actually created.
            Node node = create( stsPolicyForm, errors );
            if ( errors.isEmpty() )
            {
                // The new port's node id travels to the forwarded page as the portNodeID request
                // attribute.
                request.setAttribute( "portNodeID", node.getId() );
                return WebUtils.findForward( request, mapping, errors );
            }
        }
        else if ( "enablePorts".equals( action ) )
        {
            // The port state is saved node by node, and populateForm then reloads the whole form
            // from storage so the port list shows the new enabled flags.
            enablePorts( true, stsPolicyForm, errors );
            populateForm( stsPolicyForm );
        }
        else if ( "disablePorts".equals( action ) )
        {
            enablePorts( false, stsPolicyForm, errors );
            populateForm( stsPolicyForm );
        }
        else if ( "deletePorts".equals( action ) )
        {
            // After the selected virtual directory nodes are removed, populateForm rebuilds the
            // port list from storage without them.
            deletePorts( stsPolicyForm, errors );
            populateForm( stsPolicyForm );
        }
        else
        {
            // This branch opens an existing policy; the form must already carry its stsPolicyID.
            if ( !stsPolicyForm.isKeepEdits() )
            {
                stsPolicyForm.setNew( false );
                populateForm( stsPolicyForm );
            }
            populateLists( request, response, stsPolicyForm );
        }

        // Any branch that recorded errors sends the user back to the input page, which needs the
        // dropdowns, so they are rebuilt here even if the branch already did so.
        if ( !errors.isEmpty() )
        {
            populateLists( request, response, stsPolicyForm );
        }

        return WebUtils.findForward( request, mapping, errors );
    }

    private void uploadSpMetadata( StsPolicyForm stsPolicyForm, ActionErrors errors, ActionMessages messages )
    {
        // An absent upload and a zero-byte one are handled the same: both get a required error on
        // the metadataFile field.
        FormFile formFile = stsPolicyForm.getMetadataFile();

        if ( formFile == null || formFile.getFileSize() <= 0 )
        {
            errors.add( "metadataFile", new ActionMessage( "common.error.required" ) );
            return;
        }
        // Validation and parsing run inside one try block, so an exception from validation, from
        // XML parsing or from policy creation is reported as a single samlMetadata error carrying
        // the exception's message.
        byte[] bytes = AbstractTaskAction.readDocument( formFile, errors );
        try
        {
            SamlMetadataSupport.validate( bytes );
            final Element rootElement = XmlUtils.parseXml( bytes ).getDocumentElement();
            List<String> warnings = new ArrayList<String>();
            List<String> infos = new ArrayList<String>();
            // The parser receives the form's current SAML 2.0 issuer and fills the two lists as
            // side outputs; the config it returns is applied to the form only after the lists are
            // handled.
            SamlMetadataConfig config =
                SpMetadataParser.parseSpMetadata( rootElement,
                              warnings, stsPolicyForm.getSaml20Issuer(), infos );

            // handle warnings
            if ( !warnings.isEmpty() )
            {
                // Each warning becomes an error, not a message, so a warning alone is enough to
                // suppress the success message below and send the user back to the form.
                for ( String warning : warnings )
                {
                    errors.add( ActionErrors.GLOBAL_MESSAGE,
                                new ActionMessage( "common.msg", warning ) );
                }
            }

            // handle infos
            if ( !infos.isEmpty() )
            {
                // Info lines go to messages, so they are shown without blocking the success
                // message.
                for ( String info : infos )
                {
                    messages.add( ActionErrors.GLOBAL_MESSAGE,
                                  new ActionMessage( "common.msg", info ) );
                }
            }

            // populate policies based on metadata values
            populateMetadata( stsPolicyForm, config, errors );

        }
        catch ( Exception e )
        {
            errors.add( ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage( "taskIdentity.error.samlMetadata", e.getMessage() ) );
        }

        // if there were no errors, display a success message so the user knows what is going on
        if ( errors.isEmpty() )
        {
            // This is checked against the whole request's errors, so warnings, a failed metadata
            // step or errors recorded while reading the file all suppress it.
            messages.add( ActionErrors.GLOBAL_MESSAGE,
                          new ActionMessage( "saml.metadata.upload.success" ) );
        }
    }


    /**
     * Copies values from parsed SP metadata into the form. Most fields are changed only when the
     * metadata supplies a non-empty value, so anything the metadata omits keeps its current form
     * value; the issuer is the exception and is always overwritten.
     */
    private void populateMetadata( StsPolicyForm stsPolicyForm,
                                   SamlMetadataConfig config, ActionErrors errors )
    {
        String format = config.getNameIdFormat();
        if ( !StringUtils.isEmpty( format ) )
        {
            stsPolicyForm.setSaml20Format( format );
        }
        String appliesTo = config.getAppliesTo();
        if ( !StringUtils.isEmpty( appliesTo ) )
        {
            // A metadata applies-to value also turns the applies-to option on; nothing here turns
            // it off.
            stsPolicyForm.setEnableAppliesTo( true );
            stsPolicyForm.setAppliesToUri( appliesTo );
        }
        List attributes = config.getAttributeNames();
        // Both a null list and an empty list leave the form's attribute settings untouched.
        if ( attributes != null && attributes.size() > 0 )
        {
            stsPolicyForm.setSaml20Attribute( true );
            // Whenever the metadata lists attributes, the SAML 2.0 attribute value type is fixed
            // at 5 here.
            stsPolicyForm.setSaml20AttributeValueType( 5 );
            // The names are joined with commas, for example ["mail","uid"] becomes "mail,uid",
            // which getMetadataConfig later splits again on commas and whitespace.
            stsPolicyForm.setSaml20AttributeName( StringUtils.join( attributes, "," ) );
        }
        if ( !StringUtils.isEmpty( config.getVerifyRequests() ) )
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // non-empty text, such as "yes", turns verification off.
            stsPolicyForm.setVerify( Boolean.parseBoolean( config.getVerifyRequests() ) );
        }

        try
        {
            SecurityPolicyManager mgr = SecurityPolicyManager.getInstance();

            // signature policy
            String spMetadataSignaturePolicyName = config.getSignaturePolicy();
            // without a named signature policy, create one from the signing key
            String ksURI = config.getSigningKeyStoreUri();
            // A signature policy named in the metadata wins; a new policy is built from the
            // signing keystore URI only when no name is given.
            if ( !StringUtils.isEmpty( ksURI ) && StringUtils.isEmpty( spMetadataSignaturePolicyName ) )
            {
                spMetadataSignaturePolicyName = mgr.createSignaturePolicyFromKey( ksURI, "SAML_METADATA_SIG_POLICY" );
            }
            if ( !StringUtils.isEmpty( spMetadataSignaturePolicyName ) )
            {
                stsPolicyForm.setSignaturePolicy( spMetadataSignaturePolicyName );
            }

            // encryption policy
            String encryptionPolicyName = config.getEncryptionPolicy();
            String encryptionCert = config.getEncryptionCertificate();
            // The encryption policy follows the same rule: a named policy wins, and only without
            // one is the certificate text used to build a policy.
            if ( StringUtils.isEmpty( encryptionPolicyName ) && !StringUtils.isEmpty( encryptionCert ) )
            {
                String ksAlias = config.getEncryptionKeyStoreAlias();
                // Without a keystore alias from the metadata, the parsed certificate is first
                // added as trusted, and the alias that call returns is used to create the policy.
                if ( StringUtils.isEmpty( ksAlias ) )
                {
                    ksAlias = PKIKeyStoreUtils.addCertificateAsTrusted( CertificateUtils.parseCertificateString( encryptionCert ),
                                                                  "SAML_METADATA_X509_CERT" );
                }
                encryptionPolicyName = mgr.createEncryptionPolicyFromCertificate( ksAlias, "SAML_METADATA_ENC_POLICY" );
            }
            if ( !StringUtils.isEmpty( encryptionPolicyName ) )
            {
                // Finding an encryption policy also switches encryption on; this code never
                // switches it off.
                stsPolicyForm.setEncrypt( true );
                stsPolicyForm.setEncryptionPolicy( encryptionPolicyName );
            }

            // issuer
            stsPolicyForm.setSaml20Issuer( config.getIssuer() );
        }
        catch ( Exception e )
        {
            // An exception here skips the remaining steps (for example the issuer after a failed
            // encryption policy), while form fields set before it keep their new values.
            WebUtils.addError( errors, e );
        }
    }

    /**
     * Builds IdP metadata for a stored policy and streams it as a download. The stored policy is
     * looked up by reference id and overlaid with the form's values through populateStsPolicy, so
     * any form validation error blocks generation; the overlaid policy is not passed to add or
     * modify here.
     */
    private void generateIdpMetadata( HttpServletRequest request, HttpServletResponse response, StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        final String referenceId = stsPolicyForm.getReferenceId();

        StsXmlPolicy stsXmlPolicy = WebServiceManager.getInstance().getStsXmlPolicy( referenceId );
        populateStsPolicy( stsXmlPolicy, stsPolicyForm, errors );

        // currently we only support generation of IdP metadata for SAMLv2.0
        boolean supportsSaml20 =
            contains( stsPolicyForm.getSelectedTokenTypes(), StsPolicy.TokenType.SAML20.name() );
        if ( !supportsSaml20 )
        {
            errors.add( ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage( "stsPolicy.error.metadata.version" ) );
        }

        if ( errors.isEmpty() )
        {
            try
            {
                // set the port information for generating the metadata
                setPortInfo( stsPolicyForm, stsPolicyForm.getStsPolicyID() );
                SamlMetadataConfig idpMetadataConfig = getMetadataConfig( stsPolicyForm, request );
                byte[] rawDoc = SamlMetadataSupport.generate( idpMetadataConfig );
                String filename = "IdpMetadata.xml";
                // The content disposition and type headers are set before the bytes are streamed,
                // so the browser receives the document as an XML file named IdpMetadata.xml.
                WebUtils.setContentDisposition( response, filename, "text/xml; charset=\"utf-8\"" );
                WebUtils.streamToBrowser( rawDoc, response, errors, "text/xml" );
            }
            catch ( Exception e )
            {
                WebUtils.addError( errors, e );
            }
        }
    }

    /**
     * Turns form values into an IdP metadata configuration. Signing is always on and uses the
     * form's signature policy, while the encryption policy is copied only when encryption is
     * enabled.
     */
    private SamlMetadataConfig getMetadataConfig( StsPolicyForm stsPolicyForm, HttpServletRequest request )
        throws PolicyNotFoundException
    {
        SamlMetadataConfig stsIdpMetadataConfig =
            new SamlMetadataConfig();
        stsIdpMetadataConfig.setSignMetadata( true );
        stsIdpMetadataConfig.setSignaturePolicy( stsPolicyForm.getSignaturePolicy() );
        stsIdpMetadataConfig.setEncrypt( stsPolicyForm.isEncrypt() );
        if ( stsIdpMetadataConfig.isEncrypt() )
            stsIdpMetadataConfig.setEncryptionPolicy( stsPolicyForm.getEncryptionPolicy() );
        stsIdpMetadataConfig.setNameIdFormat( stsPolicyForm.getSaml20Format() );

        final List list = stsPolicyForm.getList();
        if ( list != null )
        {
            // Only the first port is used: its node is fetched as a virtual directory, and the URL
            // is built with the host name the current request came in on.
            final StsPolicyForm.Port port = ( StsPolicyForm.Port )list.get( 0 );
            if ( port != null )
            {
                String virtualURL = NamespaceManager.getVirtualDirectoryUrl(
                    ( FSVirtualDirectoryNode )NamespaceManager.getInstance().getNodeById(
                        port.getId() ), request.getServerName() );
                // resolve variables
                stsIdpMetadataConfig.setEndpointUrl( GlobalVariables.resolveVariables( virtualURL ) );
            }

            // This attribute block sits inside the list check, so with no port list attributes are
            // left out of the metadata even when the form enables them.
            stsIdpMetadataConfig.setIncludeAttributes( stsPolicyForm.isSaml20Attribute() );
            if ( stsIdpMetadataConfig.isIncludeAttributes() )
            {
                final String names = stsPolicyForm.getSaml20AttributeName();
                if ( names != null )
                {
                    List nameList = new ArrayList();
                    // The delimiters are whitespace and commas, and empty tokens are dropped, so
                    // "mail, uid,,cn" becomes ["mail","uid","cn"].
                    StringTokenizer tokenizer = new StringTokenizer( names, " \t\n\r\f," );
                    while ( tokenizer.hasMoreTokens() )
                        nameList.add( tokenizer.nextToken() );
                    stsIdpMetadataConfig.setAttributeNames( nameList );
                }
                stsIdpMetadataConfig.setAttributeValue( stsPolicyForm.getSaml20AttributeValue() );
            }
        }
        // The flag is written as the text "true" or "false", the same form the upload path reads
        // back with Boolean.parseBoolean.
        stsIdpMetadataConfig.setVerifyRequests( Boolean.toString( stsPolicyForm.isVerify() ) );
        stsIdpMetadataConfig.setIssuer( stsPolicyForm.getSaml20Issuer() );
        return stsIdpMetadataConfig;
    }


    /**
     * Validates the form into an StsXmlPolicy and adds it (create true) or modifies it. Any
     * validation error returns before the manager is called. After a successful save it finds the
     * project node that references the policy, puts that node's id and its first port's id into
     * the request, and marks the form as no longer new.
     */
    private void saveStsPolicy( HttpServletRequest request, boolean create,
                                StsPolicyForm stsPolicyForm,
                                ActionErrors errors,
                                ActionMessages messages ) throws Exception
    {
        WebServiceManager wsm = WebServiceManager.getInstance();
        StsXmlPolicy stsXmlPolicy =
            createStsPolicy( create, stsPolicyForm, errors );

        if ( !errors.isEmpty() )
        {
            return;
        }

        try
        {
            if ( create )
            {
                // A ManagerException from add or modify is caught below, so the success message is
                // added only after the manager call returns.
                wsm.addStsXmlPolicy( stsXmlPolicy );
            }
            else
            {
                wsm.modifyStsXmlPolicy( stsXmlPolicy );
            }
            messages.add( ActionErrors.GLOBAL_MESSAGE,
                          new ActionMessage( "stsPolicy.saveSucceeded" ) );
        }
        catch ( ManagerException e )
        {
            WebUtils.addError( errors, e );
            return;
        }

        stsXmlPolicy = stsXmlPolicy;
        NamespaceManager nm = NamespaceManager.getInstance();
        // The project node is found through a descriptor built from the saved policy, which gives
        // back the node id the form and request need.
        Integer projectNodeID = nm.findNodeIdByPolicy( ManagedObjectDescriptor.create( stsXmlPolicy ) );
        PortInfo[] ports = nm.getWsdlArray( projectNodeID );
        request.setAttribute( "stsPolicyID", projectNodeID );
        // The first WSDL port's node id is passed to the page as portNodeID.
        request.setAttribute( "portNodeID", ports[0].getNodeId() );
        stsPolicyForm.setStsPolicyID( projectNodeID );
        stsPolicyForm.setNew( false );
    }

    // enable or disable selected ports
    private void enablePorts( boolean enable, StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        // Each selected port is handled on its own: its id is parsed, the node is loaded, the new
        // state is set and the node is saved, so one failure is recorded and the loop goes on with
        // the rest.
        String[] selected = stsPolicyForm.getSelected();
        for ( String idStr : selected )
        {
            Integer id = new Integer( idStr );
            FSVirtualDirectoryNode port = ( FSVirtualDirectoryNode )NamespaceManager.getInstance().getNodeById( id, false );
            // When OAuthPolicyAction.isPortInvalid rejects the change, the port is forced to
            // disabled and an error naming the port is recorded, whatever state was asked for.
            if ( OAuthPolicyAction.isPortInvalid( enable, port ) )
            {
                port.setEnabled( false );
                errors.add( ActionErrors.GLOBAL_MESSAGE,
                            new ActionMessage( "stsPolicy.error.enablePort", port.getDisplayName() ) );
            }
            else
                port.setEnabled( enable );
            try
            {
                NamespaceManager.getInstance().saveNode( port, false );
            }
            catch ( Exception e )
            {
                WebUtils.addError( errors, e );
            }
        }
    }

    /**
     * Saves the STS project node's own settings. The trimmed name must not belong to a different
     * STS project node, a changed name must pass default-name validation, and session and label
     * input is checked. The node is saved only if no error was recorded, and a rename is then also
     * applied to the matching STS XML policy.
     */
    private void save( StsPolicyForm stsPolicyForm,
                       ActionErrors errors, ActionMessages messages )
    {
        try
        {
            NamespaceManager nm = NamespaceManager.getInstance();

            // make sure there is no duplicate name
            String newName = StringUtils.trimToNull( stsPolicyForm.getDisplayName() );
            String labelsString = stsPolicyForm.getLabels();
            FSStsProjectNode foundNode =
                ( FSStsProjectNode )nm.findProjectNode( newName, NodeType.FS_STS_PROJECT_NODE );

            Integer projectNodeID = stsPolicyForm.getStsPolicyID();
            FSStsProjectNode stsNode = foundNode;
            boolean nameChanged = false;

            // Finding the form's own node under the name is fine; for example, renaming node 12 to
            // a name held by node 15 gives a nameAlreadyInUse error.
            if ( foundNode != null && !foundNode.getId().equals( projectNodeID ) )
            {
                errors.add( "displayName", new ActionMessage( "common.error.nameAlreadyInUse" ) );
            }

            if ( errors.isEmpty() )
            {
                // check if name changed
                FSStsProjectNode previousNode = ( FSStsProjectNode )NamespaceManager.getInstance().getNodeById( projectNodeID, false );
                if ( previousNode != null )
                {
                    // nameChanged compares the stored display name with the trimmed new one, so
                    // adding or removing surrounding spaces does not count as a rename.
                    nameChanged = !previousNode.getDisplayName().equals( newName );

                    if ( nameChanged )
                    {
                        // if name changed, make sure it is valid
                        try
                        {
                            ManagedObjectUtil.validateDefaultName( newName );
                        }
                        catch ( ValidationException e )
                        {
                            WebUtils.addError( errors, "displayName", e );
                        }
                    }
                }
                // From here stsNode is the node with the form's id; after a duplicate-name error
                // it stays the found node, but errors is then non-empty, so nothing is saved.
                stsNode = previousNode;
            }

            if ( stsNode == null )
            {
                errors.add( ActionErrors.GLOBAL_MESSAGE,
                            new ActionMessage( "stsPolicy.error.noProjectFound", newName ) );
                return;
            }
            else
            {
                // Session cookie input is checked only when session cookies are on; otherwise the
                // cookie, timeout and database fields are taken as they are.
                if ( stsPolicyForm.isSessionCookies() )
                {
                    if ( StringUtils.isEmpty( stsPolicyForm.getSessionCookieName() ) )
                    {
                        errors.add( "sessionCookieName", new ActionMessage( "common.error.required" ) );
                    }

                    // timeoutField records which field is being parsed, so a failure is reported
                    // against it; for example, timeout "30" with idle timeout "abc" puts the
                    // positiveInt error on sessionIdleTimeout.
                    String timeoutField = "sessionTimeout";

                    try
                    {
                        String stringValue = stsPolicyForm.getSessionTimeout();
                        int timeoutValue = Integer.parseInt( stringValue );
                        // The parsed values are set on the node right away, but the node is only
                        // saved later if no error at all was recorded.
                        stsNode.setSessionTimeout( timeoutValue );

                        timeoutField = "sessionIdleTimeout";

                        stringValue = stsPolicyForm.getSessionIdleTimeout();
                        int idleTimeoutValue = Integer.parseInt( stringValue );
                        stsNode.setSessionIdleTimeout( idleTimeoutValue );

                        // The idle timeout may not exceed the session timeout: 30 and 45 fails, 30
                        // and 30 passes, and the error lands on sessionIdleTimeout because
                        // timeoutField has already moved on.
                        if ( timeoutValue < idleTimeoutValue )
                        {
                            errors.add( timeoutField, new ActionMessage( "stsPolicy.error.invalidTimeout" ) );
                        }
                    }
                    catch ( NumberFormatException e )
                    {
                        errors.add( timeoutField,
                                    new ActionMessage( "common.error.positiveInt" ) );
                    }
                    catch ( IllegalArgumentException e )
                    {
                        String msg = e.getMessage();
                        errors.add( timeoutField, new ActionMessage( "common.msg", msg ) );
                    }

                    // The persistent-session check sits inside the session-cookie branch, so it
                    // runs only when session cookies are on as well.
                    if ( stsPolicyForm.isPersistentSessions() )
                    {
                        // validate database policy
                        String dbPolicy = stsPolicyForm.getDatabasePolicy();
                        if ( StringUtils.isEmpty( dbPolicy ) )
                        {
                            errors.add( "databasePolicy", new ActionMessage( "common.error.required" ) );
                        }
                        else
                        {
                            DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy( dbPolicy );
                            if ( policy == null )
                            {
                                errors.add( "databasePolicy", new ActionMessage( "common.error.required" ) );
                            }
                            else
                            {
                                // A disabled database policy, or one without archive access,
                                // produces only a message and does not block the save.
                                if ( !policy.isEnabled() || !ArchiveAccess.isEnabledFor( policy ) )
                                {
                                    messages.add( ActionErrors.GLOBAL_MESSAGE,
                                                  new ActionMessage( "stsPolicy.error.archivingDisabled" ) );
                                }
                            }
                        }
                    }
                }

                // set the labels
                try
                {
                    stsNode.setLabels( WebUtils.getLabelList( labelsString ) );
                }
                catch ( ValidationException e )
                {
                    WebUtils.addError( errors, "labels", e );
                }
            }

            WebServiceManager wsm = WebServiceManager.getInstance();

            if ( nameChanged )
            {
                // A rename also renames the node's web service policy reference, so the new name
                // must not already belong to an STS XML policy either.
                if ( wsm.getStsXmlPolicy( newName ) != null )
                {
                    errors.add( "displayName", new ActionMessage( "common.error.nameAlreadyInUse" ) );
                }
            }

            // The old policy name is captured before any rename so that the existing STS XML
            // policy can still be found by it afterwards.
            String oldName = stsNode.getWebServicePolicy();
            if ( errors.isEmpty() )
            {
                // set new name
                stsNode.setDisplayName( newName );

                if ( nameChanged )
                {
                    // change STS policy name
                    stsNode.setWebServicePolicy( newName );
                }

                // set other data
                stsNode.setDescription( stsPolicyForm.getDescription() );

                stsNode.setSessionCookies( stsPolicyForm.isSessionCookies() );
                stsNode.setSessionCookieName( stsPolicyForm.getSessionCookieName() );
                stsNode.setCookiePath( stsPolicyForm.getCookiePath() );
                stsNode.setCookieDomain( stsPolicyForm.getCookieDomain() );

                stsNode.setPersistentSessions( stsPolicyForm.isPersistentSessions() );
                stsNode.setDatabasePolicy( stsPolicyForm.getDatabasePolicy() );

                stsNode.setDefaultCharacterEncoding( stsPolicyForm.getDefaultEncoding() );

                String googleAnalyticsPolicy = stsPolicyForm.getGoogleAnalyticPolicy();
                stsNode.setGAPolicyReferenceName( googleAnalyticsPolicy );
                // The GA flag is derived from the selection: it is on exactly when a GA policy
                // name is chosen.
                stsNode.setGAEnabled( !StringUtils.isEmpty( googleAnalyticsPolicy ) );

                //save the stsNode
                nm.saveNode( stsNode, false );

                messages.add( ActionErrors.GLOBAL_MESSAGE,
                              new ActionMessage( "stsPolicy.saveSucceeded" ) );

                nm.saveNode( stsNode, false );

                if ( nameChanged )
                {
                    // update STS policy name
                    StsXmlPolicy stsPolicy = wsm.getStsXmlPolicy( oldName );
                    if ( stsPolicy != null )
                    {
                        // change display name
                        stsPolicy.setDisplayName( newName );
                        wsm.modifyStsXmlPolicy( stsPolicy );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // Any exception that no inner handler caught, including one from saveNode or
            // modifyStsXmlPolicy, becomes an error here rather than leaving the action.
            WebUtils.addError( errors, e );
        }
    }


    /**
     * Removes each selected port's virtual directory node. Parsing and removal share one try
     * block, so a non-numeric id or a failed removal is recorded for that entry and the loop goes
     * on with the rest.
     */
    private void deletePorts( StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        NamespaceManager nm = NamespaceManager.getInstance();
        for ( int i = 0, selectedLength = stsPolicyForm.getSelected().length; i < selectedLength; i++ )
        {
            String projectNodeIDStr = stsPolicyForm.getSelected()[i];
            try
            {
                Integer projectNodeID = new Integer( projectNodeIDStr );
                nm.removeNode( projectNodeID, NodeType.FS_VIRTUAL_DIRECTORY_NODE );
            }
            catch ( Exception e )
            {
                WebUtils.addError( errors, e );
            }
        }
    }


    /**
     * Loads the project node for the form's stsPolicyID and adds a default virtual directory to
     * it; returns null after recording the error when that fails.
     */
    private Node create( StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        Integer projectNodeID = stsPolicyForm.getStsPolicyID();
        FSProjectNode projectNode = ( FSProjectNode )NamespaceManager.getInstance().getNodeById( projectNodeID, true );
        FSVirtualDirectoryNode node = null;
        try
        {
            node = WebServiceManager.createDefaultVirtualDirectory( projectNode );
        }
        catch ( Exception e )
        {
            WebUtils.addError( errors, e );
        }
        return node;
    }

    /**
     * Builds the policy object that saveStsPolicy persists: a new StsXmlPolicy named after the
     * form's display name when newPolicy is true, otherwise the stored policy fetched by reference
     * id. Labels and the remaining fields are then applied, and the object is returned even when
     * errors were recorded, since the caller checks errors.
     */
    private StsXmlPolicy createStsPolicy( boolean newPolicy,
                                          StsPolicyForm stsPolicyForm,
                                          ActionErrors errors )
    {
        StsXmlPolicy stsPolicy;
        if ( newPolicy )
        {
            stsPolicy = new StsXmlPolicy();

            try
            {
                String name = stsPolicyForm.getDisplayName();
                // An empty name is thrown as an IllegalArgumentException carrying the localized
                // required text, so the RuntimeException handler shows it on the displayName
                // field.
                if ( StringUtils.isEmpty( name ) )
                    throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.required" ) );
                stsPolicy.setReferenceName( name );
            }
            catch ( ValidationException e )
            {
                WebUtils.addError( errors, "displayName", e );
            }
            catch ( RuntimeException e )
            {
                WebUtils.addError( errors, "displayName", e );
            }
        }
        else
        {
            stsPolicy = WebServiceManager.getInstance().getStsXmlPolicy(
                stsPolicyForm.getReferenceId() );
        }

        String labelsString = stsPolicyForm.getLabels();
        try
        {
            // save labels
            stsPolicy.setLabels( WebUtils.getLabelList( labelsString ) );
        }
        catch ( ValidationException e )
        {
            WebUtils.addError( errors, "labels", e );
        }

        populateStsPolicy( stsPolicy, stsPolicyForm, errors );

        return stsPolicy;
    }

    /**
     * Copies and validates every form field into the policy. Each field has its own try block, so
     * all problems are reported together instead of stopping at the first; a required value that
     * is missing is signalled by throwing an IllegalArgumentException that carries the localized
     * required message.
     */
    private void populateStsPolicy( StsXmlPolicy stsPolicy,
                                    StsPolicyForm stsPolicyForm,
                                    ActionErrors errors )
    {

        // handle display name
        try
        {
            String name = stsPolicyForm.getDisplayName();
            if ( StringUtils.isEmpty( name ) )
                throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.required" ) );
            stsPolicy.setDisplayName( name );
        }
        catch ( ValidationException e )
        {
            WebUtils.addError( errors, "displayName", e );
        }
        catch ( RuntimeException e )
        {
            WebUtils.addError( errors, "displayName", e );
        }

        // handle description (no special validation needed)
        try
        {
            stsPolicy.setDescription( stsPolicyForm.getDescription() );
        }
        catch ( RuntimeException e )
        {
            WebUtils.addError( errors, "description", e );
        }

        // handle wstrust version
        StsPolicy.WsTrustVersion version =
            StsPolicy.WsTrustVersion.valueOf( stsPolicyForm.getVersion() );
        // The same version object is passed to setRequestType, where it limits which request types
        // are allowed.
        stsPolicy.setWsTrustVersion( version );

        // handle token types
        setTokenTypes( stsPolicy, stsPolicyForm, errors );

        // handle request type
        setRequestType( stsPolicy, stsPolicyForm, errors, version );

        // handle applies to uri
        setAppliesTo( stsPolicy, stsPolicyForm, errors );

        // handle lifetime
        setLifeTime( stsPolicy, stsPolicyForm, errors );

        // handle signature policy
        try
        {
            String signaturePolicy = stsPolicyForm.getSignaturePolicy();
            if ( StringUtils.isEmpty( signaturePolicy ) )
                throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.required" ) );
            stsPolicy.setSignaturePolicy( signaturePolicy );
        }
        catch ( RuntimeException e )
        {
            WebUtils.addError( errors, "signaturePolicy", e );
        }

        stsPolicy.setSignKeyInfo( stsPolicyForm.isSignKeyInfo() );

        // handle verification policy
        stsPolicy.setVerify( stsPolicyForm.isVerify() );
        // The verification policy is required only when verify is on; with verify off, whatever
        // verification policy the object already held is left in place.
        if ( stsPolicy.isVerify() )
        {
            try
            {
                String verificationPolicy = stsPolicyForm.getVerificationPolicy();
                if ( StringUtils.isEmpty( verificationPolicy ) )
                    throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.required" ) );
                stsPolicy.setVerificationPolicy( verificationPolicy );
            }
            catch ( RuntimeException e )
            {
                WebUtils.addError( errors, "verificationPolicy", e );
            }
        }

        // handle encryption policy
        stsPolicy.setEncrypt( stsPolicyForm.isEncrypt() );
        // Encryption follows the same pattern: the encryption policy is checked only when
        // encryption is on, and otherwise the stored value stays unchanged.
        if ( stsPolicy.isEncrypt() )
        {
            try
            {
                String encryptionPolicy = stsPolicyForm.getEncryptionPolicy();
                if ( StringUtils.isEmpty( encryptionPolicy ) )
                    throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.required" ) );
                stsPolicy.setEncryptionPolicy( encryptionPolicy );
            }
            catch ( RuntimeException e )
            {
                WebUtils.addError( errors, "encryptionPolicy", e );
            }
        }

        // The overload below copies the process names and types without validation;
        // ProcessType.valueOf throws on a null or unknown type name.
        populateStsPolicy( stsPolicy, stsPolicyForm );

        // handle local url
        if ( stsPolicyForm.isEnableLocalUrl() )
        {
            try
            {
                String localUrl = stsPolicyForm.getLocalUrl();
                // isBlank, unlike the isEmpty checks above, also rejects whitespace-only input
                // such as "   ".
                if ( StringUtils.isBlank( localUrl ) )
                {
                    throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.required" ) );
                }
                stsPolicy.setLocalUrl( stsPolicyForm.getLocalUrl() );
            }
            catch ( RuntimeException e )
            {
                WebUtils.addError( errors, "localUrl", e );
            }
        }
        else
        {
            // A disabled local URL is stored as an empty string, which populateFormSts reads back
            // as enableLocalUrl false because that flag comes from isBlank.
            stsPolicy.setLocalUrl( "" );
        }
        stsPolicy.setSentry7Compatible( stsPolicyForm.isSentry7Compatible() );

        // Both SAML token configurations are rebuilt on every save, whichever token types are
        // selected; their checks apply only to a selected type.
        configureSaml11Token( stsPolicy, stsPolicyForm, errors );
        configureSaml20Token( stsPolicy, stsPolicyForm, errors );
    }

    /**
     * Converts the selected token type names into enum values. At least one must be chosen; the
     * LinkedHashSet keeps the selection order and drops duplicates, and an unknown name makes
     * valueOf throw, which is reported on selectedTokenTypes.
     */
    private void setTokenTypes( StsXmlPolicy stsPolicy, StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        try
        {
            String[] selectedTokenTypesStr = stsPolicyForm.getSelectedTokenTypes();
            if ( selectedTokenTypesStr == null || selectedTokenTypesStr.length == 0 )
                throw new IllegalArgumentException( WebUtils.lookupMessage( "stsPolicy.error.noTokenTypes" ) );

            Set<StsPolicy.TokenType> tokenTypeSet =
                new LinkedHashSet<StsPolicy.TokenType>();
            for ( String typeStr : selectedTokenTypesStr )
            {
                tokenTypeSet.add( StsPolicy.TokenType.valueOf( typeStr ) );
            }
            stsPolicy.setTokenTypeSet( tokenTypeSet );
        }
        catch ( RuntimeException e )
        {
            WebUtils.addError( errors, "selectedTokenTypes", e );
        }
    }

    /**
     * Builds the request type set. With no selection it holds every request type the WS-Trust
     * version supports, otherwise only the selected one; an unknown name is reported on
     * requestType.
     */
    private void setRequestType( StsXmlPolicy stsPolicy,
                                 StsPolicyForm stsPolicyForm,
                                 ActionErrors errors,
                                 StsPolicy.WsTrustVersion version )
    {
        try
        {
            String requestTypeStr = stsPolicyForm.getRequestType();
            Set<StsPolicy.RequestType> requestTypeSet =
                new LinkedHashSet<StsPolicy.RequestType>();
            if ( requestTypeStr == null )
            {
                // use all request types that are supported by the selected version
                for ( StsPolicy.RequestType requestType : StsPolicy.RequestType.values() )
                {
                    if ( version.supportsRequestType( requestType ) )
                    {
                        requestTypeSet.add( requestType );
                    }
                }
            }
            else
            {
                // use only the selected request type
                requestTypeSet.add( StsPolicy.RequestType.valueOf( requestTypeStr ) );
            }
            stsPolicy.setRequestTypeSet( requestTypeSet );
        }
        catch ( RuntimeException e )
        {
            WebUtils.addError( errors, "requestType", e );
        }
    }

    private void setAppliesTo( StsXmlPolicy stsPolicy, StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        try
        {
            if ( stsPolicyForm.isEnableAppliesTo() )
            {
                String appliesToUriStr = stsPolicyForm.getAppliesToUri();
                if ( StringUtils.isEmpty( appliesToUriStr ) )
                    throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.required" ) );
                Set<URI> appliesToUriSet =
                    new LinkedHashSet<URI>();
                appliesToUriSet.add( new URI( appliesToUriStr ) );
                stsPolicy.setAppliesToUriSet( appliesToUriSet );
            }
            stsPolicy.setEnableAppliesTo( stsPolicyForm.isEnableAppliesTo() );
        }
        catch ( URISyntaxException e )
        {
            WebUtils.addError( errors, "appliesToUri", e );
        }
        catch ( RuntimeException e )
        {
            WebUtils.addError( errors, "appliesToUri", e );
        }
    }

    /**
     * Applies the token lifetime. The form holds seconds, which are stored as milliseconds (for
     * example 300 becomes 300000); while disabled, the stored milliseconds are kept and only the
     * flag is cleared.
     */
    private void setLifeTime( StsXmlPolicy stsPolicy, StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        try
        {
            int seconds = stsPolicyForm.getLifetimeSeconds();
            if ( stsPolicyForm.isEnableLifetime() )
            {
                // Zero and negative values are rejected only while the lifetime is enabled, and
                // the flag below is not reached after such an error.
                if ( seconds <= 0 )
                {
                    throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.positiveInt" ) );
                }
                long millis = TimeUnit.SECONDS.toMillis( seconds );
                if ( millis <= 0 )
                    throw new IllegalArgumentException( WebUtils.lookupMessage( "common.error.positiveInt" ) );
                stsPolicy.setLifetimeMillis( millis );
            }
            stsPolicy.setEnableLifetime( stsPolicyForm.isEnableLifetime() );
        }
        catch ( RuntimeException e )
        {
            WebUtils.addError( errors, "lifetimeSeconds", e );
        }
    }

    /**
     * Copies the five process names and their types from the form; each type string must be an
     * exact ProcessType constant name.
     */
    private void populateStsPolicy( StsXmlPolicy stsPolicy, StsPolicyForm stsPolicyForm )
    {
        stsPolicy.setRequestProcess( stsPolicyForm.getRequestProcess() );
        stsPolicy.setRequestProcessType( ProcessType.valueOf( stsPolicyForm.getRequestProcessType() ) );

        stsPolicy.setResponseProcess( stsPolicyForm.getResponseProcess() );
        stsPolicy.setResponseProcessType( ProcessType.valueOf( stsPolicyForm.getResponseProcessType() ) );

        stsPolicy.setEncodedRequestProcess( stsPolicyForm.getEncodedRequestProcess() );
        stsPolicy.setEncodedRequestProcessType( ProcessType.valueOf( stsPolicyForm.getEncodedRequestProcessType() ) );

        stsPolicy.setEncodedResponseProcess( stsPolicyForm.getEncodedResponseProcess() );
        stsPolicy.setEncodedResponseProcessType( ProcessType.valueOf( stsPolicyForm.getEncodedResponseProcessType() ) );

        stsPolicy.setSamlMetadataProcess( stsPolicyForm.getSamlMetadataProcess() );
        stsPolicy.setSamlMetadataProcessType( ProcessType.valueOf( stsPolicyForm.getSamlMetadataProcessType() ) );

        stsPolicy.setSamlMetadataProcess( stsPolicyForm.getSamlMetadataProcess() );
        stsPolicy.setSamlMetadataProcessType( ProcessType.valueOf( stsPolicyForm.getSamlMetadataProcessType() ) );
    }

    /**
     * A fresh SamlTokenConfig is made each time, so any field not set by the populate step keeps
     * the config's default instead of an older stored value.
     */
    private void configureSaml11Token( StsXmlPolicy stsPolicy, StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        StsPolicy.SamlTokenConfig config =
            new StsPolicy.SamlTokenConfig();

        populateStsPolicySaml11TokenConfig( config, stsPolicyForm, errors );
        stsPolicy.setSaml11TokenConfig( config );
    }

    private void configureSaml20Token( StsXmlPolicy stsPolicy, StsPolicyForm stsPolicyForm, ActionErrors errors )
    {
        StsPolicy.SamlTokenConfig config =
            new StsPolicy.SamlTokenConfig();

        populateStsPolicySaml20TokenConfig( config, stsPolicyForm, errors );
        stsPolicy.setSaml20TokenConfig( config );
    }

    /**
     * Fills the SAML 1.1 token configuration. Its checks run only when SAML 1.1 is among the
     * selected token types, and the error count taken at the start reveals whether this method
     * added errors, so that the matching row can be expanded for the user.
     */
    private void populateStsPolicySaml11TokenConfig( StsPolicy.SamlTokenConfig config,
                                                     StsPolicyForm stsPolicyForm,
                                                     ActionErrors errors )
    {
        boolean enableTokenType =
            contains( stsPolicyForm.getSelectedTokenTypes(), StsPolicy.TokenType.SAML11.name() );
        String issuer = stsPolicyForm.getSaml11Issuer();
        String format = stsPolicyForm.getSaml11Format();

        final int errorMarker = errors.size();

        config.setSamlVersion( "1.1" );
        config.setConfirmationMethod( stsPolicyForm.getSaml11ConfirmationMethod() );

        // The issuer is required only for a selected token type; when the type is not selected,
        // whatever issuer is present, even an empty one, is stored as it is.
        if ( enableTokenType && StringUtils.isEmpty( issuer ) )
        {
            errorRequired( "saml11Issuer", errors );
        }
        else
        {
            config.setIssuer( issuer );
        }
        config.setAudience( stsPolicyForm.getSaml11Audience() );

        config.setFormat( format );
        // For SAML 1.1 the subject attribute settings are read only for the "unspecified" format;
        // with any other format they stay at the config defaults.
        if ( enableTokenType && "unspecified".equals( format ) )
        {
            String subjectAttrName = stsPolicyForm.getSaml11SubjectAttributeName();
            int selectedValueType = stsPolicyForm.getSaml11SubjectAttributeValueType();
            config.setSubjectAttributeValueType( selectedValueType );

            // value types 1, 2 and 3 need no attribute name
            if ( StringUtils.isEmpty( subjectAttrName ) &&
                 selectedValueType != 1 &&
                 selectedValueType != 2 &&
                 selectedValueType != 3 )
            {
                errorRequired( "saml11SubjectAttributeName", errors );
            }
            else
            {
                config.setSubjectAttributeName( subjectAttrName );
            }
        }

        config.setUseIpAddress( stsPolicyForm.isSaml11UseIpAddress() );
        config.setNoCache( stsPolicyForm.isSaml11NoCache() );
        config.setIncludeCerts( stsPolicyForm.isSaml11IncludeCerts() );

        config.setAttribute( stsPolicyForm.isSaml11Attribute() );
        if ( enableTokenType && stsPolicyForm.isSaml11Attribute() )
        {
            String namespace = stsPolicyForm.getSaml11AttributeNamespace();
            String names = stsPolicyForm.getSaml11AttributeName();
            int selectedValueType = stsPolicyForm.getSaml11AttributeValueType();
            String value = stsPolicyForm.getSaml11AttributeValue();

            if ( StringUtils.isEmpty( namespace ) )
            {
                errorRequired( "saml11AttributeNamespace", errors );
            }
            else
            {
                try
                {
                    // The namespace is parsed as a URI only to check its syntax; the URI object
                    // itself is discarded.
                    new URI( namespace );
                    config.setAttributeNamespace( namespace );
                }
                catch ( Exception e )
                {
                    WebUtils.addError( errors, "saml11AttributeNamespace", e );
                }
            }
            if ( StringUtils.isEmpty( names ) )
            {
                errorRequired( "saml11AttributeName", errors );
            }
            else
            {
                config.setAttributeNames( names );
            }
            config.setAttributeValueType( selectedValueType );
            // value type 4 requires a value
            if ( stsPolicyForm.getSaml11AttributeValueType() == 4 &&
                 StringUtils.isEmpty( value ) )
            {
                errorRequired( "saml11AttributeValue", errors );
            }
            else
            {
                config.setAttributeValue( value );
            }
        }

        // Comparing with the size taken at the start expands the SAML 1.1 row only when this
        // method added an error.
        if ( errors.size() > errorMarker )
        {
            addExpandedRowId( stsPolicyForm, StsPolicy.TokenType.SAML11 );
        }
    }

    /**
     * Fills the SAML 2.0 token configuration in the same way as the SAML 1.1 method, except that
     * the subject attribute settings apply to both the "unspecified" and "persistent" formats and
     * there is no attribute namespace.
     */
    private void populateStsPolicySaml20TokenConfig( StsPolicy.SamlTokenConfig config,
                                                     StsPolicyForm stsPolicyForm,
                                                     ActionErrors errors )
    {
        boolean enableTokenType =
            contains( stsPolicyForm.getSelectedTokenTypes(), StsPolicy.TokenType.SAML20.name() );
        String issuer = stsPolicyForm.getSaml20Issuer();
        String format = stsPolicyForm.getSaml20Format();

        final int errorMarker = errors.size();

        config.setSamlVersion( "2.0" );
        config.setConfirmationMethod( stsPolicyForm.getSaml20ConfirmationMethod() );

        if ( enableTokenType && StringUtils.isEmpty( issuer ) )
        {
            errorRequired( "saml20Issuer", errors );
        }
        else
        {
            config.setIssuer( issuer );
        }

        config.setAudience( stsPolicyForm.getSaml20Audience() );

        config.setFormat( format );
        if ( enableTokenType )
        {
            if ( "unspecified".equals( format ) || "persistent".equals( format ) )
            {
                String subjectAttrName = stsPolicyForm.getSaml20SubjectAttributeName();
                int selectedValueType = stsPolicyForm.getSaml20SubjectAttributeValueType();
                config.setSubjectAttributeValueType( selectedValueType );

                // value types 1, 2 and 3 need no attribute name
                if ( StringUtils.isEmpty( subjectAttrName ) &&
                     selectedValueType != 1 &&
                     selectedValueType != 2 &&
                     selectedValueType != 3 )
                {
                    errorRequired( "saml20SubjectAttributeName", errors );
                }
                else
                {
                    config.setSubjectAttributeName( subjectAttrName );
                }
            }
        }

        config.setUseIpAddress( stsPolicyForm.isSaml20UseIpAddress() );
        config.setNoCache( stsPolicyForm.isSaml20NoCache() );
        config.setIncludeCerts( stsPolicyForm.isSaml20IncludeCerts() );

        config.setAttribute( stsPolicyForm.isSaml20Attribute() );
        if ( enableTokenType && stsPolicyForm.isSaml20Attribute() )
        {
            String names = stsPolicyForm.getSaml20AttributeName();
            int selectedValueType = stsPolicyForm.getSaml20AttributeValueType();
            String value = stsPolicyForm.getSaml20AttributeValue();

            if ( StringUtils.isEmpty( names ) )
            {
                errorRequired( "saml20AttributeName", errors );
            }
            else
            {
                config.setAttributeNames( names );
            }

            config.setAttributeValueType( selectedValueType );
            // value type 4 requires a value
            if ( stsPolicyForm.getSaml20AttributeValueType() == 4 &&
                 StringUtils.isEmpty( value ) )
            {
                errorRequired( "saml20AttributeValue", errors );
            }
            else
            {
                config.setAttributeValue( value );
            }
        }

        // The SAML20 row is expanded only when the checks above added an error.
        if ( errors.size() > errorMarker )
        {
            addExpandedRowId( stsPolicyForm, StsPolicy.TokenType.SAML20 );
        }
    }

    /**
     * Records the shared required error on the given field id.
     */
    private static void errorRequired( String id, ActionErrors errors )
    {
        errors.add( id, new ActionMessage( "common.error.required" ) );
    }

    /**
     * Rebuilds the page-support data: the expanded rows, the expanded view whose cookie is named
     * by COOKIE_NAME, the GA policy dropdown and the STS lists.
     */
    private void populateLists( HttpServletRequest request, HttpServletResponse response, StsPolicyForm stsPolicyForm ) {
        WebUtils.populateExpandedRowIds(stsPolicyForm, request);
        WebUtils.setExpandedView( stsPolicyForm, request, response, COOKIE_NAME);
        stsPolicyForm.setGoogleAnalyticPoliciesDropdown(WebUtils.getDropdown( MonitoringManager.getInstance().getGAPolicies() ));
        populateListsSts( stsPolicyForm );
    }

    /**
     * Fills the STS dropdowns. Only the two WS-Trust versions listed here are offered, and every
     * token type is offered with its URI. Request types depend on the saved version, so they are
     * listed only for a policy that is not new. The signature, verification and encryption policy
     * lists are rebuilt from SecurityPolicyManager each time.
     */
    private void populateListsSts( StsPolicyForm stsPolicyForm )
    {
        List< Pair> list = new ArrayList< Pair>();
        list.add( new Pair( StsPolicy.WsTrustVersion.WS_TRUST_1_2.name(),
                                                       StsPolicy.WsTrustVersion.WS_TRUST_1_2.getDisplayName() ) );
        list.add( new Pair( StsPolicy.WsTrustVersion.WS_TRUST_1_3_CORRECT.name(),
                                                     StsPolicy.WsTrustVersion.WS_TRUST_1_3_CORRECT.getDisplayName() ) );
        stsPolicyForm.setVersionList( Collections.unmodifiableList( list ) );

        list = new ArrayList<Pair>();
        for ( StsPolicy.TokenType tokenType : StsPolicy.TokenType.values() )
            list.add( new Pair( tokenType.name(), tokenType.getUri() ) );
        stsPolicyForm.setTokenTypeList( Collections.unmodifiableList( list ) );

        if ( !stsPolicyForm.isNew() )
        {
            // if not a new policy, populate the requestTypeList and versionUri
            StsPolicy.WsTrustVersion version =
                StsPolicy.WsTrustVersion.valueOf( stsPolicyForm.getVersion() );
            stsPolicyForm.setVersionUri( version.getDisplayName() );

            list = new ArrayList<Pair>();
            for ( StsPolicy.RequestType requestType : StsPolicy.RequestType.values() )
                if ( version.supportsRequestType( requestType ) )
                    list.add( new Pair( requestType.name(), requestType.getUri() ) );
            stsPolicyForm.setRequestTypeList( Collections.unmodifiableList( list ) );
        }

        SecurityPolicyManager policyManager = SecurityPolicyManager.getInstance();

        // handle signature policies
        SignaturePolicy[] signaturePolicyEntities = policyManager.getSignaturePolicies();
        // Each UI array is allocated with the same length as its entity array and passed to the
        // factory, which returns the UI objects typed to that array.
        UiSignaturePolicy[] signaturePolicies =
            UiManagedObjectFactory.createUiManagedObjects( signaturePolicyEntities,
                                                                            null,
                                                                            null,
                                                                            new UiSignaturePolicy[signaturePolicyEntities.length] );

        // handle verification policies
        VerificationPolicy[] verificationPolicyEntities = policyManager.getVerificationPolicies();
        UiVerificationPolicy[] verificationPolicies =
            UiManagedObjectFactory.createUiManagedObjects( verificationPolicyEntities,
                                                                            null,
                                                                            null,
                                                                            new UiVerificationPolicy[verificationPolicyEntities.length] );

        // handle encryption policies
        EncryptionPolicy[] encryptionPolicyEntities = policyManager.getEncryptionPolicies();
        UiEncryptionPolicy[] encryptionPolicies =
            UiManagedObjectFactory.createUiManagedObjects( encryptionPolicyEntities,
                                                                            null,
                                                                            null,
                                                                            new UiEncryptionPolicy[encryptionPolicyEntities.length] );

        stsPolicyForm.setUiSignaturePolicyList( Arrays.asList( signaturePolicies ) );
        stsPolicyForm.setUiVerificationPolicyList( Arrays.asList( verificationPolicies ) );
        stsPolicyForm.setUiEncryptionPolicyList( Arrays.asList( encryptionPolicies ) );
    }

    /**
     * Loads the form from storage. A new policy takes its display name and description from a
     * template STS policy. An existing one reads display name, description, labels, cookie,
     * session, encoding and GA settings from its STS project node, refreshes the port list and
     * fetches the XML policy through the node's descriptor. Both paths end by copying the STS
     * settings into the form.
     */
    private void populateForm( StsPolicyForm stsPolicyForm ) throws UnboundNodeException
    {
        AbstractWebServicePolicy stsPolicy;

        if ( stsPolicyForm.isNew() )
        {
            // a new STS policy has no project node yet
            WebServiceManager wsm = WebServiceManager.getInstance();

            try
            {
                stsPolicy = wsm.createStsXmlPolicy( "" );
            }
            catch ( ManagerException e )
            {
                // A ManagerException while creating the template is rethrown unchecked, so it
                // leaves execute without being turned into a form error.
                throw new IllegalStateException( e );
            }

            stsPolicyForm.setDisplayName( stsPolicy.getDisplayName() );
            stsPolicyForm.setDescription( stsPolicy.getDescription() );
        }
        else
        {
            // get information from both the STS project node and
            // the STS xml policy object

            Integer stsPolicyID = stsPolicyForm.getStsPolicyID();

            NamespaceManager nsm = NamespaceManager.getInstance();
            FSStsProjectNode stsProjectNode =
                ( FSStsProjectNode )nsm.getNodeById( stsPolicyID );
            stsPolicyForm.setDisplayName( stsProjectNode.getDisplayName() );
            stsPolicyForm.setDescription( stsProjectNode.getDescription() );
            List<String> labelList = stsProjectNode.getLabels();
            // When the node has no labels, the form's labels field is left as it was.
            if ( labelList != null )
                stsPolicyForm.setLabels( StringUtils.join( labelList ) );

            // set the project node cookie properties
            stsPolicyForm.setSessionCookies( stsProjectNode.isSessionCookies() );
            stsPolicyForm.setSessionCookieName( stsProjectNode.getSessionCookieName() );
            stsPolicyForm.setCookiePath( stsProjectNode.getCookiePath() );
            stsPolicyForm.setCookieDomain( stsProjectNode.getCookieDomain() );

            // The timeouts are held as text in the form, so save can report parse failures against
            // the right field.
            stsPolicyForm.setSessionTimeout( Integer.toString( stsProjectNode.getSessionTimeout() ) );
            stsPolicyForm.setSessionIdleTimeout( Integer.toString( stsProjectNode.getSessionIdleTimeout() ) );

            stsPolicyForm.setPersistentSessions( stsProjectNode.isPersistentSessions() );
            stsPolicyForm.setDatabasePolicy( stsProjectNode.getDatabasePolicy() );

            stsPolicyForm.setDefaultEncoding( stsProjectNode.getDefaultCharacterEncoding() );

            stsPolicyForm.setGoogleAnalyticPolicy( stsProjectNode.getGAPolicyReferenceName() );
            stsPolicyForm.setUiFSStsProjectNode( ( UiFSStsProjectNode )UiManagedObjectFactory.createUiManagedObject( stsProjectNode ) );

            // set the port information
            setPortInfo( stsPolicyForm, stsPolicyID );

            ManagedObjectRegistry gdmManager = ManagedObjectRegistry.getInstance();

            ManagedObjectStore gdmStore;
            ManagedObjectDescriptor gdmDescriptor =
                stsProjectNode.getWebServicePolicyDescriptor();
            // A project node with no web service policy descriptor cannot be shown, so this fails
            // at once with an IllegalStateException.
            if ( gdmDescriptor == null )
                throw new IllegalStateException();

            gdmStore = gdmManager.getStore( gdmDescriptor );

            try
            {
                stsPolicy = ( AbstractWebServicePolicy ) gdmStore.get(
                                                                                    gdmDescriptor.getManagedObjectReferenceName() );
            }
            catch ( ManagerException e )
            {
                throw new IllegalStateException( e );
            }
        }

        // reference id
        stsPolicyForm.setReferenceId( stsPolicy.getReferenceName() );

        // populate STS policy form with STS-specific properties
        populateFormSts( ( StsXmlPolicy )stsPolicy, stsPolicyForm );
    }

    /**
     * Fills the form's port list from the WSDL port information for the given project node. When
     * no port array comes back, the form's existing list is left unchanged.
     */
    private void setPortInfo( StsPolicyForm stsPolicyForm, Integer stsPolicyID ) throws UnboundNodeException
    {
        NamespaceManager nm = NamespaceManager.getInstance();
        PortInfo[] ports = nm.getWsdlArray( stsPolicyID );
        if ( ports != null )
        {
            List<StsPolicyForm.Port> portList =
                new ArrayList<StsPolicyForm.Port>( ports.length );
            for ( PortInfo info : ports )
            {
                StsPolicyForm.Port port = new StsPolicyForm.Port();
                port.setId( info.getNodeId() );
                port.setPortName( info.getPortName() );
                port.setDescription( info.getDescription() );
                port.setVirtualURI( info.getVirtualUri() );
                port.setEnabled( info.isEnabled() );
                port.setEnabledNotActive( info.isEnabledNotActive() );
                // The virtual host is read from the port's virtual directory node itself, which
                // costs one node lookup per port.
                port.setVirtualHost( ( ( FSVirtualDirectoryNode )nm.getNodeById( info.getNodeId() ) ).getVirtualHost() );
                portList.add( port );
            }
            stsPolicyForm.setList( portList );
        }
    }

    /**
     * Copies a stored STS policy into the form, as the reverse of populateStsPolicy. Enum values
     * are written as their names so that later valueOf calls can read them back. Sets are narrowed
     * to single form values where the form has only one field, and the lifetime is converted from
     * milliseconds to seconds.
     */
    private void populateFormSts( StsXmlPolicy stsPolicy, StsPolicyForm stsPolicyForm )
    {
        // wstrust version
        StsPolicy.WsTrustVersion version = stsPolicy.getWsTrustVersion();
        stsPolicyForm.setVersion( version.name() );
        stsPolicyForm.setVersionUri( version.getDisplayName() );

        // token types
        Set<StsPolicy.TokenType> tokenTypeSet =
            stsPolicy.getTokenTypeSet();
        Set<String> tokenTypeStringSet =
            new LinkedHashSet<String>( tokenTypeSet.size() );
        for ( StsPolicy.TokenType tokenType : tokenTypeSet )
            tokenTypeStringSet.add( tokenType.name() );
        stsPolicyForm.setSelectedTokenTypes(
            tokenTypeStringSet.toArray( new String[0] ) );

        // request type (there should only be one allowed)
        Set<StsPolicy.RequestType> requestTypeSet =
            stsPolicy.getRequestTypeSet();
        if ( requestTypeSet.isEmpty() )
        {
            stsPolicyForm.setRequestType( null );
        }
        else
        {
            // The form shows one request type: the first in set order that the policy's version
            // supports. If none qualifies, the form keeps its previous value.
            for ( StsPolicy.RequestType requestType : requestTypeSet )
            {
                if ( version.supportsRequestType( requestType ) )
                {
                    stsPolicyForm.setRequestType( requestType.name() );
                    break;
                }
            }
        }

        // applies to uri (there should only be one allowed)
        Set<URI> appliesToUriSet = stsPolicy.getAppliesToUriSet();
        if ( appliesToUriSet.isEmpty() )
            stsPolicyForm.setAppliesToUri( null );
        else
            stsPolicyForm.setAppliesToUri( appliesToUriSet.iterator().next().toString() );

        // enable flags
        stsPolicyForm.setEnableAppliesTo( stsPolicy.isEnableAppliesTo() );
        // Milliseconds are truncated to whole seconds, so 90500 ms is shown as 90 s, and saving it
        // again stores 90000 ms.
        final long lifetimeSeconds =
            TimeUnit.MILLISECONDS.toSeconds(
                stsPolicy.getLifetimeMillis() );
        stsPolicyForm.setLifetimeSeconds( ( int )lifetimeSeconds );
        stsPolicyForm.setEnableLifetime( stsPolicy.isEnableLifetime() );

        // misc
        stsPolicyForm.setSignaturePolicy( stsPolicy.getSignaturePolicy() );
        stsPolicyForm.setSignKeyInfo( stsPolicy.isSignKeyInfo() ) ;
        stsPolicyForm.setVerify( stsPolicy.isVerify() );
        stsPolicyForm.setVerificationPolicy( stsPolicy.getVerificationPolicy() );
        stsPolicyForm.setEncrypt( stsPolicy.isEncrypt() );
        stsPolicyForm.setEncryptionPolicy( stsPolicy.getEncryptionPolicy() );

        stsPolicyForm.setRequestProcess( stsPolicy.getRequestProcess() );
        stsPolicyForm.setResponseProcess( stsPolicy.getResponseProcess() );
        stsPolicyForm.setSamlMetadataProcess( stsPolicy.getSamlMetadataProcess() );
        stsPolicyForm.setEncodedRequestProcess( stsPolicy.getEncodedRequestProcess() );
        stsPolicyForm.setEncodedResponseProcess( stsPolicy.getEncodedResponseProcess() );

        stsPolicyForm.setRequestProcessType( stsPolicy.getRequestProcessType().name() );
        stsPolicyForm.setResponseProcessType( stsPolicy.getResponseProcessType().name() );
        stsPolicyForm.setSamlMetadataProcessType( stsPolicy.getSamlMetadataProcessType().name() );
        stsPolicyForm.setEncodedRequestProcessType( stsPolicy.getEncodedRequestProcessType().name() );
        stsPolicyForm.setEncodedResponseProcessType( stsPolicy.getEncodedResponseProcessType().name() );

        // There is no stored flag for the local URL option; it is on exactly when a non-blank
        // local URL is stored.
        stsPolicyForm.setEnableLocalUrl( !StringUtils.isBlank( stsPolicy.getLocalUrl() ) );
        stsPolicyForm.setLocalUrl( stsPolicy.getLocalUrl() );
        stsPolicyForm.setSentry7Compatible( stsPolicy.isSentry7Compatible() );

        // SAML 1.1 settings
        StsPolicy.SamlTokenConfig saml11TokenConfig = stsPolicy.getSaml11TokenConfig();

        stsPolicyForm.setSaml11ConfirmationMethod(
            saml11TokenConfig.getConfirmationMethod() );
        stsPolicyForm.setSaml11Issuer( saml11TokenConfig.getIssuer() );
        stsPolicyForm.setSaml11Audience( saml11TokenConfig.getAudience() );

        stsPolicyForm.setSaml11Format( saml11TokenConfig.getFormat() );
        stsPolicyForm.setSaml11SubjectAttributeValueType( saml11TokenConfig.getSubjectAttributeValueType() );
        stsPolicyForm.setSaml11SubjectAttributeName(
            saml11TokenConfig.getSubjectAttributeName() );

        stsPolicyForm.setSaml11UseIpAddress( saml11TokenConfig.isUseIpAddress() );
        stsPolicyForm.setSaml11NoCache( saml11TokenConfig.isNoCache() );
        stsPolicyForm.setSaml11IncludeCerts( saml11TokenConfig.isIncludeCerts() );

        stsPolicyForm.setSaml11Attribute( saml11TokenConfig.isAttribute() );
        stsPolicyForm.setSaml11AttributeNamespace(
            saml11TokenConfig.getAttributeNamespace() );
        stsPolicyForm.setSaml11AttributeName(
            saml11TokenConfig.getAttributeNames() );
        stsPolicyForm.setSaml11AttributeValueType(
            saml11TokenConfig.getAttributeValueType() );
        stsPolicyForm.setSaml11AttributeValue(
            saml11TokenConfig.getAttributeValue() );

        // SAML 2.0 settings
        StsPolicy.SamlTokenConfig saml20TokenConfig = stsPolicy.getSaml20TokenConfig();

        stsPolicyForm.setSaml20ConfirmationMethod(
            saml20TokenConfig.getConfirmationMethod() );
        stsPolicyForm.setSaml20Issuer( saml20TokenConfig.getIssuer() );
        stsPolicyForm.setSaml20Audience( saml20TokenConfig.getAudience() );

        stsPolicyForm.setSaml20Format( saml20TokenConfig.getFormat() );
        stsPolicyForm.setSaml20SubjectAttributeValueType( saml20TokenConfig.getSubjectAttributeValueType() );
        stsPolicyForm.setSaml20SubjectAttributeName(
            saml20TokenConfig.getSubjectAttributeName() );

        stsPolicyForm.setSaml20UseIpAddress( saml20TokenConfig.isUseIpAddress() );
        stsPolicyForm.setSaml20NoCache( saml20TokenConfig.isNoCache() );
        stsPolicyForm.setSaml20IncludeCerts( saml20TokenConfig.isIncludeCerts() );

        stsPolicyForm.setSaml20Attribute( saml20TokenConfig.isAttribute() );
        stsPolicyForm.setSaml20AttributeName(
            saml20TokenConfig.getAttributeNames() );
        stsPolicyForm.setSaml20AttributeValueType(
            saml20TokenConfig.getAttributeValueType() );
        stsPolicyForm.setSaml20AttributeValue(
            saml20TokenConfig.getAttributeValue() );
    }

    /**
     * Expands the form row for a token type, using the enum constant's name as the row id.
     */
    private void addExpandedRowId( StsPolicyForm stsPolicyForm, StsPolicy.TokenType tokenType )
    {
        addExpandedRowId( stsPolicyForm, tokenType.name() );
    }

    /**
     * Merges one id into the form's expanded row ids; the LinkedHashSet keeps the existing order
     * and skips an id that is already present.
     */
    private void addExpandedRowId( StsPolicyForm stsPolicyForm, String expandedRowId )
    {
        Set<String> expandedRowIds =
            new LinkedHashSet<String>(
                Arrays.asList( stsPolicyForm.getExpandedRowIds() ) );
        expandedRowIds.add( expandedRowId );
        stsPolicyForm.setExpandedRowIds(
            expandedRowIds.toArray( new String[0] ) );
    }

    /**
     * A null array counts as not containing the element; otherwise membership is decided by equals
     * through a list view of the array.
     */
    private static final <T> boolean contains( T[] array, T element )
    {
        return array != null && contains( Arrays.asList( array ), element );
    }


    private static final <T> boolean contains( Collection<T> c, T element )
    {
        // A null collection also counts as not containing the element.
        return c != null && c.contains( element );
    }

    /**
     * Name of the cookie that WebUtils.setExpandedView uses for this page.
     */
    private static final String COOKIE_NAME = "stsExpandedView";
}
