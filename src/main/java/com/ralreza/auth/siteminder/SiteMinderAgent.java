package com.ralreza.auth.siteminder;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.ManagementContextDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.ServerDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.TokenDescriptor;
import netegrity.siteminder.javaagent.UserCredentials;

/**
 * Java-based agent for SiteMinder.
 * 
 */
public final class SiteMinderAgent {

  /**
   * System logger.
   */
  private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

  /**
   * Maximum number of connections allowed.
   */
  public static final int MAX_CONNECTIONS = 10;

  /**
   * Minimum number of connections allowed.
   */
  public static final int MIN_CONNECTIONS = 1;

  /**
   * Number of connections to increment by when adding connections.
   */
  public static final int CONNECTION_STEP = 1;

  /**
   * Time for connections to timeout.
   */
  public static final int TIMEOUT = 5;

  /**
   * Prefix to add to user name when wildcard authentication is used.
   */
  private static final String WILDCARD_PREFIX = "*";
  
  /**
   * Inner SDK agent.
   */
  private final AgentAPI agent;

  /**
   * Use IP address for authentication or ignore?
   */
  private final boolean useClientIp;

  /**
   * Joined list of server addresses, used in error messages.
   */
  private String serverList = "";

  /**
   * Configuration file.
   */
  private final String configFile;

  /**
   * Creates new object.
   */
  SiteMinderAgent(final boolean useClientIpParam, final String configFileParam) {
    // Each instance owns its own SDK agent. The constructor does not initialize it; create builds
    // the definition, initializes and registers it.
    agent = new AgentAPI();
    this.useClientIp = useClientIpParam;
    this.configFile = configFileParam;
  }

  /**
   * Creates new SiteMinder agent.
   * @param policy
   * @param smConfigFile SiteMinder configuration file
   * @return
   * @throws SiteMinderException
   * @precondition agentName != null
   * @precondition agentVersion == 4.0 (then secret != null, otherwise smConfigFile != null)
   * @postcondition $none
   */
  public static final SiteMinderAgent create(final SiteMinderPolicy policy, 
                                             final String smConfigFile) throws SiteMinderException {
    // Order matters here. buildInitDef must run before init because it sets serverList, which the
    // error messages from init onward include.
    final SiteMinderAgent agent = new SiteMinderAgent(policy.isUseClientIp(), smConfigFile);
    final InitDef def = agent.buildInitDef(policy);
    agent.init(def);
    final ManagementContextDef mc = 
      new ManagementContextDef(
          3, 
          ResourceBundleWrapper.LOGGING.getString("SITEMINDER_AGENT_INFO", 
                                                  new String[] {ApplianceDetector.getApplianceModel().getName(), 
                                                                Version.SYSTEM_VERSION.getVersion()}));
    // Once init has succeeded, a management failure un-initializes the agent before rethrowing. A
    // failure in destroy is swallowed so the caller sees the original error.
    try {
      agent.doManagement(mc, new AttributeList());
    } catch (SiteMinderException e) {
      // failed to init properly: cleanup
      try {
        agent.destroy();
      } catch (SiteMinderException ignore) {}
      // re-throw original exception
      throw e;
    }
    return agent;
  }

  /**
   * Build initialization definition.
   * @param policy
   * @return
   * @throws SiteMinderException
   * @precondition agentVersion == 4.0 && secret != null
   * @precondition agentVersion != 4.0 && smConfigFile != null
   * @precondition policy != null
   * @postcondition $result != null
   */
  InitDef buildInitDef(final SiteMinderPolicy policy) throws SiteMinderException {
    final String agentName = policy.getAgentName();
    if (null == agentName) {
      throw new NullPointerException();
    }
    final InitDef def;
    // The version is compared exactly against 4.0. Every other value, including nearby ones, takes
    // the config-file path and ignores the policy's secret, host and ports.
    if (4.0 == policy.getAgentVersion()) {
      final String secret = policy.getAgentSecret();
      if (null == secret) {
        throw new NullPointerException();
      }
      // On this path the agent is defined only by name, secret and a single server built from the
      // policy.
      def = new InitDef(agentName, secret, false, buildServerDef(policy));
    } else {
      def = new InitDef();
      final String config = getConfigFile();
      final File file = new File(config);
      // The existence check gives a readable "not found" message. Only the file name goes into it,
      // not the full path.
      if (!file.exists()) {
        final String configName = file.getName();
        throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString(
                                                                             "SITEMINDER_CONF_FILE_NOT_FOUND",
                                                                             configName));
      }
      final int result = agent.getConfig(def, agentName, config);
      // A -1 from getConfig gets its own configuration message. Other codes go through the general
      // mapping.
      if (-1 == result) {
        throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_SERVER_CONFIGURATION_FAILURE"));
      }
      checkErrorCode(result);
    }
    // Set server list from returned data
    final Vector<ServerDef> serversVector = def.getServers();
    final List<String> hosts = new ArrayList<String>(serversVector.size());
    for (ServerDef sdef : serversVector) {
      hosts.add(sdef.serverIpAddress);
    }
    serverList = StringUtils.join(hosts);
    return def;
  }
  
  /**
   * Obtains configuration file name.
   * @return SiteMinder config file name
   */
  private final String getConfigFile() {
    return configFile;
  }

  /**
   * Builds object container for server definition.
   * @param policy
   * @return object container for server definition
   * @precondition policy != null
   * @postcondition $result != null
   */
  private static ServerDef buildServerDef(final SiteMinderPolicy policy) {
    // Connection limits and timeout are fixed by the class constants: the pool goes from 1 to 10
    // connections in steps of 1. Only the ports and host come from the policy.
    final ServerDef def = new ServerDef();
    def.accountingPort = policy.getAccountingPort();
    def.authenticationPort = policy.getAuthenticationPort();
    def.authorizationPort = policy.getAuthorizationPort();
    def.connectionMax = MAX_CONNECTIONS;
    def.connectionMin = MIN_CONNECTIONS;
    def.connectionStep = CONNECTION_STEP;
    def.serverIpAddress = policy.getHost();
    def.timeout = TIMEOUT;
    // The host is checked after all fields are set. A missing host always fails with
    // NullPointerException, never with a ServerDef lacking an address.
    if (null == def.serverIpAddress) {
      throw new NullPointerException();
    }
    return def;
  }

  /**
   * Initializes the agent. This method must be called before any other agent method can be called.
   * @param def The InitDef object which deivide detail init parameter.
   * @throws SiteMinderException
   * @precondition def != null
   * @postcondition $none
   */
  public void init(final InitDef def) throws SiteMinderException {
    final int result = agent.init(def);
    if (-1 == result) {
      throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_AGENT_INITIALIZATION_FAILURE"));
    }
    checkErrorCode(result);
  }

  /**
   * Allows an administrator to register or make modifications to an existing Agent. It returns an
   * AttributeList with a registered status value.
   * @param def
   * @param list
   * @throws SiteMinderException
   * @precondition def != null
   * @precondition list != null
   * @postcondition $none
   */
  public void doManagement(final ManagementContextDef def, final AttributeList list) throws SiteMinderException {
    if (null == def || null == list) {
      throw new NullPointerException();
    }
    final int result = agent.doManagement(def, list);
    checkErrorCode(result);
  }

  /**
   * Checks if the resource is protected by either a Realm or an Authentication Scheme.
   * @param authId session id
   * @param resourceContextDef The ResourceContextDef object which encapsulates the Agent Name, Resource, Action and Server
   * @param realmDef The RealmDef object which encapsulates the Realm Name and Credentials.
   * @return true or false values indicating whether the resource is protected
   * @throws SiteMinderException
   * @precondition authId != null
   * @precondition resourceContextDef != null
   * @precondition realmDef != null
   * @precondition resourceContextDef.action != null
   * @precondition resourceContextDef.agent != null 
   * @precondition resourceContextDef.resource != null 
   * @precondition resourceContextDef.server != null 
   * @postcondition $none
   */
  public boolean isProtected(final String authId, final ResourceContextDef resourceContextDef, final RealmDef realmDef)
      throws SiteMinderException {
    String id = authId;
    // When the client IP is not used, the id gets the wildcard prefix, so "abc" becomes "*abc".
    // isProtected, loginWithCredentials, authorize and logout each add it themselves, so callers
    // must pass the bare id.
    if (!useClientIp) {
      id = WILDCARD_PREFIX + id;
    }
    if (null == id || null == realmDef || null == resourceContextDef.action || null == resourceContextDef.agent || null == resourceContextDef.resource || null == resourceContextDef.server) {
      throw new NullPointerException();
    }
    if (log.isFineEnabled()) {
      log.fine("SITEMINDER_IS_PROTECTED", new String[] {id, resourceContextDef.agent, resourceContextDef.server, resourceContextDef.resource, resourceContextDef.action});
    }
    final int result = agent.isProtected(id, resourceContextDef, realmDef);
    checkErrorCode(result);
    if (log.isFineEnabled()) {
      // The flags are read after the SDK call, so they show what realmDef holds once isProtected
      // has returned. Each flag is logged at debug, but only when fine logging is on.
      logCredentialFlags(realmDef.credentials);
    }
    // Process the result.
    return (1 == result);
  }

  /**
   * Verifies credential of an user by using a userId and password for authentication.
   * @param authId session id
   * @param resourceContextDef The ResourceContextDef object which encapsulates the Agent Name, Resource, Action and Server
   * @param realmDef The RealmDef object which encapsulates the Realm Name and Credentials.
   * @param pwd
   * @param challenge
   * @param sessionDef The SessionDef object which will return the Session identification number from the SiteMinder Policy Server if one exists.
   * @param list An empty AttributeList object whose elements will be populated by AgentAPI.login.
   * @return True if the user has entered a valid credential, False if not
   * @throws SiteMinderException
   * @precondition $none
   * @postcondition $none
   */
  public boolean login(final String authId, final ResourceContextDef resourceContextDef, final RealmDef realmDef,
      final String pwd, final String challenge, final SessionDef sessionDef, final AttributeList list) throws SiteMinderException {
    if (null == authId || null == pwd || null == sessionDef || null == list) {
      throw new NullPointerException();
    }
    // challenge is not checked and may be null. pwd and authId must not be.
    final UserCredentials userCredentials = new UserCredentials(pwd, challenge);
    return loginWithCredentials(authId, resourceContextDef, realmDef, userCredentials, sessionDef, list);
  }

  /**
   * Verifies credentials.
   * @param authId session id
   * @param resourceContextDef The ResourceContextDef object which encapsulates the Agent Name, Resource, Action and Server
   * @param realmDef The RealmDef object which encapsulates the Realm Name and Credentials.
   * @param userCredentials The UserCredentials object which encapsulates the credentials, such as a Certificate, userId, password, or challenge.
   * @param sessionDef The SessionDef object which will return the Session identification number from the SiteMinder Policy Server if one exists.
   * @param list An empty AttributeList object whose elements will be populated by AgentAPI.login.
   * @return True if the user has entered a valid credential, False if not
   * @throws SiteMinderException
   * @precondition $none
   * @postcondition $none
   */
  private boolean loginWithCredentials(final String authId, final ResourceContextDef resourceContextDef, final RealmDef realmDef,
      final UserCredentials userCredentials, final SessionDef sessionDef, final AttributeList list) throws SiteMinderException {
    // Now validate the user and return the token to caller.
    String id = authId;
    // The prefix is added here, so login and loginWithCertificate must not add it as well.
    if (!useClientIp) {
      id = WILDCARD_PREFIX + id;
    }
    if (log.isFineEnabled()) {
      log.fine("SITEMINDER_LOGIN",
               new String[] {id, 
                             resourceContextDef.agent, 
                             resourceContextDef.server, 
                             resourceContextDef.resource, 
                             resourceContextDef.action, 
                             realmDef.name, 
                             sessionDef.id});
    }
    final int result = agent.login(id, resourceContextDef, realmDef, userCredentials, sessionDef, list);
    checkErrorCode(result);
    // Process the result.
    return (1 == result);
  }

  /**
   * Verifies credential of an user by using X509Certificate for authentication.
   * @param authId session id
   * @param resourceContextDef The ResourceContextDef object which encapsulates the Agent Name, Resource, Action and Server
   * @param realmDef The RealmDef object which encapsulates the Realm Name and Credentials.
   * @param x509Certificate
   * @param sessionDef The SessionDef object which will return the Session identification number from the SiteMinder Policy Server if one exists.
   * @param list An empty AttributeList object whose elements will be populated by AgentAPI.login.
   * @return True if the user has entered a valid credential, False if not
   * @throws SiteMinderException
   * @precondition authId != null
   * @precondition x509Certificate != null
   * @precondition sessionDef != null
   * @precondition list != null
   * @postcondition $none
   */
  public boolean loginWithCertificate(final String authId, final ResourceContextDef resourceContextDef, final RealmDef realmDef,
      final X509Certificate x509Certificate, final SessionDef sessionDef, final AttributeList list) throws SiteMinderException {
    if (null == authId || null == x509Certificate || null == sessionDef || null == list) {
      throw new NullPointerException();
    }
    final UserCredentials userCredentials = new UserCredentials();
    try {
      // The certificate is handed to the SDK in its encoded form. An encoding failure is reported
      // as SiteMinderException so callers deal with one checked type.
      userCredentials.certBinary = x509Certificate.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_CERT_DECODE_FAILED"));
    }
    return loginWithCredentials(authId, resourceContextDef, realmDef, userCredentials, sessionDef, list);
  }

  /**
   * Creates a manual single-sign-on cookie, as well as any associated token attributes.
   * @param sd
   * @param target
   * @param serverName
   * @param ttl
   * @return
   * @throws SiteMinderException
   * @precondition sd != null
   * @precondition target != null
   * @precondition serverName != null
   * @precondition ttl != null
   * @postcondition $none
   */
  public String createSsoToken(final SessionDef sd, final String target, final String serverName, final String ttl) throws SiteMinderException {
    if (null == sd) {
      throw new NullPointerException();
    }
    // All three values are sent as UTF-8 byte strings, including ttl, which stays text rather than
    // a number.
    final AttributeList list = buildAttributes(target, serverName, ttl);
    final StringBuffer output = new StringBuffer();
    final int result = agent.createSSOToken(sd, list, output);
    checkErrorCode(result);
    return output.toString();
  }

  /**
   * Builds token attributes.
   * @param target
   * @param serverName
   * @param ttl
   * @return
   * @precondition target != null
   * @precondition serverName != null
   * @precondition ttl != null
   * @postcondition $result != null
   */
  private AttributeList buildAttributes(final String target, final String serverName, final String ttl) {
    // The attribute ids and the string data type are fixed here. Each attribute is added with an
    // empty IC token and the unused field set to 0.
    final int SSO_TOKEN_ATTRIBUTE_TARGET = 210;
    final int SSO_TOKEN_ATTRIBUTE_TIMEOUT = 208;
    final int SSO_TOKEN_ATTRIBUTE_SERVERNAME = 218;
    final int DATATYPE_STRING = 0;
    final int ATTRIBUTE_NOT_USED = 0;
    final String NON_IC_TOKEN = "";
    final AttributeList list = new AttributeList();
    list.addAttribute(SSO_TOKEN_ATTRIBUTE_TARGET, DATATYPE_STRING, ATTRIBUTE_NOT_USED, NON_IC_TOKEN, 
        StringUtils.getUtf8Bytes(target));
    list.addAttribute(SSO_TOKEN_ATTRIBUTE_SERVERNAME, DATATYPE_STRING, ATTRIBUTE_NOT_USED, NON_IC_TOKEN, 
        StringUtils.getUtf8Bytes(serverName));
    list.addAttribute(SSO_TOKEN_ATTRIBUTE_TIMEOUT, DATATYPE_STRING, ATTRIBUTE_NOT_USED, NON_IC_TOKEN, 
        StringUtils.getUtf8Bytes(ttl));
    return list;
  }

  /**
   * Decodes a Cookie. Returns the token attributes stored in this cookie.
   * @param value
   * @param workingList
   * @return
   * @throws SiteMinderException
   * @precondition value != null
   * @precondition workingList != null
   * @postcondition $result != null
   */
  public String decodeSsoToken(final String value, final AttributeList workingList) throws SiteMinderException {
    if (null == value || null == workingList) {
      throw new NullPointerException();
    }
    final boolean IS_COOKIE = false;
    final int USE_LIVEKEYS = 0;
    // The descriptor is built with 0 for the live-keys argument and false for the cookie flag, and
    // validation is requested. workingList is passed to the SDK along with them.
    final TokenDescriptor descriptor = new TokenDescriptor(USE_LIVEKEYS, IS_COOKIE);
    final boolean VALIDATE = true;
    final StringBuffer output = new StringBuffer();
    final int result = agent.decodeSSOToken(value, descriptor, workingList, VALIDATE, output);
    // -1 gets a cookie-specific message instead of the general agent-failure message that
    // checkErrorCode would give.
    if (result == -1) {
      throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_COOKIE_DECODE_FAILED"));
    } else {
      checkErrorCode(result);
    }
    return output.toString();
  }

  /**
   * Authorizes a transaction.
   * @param authId session id
   * @param resourceContextDef The ResourceContextDef object which encapsulates the Agent Name, Resource, Action and Server
   * @param realmDef The RealmDef object which encapsulates the Realm Name and Credentials.
   * @param sessionDef The SessionDef object which will return the Session identification number from the SiteMinder Policy Server if one exists.
   * @param list An empty AttributeList object whose elements will be populated by AgentAPI.Authorize.
   * @return True if the Web request is authorized, False otherwise.
   * @throws SiteMinderException
   * @precondition $none
   * @postcondition $none
   */
  public boolean authorize(final String authId, final ResourceContextDef resourceContextDef, final RealmDef realmDef, final SessionDef sessionDef, final AttributeList list)
      throws SiteMinderException {

    // The context from DocIdentificationManager is always passed as the client address argument,
    // even when useClientIp is false and the id carries the wildcard prefix.
    final String clientIP = DocIdentificationManager.getContext();
    String id = authId;
    if (!useClientIp) {
      id = WILDCARD_PREFIX + id;
    }
    if (null == realmDef || null == resourceContextDef.action || null == resourceContextDef.agent || null == resourceContextDef.resource || null == resourceContextDef.server) {
      throw new NullPointerException();
    }
    if (log.isFineEnabled()) {
      log.fine("SITEMINDER_AUTHORIZE", 
               new String[] {id, 
                             resourceContextDef.agent, 
                             resourceContextDef.server, 
                             resourceContextDef.resource, 
                             resourceContextDef.action,
                             realmDef.name, 
                             sessionDef.id});
    }
    // sessionDef and list are passed through unchecked. sessionDef.id is only read above when fine
    // logging is on.
    final int result = agent.authorize(id, clientIP, resourceContextDef, realmDef, sessionDef, list);
    checkErrorCode(result);
    // process the result.
    return (1 == result);
  }

  /**
   * Logs a user out of an active SiteMinder session.
   * @param authId session id
   * @param sessionDef The SessionDef object which encapsulates the User IP, DNS name, and server start time.
   * @return True if logout is successful, false otherwise.
   * @throws SiteMinderException
   * @precondition authId != null
   * @precondition sessionDef != null
   * @postcondition $none
   */
  public boolean logout(final String authId, final SessionDef sessionDef) throws SiteMinderException {
    String id = authId;
    // Null input is rejected before the prefix is added.
    if (null == id || null == sessionDef) {
      throw new NullPointerException();
    }
    if (!useClientIp) {
      id = WILDCARD_PREFIX + id;
    }
    final int result = agent.logout(id, sessionDef);
    checkErrorCode(result);
    // Only a result of 1 counts as a successful logout.
    return (1 == result);
  }

  /**
   * Performs garbage collection and gracefully terminates the agent. This method must be called before program exit.
   * @throws SiteMinderException
   * @precondition $none
   * @postcondition $none
   */
  public void destroy() throws SiteMinderException {
    // create calls this to clean up when management fails after init.
    final int result = agent.unInit();
    checkErrorCode(result);
  }
  
  /**
   * Maps an SDK return code to an exception. Codes 0, 1 and 2 pass silently. Callers treat only 1
   * as true, so 0 and 2 both read as false. Codes -3, -2, -1 and 3 become a SiteMinderException
   * that carries the code.
   */
  private void checkErrorCode(final int errorCode) throws SiteMinderException {
    if (0 == errorCode || 1 == errorCode || 2 == errorCode) {
      return; // normal result
    }
    switch (errorCode) {
      case -3:
        // serverList is only filled by buildInitDef. Until then these messages carry an empty
        // server list.
        throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_NO_SERVER_CONNECTION", serverList), errorCode);

      case -2:
        throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_CONNECTION_TIMEOUT", serverList), errorCode);

      case -1:
        throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_AGENT_FAILURE", serverList), errorCode);

      case 3:
        throw new SiteMinderException(ResourceBundleWrapper.LOGGING.getString("SITEMINDER_SERVER_AUTH_CHALLENGE", serverList), errorCode);

      // Any other code throws IllegalArgumentException, not SiteMinderException. Callers that
      // catch only SiteMinderException will not catch it.
      default:
        throw new IllegalArgumentException("Unknown error code: " + errorCode);
    }
  }

  /**
   * Converts an Attribute to a String, ignoring any '\0' characters at the end.
   * @param a
   * @return
   * @precondition a != null
   * @postcondition $result != null
   */
  static String attributeToString(final Attribute a) {
    // Trailing zero bytes are dropped before decoding, so {'a','b',0,0} gives len 2 and "ab". An
    // array of only zeros, or an empty one, gives the empty string. The bytes are decoded with the
    // platform default charset.
    final byte[] value = a.value;
    int len = value.length;
    // The loop stops at the first non-zero byte from the end, so zero bytes inside the value are
    // kept.
    for ( ; len - 1 >= 0; len--) {
      if (value[len - 1] == 0) {
        continue; // skip trailing '\0' bytes
      }
      break; // last non-'\0' byte reached
    }
    return new String(value, 0, len);
  }

  /**
   * Logs credential flags.
   * @param credFlags
   */
  private void logCredentialFlags(final int credFlags) {
    // Each set bit logs its own message, so one value can log several flags. For example, 0x21
    // logs both BASIC and CERT_OR_BASIC.
    if (0 != (credFlags & 0x4000000)) {
      log.debug("SITEMINDER_CRED_ALLOWSAVECREDS");
    }
    if (0 != (credFlags & 1)) {
      log.debug("SITEMINDER_CRED_BASIC");
    }
    if (0 != (credFlags & 0x20)) {
      log.debug("SITEMINDER_CRED_CERT_OR_BASIC");
    }
    if (0 != (credFlags & 0x80)) {
      log.debug("SITEMINDER_CRED_CERT_OR_FORM");
    }
    if (0 != (credFlags & 2)) {
      log.debug("SITEMINDER_CRED_DIGEST");
    }
    if (0 != (credFlags & 0x2000000)) {
      log.debug("SITEMINDER_CRED_FORMREQUIRED");
    }
    if (0 != (credFlags & 0x20000000)) {
      log.debug("SITEMINDER_CRED_METADATA_REQUIRED");
    }
    if (0 != (credFlags & 0)) {
      log.debug("SITEMINDER_CRED_NONE");
    }
    if (0 != (credFlags & 0x40)) {
      log.debug("SITEMINDER_CRED_NT_CHAL_RESP");
    }
    if (0 != (credFlags & 0x800)) {
      log.debug("SITEMINDER_CRED_SAML");
    }
    if (0 != (credFlags & 0x1000000)) {
      log.debug("SITEMINDER_CRED_SSLREQUIRED");
    }
    if (0 != (credFlags & 4)) {
      log.debug("SITEMINDER_CRED_X509CERT");
    }
    if (0 != (credFlags & 0x10)) {
      log.debug("SITEMINDER_CRED_X509CERT_ISSUERDN");
    }
    if (0 != (credFlags & 8)) {
      log.debug("SITEMINDER_CRED_X509CERT_USERDN");
    }
    if (0 != (credFlags & 0x100)) {
      log.debug("SITEMINDER_CRED_XML_DOCUMENT_MAPPED");
    }
    if (0 != (credFlags & 0x200)) {
      log.debug("SITEMINDER_CRED_XML_DSIG");
    }
    if (0 != (credFlags & 0x400)) {
      log.debug("SITEMINDER_CRED_XML_DSIG_XKMS");
    }
    if (0 != (credFlags & 0x2000)) {
      log.debug("SITEMINDER_CRED_XML_WSSEC");
    }
  }

}
