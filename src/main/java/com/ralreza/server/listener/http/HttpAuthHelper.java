package com.ralreza.server.listener.http;

import com.ralreza.auth.KerberosCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.util.B64Code;
import org.mortbay.util.StringUtil;

/**
 * Static helpers for HTTP authentication, redirects and policy parameters.
 * No instances of this class should be created.
 */
public final class HttpAuthHelper
{
  private static final TypedLogger log =
      LoggingManager.getInstance().getSystemLogger();

  // Signature at the start of an NTLM message
  private final static ByteBuffer ntlmSignature = 
                               ByteBuffer.wrap("NTLMSSP\000".getBytes());

  // Known property names
  final static String POLICY_NAME       = "policy.name";
  final static String LOCAL_PATH        = "local.path";
  final static String VIRTUAL_DIR       = "virtual.dir";
  final static String REMOTE_PATH       = "remote.path";
  final static String TRAILING_FILTER   = "trailing.filter";
  final static String TRAILING_TRANSFORM = "trailing.transform";
  final static String CONTEXT_ACL       = "context.acl";
  final static String REMOTE_POLICY_NAME = "remote.policyname";
  final static String PROXY_MODE        = "proxy.mode";
  final static String PROXY_ENGINE      = "proxy.engine";
  final static String API_POLICY        = "api.policy";
  final static String USE_REMOTE        = "use.remote";
  final static String ERROR_TEMPLATE    = "error.template";
  final static String DISCARD_RESPONSE  = "discard.response";

  /**
   * Private so that the class only ever serves as a holder of static helpers.
   */
  private HttpAuthHelper()
  {
  }
  
  /*
   * Set WWW-Authenticate header
   */
  public static void setWwwAuthenticate(ProcessState state, String info)
  {
    state.getResponseHeadersOrCreate().add("WWW-Authenticate", info);
  }
  
  /**
   * Throw an error if the credentials are different from those found
   * in the ProcessState.
   * 
   * @param accessUser - proposed or current credentials
   * @param state - process state for the current session
   */
  public static void rejectConflictingCredentials(AccessUser accessUser,
                                                  ProcessState state)
      throws ConstraintException, LowMemoryException
  {
    AccessUser oldAccessUser = state.getAccessUser();
    // A conflict needs a stored user that differs. With no stored user, any accessUser passes and
    // nothing is stored here. accessUser must be non-null once a user is stored.
    if ((oldAccessUser != null) && !accessUser.equals(oldAccessUser))
    {
      // clear out the old credentials before throwing the exception
      state.setAccessUser(null);
      Object[] args = { accessUser.getUsername(), oldAccessUser.getUsername() };
      String errorDetails =
          ResourceBundleWrapper.LOGGING.getString("HTPR_MULTIPLE_CREDENTIALS", args);
      // This throws only when the IDP manager throws. Otherwise the method returns normally, with
      // the stored user already cleared.
      HttpAuthHelper.raiseAuthenticationError(errorDetails, state, null);
    }
  }
  
  /**
   * Report that authentication failed.
   * 
   * @param detail  detail for the message, may be empty
   * @param posn  position given in the message
   * @param state The ProcessState of the current session
   * @param err Exception (optional)
   */
  public static void reportIdpAuthFailure(String detail,
                                          int posn,
                                          ProcessState state,
                                          Exception err)
    throws ConstraintException, LowMemoryException
  {
    String errorDetails;
    // Null and empty detail both take the message that carries only the position.
    if (StringUtils.isEmpty(detail))
    {
      errorDetails =
          ResourceBundleWrapper.LOGGING.getString("HTPR_AUTH_IDP_NONE", posn);
    }
    else
    {
      Object[] args = { Integer.valueOf(posn), detail };
      errorDetails =
          ResourceBundleWrapper.LOGGING.getString("HTPR_AUTH_IDP_FAIL", args);
    }
    raiseAuthenticationError(errorDetails, state, err);
  }

  /**
   * Hand an authentication error to the IDP manager.  A ConstraintException
   * raised there is rethrown, with err as its cause if given.
   * 
   * @param errorDetails  the error message to hand the IDP
   * @param state the ProcessState of the current session
   * @param err Exception (optional)
   * @throws ConstraintException
   * @throws LowMemoryException
   */
  public static void raiseAuthenticationError(String errorDetails,
                                               ProcessState state,
                                               Exception err)
    throws ConstraintException, LowMemoryException
  {
    try
    {
      // Only a ConstraintException thrown here reaches the caller. If recordNamedValue returns,
      // this method returns normally.
      IdpManager.getInstance().recordNamedValue(
        Integer.valueOf(IdpCriterion.EVT_AUTHENTICATION_ERROR.getId()),
        errorDetails, "", state);
    }
    catch (ConstraintException cex)
    {
      if (err != null)
      {
        // initCause may be applied once per throwable. If cex already has a cause, this throws
        // IllegalStateException instead of rethrowing cex.
        cex.initCause(err);
      }
      throw cex;
    }
  }
  
  /**
   * Remove the domain from the username, if present.
   * 
   * @param username   never null
   * @return input string, or only the part following the first backslash
   */
  public static String stripDomain(String username)
  {
    int firstbs = username.indexOf('\\');
    if (firstbs < 0)
    {
      return username;
    }
    else
    {
      return username.substring(firstbs+1);
    }
  }

  /**
   * Build a username/password combination from the Authorization header
   * if basic authentication is present.
   *
   * @param request the HTTP request object
   * @param profiler the record of the authentication method used
   * @return (decoded) two-element array of username and passwords,
   *         or null if no basic authentication was found
   */
  public static String[] parseBasicCredentials(HttpServletRequest request,
                                               AuthMethodRecord profiler)
  {
    // Stays null for no header, another scheme, no colon, or a decode failure.
    String[] answ = null;
    String basicCredentials = request.getHeader("Authorization");
    try
    {
      if (basicCredentials != null)
      {
        int firstspace = basicCredentials.indexOf(' ');
        // A header with no space (firstspace -1) or a leading space (0) is decoded whole from
        // index firstspace+1, without a scheme check. The scheme match ignores case.
        if ((firstspace <= 0) ||
            ("basic".equalsIgnoreCase(basicCredentials.substring(0, firstspace))))
        {
          profiler.setMethod(3);
          // ISO-8859-1 maps each decoded byte to one char, so non-ASCII bytes are not read as
          // UTF-8.
          basicCredentials = B64Code.decode(basicCredentials.substring(firstspace + 1),
                                            StringUtil.__ISO_8859_1);
          // The split is at the first colon, so the password may contain colons: "u:p:q" gives "u"
          // and "p:q". The username may be empty.
          int ix = basicCredentials.indexOf(':');
          if (ix < 0)
          {
            log.fine("HTPR_INVALID_BASIC_AUTH_FORMAT");
          }
          else
          {
            String username = basicCredentials.substring(0, ix);
            String password = basicCredentials.substring(ix+1);
            answ = new String[] {username, password};
          }
        }
      }
    }
    catch (UnsupportedEncodingException uex)
    {
      log.warning("HTPR_BASIC_AUTH_UNSUPP_ENC", uex);
    }
    catch (IllegalArgumentException iae)
    {
      // Bad base64 string
      log.warning("HTPR_BASIC_AUTH_B64_FAILED", iae);
    }
    return answ;
  }

  /**
   * Authenticate during Kerberos login
   *
   * @param state the ProcessState of the current session
   * @param userName target name, may be empty
   * @param request request
   * @param profiler the record of the authentication method used
   * @return user
   * @throws LoginException
   * @throws ConstraintException
   * @throws LowMemoryException
   */
  static final AccessUser authenticateKerberos(ProcessState state,
                                               String userName,
                                               HttpServletRequest request,
                                               AuthMethodRecord profiler)
      throws LoginException, ConstraintException, LowMemoryException
  {
    AccessUser user = null;

    try
    {
      String authHeader = request.getHeader("Authorization");
      if (authHeader == null)
      {
        return null;
      }

      int spaceIX = authHeader.indexOf(' ');
      // Unlike basic parsing, a header without a scheme word (no space, or a leading space) is
      // never treated as Negotiate.
      if ((spaceIX > 0) &&
          "negotiate".equalsIgnoreCase(authHeader.substring(0, spaceIX)))
      {
        profiler.setMethod(5);
        if (log.isInfoEnabled())
        {
          log.info("HTPR_AUTHENTICATING_KERBEROS_AUTH", userName);
        }
        // Set before decoding, so it stays true even when the token is NTLM or the login fails.
        state.putState(ProcessStateKey.RECEIVED_KERBEROS_PROPERTY, true);

        byte[] gssapiData = Base64Codec.decode(authHeader.substring(spaceIX + 1));
        // An NTLM token leaves user null, which the finally block logs as a failure.
        if (isNtlmMessage(gssapiData))
        {
          // NTLM messages are not handled
          log.fine("HTPR_RECEIVED_NTLM");
        }
        else
        {
          KerberosCredential kerberosLoginRequest =
              new KerberosCredential("forum", true, true, gssapiData);
          // With a null or empty userName, the target name is left unset.
          if (!StringUtils.isEmpty(userName))
          {
            kerberosLoginRequest.setTargetName(userName);
          }

          user = LoginManager.getInstance().authenticate(kerberosLoginRequest,
                                                         state);
        }
      }
    }
    finally
    {
      // Runs on every exit, including the early null return and exceptions. A missing header or a
      // non-Negotiate scheme is therefore also logged as a failed Kerberos attempt.
      if (user == null)
      {
        log.warning("HTPR_KERBEROS_AUTH_FAILED");
      }
      else
      {
        log.info("HTPR_KERBEROS_AUTH_SUCCEEDED", user.getUsername());
      }
    }
    return user;
  }

  /**
   * Scan challenge message and look for an NTLM-specific signature.  If
   * one is found, we have an NTLM message, and must refuse it.
   * 
   * @param gssapiData  Challenge message
   * @return true if NTLM, false otherwise
   */
  private static boolean isNtlmMessage(byte[] gssapiData)
  {
      boolean isNtlm = false;
      // Null or fewer than 8 bytes cannot hold the 8-byte signature, so the result is false.
      if (gssapiData != null && gssapiData.length >= 8)
      {
          // The wrap covers bytes 0 to 7 only, so compareTo compares exactly the first 8 bytes
          // with the 8 signature bytes. compareTo does not move either position, so the shared
          // ntlmSignature keeps position 0 between calls.
          ByteBuffer buf = ByteBuffer.wrap(gssapiData, 0, 8);
          isNtlm = (buf.compareTo(ntlmSignature) == 0);
      }
      return isNtlm;
  }
  
  /**
   * Expands wildcards.  Each name from globbedVpNames is searched in path,
   * in order; the path segment following it replaces the next asterisk
   * in folderNames.  Each search begins where the previous one left off.
   * 
   * @param globbedVpNames - names to locate in path, in order
   * @param folderNames - template with asterisks, e.g. "*\/documents\/*"
   * @param path - path to take the substitutions from
   * 
   * @return - input folderNames with substitutions
   */
  public static String expandWildcards(String[] globbedVpNames, 
                                       String folderNames,
                                       String path)
  {
      StringBuilder answer = new StringBuilder(folderNames);
      
      int pathPos = 0;
      for (String vpArray : globbedVpNames)
      {
        
        // A name not found sets pathPos to -1. String.indexOf treats a negative start as 0, so the
        // next name is searched from the beginning of path, and the unused asterisk goes to the
        // next name found.
        pathPos = path.indexOf(vpArray, pathPos);
        if (pathPos == -1)
        {
            continue;
        }
        else
        {
            // Skip past the name itself, so the segment starts right after it ("/a/" found at 0
            // gives 3).
            pathPos += vpArray.length();
        }
        
        // extract text for the folder-name
        int nextSlash = path.indexOf('/', pathPos);
        String folderName;
        if (nextSlash == -1)
        {
            folderName = path.substring(pathPos);
        }
        else
        {
            folderName = path.substring(pathPos, nextSlash);
        }
        
        // Make search and replace
        int vpPos = answer.indexOf("*");
        // Once the asterisks run out, later names are still located but replace nothing. Asterisks
        // beyond the last name stay in the result.
        if (vpPos != -1)
        {
            answer.replace(vpPos, vpPos+1, folderName);
            // Move past the consumed segment so the next name is searched after it.
            pathPos += folderName.length();
        }
      }

      return answer.toString();
  }

  /**
   * Determine if a request is to be re-directed to some other URI.  
   * 
   * @param redirectName       the name of RedirectPolicy if any, else null
   * @param credentialsSuccess whether authentication succeeded
   * @param state              the ProcessState for the current session
   * @param funnel             the DataFunnel for the current session
   *
   * @throws AbortException for redirect
   * @throws LowMemoryException on low memory
   *
   */
  public static void redirectIfNeeded(String redirectName,
                                      boolean credentialsSuccess,
                                      ProcessState state,
                                      DataFunnel funnel)
      throws AbortException, LowMemoryException
  {
    if (!StringUtils.isEmpty(redirectName))
    {
      RedirectPolicy redirectPolicy =
          CommunicationManager.getInstance().getRedirectPolicy(redirectName);
      if (redirectPolicy != null)
      {
        applyRedirect(redirectPolicy, credentialsSuccess, state, funnel);
      }
    }
  }

  /**
   * Apply redirect policy and throw AbortException to produce the
   * browser redirect response, if the policy asks for one.
   *
   * @param redirectPolicy     redirect policy to apply
   * @param credentialsSuccess whether authentication succeeded
   * @param state              the ProcessState for the current session
   * @param funnel             the DataFunnel for the current session
   *
   * @throws LowMemoryException on low memory
   * @throws AbortException     to signal a redirect response is to be sent
   */
  static void applyRedirect(RedirectPolicy redirectPolicy,
                            boolean credentialsSuccess,
                            ProcessState state,
                            DataFunnel funnel) throws LowMemoryException, AbortException
  {
    HttpServletRequest httpServletRequest = state.getRequest();
    boolean isSecure = state.isSslRequired();
    String uri = null;
    boolean useHeaderHost = false;
    String process = null;
    ProcessType type = ProcessType.TASK_LIST_GROUP;
    String sessionParam = redirectPolicy.getUriParameterName();
    boolean isEncode = redirectPolicy.isIncludeOriginalUri();
    
    // The branches are tried in order and the first match wins. The no-credentials case applies
    // only when state.isSslRequired() is false.
    if (!isSecure && redirectPolicy.isRedirectNoCredentials())
    {
      // No credentials were provided
      uri = redirectPolicy.getNoCredentialsUri();
      useHeaderHost = redirectPolicy.isUseHostOnNoCredentials();
      process = redirectPolicy.getProcessNameOnNoCredentials();
      type = redirectPolicy.getProcessTypeOnNoCredentials();
    }
    else if (isSecure && ! credentialsSuccess
              && redirectPolicy.isRedirectOnAuthFails())
    {
      // Authentication failed
      uri = redirectPolicy.getOnAuthFailsUri();
      useHeaderHost = redirectPolicy.isUseHostOnAuthFails();
      process = redirectPolicy.getProcessNameOnAuthFails();
      type = redirectPolicy.getProcessTypeOnAuthFails();
    }
    else if (credentialsSuccess && redirectPolicy.isRedirectOnAuthSuccess())
    {
      // Authentication succeeded
      uri = redirectPolicy.getOnAuthSucceedsUri();
      useHeaderHost = redirectPolicy.isUseHostOnAuthSucceeds();
      process = redirectPolicy.getProcessNameOnAuthSuccess();
      type = redirectPolicy.getProcessTypeOnAuthSuccess();
      boolean force = true;
      boolean makeSecure = true;
      // The cookie is added whenever this branch is chosen, even if the success URI is null and no
      // redirect follows.
      HttpProcessor.addSessionCookie(state, force, makeSecure);
    }

    // No branch matched, or the chosen URI is null: the method returns normally and no redirect
    // happens.
    if (uri != null)
    {
      RedirectUriBuilder rb = new RedirectUriBuilder()
          .setState(state)
          .setFunnel(funnel)
          .setRequest(httpServletRequest)
          .setLocation(uri)
          .setUseHostHeader(useHeaderHost)
          .setIdentifier(process)
          .setProcessType(type)
          .setEncodeUrl(isEncode)
          .setSessionParam(sessionParam);
      String redirectLoc = rb.build();
      // The redirect is delivered by exception. Nothing after a call to this method runs when a
      // redirect is built.
      throw new AbortException(ErrorInfo.redirect(redirectLoc));
    }
  }

  /**
   * Build a parameters map from the context definition and the listener
   * policy.
   *
   * @param context The context definition to pull parameters from
   * @param policy The active listener policy
   * @return Map containing the parameter pairs
   */
  protected static Map<String, String> buildPolicyParameters(
      ContextDefinition context, HttpListenerPolicy policy)
    {
      String localPath = context.getContextName();
      Integer virtualDir = context.getNodeId();
      boolean proxyMode = context.isProxyMode();
      boolean useRemote = context.isUseRemotePolicy();
      boolean discardResponse = context.isDiscardResponse();
      String remotePolicyName = context.getRemotePolicyName();
      String remotePath = context.getRemotePath();
      String trailingFilter = context.getTrailingFilter();
      String trailingTransform = context.getTrailingTransform();
      String contextAcl = context.getContextAcl();
      String errorTemplate = context.getErrorTemplate();
      // LOCAL_PATH and ERROR_TEMPLATE are always present, even with a null value. The other
      // optional keys are left out when null.
      Map<String, String> params = new HashMap<>();
      params.put(POLICY_NAME, policy.getReferenceName());
      params.put(LOCAL_PATH, localPath);
      if(virtualDir != null)
      {
        params.put(VIRTUAL_DIR, virtualDir.toString());
      }
      // Booleans are stored as "true" or "false".
      params.put(PROXY_MODE, String.valueOf(proxyMode));
      params.put(USE_REMOTE, String.valueOf(useRemote));
      params.put(DISCARD_RESPONSE, String.valueOf(discardResponse));
      if (remotePolicyName != null)
      {
        params.put(REMOTE_POLICY_NAME, remotePolicyName);
      }
      if (remotePath != null)
      {
        params.put(REMOTE_PATH, remotePath);
      }
      if (trailingFilter != null)
      {
        params.put(TRAILING_FILTER, trailingFilter);
      }
      if (trailingTransform != null)
      {
        params.put(TRAILING_TRANSFORM, trailingTransform);
      }
      if (contextAcl != null)
      {
        params.put(CONTEXT_ACL, contextAcl);
      }
      params.put(ERROR_TEMPLATE, errorTemplate);

      String proxyEngine = context.getProxyEngine();
      // Empty is treated like null, so the key is left out.
      if (!StringUtils.isEmpty(proxyEngine))
      {
        params.put(PROXY_ENGINE, proxyEngine);
      }
      String apiPolicy = context.getOwnerName();
      if (!StringUtils.isEmpty(apiPolicy))
      {
        params.put(API_POLICY, apiPolicy);
      }
      return params;
    }
}
