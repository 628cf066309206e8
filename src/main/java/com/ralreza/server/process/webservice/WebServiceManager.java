/*
 * Manages three kinds of web service policy (STS, STS XML and OAuth) as stored managed objects,
 * and keeps a matching project in the namespace for each one. Adding a policy checks the license
 * and menu access, validates the policy, stores it, and then builds its project: a WSDL project
 * with one task list group per operation, an STS project, or an OAuth project with fixed virtual
 * directories and a request task list group. Modifying a policy stores it, clears the task list
 * groups on the existing project and builds new ones, and then fires a MODIFY event. Removing a
 * policy detaches and deletes those task lists, then deletes the project node and the stored
 * object. Several static helpers find a policy's project with findNodeIdByPolicy, so a project has
 * to carry its policy reference before its task lists can be built or cleared. Instance methods
 * lock the singleton and static helpers lock the class; the helpers also lock TaskListManager
 * around each create-and-add of a task list group.
 */
package com.ralreza.server.process.webservice;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.DeletingException;
import com.ralreza.server.process.DuplicateNodeException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.SavingException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.WrongParentTypeException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSStsProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.OAuthProjectNode;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.webservice.sts.StsPolicyStore;
import com.ralreza.server.process.webservice.sts.StsWebService;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.process.webservice.sts.StsPolicy.SamlTokenConfig;
import com.ralreza.server.process.webservice.sts.StsPolicy.TokenType;
import com.ralreza.server.process.webservice.sts.StsXmlPolicy;
import com.ralreza.server.process.webservice.sts.StsXmlPolicyStore;
import com.ralreza.server.process.wsdl.WsdlOperation;
import com.ralreza.server.process.wsdl.WsdlImporter;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.oauth.ClientAuthenticationMode;
import com.ralreza.server.security.oauth.OAuthPolicy;
import com.ralreza.server.security.oauth.OAuthPolicy.ClientInfo;
import com.ralreza.server.security.oauth.OAuthPolicyManager;
import com.ralreza.server.security.oauth.OAuthTaskListFactory;
import com.ralreza.server.security.oauth.OAuthTokenCache;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A manager for web service resource types, which includes STS policies,
 * OAuth policies, and WSDL projects.
 */
@ManagedOperation(enabled=false)
@ManagedBy(value = {StsPolicy.class, StsXmlPolicy.class, OAuthPolicy.class})
public final class WebServiceManager extends ManagerBase {
    private static final String stsType = "sts";
    private static final String stsXmlType = "stsxml";
    private static final String oauthType = "oauth";
    // Directory keys for the three stored object types, in the order getDirectoryNames reports
    // them; each getObject, addObject, listObjects and removeObject call in this class passes one
    // of them.
    private static final String[] typeNames = {stsType, stsXmlType, oauthType};
    // Shared zero-length arrays: listObjects receives them as typed templates, and
    // createTaskListGroup receives noStrings as its empty string list.
    private static final String[] noStrings = new String[0];
    private static final StsPolicy[] noStsPolicies = new StsPolicy[0];
    private static final StsXmlPolicy[] noStsXmlPolicies = new StsXmlPolicy[0];
    private static final OAuthPolicy[] noOAuthPolicies = new OAuthPolicy[0];
    // Localized display names for the OAuth project's virtual directories. refreshRemotePaths also
    // matches directories against these strings, so changing a resource value changes which
    // existing directories it recognizes.
    private static final String authorizeDirName =
        ResourceBundleWrapper.LOGGING.getString("WSM_AUTHORIZE_DIR");
    private static final String tokenDirName =
        ResourceBundleWrapper.LOGGING.getString("WSM_TOKEN_DIR");
    private static final String attributesDirName =
        ResourceBundleWrapper.LOGGING.getString("WSM_ATTRIBUTES_DIR");
    private static final String userinfoDirName =
        ResourceBundleWrapper.LOGGING.getString("WSM_USERINFO_DIR");
    private static final String keystoreDirName =
        ResourceBundleWrapper.LOGGING.getString("WSM_KEYSTORE_DIR");
    private static final String revokeDirName =
            ResourceBundleWrapper.LOGGING.getString("WSM_REVOKE_DIR");
    // The lazily created singleton; it is only read and written inside the class-locked
    // getInstance.
    private static WebServiceManager instance;

    
    // Private so that getInstance is the only way to obtain a manager; the resource key and count
    // go unchanged to ManagerBase.
    private WebServiceManager() {
    	super("PSC_WEB_SERVICE_MANAGER", 4);
    }

    
    /**
     * Gets the single instance of this class.
     * 
     * @return the instance
     */
    @ManagedOperation
    public static synchronized WebServiceManager getInstance() {
        // Because the method is static synchronized, two threads cannot both see null here and
        // each build a manager.
        if (instance == null)
            instance = new WebServiceManager();
        return instance;
    }

    
    // Overrides only to take this instance's lock, so that advancing waits for any synchronized
    // add, modify or remove call that is running.
    @Override
    public synchronized Stage advance() throws Exception {
        return super.advance();
    }
    
    
    // This manager holds no state of its own to reset.
    @Override
    public void onReset() {
    }

    @Override
    public String[] getDirectoryNames() {
        // Returns a clone, so a caller who changes the returned array does not change the shared
        // typeNames used for lookups.
        return typeNames.clone();
    }
    
    
    @Override
    public void onDirectoryLoading(String directory) {
    }

    
    // Ignores both the directory name and the loaded objects, so each call rescans every OAuth
    // project whichever directory has just finished loading.
    @Override
    public void onObjectsLoaded(String directory, ManagedObject[] objects) {
        refreshRemotePaths();
    }


    // For each OAuth project, finds virtual directories with a blank remote path and fills the
    // path in from the directory's display name or local path. For example, a directory with path
    // "/token" and no remote path gets the remote path "/token". Only the authorize, token and
    // attributes names are recognized. A failure inside one project is printed and the loop moves
    // on to the next project.
    private static void refreshRemotePaths() {
        NamespaceManager mgr = NamespaceManager.getInstance();
        for (OAuthProjectNode node : mgr.getOAuthProjectNodes(false)) {
            try {
                for (FSVirtualDirectoryNode vNode : mgr.getVirtualDirectories(node.getId())) {
                    String displayName = vNode.getDisplayName();
                    String path = vNode.getPath();
                    String remotePath = vNode.getRemotePath();

                    // Existing remote paths are left as they are. Once the path is blank, the node
                    // is saved whether or not one of the three names matched.
                    if (StringUtils.isBlank(remotePath)) {
                        if (displayName.equals(authorizeDirName) || path.equals("/authorize")) {
                        	vNode.setRemotePath("/authorize");
                        } else if (displayName.equals(tokenDirName) || path.equals("/token")) {
                            vNode.setRemotePath("/token");
                        } else if (displayName.equals(attributesDirName) || path.equals("/attributes")) {
                            vNode.setRemotePath("/attributes");
                        }
                        mgr.saveNode(vNode, false);
                    }
                }
            } catch (Exception e) {
                // The exception is printed to standard error rather than the system log, and the
                // remaining projects are still processed.
                e.printStackTrace();
            }
        }
    }

    
    @Override
    public Set<ConfigurationParameter<?>> getDependencies() {
        // Declares the store for each of the three policy classes. LinkedHashSet keeps them in the
        // order STS, STS XML, OAuth, which matches the order of typeNames.
        Set<ConfigurationParameter<?>> deps = new LinkedHashSet<ConfigurationParameter<?>>();
        deps.add(new ConfigurationParameter<StsPolicy>(StsPolicy.class, new StsPolicyStore()));
        deps.add(new ConfigurationParameter<StsXmlPolicy>(StsXmlPolicy.class, new StsXmlPolicyStore()));
        deps.add(new ConfigurationParameter<OAuthPolicy>(OAuthPolicy.class, new OAuthPolicyManager()));
        return deps;
    }
    
    
    /**
     * Creates an STS policy. The returned object (a {@link StsPolicy}) can then be
     * added or modified. Note that validation is not performed immediately; an attempt
     * to add or modify the object may result in a ManagerException.
     * 
     * @param name The name from which the display name and reference name of the
     * new object are generated.
     * 
     * @return the new policy
     */
    @ManagedOperation
    public synchronized StsPolicy createStsPolicy(String name) throws ManagerException {
        // The new policy is only built here; it is not stored until addStsPolicy is called.
        StsPolicy result = new StsPolicy();
        // generateNameFrom derives a candidate from the caller's text. If the setters reject it, a
        // fully generated name is tried instead.
        name = ManagedObjectSupport.generateNameFrom(StsPolicy.class, name);
        try {
            result.setDisplayName(name);
            result.setReferenceName(name);
            
        } catch (ValidationException e) {
            try {
                name = ManagedObjectSupport.generateName(StsPolicy.class);
                result.setDisplayName(name);
                result.setReferenceName(name);
            } catch (ValidationException e1) {
                // If the fallback name is also rejected, the first error is logged and the policy
                // is still returned, holding whatever names the setters accepted.
                systemLog.error(e.getMessage(), e);
            }
        }
        return result;
    }
    
    
    @ManagedOperation
    public synchronized StsPolicy getStsPolicy(String referenceName) {
        // Objects under the "sts" directory are cast to StsPolicy.
        return (StsPolicy) getObject(stsType, referenceName);
    }
    

    // Order: access check, validation with no previous version, store, then build the WSDL project
    // and its operation task lists. An exception from project creation comes after the object has
    // already been stored.
    @ManagedOperation
    public synchronized void addStsPolicy(StsPolicy policy) throws ManagerException {
        checkAccess(WebServiceType.STS);
        validateStsPolicy(policy, null);
        addObject(stsType, policy);
        createWebServiceProject(policy);
    }
    
    
    @ManagedOperation
    public synchronized void modifyStsPolicy(StsPolicy policy) throws ManagerException {
        checkAccess(WebServiceType.STS);
        // The stored version has to be read before modifyObjectQuietly replaces it, because both
        // the type-change check and the clean-up of old operation processes need it.
        StsPolicy old = getStsPolicy(policy.getReferenceName());
        validateStsPolicy(policy, old);
        // The store call is the quiet variant, and the MODIFY event is fired by hand in the
        // finally block. Listeners are therefore told about the change whether or not rebuilding
        // the operation task lists throws.
        modifyObjectQuietly(stsType, policy);
        try {
            // The old policy's descriptor is used to find the project and detach its old task list
            // groups; registerLabels then creates and attaches new ones for the new policy.
            clearOperationProcesses(old);
            registerLabels(policy);
        } finally {
            DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
        }
    }
    
    
    @ManagedOperation
    public synchronized void removeStsPolicy(String referenceName) throws ManagerException, DependencyException {
        checkAccess(WebServiceType.STS);
        // The project is removed only when the policy exists. removeObject runs in both cases and
        // reports any missing or still-referenced object itself.
        StsPolicy policy = getStsPolicy(referenceName);
        if (policy != null)
            removeWebServiceProject(policy);
        removeObject(stsType, referenceName);
    }
    
    
    /**
     * (List-only) Lists all STS policies.
     */
    @ManagedOperation
    public synchronized StsPolicy[] getStsPolicies() {
        // Returns a typed array of every stored STS policy; noStsPolicies only supplies the
        // element type.
        return listObjects(stsType, false, noStsPolicies);
    }
    
    public synchronized String[] getStsPolicyNames() {
        // Returns the reference names of the stored STS policies, without loading the policy
        // objects.
        return listNames(stsType, false);
    }
    
    
    /**
     * (List-only) Lists all STSXML policies.
     */
    @ManagedOperation
    public synchronized StsXmlPolicy[] getStsXmlPolicies() {
        // Same as getStsPolicies, but for the "stsxml" directory.
        return listObjects(stsXmlType, false, noStsXmlPolicies);
    }
    
    public synchronized String[] getStsXmlPolicyNames() {
        return listNames(stsXmlType, false);
    }
    
    
    @ManagedOperation
    public synchronized StsXmlPolicy getStsXmlPolicy(String referenceName) {
        // Objects under "stsxml" are cast to StsXmlPolicy.
        return (StsXmlPolicy) getObject(stsXmlType, referenceName);
    }
    
    
    /**
     * Creates an STSXML policy. The returned object (a {@link StsXmlPolicy}) can then be
     * added or modified. Note that validation is not performed immediately; an attempt
     * to add or modify the object may result in a ManagerException.
     * 
     * @param name The name from which the display name and reference name of the
     * new object are generated.
     * 
     * @return the new policy
     */
    @ManagedOperation
    public synchronized StsXmlPolicy createStsXmlPolicy(String name) throws ManagerException {
        // Naming follows the same fallback as createStsPolicy. After naming, a few default
        // settings are applied to the new policy.
        StsXmlPolicy result = new StsXmlPolicy();
        name = ManagedObjectSupport.generateNameFrom(StsXmlPolicy.class, name);
        try {
            result.setDisplayName(name);
            result.setReferenceName(name);
        } catch (ValidationException e) {
            try {
                name = ManagedObjectSupport.generateName(StsXmlPolicy.class);
                result.setDisplayName(name);
                result.setReferenceName(name);
            } catch (ValidationException e1) {
                systemLog.error(e.getMessage(), e);
            }
        }
        // A new STS XML policy starts with the Sentry7-compatible flag turned off.
        result.setSentry7Compatible(false);
        // Both SAML token configs get the same default audience, so an audience is already set
        // whichever SAML type is enabled later.
        result.getSaml11TokenConfig().setAudience("http://sts.vendor.example/audience");
        result.getSaml20TokenConfig().setAudience("http://sts.vendor.example/audience");

        return result;
    }
    
    
    @ManagedOperation
    public synchronized void addStsXmlPolicy(StsXmlPolicy policy) throws ManagerException {
        checkAccess(WebServiceType.STS_XML);
        // STS XML policies are validated with the same STS rules as StsPolicy; the cast shows an
        // StsXmlPolicy is an StsPolicy.
        validateStsPolicy((StsPolicy) policy, null);
        addObject(stsXmlType, policy);
        // Builds an STS project with a default virtual directory and a request task list group,
        // not a WSDL project.
        createStsProject(policy);
    }
    
    
    @ManagedOperation
    public synchronized void modifyStsXmlPolicy(StsXmlPolicy policy) throws ManagerException {
        checkAccess(WebServiceType.STS_XML);
        StsXmlPolicy old = getStsXmlPolicy(policy.getReferenceName());
        validateStsPolicy(policy, old);
        modifyObjectQuietly(stsXmlType, policy);
        try {
            // The task list group is rebuilt only when both names are unchanged. If either name
            // differs, the policy is stored and the event is fired, but the project keeps its
            // current request process.
            if (old.getDisplayName().equals(policy.getDisplayName())  
            &&  old.getReferenceName().equals(policy.getReferenceName())) {
                // Clears the request and response processes found through the old policy, then
                // attaches a new request task list group built from the new settings.
                clearStsProcesses(old);
                createStsTaskList(policy);
            }
        } finally {
            DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
        }
    }
    
    
    @ManagedOperation
    public synchronized void removeStsXmlPolicy(String referenceName) throws ManagerException, DependencyException {
        checkAccess(WebServiceType.STS_XML);
        StsXmlPolicy policy = getStsXmlPolicy(referenceName);
        // A missing policy skips project deletion; removeObject still runs.
        if (policy != null)
            deleteStsProject(policy);
        removeObject(stsXmlType, referenceName);
    }
    
    
    /**
     * (List-only) Lists all OAuth policies.
     */
    @ManagedOperation
    public synchronized OAuthPolicy[] getOAuthPolicies() {
        // Lists every stored OAuth policy; noOAuthPolicies only supplies the element type.
        return listObjects(oauthType, false, noOAuthPolicies);
    }
    
    public synchronized String[] getOAuthPolicyNames() {
        // Returns the reference names of the stored OAuth policies.
        return listNames(oauthType, false);
    }
    
    
    @ManagedOperation
    public synchronized OAuthPolicy getOAuthPolicy(String referenceName) {
        // Objects under "oauth" are cast to OAuthPolicy.
        return (OAuthPolicy) getObject(oauthType, referenceName);
    }
     
    
    /**
     * Creates an OAuth policy. The returned object (an {@link OAuthPolicy}) can then be
     * added or modified. Note that validation is not performed immediately; an attempt
     * to add or modify the object may result in a ManagerException.
     * 
     * @param name The name from which the display name and reference name of the
     * new object are generated.
     * 
     * @return the new policy
     */
    @ManagedOperation
    public synchronized OAuthPolicy createOAuthPolicy(String name) throws ManagerException {
        // Uses the same naming fallback as the other create methods and sets no further defaults.
        OAuthPolicy result = new OAuthPolicy();
        name = ManagedObjectSupport.generateNameFrom(OAuthPolicy.class, name);
        try {
            result.setDisplayName(name);
            result.setReferenceName(name);
        } catch (ValidationException e) {
            try {
                name = ManagedObjectSupport.generateName(OAuthPolicy.class);
                result.setDisplayName(name);
                result.setReferenceName(name);
            } catch (ValidationException e1) {
                systemLog.error(e.getMessage(), e);
            }
        }

        return result;
    }
    
    
    @ManagedOperation
    public synchronized void addOAuthPolicy(OAuthPolicy policy) throws ManagerException {
        checkAccess(WebServiceType.OAUTH);
        // Unlike the STS paths, OAuth validation does not compare against a previous version, so
        // no type-change check is made here.
        validateOAuthPolicy(policy);
        addObject(oauthType, policy);
        // Creates the OAuth project, its five virtual directories and its request task list group.
        createOAuthProject(policy);
    }
    
    
    @ManagedOperation
    public synchronized void modifyOAuthPolicy(OAuthPolicy policy) throws ManagerException {
        checkAccess(WebServiceType.OAUTH);
        
        // The name is captured before the store replaces the object, so the token caches are
        // cleared under the name the policy was stored with.
        String oldName = policy.getReferenceName();
        OAuthPolicy old = getOAuthPolicy(oldName);
        validateOAuthPolicy(policy);
        modifyObjectQuietly(oauthType, policy);
        
        try {
            if (old.getReferenceName().equals(policy.getReferenceName())) {
                // Clears the request and response processes of the project found through the
                // policy's descriptor, then builds a new request task list group.
                clearOAuthProcesses(policy);
                createOAuthTaskList(policy);
            }
            // Runs whether or not the task list is rebuilt, so tokens issued under the previous
            // settings are dropped from the cache after every successful store.
            OAuthTokenCache.clearCaches(oldName);
        } finally {
            // As with the STS policies, the event is fired by hand because the store call is the
            // quiet variant.
            DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
        }
    }
    
    
    @ManagedOperation
    public synchronized void removeOAuthPolicy(String referenceName) throws ManagerException, DependencyException {
        checkAccess(WebServiceType.OAUTH);
        OAuthPolicy policy = getOAuthPolicy(referenceName);
        if (policy != null) {
            deleteOAuthProject(policy);
        }
        // The stored object is removed before the caches are cleared. If removeObject throws, the
        // cache for this name is left as it is.
        removeObject(oauthType, referenceName);
        OAuthTokenCache.clearCaches(referenceName);
    }
    
    
    // Checks in a fixed order and throws on the first failure: web service type unchanged, at
    // least one token type, request type and AppliesTo URI, a positive lifetime, a named and
    // existing signature policy, a verification policy when verify is on, an encryption policy
    // when encrypt is on, and then the SAML config of each enabled SAML token type. Messages come
    // from the LOGGING resource bundle. old is null when adding.
    private void validateStsPolicy(StsPolicy policy, StsPolicy old) throws ManagerException {
        checkWebServiceTypeUnchanged(policy, old);
        
        Set<TokenType> tokenTypeSet = policy.getTokenTypeSet();
        if (tokenTypeSet.isEmpty())
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_ENABLED_TOKEN_TYPES"));
        
        if (policy.getRequestTypeSet().isEmpty())
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_ENABLED_REQUEST_TYPES"));
        
        if (policy.getAppliesToUriSet().isEmpty())
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_ENABLED_APPLIESTO_URIS"));
        
        long milliseconds = policy.getLifetimeMillis();
        // A lifetime of 0 or, for example, -1000 ms is rejected, and the offending number is
        // included in the message.
        if (milliseconds <= 0)
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_ILLEGAL_LIFETIME", new Object[]{milliseconds}));
        
        // Validate an available signature policy
        SecurityPolicyManager mgr = SecurityPolicyManager.getInstance();
        String signaturePolicyName = policy.getSignaturePolicy();
        // An empty name and a name that no signature policy matches get different messages. The
        // second message includes the name.
        if (StringUtils.isEmpty(signaturePolicyName))
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_SIGNATURE_POLICY"));
        if (mgr.getSignaturePolicy(signaturePolicyName) == null)
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_INVALID_SIGNATURE_POLICY", new String[]{signaturePolicyName}));
        
        // The verification policy is checked only when verify is on, so a policy that does not
        // verify may leave it empty.
        if (policy.isVerify()) {
            String verificationPolicyName = policy.getVerificationPolicy();
            if (StringUtils.isEmpty(verificationPolicyName))
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_VERIFICATION_POLICY"));
            if (mgr.getVerificationPolicy(verificationPolicyName) == null)
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_INVALID_VERIFICATION_POLICY", new String[]{verificationPolicyName}));
        }
        
        // Likewise, the encryption policy is required only when encrypt is on.
        if (policy.isEncrypt()) {
            String encryptionPolicyName = policy.getEncryptionPolicy();
            if (StringUtils.isEmpty(encryptionPolicyName))
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_ENCRYPTION_POLICY"));
            if (mgr.getEncryptionPolicy(encryptionPolicyName) == null)
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_INVALID_ENCRYPTION_POLICY", new String[]{encryptionPolicyName}));
        }
        
        // Each SAML version's config is checked only when that token type is enabled, so a
        // disabled SAML type may keep an incomplete config.
        if (tokenTypeSet.contains(TokenType.SAML11))
            validateSamlTokenConfig(policy.getSaml11TokenConfig(), TokenType.SAML11);
       
        if (tokenTypeSet.contains(TokenType.SAML20))
            validateSamlTokenConfig(policy.getSaml20TokenConfig(), TokenType.SAML20);
    }
    
    
    // Checks one SAML token config: the version string must match the token type, and the issuer
    // must be set. When the attribute flag is on, it also checks the attribute settings.
    private void validateSamlTokenConfig(SamlTokenConfig config, TokenType type) throws ManagerException {
        String requiredSamlVersion;
        
        switch (type) {
        case SAML11: requiredSamlVersion = "1.1"; break;
        case SAML20: requiredSamlVersion = "2.0"; break;
        default:
            // Only SAML11 and SAML20 reach this method from validateStsPolicy, so any other type
            // is treated as a programming error rather than a validation failure.
            throw new IllegalStateException("Invalid token type for saml validation: " + type.name());
        }
        
        String samlVersion = config.getSamlVersion();
        // The version must match exactly as a string. For example, a SAML20 config holding "1.1"
        // fails with "SAML20: Incorrect SAML version (should be 2.0): 1.1". Unlike the other
        // messages, this one is not taken from the resource bundle.
        if (!requiredSamlVersion.equals(samlVersion))
            throw new ManagerException(type.name() + ": Incorrect SAML version (should be " + requiredSamlVersion + "): " + samlVersion);
        
        if (StringUtils.isEmpty(config.getIssuer()))
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_SAML_ISSUER", new String[]{type.name()}));
        
        // When the attribute flag is off, none of the following checks run: namespace, names,
        // value type and value are all ignored.
        boolean attribute = config.isAttribute();
        
        // Valid for SAML 1.1 only
        String attributeNamespace = config.getAttributeNamespace();
        // The namespace is required, and must parse as a java.net.URI, only for SAML 1.1. A SAML
        // 2.0 config with attributes may leave it empty.
        if (attribute && TokenType.SAML11.equals(type)) {
            if (StringUtils.isEmpty(attributeNamespace))
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_SAML_ATTRIBUTE_NAMESPACE", new String[]{type.name()}));
            try {
                // The URI is built only to test its syntax and is then discarded; a parse failure
                // becomes a ManagerException that wraps the cause.
                new URI(attributeNamespace);
            } catch (Exception e) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_INVALID_SAML_ATTRIBUTE_NAMESPACE", new String[]{type.name()}), e);
            }
        }
        
        String attributeNames = config.getAttributeNames();
        if (attribute && StringUtils.isEmpty(attributeNames))
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_SAML_ATTRIBUTE_NAME", new String[]{type.name()}));
        
        // Only the attribute value types 1 to 6 are valid
        int attributeValueType = config.getAttributeValueType();
        // With attributes on, only the values 1 through 6 pass. For example, 0 or 7 is rejected,
        // and the message gives the token type name and the number.
        if (attribute
        &&  attributeValueType != 4  &&
            attributeValueType != 6  &&
            attributeValueType != 5  &&
            attributeValueType != 3  &&
            attributeValueType != 2  &&
            attributeValueType != 1)
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_INVALID_SAML_ATTRIBUTE_VALUE_TYPE", new String[]{type.name(), Integer.toString(attributeValueType)}));
        
        // Value type 4 requires an attribute value
        String attributeValue = config.getAttributeValue();
        // Every other accepted value type may leave the attribute value empty.
        if (attribute && attributeValueType == 4 && StringUtils.isEmpty(attributeValue))
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_SAML_ATTRIBUTE_VALUE", new String[]{type.name()}));
    }
    
    
    // Validates an OAuth policy. In SPECIFIED client-authentication mode, each client must have an
    // ID, confidential clients must have a secret, and each client needs at least one redirect
    // URI. A refresh_token grant on any client requires a positive refresh lifetime. In every
    // other mode, only the policy's own grants decide whether refresh is needed. The access token
    // lifetime must be positive in every mode.
    private static void validateOAuthPolicy(OAuthPolicy policy) throws ManagerException {
        ClientAuthenticationMode clientAuthenticationMode = policy.getClientAuthenticationMode();
        int accessTokenLifetime = policy.getAccessTokenLifetime();
        int refreshTokenLifetime = policy.getRefreshTokenLifetime();
        
        List<ClientInfo> clients = policy.getClients();
        boolean mustEnableRefresh = false;
        // An empty client list passes this loop, so SPECIFIED mode with no clients only gets the
        // lifetime checks.
        if (clientAuthenticationMode == ClientAuthenticationMode.SPECIFIED) {
            // When client authentication is specified, validation occurs on a per-client basis.
            for (ClientInfo client : clients) {
                List<String> redirectUris = client.getRedirectUris();
                
                if (StringUtils.isEmpty(client.getClientId()))
                    throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_CLIENT_ID"));
                if (client.isConfidential()) {
                    if (StringUtils.isEmpty(client.getClientSecret()))
                        throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_CLIENT_SECRET"));
                }
                // A single client with the refresh_token grant is enough to require a refresh
                // lifetime for the whole policy.
                if (client.containsGrant("refresh_token"))
                    mustEnableRefresh = true;
                
                if (redirectUris.isEmpty()) {
                     throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_NO_REDIRECT_URIS"));
                }
            }
        } else {
            // When client authentication is anything but SPECIFIED, validate the policy's configuration instead of the client's.
            if (policy.containsGrant("refresh_token"))
                mustEnableRefresh = true;
        }
        
        if (accessTokenLifetime <= 0)
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_INVALID_LIFETIME", new Object[]{accessTokenLifetime}));
        // Example: access lifetime 3600, one client granting refresh_token, and refresh lifetime 0
        // gives INVALID_REFRESH_TIME with 0. If no refresh_token grant is present, a zero refresh
        // lifetime is accepted.
        if (mustEnableRefresh  &&  refreshTokenLifetime <= 0)
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WSM_ERROR_INVALID_REFRESH_TIME", new Object[]{refreshTokenLifetime}));
    }
    
    
    /**
     * Throws a ManagerException if the newer web service policy changed 
     * the web service type. Web service type cannot be changed once
     * set.
     */
    private static void checkWebServiceTypeUnchanged(AbstractWebServicePolicy<?> newer, AbstractWebServicePolicy<?> older) throws ManagerException {
        WebServiceType newType = newer.getWebServiceType();
        // A missing type on the new policy raises NullPointerException rather than a
        // ManagerException.
        if (newType == null)
            throw new NullPointerException();
        
        // When adding (older is null), or when the stored policy has no type yet, any new type is
        // accepted.
        if (older != null) {
            WebServiceType oldType = older.getWebServiceType();
            if (oldType != null  &&  !oldType.equals(newType))
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString(
                        "WSM_ERROR_CANNOT_CHANGE_WSTYPE", new String[]{oldType.name(), newType.name()}));
        }
    }
    
    
    // Builds a WSDL project for the policy. It first imports the definition's WSDL bytes, then
    // feeds the importer each schema file it asks for until it reports that it is working, then
    // writes the policy reference and type onto the project node, and finally creates the
    // operation task lists.
    private static synchronized <T extends AbstractWebServicePolicy<T>> void createWebServiceProject(T policy)
    throws ManagerException {
        systemLog.debug("createWebServiceProject()");
        WebServiceDefinition definition = policy.getConfigurator();
        String wsdlFilename = definition.getWsdlFileName();
        byte[] wsdlBytes = definition.getWsdlBytes();
        Map<String, byte[]> schemaMap = definition.getSchemaBytesMap();
        WsdlImporter wsdlImporter = new WsdlImporter();
        boolean success;
        
        // Import wsdl now
        try {
            // A ValidationException from the import is rethrown as a ManagerException with the
            // same message and cause.
            wsdlImporter.importWsdl(policy.getDisplayName(), policy.getDescription(),
                policy.getLabels(), wsdlBytes,  wsdlFilename, false, true);
        } catch (ValidationException e) {
            throw new ManagerException(e.getMessage(), e);
        }

        // Import schema files
        int maxImports = schemaMap.size();
        int numImports = 0;
        boolean isWorking = false;
        while (!isWorking) {
            // The importer's base URI names the next file it needs, and only its last path segment
            // is used as the map key. For example, a base URI ending in "/types/order.xsd" looks
            // up "order.xsd". A name missing from the map passes null to offerWsdl.
            String entryName = wsdlImporter.getBaseUri();
            URL url;
            try {
                url = new URL(entryName);
            } catch (MalformedURLException e) {
                // A base URI that is not a valid URL is treated as an internal error, not a
                // validation failure.
                throw new IllegalStateException(e.getMessage(), e);
            }
            String file = url.getFile();
            String filename = new File(file).getName();

            if (systemLog.isFineEnabled())
                systemLog.debug("Import local filename: " + filename);
            
            isWorking = wsdlImporter.offerWsdl(filename, schemaMap.get(filename));
            
            if (++numImports > maxImports)
                throw new IllegalStateException("Missing WSDL: " + file);
        }
        success = wsdlImporter.isWorking();
        if (systemLog.isDebugEnabled())
            systemLog.debug("wsdlImporter.isSuccess(): " + success);
        
        // Apply the policy to the project
        if (success) {
            Integer projectId = wsdlImporter.getProjectId();
            // The project the importer created is fetched by its ID so the policy settings can be
            // written onto it.
            FSWebServiceProjectNode node = (FSWebServiceProjectNode) NamespaceManager.getInstance().getNodeById(projectId);
            node.setWebServicePolicy(policy.getReferenceName());
            node.setWebServiceType(policy.getWebServiceType());
            node.setProtectVirtualResource(true);
            try {
                NamespaceManager.getInstance().persistNode(node);
            } catch (Exception e) {
                throw new ManagerException(e.getMessage(), e);
            }

            // registerLabels finds the project through findNodeIdByPolicy, so it runs only after
            // the node carries the policy reference and has been persisted.
            registerLabels(policy);
            
        } else {
            // An importer that never reaches the working state ends the add with this generic
            // message.
            throw new ManagerException("Could not create WSDL project");
        }
    }
    
    
    // Detaches and deletes the operation task lists first, while the project can still be found by
    // policy, and then removes the project node. Each of the three checked exceptions from
    // removeNode is rethrown as a ManagerException.
    private static synchronized <T extends AbstractWebServicePolicy<T>> void removeWebServiceProject(T policy) throws ManagerException {
        clearOperationProcesses(policy);

        NamespaceManager namespaceMgr = NamespaceManager.getInstance();
        ManagedObjectDescriptor managedObject = ManagedObjectDescriptor.create(policy);
        Integer wsProjectId = namespaceMgr.findNodeIdByPolicy(managedObject);
        
        try {
            namespaceMgr.removeNode(wsProjectId, NodeType.FS_WEB_SERVICE_PROJECT_NODE);
        } catch (DeletingException e) {
            throw new ManagerException(e.getMessage(), e);
        } catch (AccessException e) {
            throw new ManagerException(e.getMessage(), e);
        } catch (UnboundNodeException e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }
    
    
    // For each operation in the policy's WSDL project, creates a task list group named after the
    // operation's qualified name and attaches it to the operation node. The operation is marked as
    // implemented locally, and the policy's definition then configures the group for that
    // operation. Any namespace failure stops the loop with a ManagerException, leaving the
    // operations already handled configured.
    private static synchronized <T extends AbstractWebServicePolicy<T>> void registerLabels(T policy) throws ManagerException {
        WebServiceDefinition definition = policy.getConfigurator();
        TaskListManager tlMgr = TaskListManager.getInstance();
        NamespaceManager namespaceMgr = NamespaceManager.getInstance();
        ManagedObjectDescriptor moid = ManagedObjectDescriptor.create(policy);
        Integer projectId = namespaceMgr.findNodeIdByPolicy(moid);
        
        // Create task lists for each operation
        List<FSOperationNode> operationList;
        try {
            operationList = namespaceMgr.getOperations(projectId);
        } catch (UnboundNodeException e) {
            throw new ManagerException(e.getMessage(), e);
        }
        
        for (FSOperationNode node : operationList) {
            // Create an operation-specific task list group
            FSOperationNode tempNode = (FSOperationNode) NamespaceManager.getNodeCopy(node.getId(), true);
            TaskListGroup group;
            String taskListName;
        
            try {
                taskListName = namespaceMgr.getQualifiedName(tempNode);
            } catch (UnboundNodeException e) {
                throw new ManagerException(e.getMessage(), e);
            }
            // Creating and adding the group under the TaskListManager lock keeps the pair together
            // with respect to the other code in this class that takes the same lock.
            synchronized (tlMgr) {
                group = tlMgr.createTaskListGroup(taskListName, noStrings, true);
                tlMgr.addTaskListGroup(group);
            }
            // The node refers to the group by reference name, which is not necessarily the name
            // passed to createTaskListGroup.
            tempNode.setProcessName(group.getReferenceName());
            tempNode.setProcessType(ProcessType.TASK_LIST_GROUP);
            tempNode.setWebServiceLocallyImplemented(true);
            try {
                namespaceMgr.saveNode(tempNode, false);
            } catch (AccessException e) {
                throw new ManagerException(e.getMessage(), e);
                } catch (UnboundNodeException e) {
                    throw new ManagerException(e.getMessage(), e);
                } catch (SavingException e) {
                    throw new ManagerException(e.getMessage(), e);
                } catch (PolicyNotFoundException e) {
                    throw new ManagerException(e.getMessage(), e);
                }
            
            WsdlOperation wsdlOperationInfo = new WsdlOperation(tempNode);
            // The definition gets the group's reference name and the operation details, and fills
            // in the group's content for this policy.
            definition.configureOperation(group.getReferenceName(), wsdlOperationInfo, policy);
        }
    }
    
    
    // Detaches the process from each operation of the policy's WSDL project, and then removes that
    // task list or group together with its hidden task lists. Failures are logged, not thrown. The
    // first failed save returns at once and leaves the later operations untouched. Errors in this
    // method are written to the log only when debug logging is enabled.
    private static synchronized <T extends AbstractWebServicePolicy<T>> void clearOperationProcesses(T existing) {
        NamespaceManager nm = NamespaceManager.getInstance();
        ManagedObjectDescriptor moid = ManagedObjectDescriptor.create(existing);
        Integer projectNodeId = nm.findNodeIdByPolicy(moid);
        List<FSOperationNode> wsdlOperationNodes;

        try {
            wsdlOperationNodes = nm.getOperations(projectNodeId);
        } catch (UnboundNodeException e) {
            systemLog.error("Could not retrieve wsdlOperationNodes", e);
            return;
        }

        for (FSOperationNode node : wsdlOperationNodes) {
            FSOperationNode tempNode = (FSOperationNode) NamespaceManager.getNodeCopy(node.getId(), true);
            // The process name and type are read before the name is cleared, so the process can
            // still be removed after the node stops referring to it.
            String referenceName = tempNode.getProcessName();
            ProcessType processType = tempNode.getProcessType();
            tempNode.setProcessName(null);
            try {
                nm.saveNode(tempNode, false);
            } catch (AccessException e) {
                if (systemLog.isDebugEnabled())
                    systemLog.error("Could not update fsOperationNode: " + tempNode, e);
                return;
            } catch (UnboundNodeException e) {
                if (systemLog.isDebugEnabled())
                    systemLog.error("Could not update fsOperationNode: " + tempNode, e);
                return;
            } catch (SavingException e) {
                if (systemLog.isDebugEnabled())
                    systemLog.error("Could not update fsOperationNode: " + tempNode, e);
                return;
            } catch (PolicyNotFoundException e) {
                if (systemLog.isDebugEnabled())
                    systemLog.error("Could not update fsOperationNode: " + tempNode, e);
                return;
            }
            // Operations that had no process attached are only saved; nothing is removed for them.
            if (!StringUtils.isEmpty(referenceName))
                removeProcessLogged(referenceName, processType);
        }
    }
    
    
    // Creates the STS project and its default virtual directory, writes the policy reference,
    // protection flag and labels onto it, persists it, and then builds its request task list
    // group. A failure in any step becomes a ManagerException.
    private static synchronized void createStsProject(StsXmlPolicy policy) throws ManagerException {
        systemLog.debug("createStsProject()");
        NamespaceManager nodeMgr = NamespaceManager.getInstance();
        Node stsProjectNode;
        
        try {
            stsProjectNode = nodeMgr.createProject(policy.getDisplayName(), policy.getDescription(), NodeType.FS_STS_PROJECT_NODE);
            createDefaultVirtualDirectory(stsProjectNode);
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
        // The project is fetched again by its ID to get the typed FSStsProjectNode before setting
        // the policy fields.
        FSStsProjectNode projectNode = (FSStsProjectNode) nodeMgr.getNodeById(stsProjectNode.getId());
        projectNode.setWebServicePolicy(policy.getReferenceName());
        projectNode.setProtectVirtualResource(true);
        try {
            projectNode.setLabels(policy.getLabels());
            nodeMgr.persistNode(projectNode);
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
        
        createStsTaskList(policy);
    }
    
    
    // Clears the project's processes, then removes the project node. A failure while clearing is
    // held back so that removal is still attempted, and it is thrown afterwards. If removal itself
    // fails, that exception is thrown instead and the held-back one is lost.
    private static synchronized void deleteStsProject(StsXmlPolicy policy) throws ManagerException {
        ManagerException eDelayedThrow = null;
        
        try {
            clearStsProcesses(policy);
        } catch (ManagerException e) {
            eDelayedThrow = e;
        }

        NamespaceManager namespaceMgr = NamespaceManager.getInstance();
        ManagedObjectDescriptor managedObject = ManagedObjectDescriptor.create(policy);
        Integer stsProjectId = namespaceMgr.findNodeIdByPolicy(managedObject);
        
        try {
            namespaceMgr.removeNode(stsProjectId, NodeType.FS_STS_PROJECT_NODE);
        } catch (DeletingException e) {
            throw new ManagerException(e.getMessage(), e);
        } catch (AccessException e) {
            throw new ManagerException(e.getMessage(), e);
        } catch (UnboundNodeException e) {
            throw new ManagerException(e.getMessage(), e);
        }
        if (eDelayedThrow != null)
            throw eDelayedThrow;
    }
    
    
    /**
     * Creates a virtual directory for the project. The virtual directory
     * matches every path, does not proxy, and does not use the remote policy.
     */
    public static FSVirtualDirectoryNode createDefaultVirtualDirectory(Node projectNode)
    throws DuplicateNodeException, SavingException, UnboundNodeException, PolicyNotFoundException, WrongParentTypeException, AccessException, ValidationException {
        // The empty path and the filter set in createVirtualDirectory make this directory accept
        // any request path.
        String name = ResourceBundleWrapper.LOGGING.getString("NM_VIR_DIR_DISPLAY_NAME");
        String path = "";
        return createVirtualDirectory(projectNode, name, path);
    }
    
    
    // Creates a virtual directory, sets its path and filter, turns proxy mode and the remote
    // policy off, and persists it. If createVirtualDirectory returns null, that null is returned
    // and nothing is configured.
    private static FSVirtualDirectoryNode createVirtualDirectory(Node projectNode, String name, String path)
    throws DuplicateNodeException, SavingException, UnboundNodeException, PolicyNotFoundException, WrongParentTypeException, AccessException, ValidationException {
        NamespaceManager nodeMgr = NamespaceManager.getInstance();
        FSVirtualDirectoryNode virtualDirectoryNode = nodeMgr.createVirtualDirectory(projectNode, name);
        // Configure the default virtual directory
        if (virtualDirectoryNode != null) {
            virtualDirectoryNode.setPath(path);
            // The filter accepts an empty path or one starting with "/", each optionally followed
            // by a query. For example, "", "/a/b", "?x=1" and "/a?x=1" all match.
            virtualDirectoryNode.setFilterExpression("(/.*)?(\\?.*)?");
            virtualDirectoryNode.setProxyMode(false);
            virtualDirectoryNode.setUseRemotePolicy(false);
            nodeMgr.persistNode(virtualDirectoryNode);
        }
        return virtualDirectoryNode;
    }
    
    
    // Creates a task list group named "STS_Task_List_" followed by the project's qualified name,
    // and sets it as the project's request process. StsWebService then builds the group's pseudo
    // task list groups from the policy, and the group is marked to process all of them and saved.
    // Any exception is rethrown as a ManagerException.
    private static synchronized void createStsTaskList(StsXmlPolicy policy) throws ManagerException {
        try {
            TaskListManager taskListMgr = TaskListManager.getInstance();
            NamespaceManager namespaceMgr = NamespaceManager.getInstance();
            ManagedObjectDescriptor moid = ManagedObjectDescriptor.create(policy);
            Integer projectNodeId = namespaceMgr.findNodeIdByPolicy(moid);
            // The project is edited as a copy and written back with saveNode.
            FSStsProjectNode projectNode = (FSStsProjectNode) NamespaceManager.getNodeCopy(projectNodeId, true);
            String taskListName = "STS_Task_List_" + namespaceMgr.getQualifiedName(projectNode);
            TaskListGroup taskListGroup;
            synchronized(taskListMgr) {
                taskListGroup = taskListMgr.createTaskListGroup(taskListName, noStrings, true);
                taskListMgr.addTaskListGroup(taskListGroup);
            }
            // The project refers to the group by the reference name the manager assigned.
            String referenceName = taskListGroup.getReferenceName();
            projectNode.setRequestProcessName(referenceName);
            projectNode.setRequestProcessType(ProcessType.TASK_LIST_GROUP);
            namespaceMgr.saveNode(projectNode, false);

            // The pseudo groups are built from the group's reference name, so they are attached to
            // the group only after it has been added and linked to the project.
            String[] pseudoTaskListGroups = StsWebService.createTaskList(referenceName, policy, true);
            taskListGroup.setProcessAll(true);
            taskListGroup.setPseudoTaskListGroup(TaskListGroup.convertToPseudoTaskListGroup(pseudoTaskListGroups));
            taskListMgr.modifyTaskListGroup(taskListGroup);
            
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }
    
    
    // Reads the request and response process names and types, clears both names on a copy of the
    // project, saves it, and only then removes the processes. The process types stay on the node.
    // A failed save throws before anything is removed, and removeProcess failures are thrown to
    // the caller.
    private static synchronized void clearStsProcesses(StsXmlPolicy existing) throws ManagerException {
        NamespaceManager namespaceMgr = NamespaceManager.getInstance();
        ManagedObjectDescriptor moid = ManagedObjectDescriptor.create(existing);
        Integer projectNodeId = namespaceMgr.findNodeIdByPolicy(moid);
        FSStsProjectNode projectNode = (FSStsProjectNode) NamespaceManager.getNodeCopy(projectNodeId, true);
        String requestRName = projectNode.getRequestProcessName();
        ProcessType requestRProcessType = projectNode.getRequestProcessType();
        String responseRName = projectNode.getResponseProcessName();
        ProcessType responseRProcessType = projectNode.getResponseProcessType();
        projectNode.setRequestProcessName(null);
        projectNode.setResponseProcessName(null);
        try {
            namespaceMgr.saveNode(projectNode, false);
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
        removeProcess(requestRName, requestRProcessType);
        removeProcess(responseRName, responseRProcessType);
    }
    
    
    // Creates the OAuth project with five virtual directories (authorize, token, userinfo, keys,
    // revoke), each with a remote path equal to its local path. It then writes the policy
    // reference, protection flag and labels onto the project, persists it, and builds the request
    // task list group.
    private static synchronized void createOAuthProject(OAuthPolicy policy) throws ManagerException {
        NamespaceManager namespaceMgr = NamespaceManager.getInstance();
        Node oauthNode;
        systemLog.debug("createOAuthProject()");
        
        try {
            oauthNode = namespaceMgr.createProject(policy.getDisplayName(), policy.getDescription(), NodeType.OAUTH_PROJECT_NODE);
            createNamedVirtualDirectory(oauthNode, authorizeDirName, "/authorize");
            createNamedVirtualDirectory(oauthNode, tokenDirName, "/token");
            createNamedVirtualDirectory(oauthNode, userinfoDirName, "/userinfo");
            createNamedVirtualDirectory(oauthNode, keystoreDirName, "/keys");
            createNamedVirtualDirectory(oauthNode, revokeDirName, "/revoke");
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
        
        // The project is fetched again by its ID to get the typed OAuthProjectNode.
        OAuthProjectNode projectNode = (OAuthProjectNode) namespaceMgr.getNodeById(oauthNode.getId());
        projectNode.setWebServicePolicy(policy.getReferenceName());
        projectNode.setProtectVirtualResource(true);
        try {
            projectNode.setLabels(policy.getLabels());
            namespaceMgr.persistNode(projectNode);
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
        
        createOAuthTaskList(policy);
    }
    
    
    // Creates a directory with the same local path and remote path. Every failure, including a
    // checked namespace exception, is rethrown as a ManagerException.
    private static void createNamedVirtualDirectory(Node projectNode, String name, String path) throws ManagerException {
        try {
            FSVirtualDirectoryNode vDirNode = createVirtualDirectory(projectNode, name, path);
            if (vDirNode != null) {
                // The remote path is set on the returned node after createVirtualDirectory has
                // persisted it, and this method does not call persist again.
                vDirNode.setRemotePath(path);
            }

        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }
    
    
    // Works like deleteStsProject: a failure while clearing processes is held back until project
    // removal has been tried, and a removal failure replaces it.
    private static synchronized void deleteOAuthProject(OAuthPolicy policy) throws ManagerException {
        ManagerException eDelayedThrow = null;
        
        try {
            clearOAuthProcesses(policy);
        } catch (ManagerException e) {
            eDelayedThrow = e;
        }
        
        NamespaceManager namespaceMgr = NamespaceManager.getInstance();
        ManagedObjectDescriptor managedObject = ManagedObjectDescriptor.create(policy);
        Integer oauthProjectId = namespaceMgr.findNodeIdByPolicy(managedObject);
        
        try {
            namespaceMgr.removeNode(oauthProjectId, NodeType.OAUTH_PROJECT_NODE);
        } catch (DeletingException e) {
            throw new ManagerException(e.getMessage(), e);
        } catch (AccessException e) {
            throw new ManagerException(e.getMessage(), e);
        } catch (UnboundNodeException e) {
            throw new ManagerException(e.getMessage(), e);
        }
        if (eDelayedThrow != null)
            throw eDelayedThrow;
    }
    
    
    // Works like createStsTaskList, but the name prefix is "OAuth_Task_List_" and the pseudo
    // groups come from OAuthTaskListFactory.
    private static synchronized void createOAuthTaskList(OAuthPolicy policy) throws ManagerException {
        try {
            TaskListManager taskListMgr = TaskListManager.getInstance();
            NamespaceManager namespaceMgr = NamespaceManager.getInstance();
            ManagedObjectDescriptor moid = ManagedObjectDescriptor.create(policy);
            Integer projectNodeId = namespaceMgr.findNodeIdByPolicy(moid);
            OAuthProjectNode projectNode = (OAuthProjectNode) NamespaceManager.getNodeCopy(projectNodeId, true);
            String taskListName = "OAuth_Task_List_" + namespaceMgr.getQualifiedName(projectNode);
            TaskListGroup taskListGroup;
            synchronized(taskListMgr) {
                taskListGroup = taskListMgr.createTaskListGroup(taskListName, noStrings, true);
                taskListMgr.addTaskListGroup(taskListGroup);
            }
            String referenceName = taskListGroup.getReferenceName();
            projectNode.setRequestProcessName(referenceName);
            projectNode.setRequestProcessType(ProcessType.TASK_LIST_GROUP);
            // The project copy is saved with the new request process before the group's pseudo
            // groups are filled in and the group is saved again.
            namespaceMgr.saveNode(projectNode, false);

            String[] pseudoTaskListGroups = OAuthTaskListFactory.createTaskList(referenceName, policy, true);
            taskListGroup.setProcessAll(true);
            taskListGroup.setPseudoTaskListGroup(TaskListGroup.convertToPseudoTaskListGroup(pseudoTaskListGroups));
            taskListMgr.modifyTaskListGroup(taskListGroup);
            
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }
    
    
    // Works like clearStsProcesses: it detaches both process names from a copy of the OAuth
    // project, saves it, and then removes the request and response processes.
    private static synchronized void clearOAuthProcesses(OAuthPolicy existing) throws ManagerException {
        NamespaceManager namespaceMgr = NamespaceManager.getInstance();
        ManagedObjectDescriptor moid = ManagedObjectDescriptor.create(existing);
        Integer projectNodeId = namespaceMgr.findNodeIdByPolicy(moid);
        OAuthProjectNode projectNode = (OAuthProjectNode) NamespaceManager.getNodeCopy(projectNodeId, true);
        String requestRName = projectNode.getRequestProcessName();
        ProcessType requestRProcessType = projectNode.getRequestProcessType();
        String responseRName = projectNode.getResponseProcessName();
        ProcessType responseRProcessType = projectNode.getResponseProcessType();
        projectNode.setRequestProcessName(null);
        projectNode.setResponseProcessName(null);
        try {
            namespaceMgr.saveNode(projectNode, false);
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
        removeProcess(requestRName, requestRProcessType);
        removeProcess(responseRName, responseRProcessType);
    }
    
    
    /**
     * Checks whether the license supports the given web service type.
     */
    public boolean isLicensed(WebServiceType type) {
        // The answer depends on the license feature the type reports.
        return LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(type.getFeature());
    }
    
    
    // Runs the base behaviour first, then shuts down the OAuth token cache timer.
    @Override
    public void execute() throws Exception {
        super.execute();
        
        OAuthTokenCache.shutdownTimer();
    }
    
    
    /**
     * Checks that the web service type is licensed and that access is granted
     * to its menu and to the task list menus. If not, throws a ManagerException
     * or the access manager's exception.
     */
    private void checkAccess(WebServiceType type) throws ManagerException {
        // The license is checked first. After that come access to the type's own menu and to both
        // task list menus, since adding, changing or removing a policy creates or deletes task
        // list groups and task lists.
        if (!isLicensed(type))
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("WEB_SERVICE_NOT_LICENSED", new String[]{type.getDisplayName()}));
       
        AccessManager accessMgr = AccessManager.getInstance();
        
        accessMgr.checkMenuAccess(type.getAccessMenu());

        accessMgr.checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.TASK_LIST_GROUPS));
        accessMgr.checkMenuAccess(MenuManager.getInstance().getMenu(MenuId.TASK_LISTS));
    }
    
    
    // Removes a process by name. Only TASK_LIST is removed as a single task list; every other type
    // is treated as a task list group. For a group, the group is removed first and then,
    // recursively, the task lists its pseudo groups point to. A DependencyException from removing
    // the group is swallowed and skips that clean-up. Any other failure, including the
    // NullPointerException that a null processType causes in the switch, becomes a
    // ManagerException.
    static void removeProcess(String processName, ProcessType processType) throws ManagerException {
        TaskListManager tlMgr = TaskListManager.getInstance();
        
        try {
            switch(processType) {
            default:
                TaskListGroup taskListGroup = tlMgr.getTaskListGroup(processName);
                if (taskListGroup != null) {
                    // The pseudo groups are read before the group is removed, so the task lists
                    // they point to can still be found afterwards.
                    List<PseudoTaskListGroup> pseudoGroups = Arrays.asList(taskListGroup.getPseudoTaskListGroup());
                    Set<String> removedTaskLists =  new HashSet<String>();
                    try {
                        tlMgr.removeTaskListGroup(processName);
                        removeTaskListsRecursively(tlMgr, pseudoGroups, removedTaskLists);
                    } catch (DependencyException e) {
                    }
                }
                break;

            case TASK_LIST:
                // A task list that no longer exists is skipped rather than reported.
                if (tlMgr.getTaskList(processName) != null)
                    tlMgr.removeTaskList(processName);
                break;
            }
        } catch (Exception e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }
    
    
    // Walks the pseudo group tree and removes each task list it names. removedTaskLists stops the
    // same list from being removed twice when several pseudo groups name it. A list held by a
    // dependency stays, but its children are still visited. Other failures propagate to
    // removeProcess.
    private static void removeTaskListsRecursively(TaskListManager tlMgr, List<PseudoTaskListGroup> existing, Set<String> removedTaskLists)
    throws ManagerException {
        for (PseudoTaskListGroup ptlg : existing) {
            
            // Remove the corresponding task lists
            try {
                String taskListReferenceName = ptlg.getTaskListReferenceName();
                if (!removedTaskLists.contains(taskListReferenceName)) {
                    tlMgr.removeTaskList(taskListReferenceName);
                    removedTaskLists.add(taskListReferenceName);
                }
                
            } catch (DependencyException ee) {
                // We mean well and remove everything we can.
            }
            
            // The children are passed on as a raw list and recursed into just like the top level.
            List children = ptlg.getTaskListReferenceNames();
            if (children.size() > 0)
                removeTaskListsRecursively(tlMgr, children, removedTaskLists);
        }
    }

    
    // Works like removeProcess, but nothing is thrown: failures are logged (only when debug
    // logging is enabled), and only hidden task lists under a group are removed.
    static void removeProcessLogged(String processName, ProcessType processType) {
        TaskListManager tlMgr = TaskListManager.getInstance();
        
        switch(processType) {
        default:
            TaskListGroup taskListGroup = tlMgr.getTaskListGroup(processName);
            if (taskListGroup != null) {
                List<PseudoTaskListGroup> pseudoGroups = Arrays.asList(taskListGroup.getPseudoTaskListGroup());
                try {
                    tlMgr.removeTaskListGroup(processName);
                } catch (ManagerException e) {
                    if (systemLog.isDebugEnabled())
                        systemLog.error("Could not remove TaskListGroup: " + processName, e);
                } catch (DependencyException e) {
                    if (systemLog.isDebugEnabled())
                        systemLog.error("Could not remove TaskListGroup: " + processName, e);
                }
                // Runs even when the group could not be removed, so hidden task lists are cleaned
                // up either way.
                removeHiddenTaskLists(tlMgr, pseudoGroups);
            }
            break;

        case TASK_LIST:
            if (tlMgr.getTaskList(processName) != null)
                removeTaskListQuietly(tlMgr, processName);
            break;
        }
    }
    
    
    // Removes each hidden task list named by the pseudo groups and then descends into its
    // children. Missing lists are skipped. A visible list is kept and its branch is not descended,
    // so hidden lists below a visible one stay.
    private static void removeHiddenTaskLists(TaskListManager tlMgr, List<PseudoTaskListGroup> group) {
        for (PseudoTaskListGroup ptlg : group) {
            String taskListReferenceName = ptlg.getTaskListReferenceName();
            TaskList taskList = tlMgr.getTaskList(taskListReferenceName);
            if (taskList == null)
                continue;
            // Only hidden task lists are removed, so lists that are visible in their own right are
            // kept even when this group referred to them.
            if (taskList.isHidden()) {
                removeTaskListQuietly(tlMgr, taskListReferenceName);
            } else {
                if (systemLog.isDebugEnabled())
                    systemLog.debug("Cannot remove Task list (" + taskList.toString() + ") because it is not hidden");
                continue;
            }
            List children = ptlg.getTaskListReferenceNames();
            // Unlike removeTaskListsRecursively, this checks for a null child list before
            // recursing.
            if (children != null && children.size() > 0)
                removeHiddenTaskLists(tlMgr, children);
        }
    }
    
    
    // Removes one task list. Any exception is logged when debug logging is enabled and otherwise
    // ignored, so the caller's loop carries on.
    private static void removeTaskListQuietly(TaskListManager tlMgr, String taskListReferenceName) {
        try {
            tlMgr.removeTaskList(taskListReferenceName); 
        } catch (Exception e) {
            if (systemLog.isDebugEnabled())
                systemLog.error("Could not remove TaskList: " + taskListReferenceName, e);
        }
    }
}
