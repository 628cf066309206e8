/*
 * Adds WS-Security headers to outgoing SOAP envelopes and authenticates incoming ones from their
 * security tokens, all through one shared instance that holds no state of its own. On the outbound
 * path, applyToken picks a token kind from the WSSecurity settings and resolves the user or
 * certificate. It then has a WsSecurityHeader add the token and an optional timestamp, and stores
 * the parsed DOM back into the DataFunnel. On the inbound path, authenticate builds a header
 * handler, validates the timestamp and sends the message to a username, X.509, Kerberos or SAML
 * check; each non-SAML check logs in, enforces the ACL and can strip its token. Failures become
 * SecurityProcessingException wrapping an AbortException whose ErrorInfo carries the SOAP fault,
 * and the confirmation methods pair signature values kept in ProcessState with
 * SignatureConfirmation elements.
 */
package com.ralreza.server.security.replay;

import com.ralreza.auth.ExternalUser;
import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.KerberosCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.Sha1Credential;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.Saml;
import com.ralreza.server.process.task.SendConfirmation;
import com.ralreza.server.process.task.WSSecurity;
import com.ralreza.server.process.wsdl.InvalidEnvelopeException;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.DomIdManager;
import com.ralreza.server.security.InvalidCertificateException;
import com.ralreza.server.security.ParametersException;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.HexCodec;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>Implements local processing of WS-Security headers.</p>
 *
 * @see com.ralreza.server.process.task.WSSecurity
 */
public final class WssProcessor {

  /**
   * Helper class for lazy initializing the singleton instance.
   */
  private static class SingletonHolder {

    /**
     * Singleton instance.
     */
    public static final WssProcessor instance = new WssProcessor();
  }

  /**
   * Private constructor to prevent instantiating this class.
   */
  private WssProcessor() {
  }

  /**
   * Gets the singleton instance of this class.
   *
   * @return the singleton instance.
   */
  public static WssProcessor getInstance() {
    // The holder class is initialised on the first call, so the JVM's class-initialisation rules
    // create the one instance lazily and thread-safely. The class keeps no fields, so every
    // request can share this instance.
    return SingletonHolder.instance;
  }

  /**
   * Applies settings in specified WSSecurity object.
   *
   * @param wss   WSSecurity object
   * @param state current process state
   * @param doc   the SOAP envelope
   * @throws ParametersException         if a configuration error occurs.
   * @throws SecurityProcessingException if an error occurs while processing.
   */
  public void applyToken(WSSecurity wss, ProcessState state, DataFunnel doc)
          throws SecurityProcessingException, ParametersException {

    // The document is checked before anything else, and every token type needs it. The same
    // message is used by createHandler and sendSignatureConfirmation.
    if (doc == null) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_DOCUMENT_NULL"));
    }

    // Get the WSS version.
    String wssVersion = wss.getWssVersion();
    // Only the exact string "1.1" sets this flag. "2004" uses the same namespace but leaves it
    // false, and only the SAML branch reads it.
    boolean v11 = "1.1".equals(wssVersion);
    // getWssNamespace throws for any unsupported version before the token type is looked at, so
    // even the "none" type rejects a bad version.
    String uri = getWssNamespace(wssVersion);
    // For the username and x509 types, "dynamic" takes the identity from the process state and any
    // other value uses the configured user or alias. The SAML type reads its own token
    // configuration from the Saml object instead.
    String tokenSource = wss.getTokenConfiguration();
    // Looked up once here and passed to the x509 and SAML branches. The other branches ignore it.
    PKIManager pkiManager = PKIManager.getInstance();

    // Check the token type.
    if ("username".equals(wss.getTokenType())) {
      applyUsernameToken(wss, state, doc, uri, tokenSource);
    } else if ("x509".equals(wss.getTokenType())) {
      applyX509Token(wss, state, doc, uri, tokenSource, pkiManager);
    } else if ("saml".equals(wss.getTokenType())) {
      applySamlToken(wss, state, doc, uri, v11, pkiManager);
    } else if ("secure-context".equals(wss.getTokenType())) {
      // A secure context token needs only its identifier, so no user or certificate is resolved
      // for it.
      sendSecureContextToken(doc, state, wss.getActor(), wss.isExpires(),
              wss.getTtl(), wss.isMustUnderstand(), wss.getSoapAction(),
              uri, wss.getIdentifier());
    } else if ("none".equals(wss.getTokenType())) {
      // With "none", the security header is still created and can carry a timestamp, but no token
      // is added.
      try {
        // The DOM is parsed first so that the DomIdManager for the timestamp works on this
        // document, and setDocument then stores the edited DOM back into the funnel.
        Document document = doc.parseDocument(state);
        WsSecurityHeader wsse = new WsSecurityHeader(doc, state,
                wss.getActor(), wss.getTtl(), wss.isMustUnderstand(),
                wss.getSoapAction(), uri);
        if (wss.isExpires()) {
          wsse.addTimestamp(new DomIdManager(document), state);
        }
        doc.setDocument(document);
      } catch (DataFunnelExportException | SOAPException e) {
        throw new SecurityProcessingException(e);
      }
    } else {
      // Any other value, including null, lands here because each test calls equals on the literal.
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_INVALID_TOKEN_TYPE", wss.getTokenType()));
    }
  }

  /**
   * Applies a SAML token.
   */
  public void applySamlToken(WSSecurity wss, ProcessState state, DataFunnel doc,
                             String uri, boolean use11, PKIManager pkiManager)
          throws SecurityProcessingException {

    // The SAML settings object is read without a null check, so the "saml" type requires one to be
    // configured.
    Saml saml = wss.getSaml();

    // Get the SAML version.
    String version = saml.getSamlVersion();

    // Check the SAML subject format.
    String samlFormat = saml.getFormat();
    // user and certificate start as null, and the subject format and identity mode decide which of
    // them is filled in.
    AccessUser user = null;
    X509Certificate certificate = null;
    // Subject type code of the name identifier format.
    int subjectType;

    AccessManager accessMgr = AccessManager.getInstance();
    String certAlias = saml.getCertAlias();
    // Dynamic mode for SAML comes from the Saml object's own token configuration, not from the
    // tokenSource that applyToken passed to the other branches.
    boolean dynamicIdentity = "dynamic".equals(saml.getTokenConfiguration());
    AccessUser currentUser = state.getAccessUser();
    X509Certificate currentCertificate = state.getCertificate();

    // The x509 format maps to code 1. In dynamic mode both the current user and the client
    // certificate are taken; otherwise only the configured alias certificate is loaded and user
    // stays null.
    if ("x509".equals(samlFormat)) {
      // Use the X.509 certificate.
      subjectType = 1;

      if (dynamicIdentity) {
        user = currentUser;
        certificate = currentCertificate;
      } else {
        certificate = pkiManager.getX509Certificate(certAlias);
      }

      // With a configured alias this fails only when the alias gives no certificate. In dynamic
      // mode either a user or a certificate is enough.
      if (user == null && certificate == null) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WP_NO_CERT"));
      }

    } else if ("email".equals(samlFormat)) {
      // Use the subject's email address.
      subjectType = 0;

      // The email format maps to code 0. Dynamic mode copies both values from the state; otherwise
      // the user policy is looked up by the configured name and the certificate stays null.
      if (dynamicIdentity) {
        user = currentUser;
        certificate = currentCertificate;
      } else {
        // Use a pre-configured user ID.
        user = accessMgr.getUserPolicy(saml.getUser());
      }

      // The same either-or rule as for x509 applies: a resolved user or a certificate lets the
      // assertion be built.
      if (user == null && certificate == null) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_USER_NOT_IDENTIFIED"));
      }

    } else if ("transient".equals(samlFormat)) {
      // Use a random identifier.
      subjectType = 4;
      // The transient format maps to code 4 and takes the current user without a null check, so it
      // works with no logged-in user.
      user = currentUser;

    } else {
      // Use the current user.
      subjectType = "unspecified".equals(samlFormat)
              ? 2
              : 3;
      // Any other format, including null, falls here. "unspecified" gets code 2 and everything
      // else gets code 3, and the current user is always the subject.
      user = currentUser;
      // A missing user is tolerated only when the subject attribute value type is 4; every other
      // value type needs an authenticated user.
      if (user == null && saml.getSubjectAttributeValueType() != 4) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_USER_NOT_IDENTIFIED"));
      }
    }

    // Use the current user authentication method.
    int authMethod = Saml.getSamlAuthenticationMethod(state);
    // The subject attribute name goes into the settings together with the value type checked
    // above.
    String attributeName = saml.getSubjectAttributeName();

    // The constructor is positional, so the argument order must match SamlSettings exactly. The
    // Saml options, the resolved user or certificate and the funnel and state are all fed in here.
    SamlSettings settings = new SamlSettings(saml.getIssuer(),
            saml.isBegins(), saml.getBeginMillis(), saml.isExpires(),
            saml.getTtl(), saml.isNoCache(), subjectType,
            saml.isAuthentication(), saml.isAttribute(),
            saml.isAuthorization(), user, certificate, authMethod,
            attributeName, saml.getSubjectAttributeValueType(),
            saml.getAttributeNamespace(), saml.getAttributeNamesArray(),
            saml.getAttributeValueType(), saml.getAttributeValue(),
            saml.getAuthorizedResource(), saml.getAuthorizedNamespace(),
            saml.getAuthorizedActions(), saml.isSign(), saml.getSigKeyType(),
            saml.isIncludeCerts(), saml.getSigPolicy(), saml.isUseFormat(),
            saml.isUseIpAddress(), null, doc, state);

    // These values are set after construction rather than passed to it. They must be in place
    // before issueSignedAssertion reads the settings.
    settings.setVersion(version);
    settings.setMode(saml.getConfirmationMethod());
    settings.setOrganization(saml.getAudience());
    settings.setSignKeyInfo(saml.isSignKeyInfo());
    settings.setAnonymous(saml.isUseAdvice());

    // The header options (actor, expiry, ttl, mustUnderstand, SOAP action) come from the
    // WSSecurity object, not from Saml. The namespace and the 1.1 flag come from applyToken.
    SamlAssertionProcessor.issueSignedAssertion(settings,
            wss.getActor(), wss.isExpires(), wss.getTtl(),
            wss.isMustUnderstand(), wss.getSoapAction(), uri, use11);
  }

  /**
   * Applies an X.509 token.
   */
  public void applyX509Token(WSSecurity wss, ProcessState state, DataFunnel doc,
                             String uri, String tokenSource,
                             PKIManager pkiManager)
          throws ParametersException, SecurityProcessingException {

    // Both branches below must leave a certificate here, or the shared check further down fails.
    X509Certificate certificate = null;
    // Dynamic mode tries the logged-in user's certificate first and then the TLS client
    // certificate held in the state.
    if ("dynamic".equals(tokenSource)) {
      // Get an X.509 certificate from the current user or client.
      AccessUser user = state.getAccessUser();
      // An UnsupportedOperationException from the user object is kept rather than thrown, so the
      // client certificate can still be tried as a fallback.
      UnsupportedOperationException cException = null;
      if (user != null) {
        try {
          certificate = user.getUserCertificate();
        } catch (UnsupportedOperationException e) {
          // Save the exception to wrap later.
          cException = e;
        }
      }

      // Used when there is no user, when the user has no certificate, or when the user refused the
      // request.
      if (certificate == null) {
        // Get the client certificate.
        certificate = state.getCertificate();
      }

      // When nothing was found, the saved exception's message wins, then a message naming the
      // user. With neither, control reaches the generic no-certificate error below.
      if (certificate == null) {
        if (cException != null) {
          throw new ParametersException(cException.getMessage());
        }
        if (user != null) {
          throw new ParametersException(ResourceBundleWrapper.LOGGING.
                  getString("WP_NO_USER_CERT", user.getUsername()));
        }
      }

    } else {
      // Configured mode loads the certificate by alias and casts it to X509Certificate.
      certificate = (X509Certificate)
              pkiManager.getCertificate(wss.getCertAlias());
    }

    // This one check covers both modes, including a dynamic lookup with no user and no client
    // certificate.
    if (certificate == null) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WP_NO_CERT"));
    }

    // Send the token.
    sendX509Token(doc, state, certificate, wss.getActor(), wss.isExpires(),
            wss.getTtl(), wss.isMustUnderstand(), wss.getSoapAction(), uri);
  }

  /**
   * Applies a username token.
   */
  public void applyUsernameToken(WSSecurity wss, ProcessState state,
                                 DataFunnel doc, String uri, String tokenSource)
          throws SecurityProcessingException {

    // The user is resolved first, and both the plain password and the SHA-1 value are read from
    // it.
    AccessUser user = null;
    String password = null;

    AccessManager accessMgr = AccessManager.getInstance();
    // Dynamic mode uses the user already in the state; otherwise the configured username is looked
    // up through AccessManager.
    if ("dynamic".equals(tokenSource)) {
      user = state.getAccessUser();
    } else {

      // Find the configured user.
      String username = wss.getUser();
      user = accessMgr.getUserPolicy(username);
    }

    // The password is read only for a found user; a null user is rejected just below.
    if (user != null) {
      password = user.getNormalizedPassword();
    }

    // This covers both an anonymous state in dynamic mode and a configured name with no policy.
    if (user == null) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_USER_NOT_IDENTIFIED"));
    }

    // Send the token.
    String passwordType = wss.getPasswordType();
    boolean nonce = wss.isUseNonce();
    boolean created = wss.isUseCreated();

    // The stored SHA-1 value is hex text. It is decoded to bytes only when non-empty; otherwise
    // null is passed on.
    String sha1 = user.getSha1Password();
    byte[] sha1Password = null;
    if (!StringUtils.isEmpty(sha1)) {
      sha1Password = HexCodec.decode(sha1);
    }

    // Both the plain password and the SHA-1 bytes are handed over, and the header code uses
    // passwordType to decide what goes into the token.
    sendUsernameToken(doc, state, user.getUsername(), password,
            sha1Password, wss.getActor(), wss.isExpires(),
            wss.getTtl(), wss.isMustUnderstand(), wss.getSoapAction(), uri,
            passwordType, nonce, created);
  }

  /**
   * Gets the namespace for the version of WS-Security being used, and
   * validates it.
   *
   * @param version wss version
   * @return wss namespace
   * @throws SecurityProcessingException if the version of WSS is not valid
   */
  public String getWssNamespace(String version)
          throws SecurityProcessingException {
    String uri;
    // "2002" gets the older namespace, while "2004" and "1.1" share the 2004 namespace. Any other
    // string, including null, throws.
    if ("2002".equals(version)) {
      uri = WsSecurityHeader.WSSE_NS;
    } else if ("2004".equals(version)) {
      uri = WsSecurityHeader.WSSE_2004_NS;
    } else if ("1.1".equals(version)) {
      uri = WsSecurityHeader.WSSE_2004_NS;
    } else {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_UNSUPPORTED_WSS_VERSION", version));
    }
    return uri;
  }

  /**
   * Authenticates the message based on the type of Identity specified
   * and the authentication information in it.
   *
   * @param identity the identity task
   * @param state    the current process state
   * @param doc      the SOAP message document
   * @return an AccessUser that indicates the authenticated user
   * @throws SecurityProcessingException if authentication fails
   * @throws ParametersException         if the identity has invalid configuration
   */
  public AccessUser authenticate(Identity identity, ProcessState state,
                                 DataFunnel doc)
          throws SecurityProcessingException, ParametersException {

    // user stays null when a branch throws; every failure path below throws, so a null result is
    // never returned by the fall-through branches.
    AccessUser user = null;
    // Collects both a missing header and an unknown expected type, so one block below picks the
    // error message.
    boolean authenticationFailed = false;
    // createHandler returns null for an invalid envelope, and that is treated the same as a
    // message without a security header.
    WsSecurityHeader wsse = createHandler(state, doc);

    String expectedType = identity.getWssTokenType();
    // The timestamp is validated before any token is examined. A window of 0 from
    // getWssValidityMillis is documented as not limited.
    if (wsse != null && wsse.hasSecurityHeader()) {

      // Validate the timestamp first.
      wsse.validateTimestamp(getWssValidityMillis(identity));

      // Each token branch finds its own element in the header, logs in or verifies, and returns
      // the resulting user.
      if ("username".equals(expectedType)) {

        user = authenticateUsername(wsse, identity, state, doc);

      } else if ("x509".equals(expectedType)) {

        user = authenticateX509(wsse, identity, state, doc);

      } else if ("kerberos".equals(expectedType)) {

        user = authenticateKerberos(wsse, identity, state, doc);

      } else if ("saml".equals(expectedType)) {

        // Subject type code of the expected name identifier format.
        String format = identity.getSamlFormat();
        // The inbound codes differ from the outbound ones in applySamlToken: here attribute is 2,
        // persistent 4 and transient 5, and any other format, including null, is 3.
        int subjectType;
        if ("x509".equals(format)) {
          subjectType = 1;
        } else if ("email".equals(format)) {
          subjectType = 0;
        } else if ("attribute".equals(format)) {
          subjectType = 2;
        } else if ("persistent".equals(format)) {
          subjectType = 4;
        } else if ("transient".equals(format)) {
          subjectType = 5;
        } else {
          subjectType = 3;
        }

        // This constructor form carries the verification options: user mapping, ACL policy,
        // trusted issuers, signature requirement, and the expected subject and attribute names.
        SamlSettings settings = new SamlSettings(identity.isMapUser(),
                identity.getAclPolicy(), identity.isSamlCheckIssuerByName(),
                identity.getSamlIssuersArray(), identity.isSignatureRequired(),
                identity.getVerificationPolicy(), subjectType,
                identity.getSamlSubjectName(),
                identity.getSamlSubjectValueType(),
                identity.getSamlAttributeNamespace(),
                identity.getSamlAttributeName(),
                identity.getSamlAttributeValueType(),
                identity.isRemoveToken(), doc, state);

        // Unlike issueSignedAssertion, processing goes through the singleton instance.
        SamlAssertionProcessor samlProcessor =
                SamlAssertionProcessor.getInstance();

        // The audience is stored only when audience checking is enabled, so otherwise it is left
        // unset.
        if (identity.isSamlCheckAudience()) {
          settings.setOrganization(identity.getSamlAudience());
        }

        // Each remaining identity option is copied into a settings field before processing,
        // because processAssertion reads them all from the settings.
        settings.setSignResponse(identity.isAdviceSignatureRequired());
        settings.setAdviceVerificationPolicy(identity.getAdviceVerificationPolicy());
        settings.setValidateTimes(identity.isEncryptionRequired());
        settings.setDecryptionPolicy(identity.getDecryptionPolicy());
        settings.setAutoRefresh(identity.isLimitSamlValidity());
        settings.setCacheTtl(identity.getMaxSamlValidityMillis());
        settings.setCompressed(identity.isAllowEarlyValidity());
        settings.setStrictMode(identity.isValidateSubjectConfirmationData());
        settings.setBinding(identity.getSamlSsoLocalUrl());

        // The user returned by the assertion processor is returned directly.
        user = samlProcessor.processAssertion(settings);

      } else {
        // Invalid token type
        authenticationFailed = true;
      }

    } else {
      authenticationFailed = true;
    }

    // The message follows the expected type. For example, a missing header with type "x509" gives
    // WP_NO_BINARY_SECURITY_TOKEN, and an unknown type such as "foo" gives WP_INVALID_TOKEN_TYPE
    // naming "foo".
    if (authenticationFailed) {
      if ("username".equals(expectedType)) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_NO_USERNAME_TOKEN"));
      } else if ("x509".equals(expectedType)) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_NO_BINARY_SECURITY_TOKEN"));
      } else if ("kerberos".equals(expectedType)) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_NO_KERBEROS_SECURITY_TOKEN"));
      } else if ("saml".equals(expectedType)) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_NO_SAML_SECURITY_TOKEN"));
      } else {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_INVALID_TOKEN_TYPE", expectedType));
      }
    }

    // Reached only after a branch returned without throwing.
    return user;
  }

  /**
   * Creates a WS-Security header handler for the message.
   *
   * @param state the current process state
   * @param doc   the SOAP message document
   * @return a WsSecurityHeader for the specified message, or null if the
   * message envelope is invalid.
   * @throws SecurityProcessingException if the document is null or the header cannot be parsed.
   */
  public WsSecurityHeader createHandler(ProcessState state, DataFunnel doc)
          throws SecurityProcessingException {

    // A null funnel is an error, not an empty result; only a bad envelope gives null.
    if (doc == null) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_DOCUMENT_NULL"));
    }

    WsSecurityHeader wsse = null;
    try {
      // The constructor parses the incoming envelope. An InvalidEnvelopeException leaves wsse
      // null, and other SOAP failures are wrapped below.
      wsse = new WsSecurityHeader(doc, state, false, null);

    } catch (InvalidEnvelopeException ignored) {
      // Invalid envelope, so no handler is returned.

    } catch (SOAPException e) {
      // SOAP parsing errors other than a bad envelope abort processing.
      throw new SecurityProcessingException(e);
    }

    return wsse;
  }

  /**
   * Authenticates a username or digest-password token.
   *
   * @param wsse     the header processor
   * @param identity the identity settings that specify the policy.
   * @param state    the current process state
   * @param doc      the document being processed
   * @return an AccessUser that indicates the authenticated user
   */
  private AccessUser authenticateUsername(WsSecurityHeader wsse,
                                          Identity identity,
                                          ProcessState state, DataFunnel doc)
          throws SecurityProcessingException {

    AccessUser user = null;

    // Only the first UnsupportedOperationException path in applyX509Token is lenient; here a
    // missing UsernameToken is an immediate error.
    Element usernameToken = wsse.findSecurityElement("UsernameToken");
    if (usernameToken == null) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_NO_USERNAME_TOKEN"));
    }

    // Require SSL for username token.
    state.setSslRequired(true);

    // Parse the Username element.
    String username = null;
    // throwErrorMessage always throws, so the username is read only when the element exists.
    Element elUser = wsse.findChildElement(usernameToken, "Username");
    if (elUser == null) {
      throwErrorMessage(ResourceBundleWrapper.LOGGING.
              getString("WP_NO_USERNAME"));
    }

    // Reached only with a Username element present, so username is set from its text.
    if (elUser != null) {
      username = XmlUtils.getElementText(elUser);
    }

    // Parse the Nonce element.
    String nonce = null;
    // The nonce's EncodingType is checked before its text is used. When it is absent, only a
    // nonce-requiring identity faults.
    Element elNonce = wsse.findChildElement(usernameToken, "Nonce");
    if (elNonce != null) {
      // Check the encoding type of the nonce.
      wsse.checkEncodingType(elNonce);
      nonce = XmlUtils.getElementText(elNonce);
    } else if (identity.isNonceRequired()) {
      throwFault(ResourceBundleWrapper.LOGGING.getString("WP_NO_NONCE"));
    }

    // Parse the Created element.
    String created = null;
    // Created is looked up in the utility namespace, unlike Username, Nonce and Password.
    Element elCreated = wsse.findUtilityChild(usernameToken, "Created");
    if (elCreated != null) {
      created = XmlUtils.getElementText(elCreated);
      // When future timestamps are not allowed, Created is parsed as a SAML date and passed
      // through applyClockSkew, and a result still after the current time faults.
      if (!identity.isFutureTimestampAllowed()) {
        try {
          Date createdDate = SamlAssertionProcessor.parseSamlDate(created);
          createdDate = SamlAssertionProcessor.applyClockSkew(createdDate);
          if (createdDate.after(new Date())) {
            throwFault(ResourceBundleWrapper.LOGGING.
                    getString("WP_INVALID_TIMESTAMP_CREATED", created));
          }
        } catch (ParseException e) {
          // A Created value that cannot be parsed aborts with the ParseException as cause.
          throw new SecurityProcessingException(e);
        }
      }
    } else if (identity.isTimestampRequired()) {
      // A missing Created is a fault only when the identity requires a timestamp.
      String message = ResourceBundleWrapper.LOGGING.getString("WP_NO_CREATED");
      throwFault(message);
    }

    // Check for a replayed username token.
    if (ReplayGuard.getInstance().checkReplay(nonce, created)) {
      // ReplayGuard gets the nonce and Created values, either of which may be null. Because this
      // runs before the password check, a replayed token is rejected even with a correct password.
      String message = ResourceBundleWrapper.LOGGING.getString("WP_REPLAY");
      throwFault(message);
    }

    // isDigest, loginError and passwd are filled in by the password branch and read by
    // checkAuthentication.
    boolean isDigest = false;
    Exception loginError = null;
    String passwd = null;

    // Authenticate.
    LoginManager loginMgr = LoginManager.getInstance();
    // With mapping, the credentials are checked by LoginManager. Without it, a user is built from
    // the token contents and no password or digest is verified.
    boolean map = identity.isMapUser();
    // Password-required identities read Password; others authenticate by username alone.
    if (identity.isPasswordRequired()) {

      // Get the password and check for a digest.
      Element elPassword = wsse.findChildElement(usernameToken, "Password");
      // throwFault always throws, so the following block runs only with a Password element.
      if (elPassword == null) {
        String message = ResourceBundleWrapper.LOGGING.getString("WP_NO_PASSWORD");
        throwFault(message);
      }

      // isDigestPassword reads the element's password type and decides which check is used below.
      if (elPassword != null) {
        passwd = XmlUtils.getElementText(elPassword);
        isDigest = wsse.isDigestPassword(elPassword);
      }

      // Mapped users are verified here, either by digest comparison or by a normal login.
      if (map) {
        try {
          // Digest checking needs the nonce and Created values read above, and uses them when
          // present.
          if (isDigest) {
            // Authenticate the digest password.
            user = authenticateDigestPassword(nonce, created, username, passwd,
                    identity.getAclPolicy(), state);
          } else {
            // Normal authentication for plain-text password.
            LoginCredentials creds =
                    new LoginCredentials("forum",
                            username, passwd, state.getClientHost(),
                            state.getRequestPath());
            // The ACL policy goes on the credentials so the login itself applies it.
            creds.setAclPolicy(identity.getAclPolicy());
            user = loginMgr.login(creds, state);
          }
        } catch (LoginException | ConstraintException | LowMemoryException e) {
          // Login failures are kept rather than thrown so checkAuthentication can report them and
          // use them as the fault's cause.
          loginError = e;
        }
        // A successful mapped login also marks the state as authenticated; the non-mapped path
        // never does.
        if (user != null) {
          // Authenticated.
          state.setAuthenticated(true);
        }
      } else {
        // Without mapping, the digest case keeps only the username credential, because the digest
        // cannot be compared without a stored password.
        if (isDigest) {
          // Without user mapping the digest is not checked.
          UsernameCredential creds = new UsernameCredential(
                  "forum", username);
          user = new ExternalUser(username);
          user.setAuthCredential(creds);
        } else {
          // The plain-text case keeps the supplied password on the ExternalUser and its
          // credential.
          LoginCredentials creds =
                  new LoginCredentials("forum",
                          username, passwd, state.getClientHost(),
                          state.getRequestPath());
          user = new ExternalUser(username, passwd);
          user.setAuthCredential(creds);
        }
      }

    } else {
      // No password in the token. Use username authentication,
      // after mapping the user if possible.
      UsernameCredential creds = new UsernameCredential(
              "forum", username);
      // With no password required and mapping on, login uses only the username and ACL policy;
      // without mapping an ExternalUser is made from the name.
      if (map) {
        creds.setAclPolicy(identity.getAclPolicy());
        try {
          user = loginMgr.login(creds, state);
        } catch (LoginException | ConstraintException | LowMemoryException e) {
          loginError = e;
        }
      } else {
        user = new ExternalUser(username);
        user.setAuthCredential(creds);
      }
    }

    // Check the result of the authentication.
    checkAuthentication(identity, state, username, user, loginError);

    // Remove the token now, if required.
    removeTokenIfRequired(wsse, identity, doc, state, usernameToken);

    // checkAuthentication has already thrown for a null user or denied access, so a returned user
    // has passed the ACL.
    return user;
  }

  /**
   * Throws an exception if authentication failed, and otherwise enforces
   * the ACL for the authenticated user.
   *
   * @param identity  the identity with access policy
   * @param state     the current process state
   * @param username  the authenticated username
   * @param user      the authenticated user or null
   * @param loginFail the login exception, or null
   * @throws SecurityProcessingException if authentication failed or access is denied
   */
  private void checkAuthentication(Identity identity, ProcessState state,
                                   String username, AccessUser user,
                                   Exception loginFail)
          throws SecurityProcessingException {

    // LowMemoryException and ConstraintException come from reportAuthenticationError, because
    // checkAccess converts its own.
    try {
      // For a null user, the failure is reported to IdpManager only when a password was required,
      // and then throwWithCause always throws. checkAccess therefore never sees a null user.
      if (user == null) {
        if (identity.isPasswordRequired()) {
          reportAuthenticationError(state, loginFail);
        }
        String message = ResourceBundleWrapper.LOGGING.
                getString("WP_AUTHENTICATION_FAILED", username);
        // When a login exception exists, the fault is built from it and the message is not used.
        throwWithCause(message, loginFail);
      }

      // Every user that reaches this point, mapped or external, goes through the ACL check.
      checkAccess(user, identity.getAclPolicy(), state);

    } catch (LowMemoryException e) {
      // Low memory during reporting becomes a failed-authentication fault with the exception
      // attached.
      throwProcessingError(e);
    } catch (ConstraintException e) {
      // A constraint raised while recording the event becomes a fault whose message comes from the
      // trigger event.
      throwConstraintError(e);
    }
  }

  /**
   * Authenticates the X509 token.
   *
   * @param wsse     the header processor
   * @param identity the identity settings that specify the policy.
   * @param state    the current process state
   * @param doc      the document being processed
   * @return an AccessUser that indicates the authenticated user
   */
  private AccessUser authenticateX509(WsSecurityHeader wsse, Identity identity,
                                      ProcessState state, DataFunnel doc)
          throws SecurityProcessingException, ParametersException {

    AccessUser user = null;

    // The catch blocks turn certificate parsing and verification errors into faults;
    // ParametersException passes straight through as a configuration error.
    try {
      // Get the verification policy for the certificate.
      VerificationPolicy policy = SecurityPolicyManager.getInstance().
              getVerificationPolicy(identity.getVerificationPolicy());
      // An unknown verification policy name is a configuration error, not an authentication fault.
      if (policy == null) {
        throw new ParametersException(ResourceBundleWrapper.LOGGING.
                getString("WP_FAILED_TO_GET_VERIFICATION",
                        identity.getVerificationPolicy()));
      }

      // The policy must define a CA group, because the chain is verified against it below.
      if (!policy.hasCAGroup()) {
        throw new ParametersException(ResourceBundleWrapper.LOGGING.
                getString("WP_WRONG_POLICY_TYPE",
                        identity.getVerificationPolicy()));
      }

      // Find the BinarySecurityToken element.
      Element bst = wsse.findSecurityElement("BinarySecurityToken");
      // Missing BinarySecurityToken gives the same message that authenticate uses when the header
      // is absent.
      if (bst == null) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_NO_BINARY_SECURITY_TOKEN"));
      }

      // Require SSL for X.509 token.
      state.setSslRequired(true);

      // Parse the certificate(s).
      boolean signatureToken = CertificateUtils.isBinarySecurityToken((Node) bst, wsse);
      // Filled with either a full certificate path or a single certificate, depending on how the
      // token is encoded.
      List certList = new ArrayList(); // cert list

      // isBinarySecurityToken decides the parse mode. For example, a path token with three
      // certificates yields three entries, while the other form yields one parsed certificate.
      if (signatureToken) {
        certList.addAll(CertificateUtils.parseCertificatePath(bst));
      } else {
        // Parse enveloped certificate.
        certList.add(CertificateUtils.parseCertificate((Node) bst));
      }

      // Verify the certificate chain.
      CertificateUtils.verifyCertificateChain((X509Certificate[])
              certList.toArray(new X509Certificate[]{}), policy);

      // Authenticate the user.
      X509Certificate certificate = (X509Certificate) certList.get(0);
      // The first certificate in the list is the one authenticated. Login exceptions are kept here
      // for the error raised below.
      Exception loginError = null;
      LoginManager loginMgr = LoginManager.getInstance();
      // The credential carries the client host and request path so the login can apply them.
      CertificateCredential credential =
              new CertificateCredential("forum",
                      certificate, state.getClientHost(),
                      state.getRequestPath());
      // With mapping, the certificate must log in to a known user; without it, an ExternalUser is
      // built from the verified certificate.
      if (identity.isMapUser()) {
        credential.setAclPolicy(identity.getAclPolicy());
        try {
          user = loginMgr.login(credential, state);
        } catch (LoginException | ConstraintException | LowMemoryException e) {
          loginError = e;
        }
      } else {
        // The non-mapped path never yields null, so only a failed mapped login reaches the next
        // check.
        user = new ExternalUser(certificate);
        user.setAuthCredential(credential);
      }

      // The fault names the certificate's subject DN and, when present, is built from the login
      // exception.
      if (user == null) {
        String dn = CertificateUtils.getSubjectDn(certificate);
        String message = ResourceBundleWrapper.LOGGING.
                getString("WP_ACCESS_DENIED_NO_USER", dn);

        // Always throws, so the ACL check below never sees a null user.
        throwWithCause(message, loginError);
      }

      // Verify the user has access per the ACL.
      checkAccess(user, identity.getAclPolicy(), state);

      // Remove the token now, if required.
      removeTokenIfRequired(wsse, identity, doc, state, bst);

    } catch (CertificateException e) {
      // Parsing errors in the certificate data become an invalid-security-token fault.
      throwUnexpectedError(e);

    } catch (InvalidCertificateException e) {
      // Chain verification failures become a failed-authentication fault.
      throwProcessingError(e);

    } catch (SecurityException e) {
      // Faults raised as SecurityException, including those from checkKerberosValueType-style
      // helpers, are wrapped unchanged.
      throw new SecurityProcessingException(e);

    }
    return user;
  }

  /**
   * Authenticates the Kerberos token.
   *
   * @param wsse     the header processor
   * @param identity the identity settings that specify the policy.
   * @param state    the current process state
   * @param doc      the document being processed
   * @return an AccessUser that indicates the authenticated user
   */
  private AccessUser authenticateKerberos(WsSecurityHeader wsse,
                                          Identity identity,
                                          ProcessState state, DataFunnel doc)
          throws SecurityProcessingException {

    AccessUser user = null;

    // SecurityException from the value-type check and the low-memory and constraint errors from
    // login are handled in the catch blocks below.
    try {
      // Find the Kerberos security token element.
      Element bst = wsse.findSecurityElement("BinarySecurityToken");
      // The Kerberos ticket uses the same element name as the X.509 token; the ValueType check
      // tells them apart.
      if (bst == null) {
        throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
                getString("WP_NO_KERBEROS_SECURITY_TOKEN"));
      }

      // Require SSL for Kerberos token.
      state.setSslRequired(true);

      // Throws for a 2002-namespace element or an unknown encoding or value type, and otherwise
      // returns the value type.
      String valueType = checkKerberosValueType(bst);

      // Get the bytes of the AP_Req token.
      String encodedToken = XmlUtils.getElementText(bst);
      // The element text is Base64 and decodes to the raw AP_REQ ticket bytes.
      byte[] serviceTicket = Base64Codec.decode(encodedToken);

      // Authenticate the user.
      boolean gss = valueType.contains("#GSS_");
      // perfDebug is fixed to false for every ticket.
      boolean perfDebug = false;
      // The same policy is used for the optional mapping login and the final ACL check.
      String policy = identity.getAclPolicy();
      KerberosCredential creds =
              new KerberosCredential("forum",
                      gss, perfDebug, serviceTicket);
      // The ACL policy is set on the ticket credentials only when mapping is enabled.
      if (identity.isMapUser()) {
        creds.setAclPolicy(policy);
      }
      // Only LoginException is caught here; constraint and low-memory errors go to the outer
      // catch.
      LoginException loginError = null;
      try {
        user = LoginManager.getInstance().login(creds, state);
      } catch (LoginException e) {
        loginError = e;
        user = null;
      }
      // Both branches throw, so the mapping step below runs only with a ticket user. A null result
      // without an exception gives the no-username message.
      if (user == null) {
        reportAuthenticationError(state, loginError);
        if (loginError == null) {
          // The ticket produced no user.
          throwErrorMessage(ResourceBundleWrapper.LOGGING.getString("WP_NO_USERNAME"));
        } else {
          // Rethrow login failure.
          throwProcessingError(loginError);
        }
      }
      // Mapping is a second login: the name from the ticket login is sent through a
      // UsernameCredential with the ACL policy, and that result replaces the ticket user.
      if (identity.isMapUser()) {
        // Map the user through a username credential that carries the
        // username of the Kerberos user.
        String username = null;

        // Always true here, since a null ticket user has already thrown above.
        if (user != null) {
          username = user.getUsername();
        }
        // Cleared so that a failure of the mapping login is not reported with the ticket login's
        // exception.
        loginError = null;
        user = null;
        try {
          UsernameCredential ccreds =
                  new UsernameCredential("forum",
                          username);
          LoginManager loginManager = LoginManager.getInstance();
          ccreds.setAclPolicy(policy);
          user = loginManager.login(ccreds, state);
        } catch (LoginException e) {
          loginError = e;
          user = null;
        }
        // A failed mapping is reported to IdpManager and then thrown with the login exception as
        // the fault source.
        if (user == null) {
          reportAuthenticationError(state, loginError);
          String message = ResourceBundleWrapper.LOGGING.
                  getString("WP_AUTHENTICATION_FAILED", username);
          throwWithCause(message, loginError);
        }
      }

      // Mark the authentication as persistent.
      state.setPersistent(true);

      // Verify the user has access per the ACL.
      checkAccess(user, policy, state);

      // Remove the token now, if required.
      removeTokenIfRequired(wsse, identity, doc, state, bst);

    } catch (LowMemoryException | ConstraintException e) {
      // Both kinds of error become a failed-authentication fault with the exception attached.
      throwProcessingError(e);
    } catch (SecurityException e) {
      throw new SecurityProcessingException(e);
    }
    return user;
  }

  /*
  * Checks the ACL for the specified user.
  *
  * @param user the authenticated user
  * @param policy the ACL policy
  * @param state the current process state
   */
  private static void checkAccess(AccessUser user, String policy,
                                  ProcessState state)
          throws SecurityProcessingException {

    // Callers guarantee a non-null user; the ACL is checked against the client host, request path
    // and HTTP method from the state.
    AccessManager accessMgr = AccessManager.getInstance();
    try {
      // An empty or null policy skips the check, so access is granted without any ACL lookup.
      if (!StringUtils.isEmpty(policy) &&
              !accessMgr.checkAclAccess(user, policy, state.getClientHost(),
                      state.getRequestPath(), state.getHttpMethod(), state)) {
        // A denial is recorded as an authorization-error event with empty values before the
        // failed-authentication fault is thrown.
        IdpManager idmm = IdpManager.getInstance();
        String message = ResourceBundleWrapper.LOGGING.
                getString("WP_ACCESS_DENIED_NO_ACCESS", user.getUsername());
        idmm.recordNamedValue(IdpCriterion.EVT_AUTHORIZATION_ERROR.getId(),
                "", "", state);
        throwFault(message);
      }

    } catch (ConstraintException e) {
      // A constraint raised during the ACL check or event recording becomes a fault using the
      // trigger event's message.
      throwConstraintError(e);
    } catch (ValidationException | LowMemoryException e) {
      // Validation and low-memory errors become a failed-authentication fault carrying the
      // exception.
      throwProcessingError(e);
    }
  }

  /**
   * Checks the value type of the Kerberos token.
   */
  private String checkKerberosValueType(Element bst) throws SecurityException {

    // Both attributes are read without a namespace; a missing attribute yields an empty string.
    String encodingType = bst.getAttributeNS(null, "EncodingType");
    String valueType = bst.getAttributeNS(null, "ValueType");
    String uri = bst.getNamespaceURI();

    // A missing EncodingType defaults to the Base64Binary URI, so only an explicit different
    // encoding fails the second test.
    if (StringUtils.isEmpty(encodingType)) {
      encodingType =
              "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    }
    // An element in the 2002 WSS namespace is rejected before its attributes are looked at.
    if (WsSecurityHeader.WSSE_NS.equals(uri)) {

      // Kerberos tokens are not supported in the 2002 namespace.
      throwSecurityError(ResourceBundleWrapper.LOGGING.
              getString("CU_UNSUPPORTED_TOKEN"));

    } else if (!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary".equals(encodingType)) {

      // Only Base64Binary is accepted, because the caller Base64-decodes the element text.
      throwSecurityError(ResourceBundleWrapper.LOGGING.
              getString("WP_UNKNOWN_ENCODING_TYPE", encodingType));

    } else if (!"http://docs.oasis-open.org/wss/2005/xx/oasis-2005xx-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ".equals(valueType) &&
            !"http://docs.oasis-open.org/wss/2005/xx/oasis-2005xx-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ".equals(valueType) &&
            !"http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ".equals(valueType) &&
            !"http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ".equals(valueType) &&
            !"http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ1510".equals(valueType) &&
            !"http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ1510".equals(valueType) &&
            !"http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ4120".equals(valueType) &&
            !"http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#Kerberosv5_AP_REQ4120".equals(valueType)) {

      // The value type must be one of eight AP_REQ forms: the 2005 draft profile and the final
      // profile, each with and without the GSS_ prefix, plus the final profile's 1510 and 4120
      // variants. Anything else, including an empty value, faults.
      throwSecurityError(ResourceBundleWrapper.LOGGING.
              getString("WP_UNKNOWN_VALUE_TYPE", valueType));
    }
    // The caller tests this value for "#GSS_" to set the GSS flag on the credential.
    return valueType;
  }

  /**
   * Throws a security exception with an unsupported token fault.
   *
   * @param message the exception message
   * @throws SecurityException with a suitable SOAP fault
   */
  private static void throwSecurityError(String message)
          throws SecurityException {

    // Wrapped in SecurityException rather than SecurityProcessingException, so it reaches the
    // Kerberos catch block, which wraps it again.
    ErrorInfo error = ErrorInfo.unsupportedTokenFault(message);
    throw new SecurityException(new AbortException(error));
  }

  /**
   * Authenticates the message if it contains a digest password.
   *
   * @param nonce     the encoded nonce data
   * @param created   the value of the created element or null
   * @param username  the password username
   * @param pwdDigest the password digest
   * @param aclPolicy the ACL policy
   * @param state     the current process state
   * @return the AccessUser or null if the digest does not match
   */
  private AccessUser authenticateDigestPassword(String nonce, String created,
                                                String username,
                                                String pwdDigest,
                                                String aclPolicy,
                                                ProcessState state)
          throws SecurityProcessingException, LoginException,
          ConstraintException, LowMemoryException {

    // user stays null unless a login or the digest comparison succeeds; null tells the caller that
    // authentication failed.
    AccessUser user = null;
    String message;

    // The token's password text is Base64, and decoding gives the raw digest bytes.
    byte[] digest = Base64Codec.decode(pwdDigest);
    // With neither nonce nor Created, the digest is hex-encoded and the login compares it as a
    // SHA-1 value. For example, 20 digest bytes become 40 hex characters.
    if (nonce == null && created == null) {
      // Without nonce and created, log in with the hex digest.
      String digestForXml = HexCodec.encode(digest);
      LoginManager loginMgr = LoginManager.getInstance();
      Sha1Credential creds =
              new Sha1Credential("forum",
                      username, digestForXml);
      creds.setAclPolicy(aclPolicy);
      user = loginMgr.login(creds, state);
    } else {
      // Compare the digest with SHA-1 of nonce, created and password.
      try {
        // Append the nonce and created values.
        ByteArrayOutputStream concatenated = new ByteArrayOutputStream();
        // The bytes are concatenated in a fixed order: decoded nonce, then Created as UTF-8, then
        // the password as UTF-8. Either of the first two may be missing.
        if (nonce != null) {
          byte[] serverNonce = Base64Codec.decode(nonce);
          concatenated.write(serverNonce);
        }
        if (created != null) {
          byte[] serverCreated = created.getBytes(StandardCharsets.UTF_8);
          concatenated.write(serverCreated);
        }

        // Fetch the password for the user.
        LoginManager loginMgr = LoginManager.getInstance();
        // This login uses only the username, to fetch the stored user and its normalized password;
        // the password itself is checked by the digest comparison below.
        UsernameCredential ccreds =
                new UsernameCredential("forum", username);
        ccreds.setAclPolicy(aclPolicy);
        AccessUser tempUser = loginMgr.login(ccreds, state);

        // An unknown user leaves user null, so the caller reports an authentication failure.
        if (tempUser != null) {
          String password = tempUser.getNormalizedPassword();
          // Without a normalized password no digest can be computed, so this is an error rather
          // than a mismatch.
          if (password == null || password.length() == 0) {
            // Digest authentication needs the normalized password.
            message = ResourceBundleWrapper.LOGGING.getString("WP_PASSWORD_UNAVAILABLE");
            throw new SecurityProcessingException(message);
          }
          byte[] plainPassword = password.getBytes(StandardCharsets.UTF_8);
          concatenated.write(plainPassword);
          // SHA-1 of the concatenated bytes must equal the decoded token digest exactly.
          MessageDigest md = MessageDigest.getInstance("SHA1");
          byte[] expectedDigest = md.digest(concatenated.toByteArray());
          // On a mismatch user stays null; on a match the user from the username login is
          // returned.
          if (Arrays.equals(digest, expectedDigest)) {
            user = tempUser;
          }
        }

      } catch (IOException | NoSuchAlgorithmException e) {
        throw new SecurityProcessingException(e);
      }
    }

    // Null means no match or unknown user; exceptions mean the check could not be carried out.
    return user;
  }

  /**
   * Reports an authentication failure.
   *
   * @param state     the current process state
   * @param exception the exception that triggered the report
   * @throws ConstraintException if recording the event triggers a constraint
   * @throws LowMemoryException  if memory is low
   */
  private static void reportAuthenticationError(ProcessState state,
                                                Exception exception)
          throws ConstraintException, LowMemoryException {

    // Reports the error to the IdP instance, if possible.
    if (state != null) {
      // The event title is the exception message when there is one and empty otherwise, and the
      // same text is used for both recorded values.
      String title = "";
      if (exception != null && exception.getMessage() != null) {
        title = exception.getMessage();
      }

      // Only a ConstraintException is intercepted, so the login failure can be chained to it
      // before rethrowing.
      try {
        IdpManager.getInstance().recordNamedValue(
                IdpCriterion.EVT_AUTHENTICATION_ERROR.getId(), title, title,
                state);
      } catch (ConstraintException e) {
        // Keep the original exception as the cause.
        if (exception != null) {
          // Attaches the login failure as the cause of the constraint exception so both reach the
          // fault.
          e.initCause(exception);
        }
        // Rethrown so the caller turns it into a constraint fault.
        throw e;
      }
    }
  }

  /**
   * Throws an exception with the specified message and an invalid
   * security token fault.
   *
   * @param message the exception message
   * @throws SecurityProcessingException with a suitable SOAP fault
   */
  private static void throwErrorMessage(String message)
          throws SecurityProcessingException {
    // Used for a malformed token such as a missing username, as opposed to failed credentials.
    ErrorInfo error = ErrorInfo.invalidSecurityTokenFault(message);
    throw new SecurityProcessingException(new AbortException(error));
  }

  /**
   * Throws an exception with an invalid security token fault caused by
   * the specified error.
   *
   * @param exception the causing exception
   * @throws SecurityProcessingException with a suitable SOAP fault
   */
  private static void throwUnexpectedError(Exception exception)
          throws SecurityProcessingException {
    // Unlike throwErrorMessage, the fault is built from the exception and the exception is also
    // the AbortException's cause.
    ErrorInfo error = ErrorInfo.invalidSecurityToken(exception);
    throw new SecurityProcessingException(new AbortException(error, exception));
  }

  /**
   * Throws an exception with the specified message and the SOAP
   * fault code for failed authentication.
   *
   * @param message the exception message
   * @throws SecurityProcessingException with a suitable SOAP fault
   */
  private static void throwFault(String message)
          throws SecurityProcessingException {
    // Used for policy failures in a well-formed token: missing nonce or password, future Created,
    // replay, ACL denial.
    ErrorInfo error = ErrorInfo.failedAuthenticationFault(message);
    throw new SecurityProcessingException(new AbortException(error));
  }

  /**
   * Throws an exception caused by a constraint error.
   *
   * @param exception the constraint exception
   * @throws SecurityProcessingException with a SOAP fault
   */
  private static void throwConstraintError(ConstraintException exception)
          throws SecurityProcessingException {

    // Prefer the message of the triggering event.
    String message = IdpCriterion.getErrorMessage(exception.getTriggerEvent());

    // An empty message for the trigger event falls back to the exception's own message.
    if (StringUtils.isEmpty(message)) {
      message = exception.getMessage();
    }

    ErrorInfo error = ErrorInfo.failedAuthenticationFault(message);
    throw new SecurityProcessingException(new AbortException(error, exception));
  }

  /**
   * Throws a processing exception caused by the specified error.
   *
   * @param exception the causing exception
   * @throws SecurityProcessingException with a suitable SOAP fault
   */
  private static void throwProcessingError(Exception exception)
          throws SecurityProcessingException {

    // The fault is built from the exception, and the exception is also kept as the
    // AbortException's cause.
    ErrorInfo ctx = ErrorInfo.failedAuthentication(exception);
    throw new SecurityProcessingException(new AbortException(ctx, exception));
  }

  /**
   * Throws an authentication exception having the specified message
   * and SOAP fault code, or a fault built from the causing exception.
   *
   * @param message the exception message
   * @param cause   the causing exception, if any
   * @throws SecurityProcessingException with a suitable SOAP fault
   */
  private static void throwWithCause(String message, Exception cause)
          throws SecurityProcessingException {

    // The message is used only when there is no cause.
    ErrorInfo error;
    // With a cause, the ErrorInfo is built from it but the AbortException itself carries no cause.
    if (cause == null) {
      error = ErrorInfo.failedAuthenticationFault(message);
    } else {
      error = ErrorInfo.failedAuthentication(cause);
    }
    throw new SecurityProcessingException(new AbortException(error));
  }

  /**
   * Removes the token header, if the identity is configured to
   * do so.
   *
   * @param wsse          the header handler
   * @param identity      the identity task
   * @param doc           the document that contains the token
   * @param state         the current process state
   * @param tokenToRemove the header that contains the token
   * @throws SecurityProcessingException if an error occurs
   */
  private static void removeTokenIfRequired(WsSecurityHeader wsse,
                                            Identity identity,
                                            DataFunnel doc,
                                            ProcessState state,
                                            Element tokenToRemove)
          throws SecurityProcessingException {
    // When removal is configured, the token element is removed from the header and the document is
    // exported back into the funnel.
    if (identity.isRemoveToken()) {
      wsse.removeAndExport(tokenToRemove, doc, state);
    }
  }

  /**
   * Sends a username token.
   *
   * @param doc            the document that contains the SOAP envelope
   * @param state          current process state
   * @param username       username for the token
   * @param password       plain-text password or null if none
   * @param sha1Password   sha1 digest bytes or null if none
   * @param actor          actor to use for the wsse header or null
   * @param expires        true if a timestamp should be added
   * @param ttl            the time-to-live of the timestamp
   * @param mustUnderstand whether the header is mustUnderstand
   * @param parm           the SOAP action
   * @param uri            the namespace URI of the wss namespace
   * @param passwordType   the password type
   * @param includeNonce   true if a nonce must be added
   * @param includeCreated true if a created element must be added
   * @throws SecurityProcessingException if an error occurs while processing
   */
  private void sendUsernameToken(DataFunnel doc,
                                 ProcessState state,
                                 String username,
                                 String password,
                                 byte[] sha1Password,
                                 String actor,
                                 boolean expires,
                                 long ttl,
                                 boolean mustUnderstand,
                                 String parm,
                                 String uri,
                                 String passwordType,
                                 boolean includeNonce,
                                 boolean includeCreated)
          throws SecurityProcessingException {
    // Export and SOAP errors are wrapped; the funnel is updated only when every step succeeds.
    try {
      // Parse the document.
      Document document = doc.parseDocument(state);

      // The header is built from the funnel and the outbound header options.
      WsSecurityHeader wsseHeader = new WsSecurityHeader(doc, state,
              actor, ttl, mustUnderstand, parm, uri);
      // The same id manager is shared by the token and the timestamp, so their ids do not clash
      // within the document.
      DomIdManager idMgr = new DomIdManager(document);
      // The password, SHA-1 bytes, password type and nonce and Created flags decide the content of
      // the UsernameToken.
      wsseHeader.addUsernameToken(username, password, sha1Password, idMgr,
              passwordType, includeNonce, includeCreated);
      // The timestamp is added after the token, only when expiry is enabled.
      if (expires) {
        wsseHeader.addTimestamp(idMgr, state);
      }
      // The parsed and edited DOM is stored back so later steps see the new header.
      doc.setDocument(document);

    } catch (DataFunnelExportException | SOAPException e) {
      throw new SecurityProcessingException(e);
    }
  }

  /**
   * Sends a secure context token.
   */
  private void sendSecureContextToken(DataFunnel doc, ProcessState state,
                                      String actor, boolean expires,
                                      long ttl, boolean mustUnderstand,
                                      String parm, String uri,
                                      String sctIdentifier)
          throws SecurityProcessingException {

    // Same parse, add and store sequence as sendUsernameToken, but the token is a security context
    // token.
    try {
      // Parse the document.
      Document document = doc.parseDocument(state);

      // Created before the header and shared with the timestamp so their ids stay unique within
      // the document.
      DomIdManager idMgr = new DomIdManager(document);

      // Built with the outbound actor, ttl, mustUnderstand and SOAP action settings.
      WsSecurityHeader wsseHeader = new WsSecurityHeader(doc, state,
              actor, ttl, mustUnderstand, parm, uri);
      // Only the identifier goes into the token.
      wsseHeader.addSecurityContextToken(sctIdentifier, idMgr);
      if (expires) {
        // Add a timestamp to the header.
        wsseHeader.addTimestamp(idMgr, state);
      }
      // Stores the edited document back into the funnel.
      doc.setDocument(document);

    } catch (DataFunnelExportException | SOAPException e) {
      throw new SecurityProcessingException(e);
    }
  }

  /**
   * Sends a binary security token for the specified certificate.
   *
   * @param doc            the document that contains the SOAP envelope
   * @param state          the current process state
   * @param certificate    the certificate to send
   * @param actor          the actor of the security header, or null
   * @param expires        true if a timestamp should be
   *                       included in the header, false if not
   * @param ttl            the time-to-live of the timestamp
   * @param mustUnderstand true if the security header must
   *                       be mustUnderstand, false if not
   * @param parm           the SOAP action
   * @param uri            the namespace URI of the wss namespace
   * @throws SecurityProcessingException if an error occurs while processing
   */
  private void sendX509Token(DataFunnel doc,
                             ProcessState state,
                             X509Certificate certificate,
                             String actor,
                             boolean expires,
                             long ttl,
                             boolean mustUnderstand,
                             String parm,
                             String uri)
          throws SecurityProcessingException {
    // Same parse, add and store sequence as the other send methods, with an X.509 token.
    try {
      // Parse the document.
      Document document = doc.parseDocument(state);

      // The header uses the caller's actor, ttl, mustUnderstand flag, SOAP action and namespace.
      WsSecurityHeader wsseHeader = new WsSecurityHeader(doc, state, actor,
              ttl, mustUnderstand, parm, uri);
      // The token and timestamp share this id manager for unique ids.
      DomIdManager idMgr = new DomIdManager(document);
      // The certificate resolved by applyX509Token is encoded into the header.
      wsseHeader.addX509Token(certificate, idMgr);
      // The timestamp is added only when expiry is enabled.
      if (expires) {
        wsseHeader.addTimestamp(idMgr, state);
      }
      // The edited document replaces the funnel's content.
      doc.setDocument(document);

    } catch (DataFunnelExportException | SOAPException e) {
      throw new SecurityProcessingException(e);
    }
  }

  /**
   * Verifies the signature confirmation elements against the signature
   * values awaiting confirmation.
   *
   * @param state current process state
   * @param doc   message to process
   * @throws SecurityProcessingException if an error occurs while processing
   */
  public void verifySignatureConfirmation(ProcessState state, DataFunnel doc)
          throws SecurityProcessingException {

    // A null handler from an invalid envelope is treated like a missing header.
    WsSecurityHeader wsseHeader = createHandler(state, doc);
    // Confirmation requires a security header, since the elements are read from it.
    if (wsseHeader == null || !wsseHeader.hasSecurityHeader()) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_NO_SIGNATURE_CONFIRMATION"));
    }

    // Unlike authenticate, this timestamp check takes no validity window.
    wsseHeader.checkTimestamp();

    // SignatureConfirmation elements are looked up in the WSS 1.1 namespace.
    List confirmationList = wsseHeader.findWsse11Elements("SignatureConfirmation");
    // The count is used below to allow an empty confirmation only when it is the sole element.
    int confirmationCount = confirmationList.size();

    // If signing contributed several signature values, confirm each one.
    Set ignoredKeys = state.getIgnoredKeys();
    // A header without any confirmation element always fails.
    if (confirmationCount == 0) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WP_NO_SIGNATURE_CONFIRMATION"));
    } else {
      Iterator iterator = confirmationList.iterator();
      while (iterator.hasNext()) {
        Element confirm = (Element) iterator.next();
        // hasAttributeNS tells an absent Value apart from an empty one, because getAttributeNS
        // returns an empty string in both cases.
        boolean hasValue = confirm.hasAttributeNS(null, "Value");
        String value = confirm.getAttributeNS(null, "Value");
        // An element without Value is accepted only when it is the only element and no signature
        // values are awaiting confirmation.
        if (!hasValue) {
          // An empty confirmation is only allowed alone and when no
          // signature values await confirmation.
          if (!ignoredKeys.isEmpty() || confirmationCount != 1) {
            throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WP_BAD_SIGNATURE_CONFIRMATION"));
          }
        } else if (!ignoredKeys.remove(value)) {
          // Each value must be removed from the state's set, so an unknown or repeated value
          // fails. For example, with values {A, B}, elements A then A fail on the second A.
          // Accepted elements are then removed from the document.
          throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WP_UNKNOWN_SIGNATURE_CONFIRMATION"));
        }

        // Remove this confirmation element.
        wsseHeader.removeAndExport(confirm, doc, state);
      }
    }

    // Values left in the set were never confirmed, so the message fails even though every element
    // matched.
    if (!ignoredKeys.isEmpty()) {
      // One or more tokens was not confirmed.
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("WP_NO_SIGNATURE_CONFIRMATION"));
    }
  }

  /**
   * Sends a signature confirmation element.
   *
   * @param confirmation details of the confirmation request
   * @param state        current process state
   * @param doc          message to process
   * @throws SecurityProcessingException if an error occurs while processing
   */
  public void sendSignatureConfirmation(SendConfirmation confirmation,
                                        ProcessState state, DataFunnel doc)
          throws SecurityProcessingException {

    // Same null-document check as applyToken.
    if (doc == null) {
      throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.
              getString("WP_DOCUMENT_NULL"));
    }

    // Each pending signature value gets one confirmation element.
    Set pendingKeys = state.getPendingKeys();
    // The size is taken before the loop and decides whether an empty confirmation is needed.
    int pendingCount = pendingKeys.size();
    try {
      WsSecurityHeader wsseHeader = new WsSecurityHeader(doc, state,
              confirmation.getActor(), confirmation.getTimeToLiveMillis(),
              confirmation.isMustUnderstand(), confirmation.getSoapAction(),
              confirmation.getWssUri());

      // Add confirmation elements for each pending signature value
      Iterator iterator = pendingKeys.iterator();
      // Each element gets the signature value in an unqualified Value attribute, which the
      // verifier reads with hasAttributeNS.
      while (iterator.hasNext()) {
        String signatureValue = (String) iterator.next();
        Element newElement = wsseHeader.createWsse11Element(
                "SignatureConfirmation", true);
        newElement.setAttributeNS(null, "Value", signatureValue);
        wsseHeader.insertHeaderEntry(newElement);
      }
      // With nothing pending, one element without Value is sent; the verifier accepts that form
      // only when it is alone and nothing is awaited.
      if (pendingCount == 0) {
        // Send an empty confirmation when no signature value is pending.
        Element newElement = wsseHeader.createWsse11Element(
                "SignatureConfirmation", true);
        wsseHeader.insertHeaderEntry(newElement);
      }

      // The funnel's document is parsed again and stored so the inserted header entries remain in
      // the funnel.
      doc.setDocument(doc.parseDocument(state));

    } catch (DataFunnelExportException | SOAPException e) {
      throw new SecurityProcessingException(e);
    }
  }

  /**
   * Gets the WS-Security validity window of the specified identity.
   *
   * @param identity identity settings
   * @return validity window millis, or 0 if not limited
   */
  private static long getWssValidityMillis(Identity identity) {
    // Returns 0 when the limit is off; for example, with the limit on and 300000 configured,
    // 300000 is returned.
    return identity.isLimitWssValidity() ? identity.getMaxWssValidityMillis() : 0L;
  }

}
