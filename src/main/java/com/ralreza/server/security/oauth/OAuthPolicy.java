package com.ralreza.server.security.oauth;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.webservice.AbstractWebServicePolicy;
import com.ralreza.server.process.webservice.WebServiceDefinition;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * OAuthPolicy defines the policy properties for the OAuth support.
 *
 */
@SuppressWarnings("serial")
@ObjectType(displayKey = "OAUTH_POLICY_TYPE")
public final class OAuthPolicy extends AbstractWebServicePolicy<OAuthPolicy>
        {

    public static final String DEFAULT_CLIENT_ID = "client1";
    public static final String DEFAULT_REDIRECT_URI = "http://www.gateway.example/service";
    public static final String DEFAULT_SCOPE = "default openid";
    /**
     * 2 hours = 7,200 seconds.
     */
    public static final int DEFAULT_LIFETIME_SECONDS = (int)TimeUnit.HOURS.toSeconds(2);
    /**
     * 60 days = 5,184,000 seconds, which fits in an int.
     */
    public static final int DEFAULT_REFRESH_TIME_SECONDS = (int)TimeUnit.DAYS.toSeconds(60);

    // Attribute Fields with default values.
    public static final String DEFAULT_REDIRECT_URI_ATTRIBUTE = "redirect_uri";
    public static final String DEFAULT_LIFETIME_ATTRIBUTE = "access_token_seconds";
    public static final String DEFAULT_REFRESH_TIME_ATTRIBUTE = "refresh_token_hours";

    /**
     * The client authentication mode.
     */
    private ClientAuthenticationMode _clientAuthenticationMode = ClientAuthenticationMode.SPECIFIED;

    /**
     * Policy-level client type, grants and scopes are shown only in ACL or DATABASE mode. In
     * SPECIFIED mode each ClientInfo carries its own.
     */
    private boolean _confidential = true;
    /**
     * This starts as a HashSet, but setGrants replaces it with a LinkedHashSet that keeps the
     * caller's order.
     */
    private Set<String> _grants = new HashSet();
    /**
     * Duplicate scopes collapse and first-seen order is kept.
     */
    private Set<String> _scopes = new LinkedHashSet();

    /**
     * The ACL policy to be used for client authentication if _clientAuthenticationMode is ACL.
     */
    private String _clientAclPolicy;

    /**
     * If _clientAuthenticationMode is Specified, this list holds the client records.
     */
    private List<ClientInfo> _clients = new ArrayList();
    /**
     * Map of client ID to client record, used for quick retrieval.
     */
    private Map<String, ClientInfo> _clientMap = new HashMap();

    /**
     * The token lifetime policy.
     */
    private int _lifetime = DEFAULT_LIFETIME_SECONDS;

    /**
     * Flag indicates whether refresh tokens are reused.
     */
    private boolean _reuseRefreshToken;

    private int _refreshTime = DEFAULT_REFRESH_TIME_SECONDS;

    /**
     * The Database Policy name used to track tokens, if configured.
     */
    private String _tokenDatabasePolicy;

    private String _requestProcessName = "";
    private String _responseProcessName = "";
    private ProcessType _requestProcessType = ProcessType.TASK_LIST_GROUP;
    private ProcessType _responseProcessType = ProcessType.TASK_LIST_GROUP;

    private String _aclPolicyName = "";
    // Attribute fields used for internal request processing.
    private String _redirectUriAttribute = DEFAULT_REDIRECT_URI_ATTRIBUTE;
    private String _lifetimeAttribute = DEFAULT_LIFETIME_ATTRIBUTE;
    private String _refreshTimeAttribute = DEFAULT_REFRESH_TIME_ATTRIBUTE;

    private String _keyPairAlias = "";
    private String _jwsAlgorithm = "";
    private String _issuer = "http://www.gateway.example/service";
    private boolean _requireTls;

    private String _verificationPolicy;

    /**
     * The raw string and the tokenized array are kept in step only by setRequestIssuer.
     */
    private String _requestIssuer;
    private String[] _requestIssuers;
    private boolean _jwtAccessTokens;

    /**
     * Default constructor.
     */
    public OAuthPolicy() {
        // Seeding the request issuer means a new instance has a one-entry _requestIssuers array
        // instead of null.
        super(WebServiceType.OAUTH);
        setRequestIssuer(DEFAULT_REDIRECT_URI);
    }

    /**
     * Gets the list of ClientInfo objects when in Specified authentication mode.
     * @return The list of ClientInfo objects.
     */
    public List<ClientInfo> getClients() {
        // This is a read-only view of the same list. Because setClients clears and refills that
        // list in place, the view follows later setClients calls on this instance.
        return Collections.unmodifiableList(_clients);
    }

    /**
     * Sets the lists of ClientInfo objects when in Specified authentication mode.
     * @param clients A list of ClientInfo objects to manage.
     */
    public void setClients(final List<ClientInfo> clients) {

        // Both collections are cleared and refilled together, so each map entry points to the same
        // clone held in the list. Copies keep later caller edits out of the policy. clients must
        // not be null or hold null entries. For duplicate client IDs, the list keeps both but the
        // map keeps the last.
        _clients.clear();
        _clientMap.clear();
        for (final ClientInfo client : clients) {
            final ClientInfo temp = client.clone();
            _clients.add(temp);
            _clientMap.put(temp.getClientId(), temp);
        }
    }

    /**
     * @return the accessTokenLifetime in seconds
     */
    public int getAccessTokenLifetime() {
        return _lifetime;
    }

    /**
     * @param accessTokenLifetime the accessTokenLifetime to set in seconds
     */
    public void setAccessTokenLifetime(final int accessTokenLifetime) {
        _lifetime = accessTokenLifetime;
    }

    /**
     * @return reuseRefreshToken
     */
    public boolean isReuseRefreshToken() {
        return _reuseRefreshToken;
    }

    /**
     * @param reuseRefreshToken the reuseRefreshToken to set
     */
    public void setReuseRefreshToken(final boolean reuseRefreshToken) {
        _reuseRefreshToken = reuseRefreshToken;
    }

    /**
     * @return the refreshTokenLifetime in seconds
     */
    public int getRefreshTokenLifetime() {
        return _refreshTime;
    }

    /**
     * @param refreshTokenLifetime the refreshTokenLifetime to set in seconds
     */
    public void setRefreshTokenLifetime(final int refreshTokenLifetime) {
        _refreshTime = refreshTokenLifetime;
    }

    /**
     * @return the jwtAccessTokens
     */
    public boolean isJwtAccessTokens() {
        return _jwtAccessTokens;
    }

    /**
     * @param jwtAccessTokens the jwtAccessTokens to set
     */
    public void setJwtAccessTokens(final boolean jwtAccessTokens) {
        _jwtAccessTokens = jwtAccessTokens;
    }

    /**
     * Gets the name of the DatabasePolicy defined for OAuth token tracking.
     * @return the tokenDatabasePolicy The Reference Name of the Database Policy to use for token tracking, if any.
     */
    @DependsOn(type = DatabasePolicy.class)
    public String getTokenDatabasePolicy() {
        return _tokenDatabasePolicy;
    }

    /**
     * Sets the DatabasePolicy Reference Name for token tracking.
     * @param tokenDatabasePolicy The Reference Name of the Database Policy.
     */
    public void setTokenDatabasePolicy(final String tokenDatabasePolicy) {
        _tokenDatabasePolicy = tokenDatabasePolicy;
    }

    /**
     * Gets the ACL policy name associated with this web service.
     * @return the aclPolicyName
     */
    @DependsOn(type = AclPolicy.class)
    public String getAclPolicyName() {
        return _aclPolicyName;
    }

    /**
     * Sets the ACL Policy reference name to this web service.
     * @param aclPolicyName Sets the ACL Policy used to protect this web service
     * against unauthorized access.
     */
    public void setAclPolicyName(final String aclPolicyName) {
        _aclPolicyName = aclPolicyName;
    }

    /**
     * The Request processing reference name as defined in the ProcessType.
     * @return The Request processing reference name.
     */
    @DependsOn(accessor = "getRequestProcessTypeClass")
    public String getRequestProcess() {
        return _requestProcessName;
    }

    /**
     * Sets the request processing reference name.
     * @param processName The process reference name.
     */
    public void setRequestProcess(final String processName) {
        _requestProcessName = processName;
    }

    /**
     * The Response processing reference name as defined in the selected response ProcessType.
     * @return The Response processing reference name.
     */
    @DependsOn(accessor = "getResponseProcessTypeClass")
    public String getResponseProcess() {
        return _responseProcessName;
    }

    /**
     * Sets the response processing reference name.
     * @param processName The ReferenceName of the Task or TaskListGroup to run.
     */
    public void setResponseProcess(final String processName) {
        _responseProcessName = processName;
    }

    /**
     * Unlike setRequestProcess, this also marks the policy to be saved.
     */
    @Deprecated
    public void setRequestTaskListGroup(final String groupName) {
        this.setRequestProcess(groupName);
        setMarkedToBeSaved(true);
    }

    /**
     * Unlike setResponseProcess, this also marks the policy to be saved.
     */
    @Deprecated
    public void setResponseTaskListGroup(final String groupName) {
        this.setResponseProcess(groupName);
        setMarkedToBeSaved(true);
    }

    /**
     * The type of request ProcessType.
     * @return The type of request ProcessType.
     */
    public ProcessType getRequestProcessType() {
        return _requestProcessType;
    }

    /**
     * Set the type of process to run. Defaults to TASK_LIST_GROUP.
     * @param processType The selected processType.
     */
    public void setRequestProcessType(final ProcessType processType) {
        _requestProcessType = processType;
    }

    public Class<? extends ManagedObject> getRequestProcessTypeClass() {
        return _requestProcessType.getProcessTypeClass();
    }

    /**
     * The type of response ProcessType.
     * @return The type of response ProcessType.
     */
    public ProcessType getResponseProcessType() {
        return _responseProcessType;
    }

    public Class<? extends ManagedObject> getResponseProcessTypeClass() {
        return _responseProcessType.getProcessTypeClass();
    }

    /**
     * Sets the type of response process to run. Defaults to TASK_LIST_GROUP.
     * @param processType The selected processType.
     */
    public void setResponseProcessType(final ProcessType processType) {
        _responseProcessType = processType;
    }

    /**
     * @return the clientAuthenticationMode
     */
    public ClientAuthenticationMode getClientAuthenticationMode() {
        return _clientAuthenticationMode;
    }

    /**
     * @param clientAuthenticationMode the clientAuthenticationMode to set
     */
    public void setClientAuthenticationMode(final ClientAuthenticationMode clientAuthenticationMode) {
        _clientAuthenticationMode = clientAuthenticationMode;
    }

    /**
     * Gets the client type.
     * @return true if set to confidential. The default is true.
     */
    public boolean isConfidential() {
        return _confidential;
    }

    /**
     * Sets the client type.
     * @param confidential true if configuring a confidential client.
     */
    public void setConfidential(final boolean confidential) {
        _confidential = confidential;
    }

    /**
     * Gets the OAuth grants a client is allowed.
     * @return A set of Grants to use.
     */
    public Set<String> getGrants() {
        return Collections.unmodifiableSet(_grants);
    }

    /**
     * Sets the client list of allowed grants.
     * @param grants The list of OAuth grants a client is allowed to use.
     */
    public void setGrants(final Set<String> grants) {
        // Copies into a new set, so later changes to the caller's set do not reach the policy, and
        // iteration follows the caller's order.
        _grants = new LinkedHashSet(grants);
    }

    /**
     * Returns true if the Grant is in the list.
     * @param type The type of grant.
     * @return true if the Grant is in the list.
     */
    public boolean containsGrant(final String type) {
        return _grants.contains(type);
    }

    public List<String> getScopes() {
        // Returns a fresh copy, so edits to it do not write back.
        return new ArrayList(_scopes);
    }

    public void setScopes(final List<String> scopes) {

        // Duplicates collapse and first order is kept, e.g. ["openid", "profile", "openid"]
        // becomes ["openid", "profile"].
        _scopes = new LinkedHashSet(scopes);
    }

    /**
     * Returns true if the scope is in the list.
     * @param scope Reference name of the scope.
     * @return True if scope is authorized for use.
     */
    public boolean containsScope(final String scope) {
        return _scopes.contains(scope);
    }

    /**
     * @return the clientAclPolicy
     */
    @DependsOn(type = AclPolicy.class, methodName = "isClientAclRequired")
    public String getClientAclPolicy() {
        return _clientAclPolicy;
    }

    /**
     * @param policyName the clientAclPolicy to set
     */
    public void setClientAclPolicy(final String policyName) {
        _clientAclPolicy = policyName;
    }

    /**
     * Gets the name of the Redirect URI attribute field.
     * @return the redirectUriAttribute
     */
    public String getRedirectUriAttribute() {
        return _redirectUriAttribute;
    }

    /**
     * Sets the name of the Redirect URI attribute field.
     * @param redirectUriAttribute the redirectUriAttribute to set
     */
    public void setRedirectUriAttribute(final String redirectUriAttribute) {
        _redirectUriAttribute = redirectUriAttribute;
    }

    /**
     * Returns the lifetime attribute which allow the control of token lifetime.
     * @return the lifetimeAttribute
     */
    public String getLifetimeAttribute() {
        return _lifetimeAttribute;
    }

    /**
     * Sets the lifetime attribute name used to grant tokens with this custom field.
     * @param lifetimeAttribute the lifetimeAttribute to set
     */
    public void setLifetimeAttribute(final String lifetimeAttribute) {
        _lifetimeAttribute = lifetimeAttribute;
    }

    /**
     * Returns the refresh time attribute which allow the control of refresh token lifetime.
     * @return the refreshTimeAttribute
     */
    public String getRefreshTimeAttribute() {
        return _refreshTimeAttribute;
    }

    /**
     * Sets the refresh token lifetime attribute name used to grant tokens with this custom field.
     * @param refreshTimeAttribute the refreshTimeAttribute to set
     */
    public void setRefreshTimeAttribute(final String refreshTimeAttribute) {
        _refreshTimeAttribute = refreshTimeAttribute;
    }

    /**
     * Gets the issuer of the token.
     * @return the issuer
     */
    public String getIssuer() {
        return _issuer;
    }

    /**
     * Sets the issuer of the token.
     * @param issuer the issuer to set
     */
    public void setIssuer(final String issuer) {
        _issuer = issuer;
    }

    /**
     * Gets the public/private key pair alias used to generate signature.
     * @return the Public/Private key pair keyPairAlias
     */
    @DependsOn(type = FSTrustedKeyPair.class)
    public String getKeyPairAlias() {
        return _keyPairAlias;
    }

    /**
     * Sets the public/private key pair alias used to generate the signature.
     * @param keyPairAlias The key pair alias to use.
     */
    public void setKeyPairAlias(final String keyPairAlias) {
        _keyPairAlias = keyPairAlias;
    }

    /**
     * Gets the JWS algorithm value.
     * @return the jwsAlgorithm
     */
    public String getJwsAlgorithm() {
        return _jwsAlgorithm;
    }

    /**
     * Sets the JWS algorithm value.
     * @param jwsAlgorithm the jwsAlgorithm to set
     */
    public void setJwsAlgorithm(final String jwsAlgorithm) {
        _jwsAlgorithm = jwsAlgorithm;
    }

    /**
     * Returns true if TLS is required for requests.
     * @return true if TLS is required.
     */
    public boolean isRequireTls() {
        return _requireTls;
    }

    /**
     * Sets the flag to require TLS connections or fail.
     * @param requireTls The flag to set.
     */
    public void setRequireTls(final boolean requireTls) {
        _requireTls = requireTls;
    }

    /**
     * Gets the verification policy reference name.
     * @return the verificationPolicy
     */
    @DependsOn(type = VerificationPolicy.class)
    public String getVerificationPolicy() {
        return _verificationPolicy;
    }

    /**
     * Sets the verification policy reference name.
     * @param verificationPolicy the verificationPolicy to set
     */
    public void setVerificationPolicy(final String verificationPolicy) {
        _verificationPolicy = verificationPolicy;
    }

    /**
     * Gets the comma or whitespace separated list of issuers allowed in the OAuth request.
     * @return the requestIssuers
     */
    public String getRequestIssuer() {
        return _requestIssuer;
    }

    /**
     * Sets the comma or whitespace separated list of issuers allowed in the OAuth request.
     * A null value is ignored.
     * @param requestIssuer the requestIssuers to set
     */
    public void setRequestIssuer(final String requestIssuer) {
        // A null leaves both fields unchanged. Otherwise tokens split on whitespace or commas,
        // with empty tokens dropped. For example, "a.example, b.example  c" gives three entries.
        if (requestIssuer != null) {
            final List issuers = new ArrayList();
            final StringTokenizer tk = new StringTokenizer(requestIssuer, " \t\n\r\f,");

            _requestIssuer = requestIssuer;
            while (tk.hasMoreTokens()) {
                issuers.add(tk.nextToken());
            }

            _requestIssuers = (String[])issuers.toArray(new String[0]);
        }
    }

    /*
     * Returns the request issuers split into separate entries.
     */
    public String[] getRequestIssuersArray() {
        // Returns the stored array itself, which only setRequestIssuer rebuilds.
        return _requestIssuers;
    }

    /*
     * Builds the map of display names to values describing this policy.
     */
    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Keys are added after the inherited entries: common fields first, then fields that depend
        // on the client authentication mode.
        final Map parameterMap = super.getDisplayParameterMap();
        final int lifetime = this.getAccessTokenLifetime();
        final DatabaseManager manager = DatabaseManager.getInstance();
        final List<ClientInfo> clients = getClients();
        String refreshTime = "";
        String reuseRefresh = "";
        final String databaseName = getTokenDatabasePolicy();
        String displayDatabaseName = "";
        final String keyPairAlias = getKeyPairAlias();
        String keyPairAliasText = "";
        final String verification = getVerificationPolicy();
        String verificationText = "";

        // The refresh lifetime and reuse flag are filled only when the first client in the list
        // grants refresh_token. Otherwise they stay blank, including when the list is empty.
        if (clients.size() > 0) {
            if (clients.get(0).containsGrant("refresh_token")) {
                refreshTime = Integer.toString(getRefreshTokenLifetime());
                reuseRefresh = LogUtils.yesNo(isReuseRefreshToken());
            }
        }
        // Shows the database policy's display name only when the reference resolves. An unknown
        // reference shows blank.
        if (StringUtils.isEmpty(databaseName) == false) {
            final DatabasePolicy policy = manager.getDatabasePolicy(databaseName);
            if (policy != null) {
                displayDatabaseName = policy.getDisplayName();
            }
        }
        if (StringUtils.isEmpty(keyPairAlias) == false) {
            keyPairAliasText = keyPairAlias;
        }
        if (StringUtils.isEmpty(verification) == false) {
            verificationText = verification;
        }

        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CLIENT_AUTHENTICATION_MODE"),
                this.getClientAuthenticationMode().toString());

        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_ACCESS_TOKEN_LIFETIME"),
                Integer.toString(lifetime));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REFRESH_TOKEN_LIFETIME"), refreshTime);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REUSE_REFRESH_TOKEN"), reuseRefresh);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_JWT_ACCESS_TOKENS"),
                LogUtils.yesNo(isJwtAccessTokens()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_TOKEN_DATABASE_POLICY_NAME"),
                displayDatabaseName);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_ACL_POLICY_NAME"),
                getAclDisplayName(this.getAclPolicyName()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_ISSUER"), this.getIssuer());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_KEY_PAIR"), keyPairAliasText);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_VERIFICATION_POLICY"), verificationText);

        parameterMap
                .put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REQUEST_ISSUER"), this.getRequestIssuer());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REQUEST_PROCESSING"), ProcessDisplay.getProcessDisplay(this.getRequestProcess(), this.getRequestProcessType()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_RESPONSE_PROCESSING"), ProcessDisplay.getProcessDisplay(this.getResponseProcess(), this.getResponseProcessType()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REDIRECT_URI_ATTRIBUTE"),
                this.getRedirectUriAttribute());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_LIFETIME_ATTRIBUTE"),
                this.getLifetimeAttribute());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REFRESH_TIME_ATTRIBUTE"),
                this.getRefreshTimeAttribute());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REQUIRE_TLS"),
                LogUtils.yesNo(this.isRequireTls()));
        // Numbers clients for the key prefix, starting at 1.
        int count = 0;

        // Only ACL and DATABASE modes use the policy-level client type, grants and scopes.
        if (_clientAuthenticationMode == ClientAuthenticationMode.ACL || _clientAuthenticationMode == ClientAuthenticationMode.DATABASE) {
           final String grants = StringUtils.join(getGrants());
           final String scopes = StringUtils.join((Collection)getScopes());

           parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CLIENT_TYPE"), getClientType(isConfidential()));
           parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_GRANTS"), grants);
           parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_SCOPES"), scopes);
        }

        // DATABASE adds nothing here. SPECIFIED adds an empty header entry followed by each
        // client's entries.
        switch (_clientAuthenticationMode) {
        case ACL:
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CLIENT_ACL_POLICY"),
                    getAclDisplayName(this.getClientAclPolicy()));
        break;

        case SPECIFIED:
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CLIENTS"), "");

            for (final ClientInfo tmp : clients) {
                // Pre-increment makes the first prefix "1.", the second "2.", and so on.
                parameterMap.putAll(tmp.getDisplayParameterMap(++count + "."));
            }

            break;
        }

        return parameterMap;
    }

    /**
     * Maps the confidential flag to its localized label; false gives the public label.
     */
    private static String getClientType(final boolean confidential) {
        final String clientType;

        if (confidential) {
            clientType = ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CONFIDENTIAL");
        } else {
            clientType = ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_PUBLIC");
        }

        return clientType;
    }

    /**
     * A blank name gives "". An unknown policy shows the raw reference. Otherwise the policy's
     * name or reference is shown.
     */
    private static String getAclDisplayName(final String aclPolicyName) {
        final String results;

        if (StringUtils.isBlank(aclPolicyName)) {
            results = "";
        } else {
            final AclPolicy policy = AccessManager.getInstance().getAclPolicy(aclPolicyName);

            if (policy == null) {
                // The ACL policy was not found, so show the reference.
                results = aclPolicyName;
            } else {
                results = ManagedObjectUtil.getNameOrReference(policy);
            }
        }

        return results;
    }

    public boolean isClientAclRequired() {
        return ClientAuthenticationMode.ACL == this.getClientAuthenticationMode();
    }

    /**
     * This policy has no configurator; always returns null.
     * @see com.ralreza.server.process.webservice.AbstractWebServicePolicy#getConfigurator()
     */
    @Override
    public WebServiceDefinition<OAuthPolicy> getConfigurator() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.ralreza.server.process.webservice.AbstractWebServicePolicy#clone()
     */
    @Override
    public OAuthPolicy clone() {
        // super.clone is shallow. Every collection is rebuilt so the clone shares none with this
        // instance.
        final OAuthPolicy clone = (OAuthPolicy)super.clone();
        final int size = _clients.size();

        clone.setGrants(getGrants());
        clone.setScopes(getScopes());
        // Fresh collections must be in place before setClients, because setClients clears in place
        // and would otherwise empty this instance's list and map.
        clone._clients = new ArrayList(size);
        clone._clientMap = new HashMap(size);
        clone.setClients(getClients());
        // Rebuilds the issuer array so the clone does not share it.
        clone.setRequestIssuer(getRequestIssuer());

        return clone;
    }

    /**
     * Gets what can be considered the main point of entry to the client list held by the policy.
     * @param clientId The Client Id to retrieve.
     * @return ClientInfo for the clientId. If the ID does not exist, null is returned.
     */
    public ClientInfo getClientInfo(final String clientId) {
        // Reads the map built by setClients. Returns null for an unknown ID.
        return _clientMap.get(clientId);
    }

    /**
     * Holds the configuration of a single OAuth client.
     */
    @ManagedOperation
    public static final class ClientInfo implements Cloneable {

        /**
         * Holds one client's ID, type, secret, redirect URIs, scopes and grants, used in SPECIFIED
         * mode.
         */
        private String _clientId;
        private boolean _confidential;
        private String _clientSecret;

        private Set<String> _redirectUris = new LinkedHashSet();
        private Set<String> _scopes = new LinkedHashSet();
        private Set<String> _grants = new HashSet();

        public ClientInfo() {
            // Default constructor
        }

        /**
         * The secret is stored as given.
         */
        public ClientInfo(final String clientId, final boolean confidential, final String secret) {
            _clientId = clientId;
            _confidential = confidential;
            _clientSecret = secret;
        }

        /**
         * @return the clientId
         */
        public String getClientId() {
            return _clientId;
        }

        /**
         * @param clientId the clientId to set
         */
        public void setClientId(final String clientId) {
            this._clientId = clientId;
        }

        /**
         * Returns true if this is a confidential client.
         * @return true if a confidential client.
         */
        public boolean isConfidential() {
            return _confidential;
        }

        /**
         * Configures a client as a confidential (true) or public (false) client.
         * @param confidential the confidential to set
         */
        public void setConfidential(final boolean confidential) {
            _confidential = confidential;
        }

        /**
         * @return the clientSecret
         */
        public String getClientSecret() {
            return _clientSecret;
        }

        /**
         * @param clientSecret the clientSecret to set
         */
        public void setClientSecret(final String clientSecret) {
            _clientSecret = clientSecret;
        }

        public Set<String> getGrants() {
            return Collections.unmodifiableSet(_grants);
        }

        public void setGrants(final Set<String> grants) {

            // Copies into a LinkedHashSet that keeps the caller's order.
            this._grants = new LinkedHashSet(grants);
        }

        /**
         * @return the redirectUris
         */
        public List<String> getRedirectUris() {
            return new ArrayList(_redirectUris);
        }

        /**
         * @param redirectUris the redirectUris to set
         */
        public void setRedirectUris(final List<String> redirectUris) {
            // Duplicate URIs collapse and first order is kept.
            _redirectUris = new LinkedHashSet(redirectUris);
        }

        public List<String> getScopes() {
            return new ArrayList(_scopes);
        }

        public void setScopes(final List<String> scopes) {

            this._scopes = new LinkedHashSet(scopes);
        }

        /**
         * Returns true if the Grant is associated with the ClientInfo object.
         * @param type The type of grant.
         * @return true if the Grant is associated with the ClientInfo object.
         */
        public boolean containsGrant(final String type) {
            return _grants.contains(type);
        }

        public boolean containsRedirectUri(final String uri) {
            return _redirectUris.contains(uri);
        }

        public boolean containsScope(final String scope) {
            return _scopes.contains(scope);
        }

        /**
         * Used for logging ClientInfo object.
         * @param prefix The leading string to prepend to the property names.
         * @return The data in the form of a Map.
         */
        public Map<String, String> getDisplayParameterMap(final String prefix) {
            // LinkedHashMap keeps keys in put order, so each client's entries display in the order
            // below.
            final Map map = new LinkedHashMap();
            final String grants = StringUtils.join(getGrants());
            final String redirectUris = StringUtils.join((Collection)getRedirectUris());
            final String scopes = StringUtils.join((Collection)getScopes());

            map.put(prefix + ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CLIENT_TYPE"), getClientType(isConfidential()));
            map.put(prefix + ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CLIENT_ID"), this.getClientId());
            // The secret is never displayed; a fixed mask is used whatever its length.
            map.put(prefix + ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_CLIENT_SECRET"), "********");
            map.put(prefix + ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_GRANTS"), grants);
            map.put(prefix + ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_REDIRECT_URIS"), redirectUris);
            map.put(prefix + ResourceBundleWrapper.LOGGING.getString("OAUTH_POLICY_SCOPES"), scopes);

            return map;
        }

        @Override
        public ClientInfo clone() {
            ClientInfo info = null;

            try {
                // ClientInfo implements Cloneable, so super.clone succeeds. The collections below
                // are then rebuilt so the clone shares none with this instance.
                info = (ClientInfo)super.clone();
            } catch (final CloneNotSupportedException e) {
            }

            info.setGrants(getGrants());
            info.setRedirectUris(getRedirectUris());
            info.setScopes(getScopes());

            return info;
        }
    }
}
