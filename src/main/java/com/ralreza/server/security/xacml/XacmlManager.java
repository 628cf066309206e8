package com.ralreza.server.security.xacml;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.xacml.XacmlPolicy.XacmlVersion;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.MultiMap;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Owner of all of the defined XACML security policies.
 */
@ManagedOperation(enabled = false)
@ManagedBy(XacmlPolicy.class)
public final class XacmlManager
    extends ManagerBase
{
  /** The XACML policy type string used by this manager. */
  private static final String POLICY_TYPE = "XacmlPolicy";

  /** The list of all managed object type strings owned by this manager. */
  private static final String[] POLICY_TYPE_NAMES = new String[] { POLICY_TYPE };
  
  /** The array to use when returning an empty XACML list. */
  private static final XacmlPolicy[] EMPTY_POLICIES =
      new XacmlPolicy[0];

  /** Number of entries in the XACML decision cache. */
  private static final int CACHE_SIZE = 2000;

  /**
   * The active XACML Decision cache. Keyed by XacmlPolicy referenceName, the values hold
   * authorized subject#resource#action for the policy's cacheTimeout.
   */
  private static final Map<String, TimedCache<String, Boolean>> resultCache =
      new HashMap<String, TimedCache<String, Boolean>>();

  /** The XacmlManager singleton. */
  private static XacmlManager instance;

  /**
   * Constructs the singleton XacmlManager instance. It will manage the XACML security policies
   * stored in the configuration.
   */
  private XacmlManager()
  {
    super("PSC_XACML_MANAGER_NAME", 4);
  }

  /**
   * Retrieves the singleton XacmlManager instance.
   *
   * @return  Returns the singleton XacmlManager.
   */
  @ManagedOperation
  public static synchronized XacmlManager getInstance()
  {
    // Creation is lazy. The synchronized method ensures only one instance is ever built.
    if (instance == null) {
      instance = new XacmlManager();
    }

    return instance;
  }

  /**
   * Configures a properly configured empty XacmlPolicy instance.
   *
   * @return  Returns the configured XacmlPolicy instance.
   */
  @ManagedOperation
  public XacmlPolicy createXacmlPolicy()
  {
    XacmlPolicy policy = new XacmlPolicy();

    // When name generation fails, the policy is still returned, but without a reference or display
    // name.
    try {
      // Choose display name and reference name.
      final String name = ManagedObjectSupport.generateName(XacmlPolicy.class);
      policy.setReferenceName(name);
      policy.setDisplayName(name);
    } catch (Exception e) {
      // ignore
    }

    return policy;
  }

  /**
   * Adds the supplied XacmlPolicy to the repository owned by this XacmlManager.
   *
   * @param  policy  The policy to add.
   *
   * @throws  ManagerException  Thrown if the policy cannot be added to the repository.
   */
  @ManagedOperation
  public void addXacmlPolicy(XacmlPolicy policy)
      throws ManagerException
  {
    addObject(POLICY_TYPE, policy);
  }

  /**
   * Modifies the supplied XacmlPolicy in the repository owned by this XacmlManager.
   *
   * @param  policy  The policy to modify.
   *
   * @throws  ManagerException  Thrown if the policy cannot be modified in the repository.
   */
  @ManagedOperation
  public void modifyXacmlPolicy(XacmlPolicy policy)
      throws ManagerException
  {
    modifyObjectQuietly(POLICY_TYPE, policy);
    // Stale decisions are dropped before the MODIFY event fires. The finally block ensures the
    // event still fires if dropping the cache throws.
    try {
      // Invalidate any existing cache entries.
      removeCache(policy.getReferenceName());
    } finally {
      DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
    }
  }

  /**
   * Removes the named XacmlPolicy from the repository owned by this XacmlManager.
   *
   * @param  name  The name of the XacmlPolicy to remove.
   *
   * @throws  ManagerException  Thrown if the named XacmlPolicy cannot be removed from the repository.
   * @throws  DependencyException  Thrown if a dependency prevents removal of the XacmlPolicy.
   */
  @ManagedOperation
  public void removeXacmlPolicy(String name)
      throws ManagerException, DependencyException
  {
    removeObject(POLICY_TYPE, name);
    // The cache is dropped only after removeObject succeeds. When removal throws, the cached
    // decisions stay in place.
    removeCache(name);
  }

  /**
   * Retrieves the named XacmlPolicy from the repository.
   *
   * @param  name  The name of the XacmlPolicy to retrieve.
   *
   * @return  Returns the named XacmlPolicy from the repository if it exists, otherwise
   * <code>null</code>.
   */
  @ManagedOperation
  public XacmlPolicy getXacmlPolicy(String name)
  {
    return (XacmlPolicy) getObject(POLICY_TYPE, name);
  }

  /**
   * Enumerates the list of XacmlPolicy instances.
   *
   * @return  Returns an array of the existing XacmlPolicy instances, possibly empty.
   */
  @ManagedOperation
  public XacmlPolicy[] getXacmlPolicies()
  {
    return listObjects(POLICY_TYPE, false, EMPTY_POLICIES);
  }

  /**
   * Retrieves the policy names for this manager.
   *
   * @return  the manager policy names
   */
  public String[] getPolicyNames()
  {
    return listNames(POLICY_TYPE, false);
  }

  /**
   * Checks if the request credentials have been XACML authorized for the configured policy.
   *
   * @param  policyName  the name of the policy to authorize, if empty no authorization is performed.
   * @param  state  Request processing state holding request details.
   *
   * @throws  ConstraintException  Thrown if an error occurs accessing the configuration.
   * @throws  LowMemoryException  Thrown if memory is low.
   * @throws  AbortException  Thrown if the user cannot be identified or the request
   *                          creds are not authorized.
   */
  public static void checkAccess(final String policyName, final ProcessState state)
      throws ConstraintException, LowMemoryException, AbortException
  {
    // A null or empty policy name skips authorization entirely. A denial is recorded with the IdP
    // as an authorization error before the request is aborted.
    if (!StringUtils.isEmpty((CharSequence) policyName)
        && !isAuthorized(XacmlManager.getInstance().getXacmlPolicy(policyName), state)) {
      // IdP log that a security error occurred.
      IdpManager.getInstance().recordNamedValue(IdpCriterion.EVT_AUTHORIZATION_ERROR.getId(), "", "", state);
      throw new AbortException(ErrorInfo.unauthorized());
    }
  }

  /**
   * Performs XACML authorization of the current request.
   *
   * @param  policy  The XACML policy to use to authorize the request.
   * @param  state  The request state.
   *
   * @return  <code>true</code> only when the request is authorized for the target resource.
   *
   * @throws  ConstraintException  Thrown if an error occurs accessing the configuration.
   * @throws  LowMemoryException  Thrown if memory is low.
   * @throws  AbortException  Thrown if the user cannot be identified.
   */
  private static boolean isAuthorized(XacmlPolicy policy, ProcessState state)
      throws ConstraintException, LowMemoryException, AbortException
  {
    final boolean authorized;

    final IdpManager idp = IdpManager.getInstance();
    final AccessUser user = state.getAccessUser();
    // Without an identified user, no PDP call is made. An authentication error is recorded with
    // the IdP and the request is aborted.
    if (user == null) {
      // User identification is required for XACML authorization.
      idp.recordNamedValue(IdpCriterion.EVT_AUTHENTICATION_ERROR.getId(), "", "", state);
      throw new AbortException(ErrorInfo.failedAuthenticationFault(
        ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED")));
    } else {
      final String subject = user.getUsername();
      final String resource = buildRequestUrl(state);
      final String action = state.getHttpMethod();
      final String key = buildCacheKey(subject, resource, action);
      final TimedCache<String, Boolean> cache = getCache(policy);
      final Boolean value;
      // Reads and writes on a policy's cache are serialized on the cache object itself, matching
      // putCache.
      synchronized (cache) {
        value = cache.get(key);
      }

      if (value != null) {
        authorized = value;
        if (systemLog.isDebugEnabled()) {
          systemLog.debug("XACML_FOUND_IN_CACHE",
            new Object[]{subject, policy.getDisplayName()});
        }
      } else {
        authorized = evaluateDecision(policy, subject, resource, action);
        // Only Permit results are cached, so a Deny or a failed evaluation is sent to the PDP
        // again on every request and never hides a later Permit.
        if (authorized) {
          // The timeout is truncated to whole seconds, so 30000 ms keeps an entry for 30 s, while
          // anything under 1000 ms becomes 0 and putCache stores nothing.
          putCache(cache, key, authorized, (int) TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout()));
        }
      }
    }

    return authorized;
  }

  /**
   * Performs XACML authorization for user at resource/action and handles any errors by returning
   * false if any processing of response from the XACML remote server fails.
   *
   *
   * @param  subject  The user making XACML request.
   * @param  resource  The resource being accessed.
   * @param  action  The operation being performed.
   * @param  policy  The XACML policy to use to authorize the request.
   *
   * @return  <code>true</code> only when the request is authorized for the target resource.
   *
   * @throws LowMemoryException  Thrown if memory is low.
   */
  private static boolean evaluateDecision(XacmlPolicy policy, String subject, String resource, String action)
      throws LowMemoryException
  {
    boolean authorized = false;

    try {
      authorized = evaluate(policy, subject, resource, action);
    } catch (LowMemoryException e) {
      throw e;
    } catch (Exception e) {
      // Log the failure and deny the request.
      final String displayName = policy.getDisplayName();
      systemLog.error("XACML_FAILED", new String[]{displayName, subject, resource, action}, e);
    }

    return authorized;
  }

  /**
   * The main XACML evaluation method.
   *
   * @param  policy  The XACML policy to use to authorize the request.
   * @param  subject  The user making XACML request.
   * @param  resource  The resource being accessed.
   * @param  action  The operation being performed.
   *
   * @return  <code>true</code> only when the request is authorized for the target resource.
   *
   * @throws SecurityProcessingException if the request fails or the response is invalid
   * @throws PolicyNotFoundException if the remote policy isn't found
   * @throws ParserConfigurationException if the request document can't be built
   * @throws SOAPException on SOAP message errors
   * @throws AbortException on request processing errors
   * @throws ConstraintException on configuration errors
   * @throws LowMemoryException if server memory is low
   */
  public static boolean evaluate(XacmlPolicy policy, String subject, String resource, String action)
      throws SecurityProcessingException, PolicyNotFoundException, ParserConfigurationException,
      SOAPException, AbortException, ConstraintException, LowMemoryException
  {
    boolean authorized = false;
    final String policyName = policy.getDisplayName();
    final DataFunnel funnel = new DataFunnel(null, null);
    final ProcessState state = new ProcessState();
    // One SamlSettings instance carries state from building the request to checking the response,
    // so it must not be recreated between sendRequest and parseResponse.
    final SamlSettings settings = new SamlSettings(funnel, state);

    // Build the XACML request for the policy's XACML version.
    sendRequest(policy, subject, resource, action, settings);

    // Write the SOAP message and send to remote XACML server.
    final ProcessState resultState = postToRemotePolicy(policy, funnel, state);

    // Check for error return.
    if (resultState.isErrorPhase()) {
      throwSecurityErrorWithArgs("XACML_FAILED", new Object[]{policyName, subject, resource, action});
    } else {
      // Parse the response and determine the Permit/Deny authorization result.
      authorized = parseResponse(resultState.getResponseBytes(), policy, resource, settings);
    }

    return authorized;
  }

  /**
   * Builds the request URL to combine the context with the path for the request being processed.
   *
   * @param  state  Request processing state.
   *
   * @return  Returns the full URL of the request.
   */
  private static String buildRequestUrl(ProcessState state)
  {
    String url = state.buildPath(false);
    try {
      String scheme, host;
      int port;
      // Recoverable states take their endpoint values from the listener policy. All others take
      // them from the remote policy.
      if (state.isRecoverable()) {
        final ListenerEndpoint policy = state.getListenerPolicy().getServerPolicyInfo();
        scheme = policy.getProtocol();
        host = policy.getResolvedHost();
        port = policy.getPort();
      } else {
        final ListenerEndpoint policy = state.getRemotePolicy().getServerPolicyInfo();
        scheme = policy.getProtocol();
        host = policy.getResolvedRemoteHost();
        port = policy.getRemotePort();
      }
      // Check if bound to all devices.
      if (host.equals("0.0.0.0")) {
        host = NetworkInterfacePolicy.getNetworkInterfacePolicy().getDeviceIpWan();
      }
      // normalize() removes "." and ".." segments. For example, a path of "/a/./b/../c" becomes
      // "/a/c", which keeps the resource and cache key the same for equivalent paths.
      url = new URI(scheme, null, host, port, url, null, null).normalize().toString();
    } catch (URISyntaxException e) {
      // ignore
    }
    return url;
  }

  /**
   * Places the properly configured XACML request into the supplied DataFunnel.
   *
   * @param  policy  The policy to use for the request.
   * @param  subject  Username of the subject being tested for resource/action access.
   * @param  resource  The resource being accessed.
   * @param  action  The operation being performed.
   * @param  settings  SAML settings that declare the configuration.
   *
   * @throws ParserConfigurationException if the request document can't be built
   * @throws SOAPException if can't create SOAP message
   * @throws PolicyNotFoundException if the remote policy isn't found
   * @throws SecurityProcessingException on security processing errors
   */
  private static void sendRequest(XacmlPolicy policy, String subject, String resource, String action,
                                  SamlSettings settings)
      throws ParserConfigurationException, SecurityProcessingException, PolicyNotFoundException, SOAPException
  {
    // Build the request document.
    final DataFunnel funnel = settings.getFunnel();
    final ProcessState state = settings.getProcessState();
    final DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
    final DocumentBuilder builder = pool.acquire();
    final Document document;
    final Element samlElement;
    final String inputContextOnly;
    final String returnContext;
    final XacmlVersion version;
    final String issuer, consent;
    final String contextSchema, samlSchema;
    document = builder.newDocument();
    version = policy.getVersion();
    issuer = policy.getSamlIssuer();
    consent = policy.getConsent();
    contextSchema = "urn:oasis:names:tc:xacml:2.0:context:schema:os";
    samlSchema = "urn:oasis:xacml:2.0:saml:protocol:schema:os";
    returnContext = Boolean.toString(false);
    inputContextOnly = Boolean.toString(false);
    // The builder is needed only to create the empty document, so it returns to the pool before
    // the tree is built.
    pool.release(builder);

    funnel.setDocument(document);
    final String samlProtocolPrefix, samlNs, xacmlRequestType;
    // OpenSSO expects a samlp:RequestAbstract root typed by xsi:type as XACMLAuthzDecisionQuery.
    // Other versions use the xacml-samlp element directly.
    if (version == XacmlVersion.OPENSSO) {
      samlProtocolPrefix = "samlp";
      samlNs = "urn:oasis:names:tc:SAML:2.0:protocol";
      xacmlRequestType = "RequestAbstract";
    } else {
      samlProtocolPrefix = "xacml-samlp";
      samlNs = samlSchema;
      xacmlRequestType = "XACMLAuthzDecisionQuery";
    }
    samlElement = document.createElementNS(samlNs, samlProtocolPrefix + ":" + xacmlRequestType);
    // The xacml-samlp prefix is declared for every version, because it names either the element
    // itself or the xsi:type value.
    WsTrustSupport.setNamespaceDeclaration(samlElement, "xacml-samlp", samlSchema);
    if (version == XacmlVersion.OPENSSO) {
      WsTrustSupport.setNamespaceDeclaration(samlElement, samlProtocolPrefix, samlNs);
      WsTrustSupport.setNamespaceDeclaration(
        samlElement, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
      XacmlSamlUtils.setXsiType(samlElement, "xacml-samlp", "XACMLAuthzDecisionQuery");
    }
    // SAML version and profile are set before setAssertionVersion, which receives these settings.
    settings.setSamlVersion(2);
    settings.setProfile(0);
    SamlAssertionProcessor.setAssertionVersion(samlElement, settings);

    // Add an ID to the query.
    WsTrustSupport.addRequestId(samlElement, settings, true);

    // The Issuer element is added only for a non-empty issuer, and the same rule applies to
    // Consent below.
    if (!StringUtils.isEmpty((CharSequence) issuer)) {
      settings.setIssuer(issuer);
      WsTrustSupport.appendIssuer(samlElement, settings);
    }
    SamlAssertionProcessor.setIssueInstant(samlElement, new Date());

    // Set the target PDP URI.
    samlElement.setAttributeNS(null, "Destination", XacmlSamlUtils.getDestination(policy));
    if (!StringUtils.isEmpty((CharSequence) consent)) {
      samlElement.setAttributeNS(null, "Consent", policy.getConsent());
    }
    XacmlSamlUtils.setVersionedAttribute(samlElement, version, samlSchema, "InputContextOnly", inputContextOnly);
    XacmlSamlUtils.setVersionedAttribute(samlElement, version, samlSchema, "ReturnContext", returnContext);
    document.appendChild(samlElement);

    // Write the SOAP message headers.
    final SoapMessage soap = new SoapMessage(funnel, state, true);

    // Add the Request element and specify the schema for it.
    final Element requestContext = XacmlSamlUtils.createElement(document, contextSchema, "Request");
    WsTrustSupport.setNamespaceDeclaration(requestContext, "xacml-context", contextSchema);
    samlElement.appendChild(requestContext);

    // Add the Subject element.
    final Element subjectElement = XacmlSamlUtils.createElement(document, contextSchema, "Subject");
    subjectElement.setAttributeNS(
      null, "SubjectCategory", "urn:oasis:names:tc:xacml:1.0:subject-category:access-subject");
    requestContext.appendChild(subjectElement);
    XacmlSamlUtils.addAttribute(
      subjectElement, "urn:oasis:names:tc:xacml:1.0:subject:subject-id",
      policy.getSubjectDataType(), subject);

    // Add the Resource element.
    final Element resourceElement = XacmlSamlUtils.createElement(document, contextSchema, "Resource");
    final String resourceKey;
    // OpenSSO identifies the resource by the short attribute id "ResourceId" and also needs the
    // target-service attribute added below.
    if (version == XacmlVersion.OPENSSO) {
      resourceKey = "ResourceId";
    } else {
      resourceKey = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";
    }
    requestContext.appendChild(resourceElement);
    XacmlSamlUtils.addAttribute(resourceElement, resourceKey, policy.getResourceDataType(), resource);
    if (version == XacmlVersion.OPENSSO) {
      // The OpenSSO target service attribute of the Resource element.
      XacmlSamlUtils.addAttribute(
        resourceElement, "urn:sun:names:xacml:2.0:resource:target-service",
        XacmlSamlUtils.STRING_DATA_TYPE,
        "iPlanetAMWebAgentService");
    }

    // Add the Action element.
    final Element actionElement = XacmlSamlUtils.createElement(document, contextSchema, "Action");
    requestContext.appendChild(actionElement);
    XacmlSamlUtils.addAttribute(
      actionElement, "urn:oasis:names:tc:xacml:1.0:action:action-id",
      policy.getActionDataType(), action);

    // Add an empty Environment element.
    final Element env = XacmlSamlUtils.createElement(document, contextSchema, "Environment");
    requestContext.appendChild(env);
  }

  /**
   * Sends the supplied DataFunnel to the supplied XACML PDP and captures the returned SOAP
   * message in a local store available from the returned ProcessState object.
   *
   *
   * @param policy the XACML policy
   * @param funnel DataFunnel that the soap message is posted to
   * @param state ProcessState
   *
   * @return  Returns the ProcessState object holding the information from the HTTP response,
   * including the response SOAP message if one was received.
   *
   * @throws AbortException on errors
   * @throws PolicyNotFoundException if the remote policy isn't found
   * @throws ConstraintException on configuration errors
   * @throws LowMemoryException on low memory
   */
  private static ProcessState postToRemotePolicy(
      XacmlPolicy policy, DataFunnel funnel, ProcessState state)
      throws AbortException, PolicyNotFoundException, ConstraintException, LowMemoryException
  {
    final ProcessState resultState;
    final MultiMap parameters = new MultiMap();
    final String url = policy.getRemotePath();

    // Configure the Content-Type and SOAPAction headers.
    parameters.add("Content-Type", "text/xml; charset=\"utf-8\"");
    // SOAP 1.1 requires the SOAPAction header. An empty value leaves the intent to the request
    // URI.
    parameters.add("SOAPAction", "");

    String resolvedUrl = url;
    // The remote path is made absolute, so "pdp/query" becomes "/pdp/query". Empty paths and paths
    // that already start with "/" are left unchanged.
    if (!resolvedUrl.isEmpty() && !resolvedUrl.startsWith("/")) {
      resolvedUrl = "/" + resolvedUrl;
    }
    resultState =
        RequestProcessor.getInstance().processRequest(
          new ListenerSettings.Builder().setRemotePolicyName(policy.getRemotePolicyName())
            .setName(resolvedUrl)
            .setFunnel(funnel)
            .setParameters(parameters)
            .setRequestState(state)
            .build()
        );
    return resultState;
  }

  /**
   * Returns the true/false evaluation represented by the returned SOAP message.
   *
   * @param  responseBody  The returned SOAP message.
   * @param  policy  The security policy that made the request.
   * @param  resource  The intended resource.
   * @param  settings  SAML settings that declare the configuration.
   *
   * @return  <code>true</code> when the SOAP message indicates PERMIT, otherwise <code>false</code>.
   *
   * @throws SecurityProcessingException if the response is a fault, invalid or not successful.
   * @throws SOAPException if the SOAP message can't be read
   */
  private static boolean parseResponse(byte[] responseBody, XacmlPolicy policy,
                                       String resource, SamlSettings settings)
      throws SecurityProcessingException, SOAPException
  {
    // The result starts as true and is cleared only by the Decision check. Every other failed
    // check below throws instead of returning false.
    boolean authorized = true;
    final DataFunnel funnel = new DataFunnel(responseBody, null);
    final SoapMessage soap = new SoapMessage(funnel, null);
    final XacmlVersion version = policy.getVersion();

    final Element bodyElement = soap.getBody();
    // A SOAP fault is reported before any SAML element is read.
    if (soap.hasFault()) {
      throwSecurityErrorWithArg("XACML_FAULT", soap.getFaultReasonText());
    }

    String samlNs, assertionNs, xacmlPolicyNs, xacmlContextNs;
    samlNs = "urn:oasis:names:tc:SAML:2.0:protocol";
    assertionNs = "urn:oasis:names:tc:SAML:2.0:assertion";
    xacmlPolicyNs = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
    xacmlContextNs = "urn:oasis:names:tc:xacml:2.0:context:schema:os";

    final Element responseElement = getChildElement(bodyElement, samlNs, "Response");
    final String inResponseTo = responseElement.getAttributeNS(null, "InResponseTo");
    SamlAssertionProcessor.readSaml2Version(responseElement, settings);
    SamlAssertionProcessor.readIssueInstant(responseElement);

    // For non-OpenSSO versions, the response must answer this request. InResponseTo is compared
    // with the relay state held in the same settings object that sendRequest filled, so both calls
    // must share one SamlSettings.
    if (version != XacmlVersion.OPENSSO && !inResponseTo.equals(settings.getRelayState())) {
      throwSecurityError("XACML_INVALID_IN_RESPONSE_TO");
    }

    // Gets the first Status child reads the StatusCode Value.
    final Element statusElement = getChildElement(responseElement, samlNs, "Status");
    final Element statusCodeElement = getChildElement(statusElement, samlNs, "StatusCode");
    final String statusCodeValue = statusCodeElement.getAttributeNS(null, "Value");

    // OpenSSO responses skip the SAML Success check, just as they skip the InResponseTo check.
    if (version != XacmlVersion.OPENSSO) {
      final String successCode =
          "urn:oasis:names:tc:SAML:2.0:status:Success";
      if (!successCode.equals(statusCodeValue)) {
        throwSecurityErrorWithArg("XACML_SAML_STATUS_NOT_SUCCESS", statusCodeValue);
      }
    }

    final Element assertionElement =
        getChildElement(responseElement, assertionNs, "Assertion");
    SamlAssertionProcessor.readSaml2Version(assertionElement, settings);
    SamlAssertionProcessor.readIssueInstant(assertionElement);

    // The assertion Issuer must be present but is not otherwise used.
    final Element assertionIssuerElement = getChildElement(assertionElement, assertionNs, "Issuer");
    final Element statementElement =
        getChildElement(assertionElement, assertionNs, "Statement");
    final String xsiNs = "http://www.w3.org/2001/XMLSchema-instance";
    final String xsiType = statementElement.getAttributeNS(xsiNs, "type");
    final String expectedType;
    if (version == XacmlVersion.OPENSSO) {
      expectedType = "XACMLAuthzDecisionStatement";
    } else {
      expectedType = "XACMLAuthzDecisionStatementType";
    }
    // Only the suffix is compared, so any namespace prefix is accepted. For example,
    // "xacml-saml:XACMLAuthzDecisionStatementType" matches for non-OpenSSO versions.
    if (!xsiType.endsWith(expectedType)) {
      throwSecurityErrorWithArg("FSP_MISSING_ELEMENT", expectedType);
    }

    // Parse out the XACML response namespace document.
    final Element contextResponseElement =
        getChildElement(statementElement, xacmlContextNs, "Response");
    // Only the first Result child is examined.
    final Element resultElement =
        getChildElement(contextResponseElement, xacmlContextNs, "Result");
    final String resourceId = resultElement.getAttributeNS(null, "ResourceId");
    final boolean hasResourceId = resultElement.hasAttributeNS(null, "ResourceId");
    // The ResourceId is compared only when the attribute is present. A Result without it passes
    // this check.
    if (hasResourceId && !resourceId.equals(resource)) {
      throwSecurityErrorWithArgs("XACML_RESOURCE_MISMATCH", new Object[]{resourceId, resource});
    }

    // Get the Decision value and verify it is Permit.
    final Element decisionElement =
        getChildElement(resultElement, xacmlContextNs, "Decision");
    final String decision = XmlUtils.getElementText(decisionElement);
    // Any Decision other than the exact text "Permit" denies. That includes Deny, Indeterminate,
    // NotApplicable and a missing value. The Status and Obligations checks below still run and can
    // throw.
    if (!"Permit".equals(decision)) {
      authorized = false;
    }

    // Get the Status/StatusCode Value and verify it is the urn:oasis:names:tc:xacml:1.0:status:ok constant.
    final Element decisionStatusElement =
        XmlUtils.firstChildNamespaced((Node) resultElement, xacmlContextNs, "Status");
    // The XACML Status element is optional. When it is present, its StatusCode must be the xacml
    // 1.0 ok value.
    if (decisionStatusElement != null) {
      final Element decisionStatusCodeElement =
          getChildElement(decisionStatusElement, xacmlContextNs, "StatusCode");
      final String statusCodeEncoding = decisionStatusCodeElement.getAttributeNS(null, "Value");
      final String okStatusCode = "urn:oasis:names:tc:xacml:1.0:status:ok";
      if (!okStatusCode.equals(statusCodeEncoding)) {
        throwSecurityErrorWithArg("XACML_STATUS_NOT_OK", statusCodeEncoding);
      }
    }

    final Element obligationsElement =
        XmlUtils.firstChildNamespaced((Node) resultElement, xacmlPolicyNs, "Obligations");
    // Obligations are rejected even when the decision is Permit, so a permit that carries
    // obligations never authorizes the request.
    if (obligationsElement != null) {
      throwSecurityError("XACML_OBLIGATIONS_NOT_SUPPORTED");
    }

    return authorized;
  }

  /**
   * Retrieves the child element from the supplied parent. If the child is missing, this method
   * reports an error.
   *
   * @param  parent  The parent element contain the optional child element.
   * @param  namespace  Namespace of the element to retrieve.
   * @param  name  Name of the child element to retrieve.
   *
   * @return  <code>null</code> if the parent is <code>null</code> or the child element if it exists.
   *
   * @throws  SecurityProcessingException  Thrown only when the parent is non-<code>null</code> but the
   *                                         child is missing.
   */
  private static Element getChildElement(
    Element parent, String namespace, String name)
    throws SecurityProcessingException
  {
    // A null parent is passed through as a null result, while a missing child under a non-null
    // parent throws. Callers therefore get either a child or null, and null only when the parent
    // was null.
    Element child = null;
    if (parent != null) {
      child = XmlUtils.firstChildNamespaced((Node) parent, namespace, name);
      if (child == null) {
        throwSecurityErrorWithArg("FSP_MISSING_ELEMENT", name);
      }
    }
    return child;
  }

  /**
   * Builds the cache key for an authorization check.
   *
   * @param  subject  User requesting a resource action.
   * @param  resource  Target of the action being requested.
   * @param  action  Operation requested on the target resource.
   *
   * @return  Returns a cache key string.
   */
  private static String buildCacheKey(String subject, String resource, String action)
  {
    return subject + "#" + resource + "#" + action;
  }

  /**
   * Retrieves the result cache for the supplied policy, creating it when it does not exist yet.
   *
   * @param  policy  XACML policy to retrieve a cache for.
   *
   * @return  Returns the result cache for the policy.
   */
  private static TimedCache<String, Boolean> getCache(XacmlPolicy policy)
  {
    TimedCache<String, Boolean> cache = null;
    // Change the cacheTimeout from milliseconds to seconds.
    int cacheTimeout = (int) TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout());
    final String name = policy.getReferenceName();
    // resultCache is a plain HashMap, so every lookup, insert, removal and clear must hold this
    // lock.
    synchronized (resultCache) {
      cache = resultCache.get(name);
      if (cache == null) {
        cache = new ExpiringCache<String, Boolean>("xacml", CACHE_SIZE, 0L);
        // The default timeout is fixed when the cache is first created. A changed cacheTimeout
        // takes effect only after modifyXacmlPolicy or removeXacmlPolicy drops this cache and the
        // next request builds a new one.
        cache.setExpirationSeconds(cacheTimeout);
        resultCache.put(name, cache);
      }
    }
    return cache;
  }

  /**
   * Add the supplied key/value pair to the supplied cache when the retention time is positive.
   *
   * @param  cache  to use to add the key/result pair to.
   * @param  key  Signifies the user/resource/action access attempt.
   * @param  value  <code>true</code> when the XACML PDP authorized the key access, otherwise
   *                <code>false</code>.
   * @param  seconds  the seconds to retain cache
   */
  private static void putCache(TimedCache<String, Boolean> cache, String key, boolean value, int seconds)
  {
    // Zero or negative retention stores nothing. A low-memory failure while storing only loses the
    // cache entry and does not fail the request.
    if (seconds > 0) {
      try {
        synchronized (cache) {
          cache.putWithExpiry(key, value, seconds);
        }
      } catch (LowMemoryException e) {
        // ignore
      }
    }
  }

  /**
   * Removes the results cache for the given name.
   *
   * @param  referenceName  Name of the policy to remove cache results for.
   */
  private static void removeCache(String referenceName)
  {
    synchronized (resultCache) {
      resultCache.remove(referenceName);
    }
  }

  /**
   * Throws the SecurityProcessingException with the supplied message encoded into the security fault.
   *
   * @param key fault reason text key
   * @throws SecurityProcessingException Always thrown by this method.
   */
  private static void throwSecurityError(final String key)
      throws SecurityProcessingException
  {
    systemLog.error(key);
    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(key));
  }

  private static void throwSecurityErrorWithArg(final String key, String arg)
      throws SecurityProcessingException
  {
    systemLog.error(key, arg);
    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(key, arg));
  }

  private static void throwSecurityErrorWithArgs(final String key, Object[] args)
      throws SecurityProcessingException
  {
    systemLog.error(key, args);
    throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString(key, args));
  }

  /**
   * @see  ManagerBase#getDirectoryNames()
   */
  @Override
  protected synchronized String[] getDirectoryNames()
  {
    // A copy is returned so callers cannot alter the shared static array.
    return POLICY_TYPE_NAMES.clone();
  }

  /**
   * @see  com.ralreza.server.ManagerBase#onDirectoryLoading(String)
   */
  @Override
  protected void onDirectoryLoading(String name)
  {}

  /**
   * @see  com.ralreza.server.ManagerBase#onObjectsLoaded(String, com.ralreza.server.ManagedObject[])
   */
  @Override
  protected void onObjectsLoaded(String name, ManagedObject[] objects)
  {}

  /**
   * @see  com.ralreza.server.ManagerBase#onReset()
   */
  @Override
  protected synchronized void onReset()
  {
    // A reset discards the decision caches of every policy.
    synchronized (resultCache) {
      resultCache.clear();
    }
  }

  /**
   * XacmlManager requires the XacmlPolicyRepository.
   *
   * @see  ManagerBase#getDependencies()
   */
  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  {
    final Set<ConfigurationParameter<?>> set = new LinkedHashSet<ConfigurationParameter<?>>();
    set.add(new ConfigurationParameter<XacmlPolicy>(XacmlPolicy.class, new XacmlPolicyRepository()));
    return set;
  }
}
