package com.ralreza.server.security.saml2;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.util.CollectionUtils;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SamlMetadata {

    /**
     * Entity descriptor attribute: protocol support
     */
    public static final String protocolSupportAttr = "protocolSupportEnumeration";

    /**
     * Entity descriptor attribute: entityID
     */
    public static final String entityIdAttr = "entityID";

    /**
     * Attribute consuming service: friendly name
     */
    private static final String friendlyNameAttr = "FriendlyName";

    /**
     * Attribute consuming service: name
     */
    private static final String nameAttr = "Name";

    /**
     * SP SSO Descriptor tag
     */
    public static final String spSsoDescriptorTag = "SPSSODescriptor";

    /**
     * Assertion consumer element tag
     */
    private static final String assertionConsumerTag = "AssertionConsumerService";

    /**
     * Attribute consuming service element
     */
    private static final String attributeConsumingTag = "AttributeConsumingService";

    /**
     * Requested attribute element
     */
    private static final String requestedAttributeTag = "RequestedAttribute";

    /**
     * Service name element
     */
    private static final String serviceNameTag = "ServiceName";

    /**
     * Assertion consumer isDefault attribute
     */
    private static final String isDefaultAttr = "isDefault";

    /**
     * Metadata signature policy name
     */
    public static final String samlMetadataSigPolicy = "SAML_METADATA_SIG_POLICY";

    /**
     * Metadata encryption policy name
     */
    public static final String samlMetadataEncPolicy = "SAML_METADATA_ENC_POLICY";

    /**
     * SP name used in metadata
     */
    public static final String samlSsoServiceName = "Service Provider SAML SSO";

    /**
     * Metadata element name for a set of entity descriptors
     */
    public static final String entitiesDescriptorTag = "EntitiesDescriptor";

    /**
     * Attribute consuming service index
     */
    private static final String indexAttr = "index";
    /**
     * AuthnRequests signed attribute.
     */
    public static final String authnRequestsSignedAttr = "AuthnRequestsSigned";

    /** The namespace of the XML signature KeyInfo. */
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Private constructor - no instances of this class allowed
     */
    private SamlMetadata() {
    }

    /**
     * Lookup a specific entity metadata ID from the SAML metadata document.
     *
     * @param docElem top level element in parsed document
     * @param errors a list of errors
     * @param entityDescriptor the entity descriptor name to look for
     * @param warnings a list of warnings
     * @return an EntityMetadata object
     * @throws Exception if the metadata is invalid
     */
    public static EntityMetadata parseEntityDescriptor(Element docElem, List<String> errors, String entityDescriptor, List<String> warnings) throws Exception {
        final EntityMetadata metadata = new EntityMetadata();

        // Find the entity descriptor
        final Element entityElem = findEntityDescriptor(docElem, entityDescriptor, metadata);
        if(null == entityElem)
            throw new ValidationException(WebUtils.lookupMessage("saml.metadata.error.entityDesc"));

        // A missing attribute comes back as an empty string, which is rejected here just like a
        // present but empty one.
        final String entityID = entityElem.getAttribute(entityIdAttr);
        if(StringUtils.isEmpty(entityID))
            throw new ValidationException(WebUtils.lookupMessage("saml.metadata.error.entityID"));
        metadata.setEntityId(entityID);

        // Validity found on an enclosing EntitiesDescriptor has already been copied by
        // findEntityDescriptor and takes precedence. The entity's own validUntil and cacheDuration
        // are read only when the parent supplied neither.
        if (SamlMetadata.isMissingValidity(metadata)) {
            readValidityAttributes(entityElem, metadata);
        }

        // Missing validity is a warning, not an error. Either a validUntil or a cacheDuration is
        // enough to suppress it.
        if(SamlMetadata.isMissingValidity(metadata)){
            warnings.add(WebUtils.lookupMessage("saml.metadata.warning.validUntil.required"));
        }

        // Expiry only adds a warning; expired metadata is still parsed and returned.
        if(metadata.getValidUntil() != null && Calendar.getInstance().compareTo(metadata.getValidUntil())>0){
            warnings.add(WebUtils.lookupMessage("saml.metadata.warning.validUntil.expired"));
        }

        // Parse SP descriptor
        final String entityNS = entityElem.getNamespaceURI();
        // Only the first SPSSODescriptor in the entity's namespace is used, and one must exist.
        final Element spElem = XmlUtils.firstChildNamespaced(entityElem, entityNS, spSsoDescriptorTag);
        if(null == spElem)
            throw new ValidationException(WebUtils.lookupMessage("saml.metadata.error.spDesc"));

        //verify that protocol support is present
        final String protocolSupport = spElem.getAttribute(protocolSupportAttr);
        // protocolSupportEnumeration must be present, but its content is not checked.
        if(StringUtils.isEmpty(protocolSupport))
            throw new ValidationException(WebUtils.lookupMessage("saml.metadata.error.protocolSupport"));

        String authnRequestSigned = spElem.getAttribute(authnRequestsSignedAttr);
        // The value is kept as the raw attribute string; it is not checked to be a boolean here.
        if(!StringUtils.isEmpty(authnRequestSigned)){
            metadata.setAuthnRequestsSigned(authnRequestSigned);
        }

       parseSpDescriptor(errors, metadata, entityNS, spElem);

        return metadata;
    }

    /**
     * Checks whether neither a validUntil date nor a cache duration is set.
     *
     * @param metadata the metadata to check
     * @return true if no validity information is present
     */
    public static boolean isMissingValidity(EntityMetadata metadata) {
        // Either value alone counts as validity information.
        return metadata.getValidUntil() == null && StringUtils.isEmpty(metadata.getCacheDuration());
    }

    /**
     * Find all available info in the SPSSODescriptor section.
     *
     * @param errors a list of errors
     * @param metadata populated values
     * @param entityNS the namespace
     * @param spElem found SP entity descriptor
     * @throws InvalidKeyException
     * @throws ValidationException
     */
    private static void parseSpDescriptor(List<String> errors, EntityMetadata metadata, String entityNS, Element spElem) throws InvalidKeyException, ValidationException {
        // The NameID format is optional; when absent, the metadata keeps its existing value.
        final String format = findNameIdFormat(entityNS, spElem);
        if(!StringUtils.isEmpty(format))
            metadata.setNameIdFormat(format);

        //find consumer endpoint
        parseAssertionConsumers(metadata, spElem);

        // Find attribute consumer service and its requested attributes (if any)
        parseAttributeConsumingService(metadata, entityNS, spElem);

        parseKeyDescriptors(metadata, spElem, errors);
    }

    /**
     * Parse the assertion consumer.
     *
     * @param metadata populated metadata
     * @param spElem the sp entity descriptor
     * @throws ValidationException if an error occurs
     */
    private static void parseAssertionConsumers(EntityMetadata metadata, Element spElem) throws ValidationException {
        // Find AssertionConsumerService
        final NodeList consumers = spElem.getElementsByTagNameNS(spElem.getNamespaceURI(), assertionConsumerTag);
        // getElementsByTagNameNS matches descendants at any depth, not just direct children of the
        // SP descriptor.
        if(null != consumers) {
            for (int n = 0, len = consumers.getLength(); n < len; ++n) {
                final Element consumer = (Element) consumers.item(n);
                //verify that binding and location are present
                if (StringUtils.isEmpty(consumer.getAttribute("Binding")) || StringUtils.isEmpty(consumer.getAttribute("Location")))
                    throw new ValidationException(WebUtils.lookupMessage("saml.metadata.error.endpoint"));

                // A consumer marked isDefault, or the only consumer, sets the URL. When several
                // are marked, the last one in document order wins. When there are several and none
                // is marked, the URL stays unset.
                if (Boolean.parseBoolean(consumer.getAttribute(isDefaultAttr)) || len == 1) {
                    metadata.setAssertionConsumerUrl(consumer.getAttribute("Location"));
                }
            }
        }
    }

    /**
     * Parse the attribute consuming service.
     *
     * @param metadata populated metadata
     * @param entityNS the namespace
     * @param spElem the elem to examine
     * @throws ValidationException if an error occurs
     */
    private static void parseAttributeConsumingService(EntityMetadata metadata, String entityNS, Element spElem) throws ValidationException {
        final Element acsElem = XmlUtils.firstChildNamespaced(spElem, entityNS, attributeConsumingTag);
        if(null != acsElem) {
            // The index attribute is required only when an AttributeConsumingService is present.
            // Only the first such service is examined.
            if (StringUtils.isEmpty(acsElem.getAttribute(indexAttr)))
                throw new ValidationException(WebUtils.lookupMessage("saml.metadata.error.attribute.index"));

            // Find and extract all requested attributes
            final NodeList attrs = acsElem.getElementsByTagNameNS(spElem.getNamespaceURI(), requestedAttributeTag);
            if (null != attrs) {
                //map to list of names
                final int numAttrs = attrs.getLength();
                final List<String> attrNames = new ArrayList<>(numAttrs);
                for (int a = 0; a < numAttrs; ++a) {
                    final Element ra = (Element) attrs.item(a);
                    String friendlyName = ra.getAttribute(friendlyNameAttr);
                    // FriendlyName is preferred and Name is the fallback. When both are missing,
                    // an empty string is still added, so the list size always equals the number of
                    // RequestedAttribute elements.
                    if (StringUtils.isBlank(friendlyName)) {
                        friendlyName = ra.getAttribute(nameAttr);
                    }
                    attrNames.add(friendlyName);
                }
                metadata.setRequestedAttributes(attrNames);
            }
        }
    }

    /**
     * Find all key descriptors
     *
     * @param metadata populated metadata
     * @param spElem sp entity descriptor
     * @param errors a list of errors
     * @throws InvalidKeyException
     * @throws ValidationException if an exception occurs
     */
    public static void parseKeyDescriptors(EntityMetadata metadata, Element spElem, List<String> errors) throws InvalidKeyException, ValidationException {
        // The "*" wildcard matches KeyDescriptor in any namespace, at any depth under the SP
        // descriptor.
        final NodeList keyDescriptors = spElem.getElementsByTagNameNS("*", "KeyDescriptor" );
        for( int k = 0; keyDescriptors != null && k < keyDescriptors.getLength(); ++k ) {
            final Element keyDescriptor = (Element)keyDescriptors.item( k );
            try{
                String use = keyDescriptor.getAttribute("use");
                            // getAttribute returns an empty string rather than null for a missing
                            // "use", so the switch cannot fail on null. Descriptors with no use,
                            // or any other value, are skipped.
                            switch (use) {
                    case "signing":
                        parseSigningKey(metadata, keyDescriptor);
                        break;
                    case "encryption":
                        parseEncryptionKey(metadata, keyDescriptor);
                        break;
                }
            }catch(ValidationException e){
                errors.add(e.getMessage());
            }catch(IllegalArgumentException e){
                throw new ValidationException(e.getMessage());
            }
        }
    }

    /**
     * Parse the encryption key descriptor and populate the metadata
     *
     * @throws ValidationException
     */
    private static void parseEncryptionKey(EntityMetadata metadata, Element keyDescriptor) throws ValidationException {
        final SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
        try{
            final String encodedCertificate = extractCertificate(keyDescriptor);
            final X509Certificate certificate = CertificateUtils.parseCertificateString(encodedCertificate);
            if(encodedCertificate != null){
                metadata.setEncryptionCertificatePresent(true);
                metadata.setEncryptionCertificate(encodedCertificate);
                final String certificateRefName = PKIKeyStoreUtils.findTrustedReferenceName(certificate);
                // An encryption certificate that is not in the trusted store is still recorded
                // with its encoded text. Only the reference name and policy are left unset.
                if (certificateRefName != null) {
                    //populate metadata
                    metadata.setEncryptionCertificateReference(certificateRefName);
                    final String policyRefName = securityPolicyManager.findEncryptionPolicyReference(certificateRefName);
                    metadata.setEncryptionPolicyReference(policyRefName);
                }
            }
        }catch (CertificateException e) {
            throw new ValidationException(WebUtils.lookupMessage("taskIdentity.error.invalidCert", new String[]{"encryption", e.getMessage()}));
        }
    }

    /**
     * Parse the signing key descriptor and populate the metadata
     *
     * @param metadata populated metadata
     * @param keyDescriptor the key descriptor element
     * @throws ValidationException
     * @throws InvalidKeyException
     */
    private static void parseSigningKey(EntityMetadata metadata, Element keyDescriptor) throws ValidationException, InvalidKeyException {
        try{
            final String encodedCertificate = extractCertificate(keyDescriptor);
            final X509Certificate certificate = CertificateUtils.parseCertificateString(encodedCertificate);
            if(encodedCertificate != null){
                final String certificateRefName = PKIKeyStoreUtils.findTrustedReferenceName(certificate);
                // Unlike encryption, a signing certificate must be trusted and have a key pair;
                // otherwise the descriptor is reported as an error.
                if (certificateRefName == null) {
                    throw new ValidationException(WebUtils.lookupMessage("taskIdentity.error.certNotFound", "signing"));
                }

                //find key pair
                final FSTrustedKeyPair keyPair = PKIKeyStoreUtils.findKeyPairForCertificate(certificateRefName);
                if(keyPair == null){
                    throw new ValidationException(WebUtils.lookupMessage("taskIdentity.error.keyPair", "signing"));
                }

                final String keyPairRefName = keyPair.getReferenceName();
                //populate metadata
                metadata.setSigningKeyPairReference(keyPairRefName);
                //fetch policy reference
                final SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
                final String policyRefName = securityPolicyManager.findSignaturePolicyReference(keyPairRefName, null);
                metadata.setSignaturePolicyReference(policyRefName);
            }
        }catch(CertificateException e){
            throw new ValidationException(WebUtils.lookupMessage("taskIdentity.error.invalidCert", new String[]{ "signing", e.getMessage() } ));
        }
    }

    /**
     * Generate the requested metadata based on the list of processes specified
     *
     * @param vdir virtual directory
     * @param virtualDirectoryUrl used to set the saml sso local URL in each entity
     * @return byte array
     * @throws SecurityException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws UnboundNodeException
     * @throws PolicyNotFoundException
     */
    public static byte[] generateMetadata(FSVirtualDirectoryNode vdir, String virtualDirectoryUrl)
            throws SecurityException, ParserConfigurationException,
            IOException, UnboundNodeException, PolicyNotFoundException {
        final List<EntityMetadata> metadataList = SamlMetadata.buildMetadataList(vdir, virtualDirectoryUrl);
        return SamlMetadata.serializeMetadata(metadataList);
    }


    /**
     * Serializes metadata objects to an XML document
     *
     * @param metadataList the metadata objects to serialize
     * @return a byte array representing the xml
     * @throws ParserConfigurationException
     * @throws SecurityException
     * @throws IOException
     */
    private static byte[] serializeMetadata(List<EntityMetadata> metadataList) throws ParserConfigurationException, SecurityException, IOException {
        final DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
        DocumentBuilder builder = null;
        final Document doc;
        final SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
        final PKIManager pkiManager = PKIManager.getInstance();
        try{
            builder = pool.acquire( );
            doc = builder.newDocument();
            // Several entities are wrapped in an EntitiesDescriptor root, and a single entity
            // becomes the root itself. An empty list leaves the document with no root element.
            if( metadataList.size() > 1 ) {
            Element parent = doc.createElementNS( "urn:oasis:names:tc:SAML:2.0:metadata", entitiesDescriptorTag );
            doc.appendChild( parent );
            for(EntityMetadata entityMetadata:metadataList){
                final Element entityElem = XmlUtils.appendTextChild( parent, "EntityDescriptor", "" );
                populateEntityDescriptor( entityMetadata, securityPolicyManager, pkiManager, doc, entityElem );
            }
            }else if(!CollectionUtils.isNullOrEmpty( metadataList )) {
            //there can only be one
            final EntityMetadata entityMetadata = metadataList.get(0);
            final Element parent = doc.createElementNS( "urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor" );
            doc.appendChild( parent );
            populateEntityDescriptor(entityMetadata, securityPolicyManager, pkiManager, doc, parent);
            }
        }finally{
            // The builder goes back to the pool even if building fails. The finished document is
            // serialized after release, so the builder is not needed beyond this point.
            pool.release( builder );
        }

        try(final ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            XmlUtils.writeDocumentFormatted(doc, output, true);
            return output.toByteArray();
        }
    }

    /**
     * Populates entity descriptor from metadata object
     *
     * @param metadata the source metadata
     * @param securityPolicyManager policy manager
     * @param pkiManager PKI manager
     * @param doc the document
     * @param parent the entity descriptor element
     * @throws SecurityException
     */
    private static void populateEntityDescriptor(EntityMetadata metadata, SecurityPolicyManager securityPolicyManager, PKIManager pkiManager, Document doc, Element parent) throws SecurityException {

            //entity descriptor
            parent.setAttribute( SamlMetadata.entityIdAttr, metadata.getEntityId() );

            final Element descriptor = XmlUtils.appendTextChild( parent, spSsoDescriptorTag, "" );
            // The attribute is written only when it parses as true. A value of "false", an
            // unrecognised value or null omits it entirely.
            final boolean sign = Boolean.parseBoolean( metadata.getAuthnRequestsSigned() );
            if( sign ) {
                descriptor.setAttribute( authnRequestsSignedAttr, Boolean.toString(sign) );
            }

            // Child order follows the SAML metadata schema: KeyDescriptor elements first, then
            // NameIDFormat, then AssertionConsumerService. Reordering these calls would produce
            // metadata that does not validate.
            if( metadata.isSignatureRequired() )
                appendSigningCertificate( metadata, securityPolicyManager, pkiManager, doc, descriptor );

            if( metadata.isEncryptionRequired() )
                appendEncryptionMethod(metadata, securityPolicyManager, pkiManager, doc, descriptor);

            final int nameIdFormat = WsTrustSupport.nameIdFormat(metadata.getNameIdFormat());
            XmlUtils.appendTextChild( descriptor, "NameIDFormat", SamlSettings.urnForFormat( nameIdFormat, true ));
            appendAssertionConsumerService(metadata, descriptor);
    }


    /**
     * Creates an assertion consumer service element
     *
     * @param metadata the source metadata
     * @param parent the SP SSO descriptor element
     */
    private static void appendAssertionConsumerService(EntityMetadata metadata, Element parent){
        final Element endPoint = XmlUtils.appendTextChild( parent, assertionConsumerTag, "" );
        endPoint.setAttribute( "Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" );
        endPoint.setAttribute( "Location", metadata.getAssertionConsumerUrl() );
        // Generated metadata always has exactly one HTTP-POST endpoint, marked as default.
        endPoint.setAttribute( isDefaultAttr, Boolean.toString(true) );
    }


    /**
     * Generate the encryption method
     *
     * @param metadata the source metadata
     * @param securityPolicyManager policy manager
     * @param pkiManager PKI manager
     * @param doc the document
     * @param parent the SP SSO descriptor element
     * @throws SecurityException
     */
    public static void appendEncryptionMethod(EntityMetadata metadata, SecurityPolicyManager securityPolicyManager, PKIManager pkiManager, Document doc, Element parent) throws SecurityException {
        final String policyName = metadata.getDecryptionPolicy();
        final DecryptionPolicy policy = securityPolicyManager.getDecryptionPolicy( policyName );
        // When no decryption policy is found under the name, no encryption KeyDescriptor is
        // written, even though encryption is required.
        if(policy != null){
            final String keyPairName = policy.getKeyPairAlias();
            // Encryption publishes the full chain of the policy's key pair, whereas signing
            // publishes only the single certificate.
            final Certificate[] certs = pkiManager.getCertificateChain(keyPairName);
            final Element keyDescriptor = createKeyDescriptor( parent, doc, "encryption", certs );
            final Element eme = XmlUtils.appendTextChild( keyDescriptor, "EncryptionMethod", "" );
            eme.setAttribute( "Algorithm", SecurityPolicyManager.getCipherUri(policy.getAlgorithm()) );
        }
    }

    /**
     * Generates the signing certificate
     *
     * @param metadata the source metadata
     * @param securityPolicyManager policy manager
     * @param pkiManager PKI manager
     * @param doc the document
     * @param parent the SP SSO descriptor element
     * @throws SecurityException
     */
    public static void appendSigningCertificate(EntityMetadata metadata, SecurityPolicyManager securityPolicyManager, PKIManager pkiManager, Document doc, Element parent) throws SecurityException{
        final String policyName = metadata.getVerificationPolicy();
        final VerificationPolicy p = securityPolicyManager.getVerificationPolicy( policyName );
        // When no verification policy is found under the name, no signing KeyDescriptor is
        // written, even though a signature is required.
        if(p != null){
            final String certAlias = p.getCertificateAlias();
            final Certificate[] certs = new Certificate[1];
            certs[0] = pkiManager.getX509Certificate(certAlias);
            createKeyDescriptor( parent, doc, "signing", certs );
        }
    }

    /**
     * Build list of entity metadata objects
     *
     * @param vdir virtual directory node
     * @param virtualDirectoryURL the virtual directory URL
     * @return list of entity metadata objects
     * @throws UnboundNodeException
     * @throws PolicyNotFoundException
     */
    public static List<EntityMetadata> buildMetadataList(FSVirtualDirectoryNode vdir, String virtualDirectoryURL) throws UnboundNodeException, PolicyNotFoundException {
        List<EntityMetadata> list = new ArrayList<>();
        Map<String,String> identities = collectIdentityReferences(vdir, virtualDirectoryURL);
        addMetadataEntries(list, identities);
        return list;
    }

    /**
     * Collect identity reference names for all saml mechanism tasks that are reachable from this
     * virtual directory.
     *
     * @param vdir virtual directory
     * @param virtualDirectoryURL the virtual directory URL
     * @return map of identity reference names to the virtual directory URL
     * @throws UnboundNodeException
     * @throws PolicyNotFoundException
     */
    public static Map<String, String> collectIdentityReferences(FSVirtualDirectoryNode vdir, String virtualDirectoryURL) throws UnboundNodeException, PolicyNotFoundException {
        // Keyed by identity reference name, so a task reachable from several scopes yields one
        // entry. Every entry maps to the same URL, so the order of the four lookups does not
        // change the result.
        final Map<String, String> idMap = new HashMap<>();
        // One URL is resolved once and shared by every identity found in all four scopes.
        final String url = NamespaceManager.getVirtualDirectoryUrl(vdir, virtualDirectoryURL);

        //vdir scoped http requestui
        List<Identity> identities = findSamlIdentities(vdir.getRequestProcessName(), vdir.getRequestProcessType());
        mapIdentityReferences(idMap, identities, url);
        //vdir scoped http responseui
        identities = findSamlIdentities(vdir.getResponseProcessName(), vdir.getResponseProcessType());
        mapIdentityReferences(idMap, identities, url);
        //project scope http requestui
        final FSProjectNode project = NamespaceManager.getInstance().getProjectOf(vdir);
        identities = findSamlIdentities(project.getRequestProcessName(), project.getRequestProcessType());
        mapIdentityReferences(idMap, identities, url);
        //project scoped responseui
        identities = findSamlIdentities(project.getResponseProcessName(), project.getResponseProcessType());
        mapIdentityReferences(idMap, identities, url);

        return idMap;
    }

    /**
     * Find saml SSO identities
     *
     * @param processName process
     * @param processType process type
     * @return a list of identities
     */
    private static List<Identity> findSamlIdentities(String processName, ProcessType processType) {
        final List<Identity> allTasks = ProcessDisplay.findIdentityTasks( processName, processType );
        // Only tasks whose identity mechanism is exactly "samlSso" produce metadata entries.
        return allTasks.stream().filter(m -> "samlSso".equals(m.getIdMechanism() ) ).collect( Collectors.toList());
    }


    /**
     * Adds the identity references to the map
     *
     * @param idMap map of identity reference names to URLs
     * @param identities the identities to add
     * @param virtualDirectoryURL the URL to map each identity to
     */
    private static void mapIdentityReferences(Map<String,String> idMap, List<Identity> identities, String virtualDirectoryURL){
        for(Identity identity:identities){
            idMap.put( identity.getReferenceName(), virtualDirectoryURL );
        }
    }

    /**
     * Adds a metadata object for each identity reference to the list
     *
     * @param list the list to add to
     * @param identities map of identity reference names to URLs
     */
    private static void addMetadataEntries(List<EntityMetadata> list, Map<String,String> identities){
        // HashMap iteration order is unspecified, so the order of EntityDescriptor elements in the
        // generated metadata is not stable between runs.
        for( String refName : identities.keySet()) {
            final EntityMetadata metadata = identityToMetadata(refName, identities.get(refName));
            list.add( metadata );
        }
    }


    /**
     * Builds metadata object from identity object
     *
     * @param referenceName identity task reference name
     * @param url URL used when the identity has no saml sso local URL
     * @return the metadata object
     */
    private static EntityMetadata identityToMetadata(String referenceName, String url){
        final TaskListManager taskManager = TaskListManager.getInstance();
        // The task registered under this reference name is assumed to be an Identity; a null
        // result fails on the next use.
        final Identity task = (Identity)taskManager.getTask(referenceName);

        final EntityMetadata entity = new EntityMetadata();
        entity.setNameIdFormat( task.getSamlFormat());

        final String sso = task.getSamlSsoLocalUrl();
        // The identity's own SSO local URL wins. The virtual directory URL is used only when that
        // is empty.
        entity.setAssertionConsumerUrl( StringUtils.isEmpty(sso)?url:sso );
        entity.setSignatureRequired( task.isSignatureRequired());
        entity.setVerificationPolicy( task.getVerificationPolicy());
        entity.setEncryptionRequired( task.isEncryptionRequired());
        entity.setDecryptionPolicy( task.getDecryptionPolicy());
        entity.setEntityId( task.getSamlSsoRequestIssuer());
        // Stored as the string "true" or "false"; populateEntityDescriptor parses it back to
        // decide whether to emit AuthnRequestsSigned.
        entity.setAuthnRequestsSigned( Boolean.toString(task.isSign()));

    return entity;
    }


    /**
     * If doc elem has a root element of EntitiesDescriptor loop through the children and look to find the entity descriptor with the given entity descriptor name.
     *
     *
     * @param docElem EntityDescriptor Element
     * @param entityDescriptor the entity descriptor name
     * @return the parsed entity descriptor element
     */
    public static Element findEntityDescriptor( Element docElem, String entityDescriptor, EntityMetadata metadata ) throws ValidationException {
        // we specifically are looking for the case where we have an entities descriptor and trying to find the correct entity descriptor by name.
        // if a single entity descriptor is submitted we will simply return it.
        if( entitiesDescriptorTag.equalsIgnoreCase(docElem.getLocalName() ) ) {
            // Validity on the EntitiesDescriptor is copied before any entity is chosen. The caller
            // then reads the entity's own attributes only when this left both fields unset.
            SamlMetadata.readValidityAttributes(docElem ,  metadata);
            // This collects descendants at any depth, so entities inside nested EntitiesDescriptor
            // elements are included in document order.
            final NodeList entityDescriptors = docElem.getElementsByTagNameNS(docElem.getNamespaceURI(), "EntityDescriptor" );
            // The entityID match ignores case. If no name is given or nothing matches, the first
            // EntityDescriptor is used. An EntitiesDescriptor with none returns null, which the
            // caller rejects.
            if( !StringUtils.isEmpty( entityDescriptor) ) {//finding by entity descriptor name
                for (int e = 0, len = entityDescriptors.getLength(); e < len; ++e) {
                    final Element entityDescriptorElement = (Element) entityDescriptors.item(e);
                    if (entityDescriptorElement != null) {
                        if (entityDescriptor.equalsIgnoreCase(entityDescriptorElement.getAttribute(SamlMetadata.entityIdAttr))) {
                            return entityDescriptorElement;
                        }
                    }
                }
            }
            //base case - just return first one
            if(entityDescriptors.getLength() > 0)
                return (Element) entityDescriptors.item(0);
        }else
            return docElem;

        return null;
    }

    /**
     * Copy validity attributes to the provided metadata object.
     *
     * @param element the element carrying the validity attributes
     * @param metadata the metadata to populate
     * @exception ValidationException if the date format is invalid
     */
    public static void readValidityAttributes(Element element, EntityMetadata metadata) throws ValidationException {
        final String validUntilString = element.getAttribute("validUntil");
        if (!StringUtils.isEmpty(validUntilString)) {
            try {
                // validUntil must be an xsd:dateTime. A parse failure surfaces as a
                // ValidationException carrying the parser's message.
                final Calendar validUntilCal = DatatypeConverter.parseDateTime(validUntilString);
                metadata.setValidUntil(validUntilCal);
            } catch (IllegalArgumentException e) {
                throw new ValidationException(e.getMessage());
            }
        }

        final String cacheDuration = element.getAttribute("cacheDuration");
        if (!StringUtils.isEmpty(cacheDuration)) {
            // cacheDuration is stored as the raw attribute text and is not parsed or checked for
            // format.
            metadata.setCacheDuration(cacheDuration);
        }
    }

    /*
     * Reads and writes the parts of SAML 2.0 metadata that carry name id formats and certificates.
     */

    /**
     * @param entityNS the metadata namespace
     * @param descriptor an SSO descriptor element
     * @return the first NameIDFormat of the descriptor; null when it has none
     */
    static String findNameIdFormat(final String entityNS, final Element descriptor) {
        final Element format = XmlUtils.firstChildNamespaced((Node) descriptor, entityNS, "NameIDFormat");
        return format == null ? null : XmlUtils.getElementText(format).trim();
    }

    /**
     * @param keyDescriptor a KeyDescriptor element
     * @return the base-64 text of the first X509Certificate it holds; null when it holds none
     */
    static String extractCertificate(final Element keyDescriptor) {
        final NodeList certificates = keyDescriptor.getElementsByTagNameNS(DS_NS, "X509Certificate");
        if (certificates.getLength() == 0) {
            return null;
        }
        return certificates.item(0).getTextContent().replaceAll("\\s", "");
    }

    /**
     * Appends a KeyDescriptor with the certificates to an SSO descriptor.
     *
     * @param parent the SSO descriptor element
     * @param doc the metadata document
     * @param use "signing" or "encryption"
     * @param certs the certificates, first the entity's own
     * @return the KeyDescriptor element
     */
    static Element createKeyDescriptor(final Element parent, final Document doc, final String use,
                                       final Certificate[] certs) {
        final Element keyDescriptor = XmlUtils.appendTextChild(parent, "KeyDescriptor", "");
        keyDescriptor.setAttribute("use", use);
        final Element keyInfo = doc.createElementNS(DS_NS, "ds:KeyInfo");
        keyInfo.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DS_NS);
        final Element x509Data = doc.createElementNS(DS_NS, "ds:X509Data");
        keyInfo.appendChild(x509Data);
        for (final Certificate cert : certs) {
            if (cert == null) {
                continue;
            }
            final Element x509Certificate = doc.createElementNS(DS_NS, "ds:X509Certificate");
            try {
                x509Certificate.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            x509Data.appendChild(x509Certificate);
        }
        keyDescriptor.appendChild(keyInfo);
        return keyDescriptor;
    }
}
