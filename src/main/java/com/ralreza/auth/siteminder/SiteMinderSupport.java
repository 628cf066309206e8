package com.ralreza.auth.siteminder;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.SmRegHost;
import com.ralreza.auth.Credential;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.FastProperties;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.SessionDef;

/**
 * Static helpers shared by the SiteMinder policy, agent and refresh code. The private constructor
 * keeps the class from being instantiated.
 */
public final class SiteMinderSupport {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Upper bound on entries in each per-realm session cache that cacheSession creates.
     */
    private static final int MAX_CACHE_ENTRIES = 1000;

    /**
     * Session variable that receives the accept text after the policy's response text mappings are
     * applied.
     */
    private static final String ACCEPT_TEXT_ATTRIBUTE = "SM_ACCEPT_TEXT";

    private SiteMinderSupport() {
    }

    /**
     * Add a policy group for the given Siteminder Policy.
     */
    public static void addPolicyGroup(SiteMinderPolicy smPolicy) throws ManagerException {
        SiteMinderGroup group = new SiteMinderGroup();
        try {
            String policyName = smPolicy.getReferenceName();
            // The candidate name is the policy name with a prefix, e.g. policy "corp" gives
            // "SiteMinder-corp". The result of generateNameFrom is used as both reference and
            // display name.
            String referenceName = "SiteMinder-" + policyName;
            referenceName = ManagedObjectSupport.generateNameFrom(SiteMinderGroup.class, referenceName);
            group.setReferenceName(referenceName);
            group.setDisplayName(referenceName);
            // The group keeps the unprefixed policy name as its link to the policy.
            group.setSiteMinderPolicyName(policyName);
            AccessManager.getInstance().addGroupPolicy(group);
        } catch (ValidationException e) {
            // Validation failures are rethrown unchecked, so callers get IllegalArgumentException
            // rather than ManagerException.
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Parses the file describing the host configuration to check for mandatory fields.
     *
     * @param smHostConf SmHost.conf file data
     * @throws ValidationException if the file was invalid
     */
    static void loadSmHostConfig(byte[] smHostConf, SiteMinderPolicy smPolicy) throws ValidationException {
        FastProperties props = new FastProperties();
        try {
            // Any load failure becomes the wrong-format validation error. This includes a null
            // array, whose NullPointerException is thrown inside this try.
            props.load(new ByteArrayInputStream(smHostConf));
        } catch (Exception e) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_WRONG_FORMAT_SM_HOST"), e);
        }
        // Each flag records that a mandatory key was seen with a non-empty value. All four must be
        // set or validation fails.
        boolean sm_host_conf_check_hostname = false;
        boolean sm_host_conf_check_shared_secret = false;
        boolean sm_host_conf_check_host_config_object = false;
        boolean sm_host_conf_check_policy_server = false;

        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();

            // strip off double quotes
            if (value.startsWith("\"")) {
                // A leading quote is removed even when there is no closing quote. "\"ps1,ps2\""
                // becomes ps1,ps2, and "\"ps1" becomes ps1.
                value = value.substring(1);
                if (value.endsWith("\"")) {
                    value = value.substring(0, value.length() - 1);
                }
            }
            // A key whose value is empty after unquoting counts as missing.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // Key names match regardless of case.
            if ("hostname".equalsIgnoreCase(key)) {
                sm_host_conf_check_hostname = true;
            } else if ("sharedsecret".equalsIgnoreCase(key)) {
                sm_host_conf_check_shared_secret = true;
            } else if ("hostconfigobject".equalsIgnoreCase(key)) {
                sm_host_conf_check_host_config_object = true;
            } else if ("policyserver".equalsIgnoreCase(key)) {
                // Only the first comma-separated server becomes the policy host: "ps1,ps2" sets
                // host "ps1". This side effect happens even if validation later fails.
                String[] policyServers = value.split(",");
                if (policyServers.length > 0) {
                    smPolicy.setHost(policyServers[0]);
                }
                sm_host_conf_check_policy_server = true;
            }
        }

        if (!sm_host_conf_check_hostname || !sm_host_conf_check_shared_secret || !sm_host_conf_check_host_config_object || !sm_host_conf_check_policy_server) {
            // Each message argument is 0 when the key is present and 1 when it is missing. The
            // order is hostname, shared secret, host config object, policy server.
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_SM_HOST_VALIDATION", new Object[] {
                    sm_host_conf_check_hostname ? 0 : 1,
                    sm_host_conf_check_shared_secret ? 0 : 1,
                    sm_host_conf_check_host_config_object ? 0 : 1,
                    sm_host_conf_check_policy_server ? 0 : 1}));
        }
    }

    /**
     * Validation runs for every agent version except exactly 4.0, unless suppressed. A validation
     * failure is rethrown as ManagerException with the same message.
     */
    static void validateSmHostConfig(SiteMinderPolicy smPolicy, double agentVersion, boolean suppressValidation) throws ManagerException {
        // no validation for 4.x agents or when suppressed
        if (agentVersion != 4.0 && !suppressValidation) {
            try {
                loadSmHostConfig(smPolicy.getSmHostConfig(), smPolicy);
            } catch (ValidationException e) {
                throw new ManagerException(e.getMessage(), e);
            }
        }
    }

    /**
     * The file is named "<referenceName>-SmHost.conf", e.g. "corp-SmHost.conf". A write failure is
     * only logged, so callers cannot detect it.
     */
    static void writeSmHostConfig(SiteMinderPolicy smPolicy, File dir) {
        try {
            int retry = 0;
            String hostFileName = smPolicy.getReferenceName() + "-" + "SmHost.conf";


            FileUtils2.writeBytes(new File(dir, hostFileName), smPolicy.getSmHostConfig(), false);
        } catch (IOException e) {
            LOG.warning("SITEMINDER_WRITE_CONFIG_FAILED", e);
        }
    }

    /**
     * The reference name "shared" is the one SiteMinderPolicyStore maps to the manager's shared
     * policy. Validation errors are only printed, and the policy is returned anyway.
     */
    static SiteMinderPolicy createSharedPolicy() {
        SiteMinderPolicy sharedPolicy = new SiteMinderPolicy();
        try {
            sharedPolicy.setAgentVersion(6.0);
            sharedPolicy.setReferenceName("shared");
            sharedPolicy.setDisplayName("shared");
        } catch (ValidationException e) {
            e.printStackTrace();
        }
        return sharedPolicy;
    }

    /**
     * Two-level lookup. The credential type selects the cache map, the realm oid selects the
     * per-realm cache, and the username or certificate subject selects the entry. Returns null
     * for no credential, for other credential types, or when any level is missing.
     */
    static CachedSessionEntry lookupCachedSession(AuthSession authSession) {
        Credential cred = authSession.getCredential();
        CachedSessionEntry sessionEntry = null;
        if (cred != null) {
            String userCredentials = null; // key is initially null
            String cacheId = null; // primary cache id is initially null
            Map<String /*cacheId*/, TimedCache<String /*userCredentials*/, CachedSessionEntry>> caches = null;
            Credential.Type credType = cred.getType();
            switch (credType) {
                case BASIC_AUTH:
                    caches = SiteMinderManager.USER_CACHES;
                    cacheId = authSession.getRealmOid();
                    userCredentials = authSession.getUsername();
                    break;
                case CERT_AUTH:
                    caches = SiteMinderManager.CERT_CACHES;
                    cacheId = authSession.getRealmOid();
                    userCredentials = getCertificateSubject(authSession.getUserCertificate());
                    break;
                default:
                    break;
            }
            if (caches != null && cacheId != null) {
                // look up the secondary cache for the given cache id
                TimedCache<String /*userCredentials*/, CachedSessionEntry> cachedSiteMinderUsers = caches.get(cacheId);

                if (cachedSiteMinderUsers != null && userCredentials != null) {
                    sessionEntry = cachedSiteMinderUsers.get(userCredentials);
                }
            }
        }
        return sessionEntry;
    }

    /**
     * A null certificate yields a null subject, which makes the cache lookup miss.
     */
    static String getCertificateSubject(X509Certificate cert) {
        String subject = null;
        if (cert != null) {
            subject = cert.getSubjectDN().getName();
        }
        return subject;
    }

    /**
     * Appends every attribute of fromList to toList without clearing toList first.
     */
    static void copyAttributes(AttributeList fromList, AttributeList toList) {
        int count = fromList.getAttributeCount();
        for (int i = 0; i < count; i++) {
            toList.addAttribute(fromList.getAttributeAt(i));
        }
    }

    /**
     * Perform an authorize against the agent using the cache to avoid calling the policy server unless necessary.
     *
     * @param authSess     the auth session containing the cache
     * @param aHostCookie  the sm host config
     * @param resourceInfo resource info
     * @param realmDef     realm def
     * @param sessionDef   session def
     * @param atts         the AttributeList to use. This is created by the caller to avoid recreating it multiple times.
     * @param agent        the siteminder agent
     * @return true the authorized state.
     * @throws SiteMinderException on error performing authorize
     */
    static boolean isAuthorizedWithCache(SiteMinderPolicy smPolicy, AuthSession authSess, String aHostCookie, ResourceContextDef resourceInfo,
                                         RealmDef realmDef, SessionDef sessionDef, AttributeList atts, SiteMinderAgent agent) throws SiteMinderException {
        CachedAuthResult result = null;

        boolean authorized;
        // The cache key is the action and resource joined by a space, e.g. "GET /docs".
        final String operation = resourceInfo.action + " " + resourceInfo.resource;

        boolean cached = smPolicy.isCacheEnabled();
        if (cached) {
            result = authSess.getCachedResult(operation);
        }
        boolean foundCachedResult = result != null;
        if (!foundCachedResult) {
            // We didn't find a cached result so call into the agent and store the attributes in the result.
            authorized = agent.authorize(aHostCookie, resourceInfo, realmDef, sessionDef, atts);
            if (cached) {
                // The caller reuses atts across calls, so storing it directly would let later
                // calls alter the cached attributes.
                AttributeList attributesCopy = new AttributeList();
                copyAttributes(atts, attributesCopy);
                authSess.putCachedResult(operation, new CachedAuthResult(authorized, attributesCopy));
            }
        } else {
            // We found an existing cached result so use that result and attributes.
            authorized = result.getResult();
            AttributeList cachedAttributes = result.getAttributes();
            // On a hit, the cached attributes are appended to atts, so the caller sees what the
            // original authorize call produced.
            copyAttributes(cachedAttributes, atts);
        }
        return authorized;
    }

    /**
     * Returns the remote host of the target directory's remote policy, with variables resolved.
     * Returns "" when state is null, no directory is found, the remote policy is unused or
     * unnamed, or the policy is not found.
     */
    static String resolveServerPolicyName(ProcessState state) {
        String resolvedName = null;
        if (state != null) {
            NamespaceManager namespaceManager = NamespaceManager.getInstance();
            CommunicationManager communicationManager = CommunicationManager.getInstance();
            FSVirtualDirectoryNode directoryNode = state.getVirtualDirectoryNode();
            if (directoryNode == null) {
                // When state carries no directory node, the node is looked up by target id
                // instead.
                Integer targetId = state.getTargetId();
                if (targetId != null) {
                    directoryNode = (FSVirtualDirectoryNode) namespaceManager.getNodeById(targetId);
                }
            }
            if (directoryNode != null) {
                String remotePolicyName = directoryNode.getRemotePolicyName();
                if (directoryNode.isUseRemotePolicy() && remotePolicyName.length() > 0) {
                    try {
                        AbstractRemotePolicy remotePolicy = communicationManager.requirePolicyOfType(remotePolicyName,
                                AbstractRemotePolicy.class);
                        resolvedName = GlobalVariables.resolveVariables(remotePolicy.getServerPolicyInfo().getRemoteHost());
                    } catch (PolicyNotFoundException ignored) {
                    }
                }
            }
        }

        if (resolvedName == null) {
            resolvedName = "";
        }
        return resolvedName;
    }

    static void logCacheHit(String cookie, CachedSessionEntry userEntry, SiteMinderPolicy policy) {
        AuthSession authSession = userEntry.getAuthSession();
        SessionDef sessionDef = userEntry.getSessionDef();
        if (authSession != null && sessionDef != null) {
            Object[] args = {StringUtils.abbreviate(20, cookie), ManagedObjectUtil.describeWithName(policy), authSession.getUsername(), sessionDef.id};
            LOG.fine("SITEMINDER_FOUND_CACHE", args);
        }
    }

    /**
     * Cache the session entry under the given cookie.
     */
    static void cacheSession(final String cookie, final Map<String /*primaryCacheId*/, TimedCache<String, CachedSessionEntry>> baseCache,
                             final TimedCache<String, CachedSessionEntry> primaryCache, final CachedSessionEntry sessionEntry,
                             final AuthSession authSession, RealmDef realmDef, final SessionDef sessionDef, final SiteMinderPolicy policy,
                             final TypedLogger logger) {
        // The cache lifetime is the smaller of the session timeout and the policy cache timeout,
        // in whole seconds. For example, 1,800,000 ms and 600,000 ms give 600. Values under one
        // second truncate to 0.
        int timeout = (int) Math.min(TimeUnit.MILLISECONDS.toSeconds(authSession.getTimeout()),
                TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout()));

        // primaryCache is the caller's existing per-realm cache. When it is null, a new one is
        // created and registered under the realm oid.
        TimedCache<String, CachedSessionEntry> secondaryCache = primaryCache;

        if (secondaryCache == null) {
            secondaryCache = new ExpiringCache<>("smuser", MAX_CACHE_ENTRIES, 2L);

            secondaryCache.setExpirationSeconds(timeout);
            if (baseCache != null) {
                // The shared map is updated while holding the map's own lock.
                synchronized (baseCache) {
                    baseCache.put(realmDef.oid, secondaryCache);
                }
            }
        }
        // With a timeout of 0 nothing is cached, but a newly created secondary cache stays
        // registered.
        if (timeout > 0) {
            try {
                secondaryCache.putWithExpiry(cookie, sessionEntry, timeout);
            } catch (LowMemoryException e) {
                // ignore
            }
            if (LOG.isFineEnabled()) {
                logger.fine("SITEMINDER_CACHING_SESSION", new Object[] {
                        authSession.getUsername(), (long) timeout, sessionDef.id,
                        new Date(TimeUnit.SECONDS.toMillis(sessionDef.sessionStartTime)),
                        (long) sessionDef.maxTimeout, (long) sessionDef.idleTimeout,
                        new Date(TimeUnit.SECONDS.toMillis(sessionDef.sessionLastTime))});
            }
        }
    }

    /**
     * Get the path of the host config file, writing a non-shared config to the temp directory when requested.
     *
     * @param policy        the policy to get the config for
     * @param isWriteToFile true to write a non-shared config to the temp directory
     * @return the sm host config file canonical path
     * @throws SiteMinderException if the canonical path can't be resolved
     */
    static String getSmHostConfigPath(SiteMinderPolicy policy, boolean isWriteToFile) throws SiteMinderException {
        File smHostConfigFile;
        SiteMinderManager manager = SiteMinderManager.getInstance();
        // A shared policy reads the shared config from the config directory. Only a non-shared
        // policy with the write flag set is written to the temp directory first.
        boolean isShared = policy.isUseGlobalConfig();
        String name = isShared ? manager.getSharedPolicy().getReferenceName() :
                policy.getReferenceName();
        String fileName = name + "-" + "SmHost.conf";
        if (isWriteToFile && !isShared) {
            writeSmHostConfig(policy, FileUtils2.TEMP_DIR);
            smHostConfigFile = new File(FileUtils2.TEMP_DIR, fileName);
        } else {
            smHostConfigFile = new File(SiteMinderManager.SITEMINDER_DIR, fileName);
        }
        try {
            return smHostConfigFile.getCanonicalPath();
        } catch (IOException e) {
            throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_SERVER_CONFIGURATION_FAILURE"), e);
        }
    }

    /**
     * Transfer attributes retrieved during authenticate/authorize.
     */
    static void processAttributes(AuthSession authSession, SiteMinderPolicy policy, AttributeList atts,
                                  ProcessState state, boolean applyDNAliasAtConfigTime, boolean useAuthSessionConfigTime, TypedLogger logger) {

        int varId = policy.getAttributeIdentifier();
        int hid = policy.getHeaderIdentifier();
        int cid = policy.getCookieIdentifier();
        int acceptId = policy.getAcceptIdentifier();
        int size = atts.getAttributeCount();
        for (int i = 0; i < size; i++) {
            Attribute aa = atts.getAttributeAt(i);
            if (logger.isFineEnabled()) {
                logAttribute(aa);
            }
            // Id 218 is tested before the configured ids, so a configured id equal to 218 never
            // reaches the later branches.
            if (aa.id == 218) {
                if (applyDNAliasAtConfigTime && authSession != null) {
                    try {
                        authSession.setDnAlias(SiteMinderAgent.attributeToString(aa));
                    } catch (ValidationException e) {
                        LOG.warning("SITEMINDER_SET_DN_FAILED", new String[]{SiteMinderAgent.attributeToString(aa), authSession.getUsername()});
                    }
                }
            } else if (aa.id == acceptId) {
                String readableText = applyResponseTextMappings(policy, SiteMinderAgent.attributeToString(aa));
                setSessionVariable(ACCEPT_TEXT_ATTRIBUTE, readableText, useAuthSessionConfigTime, authSession, state);
            } else if (aa.id == varId || aa.id == hid || aa.id == cid) {
                String attrAsString = SiteMinderAgent.attributeToString(aa);
                // Only "key=value" with a non-empty key is used. Text with no '=' or starting with
                // '=' is ignored. The split is at the first '=': "a=b=c" gives key "a", value
                // "b=c".
                int ix = attrAsString.indexOf('=');
                if (ix > 0) {
                    String key = attrAsString.substring(0, ix);
                    String val = attrAsString.substring(ix + 1);
                    if (aa.id == varId) {
                        // Variable attributes are stored even when state is null, provided the
                        // auth session is used.
                        setSessionVariable(key, val, useAuthSessionConfigTime, authSession, state);
                    }
                    if (state != null) {
                        if (aa.id == hid && policy.isEnableHeaderVariables()) {
                            state.addRequestHeader(key, val);
                        } else if (aa.id == cid && policy.isEnableCookieVariables()) {
                            // Cookie attributes are added whole, as one "name=value" Cookie
                            // header, not split into key and value.
                            state.addRequestHeader("Cookie", attrAsString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the auth session when requested and present, otherwise the state. With neither, the
     * value is dropped.
     */
    private static void setSessionVariable(String key, String value, boolean useSession, AuthSession authSession, ProcessState state) {
        if (useSession && authSession != null) {
            authSession.setAttribute(key, value);
        } else if (state != null) {
            state.setAttribute(key, value);
        }
    }

    private static void logAttribute(Attribute aa) {
        int id = aa.id;
        byte[] byteVal = aa.value;
        // Decoded with the platform default charset.
        String decoded = new String(byteVal);
        LOG.fine("SITEMINDER_ATTRIBUTE", new Object[] {id, decoded});
    }

    /**
     * The first mapping whose pattern matches the entire text wins, and the result is only the
     * expanded replacement. Pattern "Code (\d+).*" with replacement "Error $1" turns "Code 42
     * failed" into "Error 42". Text rejected by isEmpty is returned unchanged.
     */
    static String applyResponseTextMappings(SiteMinderPolicy policy, String text) {
        if (!StringUtils.isEmpty(text)) {
            for (TextMapping mapping : policy.getResponseTextMappings()) {
                Pattern pattern = mapping.getPattern();
                String replace = mapping.getReplace();
                if (pattern != null) {
                    Matcher matcher = pattern.matcher(text);
                    if (matcher.matches()) {
                        StringBuffer buffer = new StringBuffer();
                        matcher.appendReplacement(buffer, replace);
                        return buffer.toString();
                    }
                }
            }
        }
        return text;
    }

    /**
     * Run the SiteMinder Java agent program with the supplied arguments in the current JVM.
     *
     * @param args command line arguments to be passed
     * @throws SmAgentApiException if the program failed
     */
    @SuppressWarnings("deprecation")
    public static void runSmRegHost(List<String> args) throws SmAgentApiException {
        try {
            // A SecurityException from the tool is swallowed. The finally block then clears the
            // JVM-wide security manager, whatever was installed before.
            SmRegHost.main(args.toArray(new String[args.size()]));
        } catch (SecurityException e) {
            // a SecurityException raised under the installed security manager is ignored
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * Generate SMHost config by running the SmRegHost java agent utility within the current JVM.
     *
     * @param policyServerHost SiteMinder policy server host
     * @param policyServerPort SiteMinder policy server port
     * @param hostRegName      Reference name to use for the registration record
     * @param hostConfig       Host Configuration Object
     * @param username         SiteMinder admin user name
     * @param password         SiteMinder admin password
     * @return the generated smHost config data
     * @throws IOException if it fails
     */
    public static byte[] generateSmHostConfig(String policyServerHost, int policyServerPort, String hostRegName, String hostConfig, String username, String password) throws IOException {
        // This temp file receives the tool's output and is deleted in the outer finally whatever
        // the outcome.
        File smHostFile = FileUtils2.createTempFile("smHost", "conf");
        try {
            List<String> argList = new ArrayList<>();
            argList.add("-i");
            argList.add(policyServerHost + ":" + policyServerPort);
            argList.add("-o");
            argList.add("-u");
            argList.add(username);
            argList.add("-p");
            argList.add(password);
            argList.add("-hn");
            argList.add(hostRegName);
            argList.add("-hc");
            argList.add(hostConfig);
            argList.add("-f");
            argList.add(smHostFile.getCanonicalPath());

            if (LOG.isFineEnabled()) {
                // the value following "-p" is masked
                StringBuilder sb = new StringBuilder();
                // The loop logs indexes 1 to 10 of the 13 arguments, from host:port through the
                // host config. It omits "-i", "-f" and the file path, and masks the argument after
                // "-p".
                int argc = argList.size() - 2;
                for (int i = 1; i < argc; i++) {
                    if (i > 1) {
                        sb.append(" ");
                    }
                    if (argList.get(i - 1).equals("-p")) {
                        sb.append("********");
                    } else {
                        sb.append(argList.get(i));
                    }
                }
                LOG.info("SITEMINDER_SMREGHOST", sb.toString());
            }
            // System.out and System.err are JVM-wide. While the tool runs, output from other
            // threads is captured too; both streams are restored in finally.
            PrintStream originalOut = System.out;
            PrintStream originalErr = System.err;
            String toolOutput;
            try {
                ByteArrayOutputStream captureOut = new ByteArrayOutputStream();
                ByteArrayOutputStream captureErr = new ByteArrayOutputStream();
                System.setOut(new PrintStream(captureOut));
                System.setErr(new PrintStream(captureErr));
                // run the tool under the exit-blocking security manager
                System.setSecurityManager(new ExitBlockingSecurityManager());
                runSmRegHost(argList);
                // Standard output is preferred. Standard error is used only when nothing was
                // written to standard output.
                toolOutput = captureOut.toString();
                if (toolOutput.length() == 0) {
                    toolOutput = captureErr.toString();
                }
            } catch (Exception e) {
                LOG.warning("SITEMINDER_SMREGHOST_FAILED", "", e);
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_SMREGHOST_FAILED", ""));
            } finally {
                System.setOut(originalOut);
                System.setErr(originalErr);
            }

            byte[] hostConfigContent = FileUtils2.readBytes(smHostFile);
            // A missing or empty file is treated as failure even when the tool returned normally.
            // The captured text becomes the error message.
            if (hostConfigContent == null || hostConfigContent.length == 0) {
                LOG.info("SITEMINDER_SMREGHOST_FAILED", toolOutput);
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_SMREGHOST_FAILED", toolOutput));
            }
            return hostConfigContent;
        } finally {
            smHostFile.delete();
        }
    }
}
