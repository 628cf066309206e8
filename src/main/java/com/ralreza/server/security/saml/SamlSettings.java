/*
 * Holds the settings used to build and check SAML assertions: name-identifier format, issuer and
 * audience data, signing and encryption choices, timing and caching values, and the data funnel
 * and process state they work against. Most members are plain accessors, and the logic sits in a
 * few places. setIdentity and setFormat validate integer codes, and getNameIdFormatFor and
 * urnForFormat turn the current format and the samlVersion/profile pair into a URN, which
 * nameIdTypeOf maps back to a short type name. resolveSigningKey fills the signing key alias and
 * algorithm from either the process state's user or a named signature policy, and
 * getDigestAlgorithm looks that policy up again. setVersion sets samlVersion and profile together,
 * and the URN chosen depends on both.
 */
package com.ralreza.server.security.saml;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Settings used when creating and parsing SAML assertions.
 */
public final class SamlSettings {
	/**
	 * Name-identifier format codes kept in format; setFormat accepts exactly these five values,
	 * and urnForFormat and getNameIdFormatFor map them to URNs.
	 */
	public static final int NAMEID_EMAIL = 0;
	public static final int NAMEID_X509 = 1;
	public static final int NAMEID_UNSPECIFIED = 2;
	public static final int NAMEID_PERSISTENT = 3;
	public static final int NAMEID_TRANSIENT = 4;

	public static final int UNLIMITED = -1;
	public static final int NO_LIMIT = -2;

	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_UNSET = -1;
	public static final int MODE_NONE = -2;

	public static final int PROFILE_NONE = 0;

	// identity values, mapped to the NAMEID_* formats by setIdentity
	public static final int IDENTITY_EMAIL = 0;
	public static final int IDENTITY_SUBJECT = 1;
	public static final int IDENTITY_NONE = 2;
	public static final int IDENTITY_UNSPECIFIED = 3;
	public static final int IDENTITY_PERSISTENT = 4;
	public static final int IDENTITY_TRANSIENT = 5;

	/**
	 * Marks that no format is chosen. setIdentity stores it for IDENTITY_NONE and also accepts it
	 * as an identity value, while setFormat rejects it.
	 */
	public static final int UNSET_FORMAT = -1;

	public static final String SAML1_ASSERTION_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
	public static final String SAML2_ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String SAML1_NAMEID_FORMAT_NS = "urn:oasis:names:tc:SAML:1.1:nameid-format";
	private static final String SAML2_NAMEID_FORMAT_NS = "urn:oasis:names:tc:SAML:2.0:nameid-format";
	public static final String SAML2_METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
	public static final String SAML2_ASSERTION_URN = "urn:oasis:names:tc:SAML:2.0:assertion";

	/**
	 * These '#'-suffixed SAML 1.0 assertion formats are returned only by the SAML 1 branch of
	 * getNameIdFormatFor; nameIdTypeOf has no case for them, so it reads them as "email".
	 */
	public static final String SAML1_EMAIL_FORMAT = SAML1_ASSERTION_NS + "#emailAddress";
	public static final String SAML1_X509_FORMAT = SAML1_ASSERTION_NS + "#X509SubjectName";

	/**
	 * These nameid-format URNs are what urnForFormat returns and what nameIdTypeOf recognises;
	 * X509, email and unspecified keep the 1.1 prefix even in SAML 2 mode.
	 */
	public static final String SAML1_EMAIL_NAMEID = SAML1_NAMEID_FORMAT_NS + ":emailAddress";
	public static final String SAML1_X509_NAMEID = SAML1_NAMEID_FORMAT_NS + ":X509SubjectName";
	public static final String SAML1_UNSPECIFIED_NAMEID = SAML1_NAMEID_FORMAT_NS + ":unspecified";

	/**
	 * Persistent and transient URNs are returned only when urnForFormat runs with saml2Mode true.
	 */
	public static final String SAML2_PERSISTENT_NAMEID = SAML2_NAMEID_FORMAT_NS + ":persistent";
	public static final String SAML2_TRANSIENT_NAMEID = SAML2_NAMEID_FORMAT_NS + ":transient";

	/**
	 * SCOPE_ONE and SCOPE_TWO also serve as the SAML major version numbers 1 and 2 in samlVersion
	 * and setVersion.
	 */
	public static final int SCOPE_NONE = 0;
	public static final int SCOPE_ONE = 1;
	public static final int SCOPE_TWO = 2;
	public static final int SCOPE_THREE = 3;
	public static final int SCOPE_FOUR = 4;
	public static final int SCOPE_FIVE = 5;
	public static final int MAX_SCOPE = SCOPE_FIVE;
	public static final int DEFAULT_SCOPE = SCOPE_ONE;
	public static final int DEFAULT_LEVEL = SCOPE_ONE;

	/**
	 * Shared system logger; in this class it logs only the warnings that resolveSigningKey writes
	 * just before it throws.
	 */
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	private boolean signKeyInfo;
	private String adviceVerificationPolicy;
	private String decryptionPolicy;

	private boolean enabled;
	private String entityId;
	/**
	 * These defaults give SAML 1 with profile 1, the same pair setVersion produces for any version
	 * string other than "2.0".
	 */
	private int samlVersion = SCOPE_ONE;
	private int profile = PROFILE_NONE + 1;
	private int format;
	private int identity;
	/**
	 * Starts at MODE_ZERO, but every constructor except the long one ends with MODE_UNSET, because
	 * the two short ones delegate to the fifteen-argument one.
	 */
	private int mode = MODE_ZERO;
	private boolean verifyIssuer;
	private boolean includeSubject;
	private boolean includeIssuer;
	private String issuer;
	private boolean allowUnsigned;
	private long lifetime;
	private boolean cacheEnabled;
	private long clockOffset;
	private boolean secure;
	private String audience;
	private boolean validateTimes;
	private List<X509Certificate> trustedCertificates;
	private Element metadataElement;

	/**
	 * The funnel supplies and receives the DOM document through buildDocument and setDocument;
	 * processState is passed to it when parsing and is also where resolveSigningKey finds the
	 * current user.
	 */
	private DataFunnel funnel;
	private ProcessState processState;

	/**
	 * No setter: signingKeyAlias is written only by resolveSigningKey, and signatureAlgorithm only
	 * through the check in setSignatureAlgorithm.
	 */
	private String signingKeyAlias;
	private String signatureAlgorithm;
	private boolean signatureRequired;
	private boolean validateDigest;
	private String policyName;
	private boolean encrypted;
	private String encryptionAlgorithm;
	private boolean signResponse;

	private String[] issuers;

	private AccessUser user;
	private X509Certificate certificate;
	private int validityPeriod = 5;

	private String recipient;
	private int retryCount;
	private String[] allowedHosts;

	private String[] attributes;
	private int level;
	private String destination;

	private String consumerUrl;
	private String logoutUrl;
	private String[] keyNames;
	private boolean includeKeyInfo;
	private boolean includeSignature;
	private boolean sessionIndexRequired;
	private String principalType;
	private String nameId;
	private String keyStore;
	private String relayState;

	private boolean strict;
	private boolean forceAuthn;
	/**
	 * expectResponse and requireMessageSignature start as true, and none of the constructors
	 * change them.
	 */
	private boolean expectResponse = true;
	private String organization;
	private String binding;
	private String inResponseTo;

	private String authnContext;

	private boolean mutual;
	private boolean anonymous;
	private boolean requireMessageSignature = true;

	private Date expiration;
	private Date issueInstant;
	private boolean autoRefresh;
	private long cacheTtl;

	private boolean compressed;
	private boolean strictMode;

	/**
	 * Minimal settings: no issuers (an empty array passes setIssuers), IDENTITY_NONE so format
	 * becomes UNSET_FORMAT, level 1, and the forceAuthn and mode values the fifteen-argument
	 * constructor applies.
	 */
	public SamlSettings(DataFunnel funnel, ProcessState processState) throws SecurityProcessingException {
		this(false, null, false, new String[0], false, null, IDENTITY_NONE, null, 1, null, null, 1, false, funnel, processState);
	}

	/**
	 * Same as the two-argument form but with a caller-chosen identity; a code that setIdentity
	 * rejects makes construction throw.
	 */
	public SamlSettings(int identity, DataFunnel funnel, ProcessState processState) throws SecurityProcessingException {
		this(false, null, false, new String[0], false, null, identity, null, 1, null, null, SCOPE_ONE, false, funnel, processState);
	}

	public SamlSettings(
			boolean enabled,
			String entityId,
			boolean signatureRequired,
			String[] issuers,
			boolean encrypted,
			String policyName,
			int identity,
			String recipient,
			int retryCount,
			String keyStore,
			String nameId,
			int level,
			boolean strict,
			DataFunnel funnel,
			ProcessState processState
	) throws SecurityProcessingException {
		// Each value goes through its setter, so setIssuers resolves variables and rejects null,
		// and setIdentity validates the code and derives format; either failure aborts
		// construction with SecurityProcessingException.
		setEnabled(enabled);
		setEntityId(entityId);
		setSignatureRequired(signatureRequired);
		setIssuers(issuers);
		setEncrypted(encrypted);
		setPolicyName(policyName);
		setIdentity(identity);
		setRecipient(recipient);
		setRetryCount(retryCount);
		setKeyStore(keyStore);
		setNameId(nameId);
		setLevel(level);
		setStrict(strict);
		setFunnel(funnel);
		setProcessState(processState);
		// forceAuthn and mode are fixed here, not taken as arguments: forceAuthn becomes true and
		// mode becomes MODE_UNSET, replacing the MODE_ZERO field initializer.
		setForceAuthn(true);
		setMode(MODE_UNSET);
	}

	public SamlSettings(
			String issuer,
			boolean allowUnsigned,
			long lifetime,
			boolean cacheEnabled,
			long clockOffset,
			boolean strict,
			int identity,
			boolean verifyIssuer,
			boolean includeSubject,
			boolean includeIssuer,
			AccessUser user,
			X509Certificate certificate,
			int validityPeriod,
			String recipient,
			int retryCount,
			String allowedHosts,
			String[] attributes,
			int level,
			String destination,
			String consumerUrl,
			String logoutUrl,
			String[] keyNames,
			boolean includeKeyInfo,
			String principalType,
			boolean validateDigest,
			String policyName,
			boolean includeSignature,
			boolean sessionIndexRequired,
			Element metadata,
			DataFunnel funnel,
			ProcessState processState
	) throws SecurityProcessingException {
		// setIssuer runs first and throws on a null or empty issuer, so no object is built without
		// one.
		setIssuer(issuer);
		setAllowUnsigned(allowUnsigned);
		setLifetime(lifetime);
		setCacheEnabled(cacheEnabled);
		setClockOffset(clockOffset);
		// The strict argument is stored as secure; this constructor does not assign the strict
		// field.
		setSecure(strict);
		// The identity argument goes to setFormat, so it must be one of the NAMEID_* codes; the
		// identity field keeps its default of 0.
		setFormat(identity);
		setVerifyIssuer(verifyIssuer);
		setIncludeSubject(includeSubject);
		setIncludeIssuer(includeIssuer);
		setUser(user);
		setCertificate(certificate);
		setValidityPeriod(validityPeriod);
		setRecipient(recipient);
		setRetryCount(retryCount);
		// allowedHosts arrives as one delimited string and is split into an array by its setter.
		setAllowedHosts(allowedHosts);
		setAttributes(attributes);
		setLevel(level);
		setDestination(destination);
		setConsumerUrl(consumerUrl);
		setLogoutUrl(logoutUrl);
		setKeyNames(keyNames);
		setIncludeKeyInfo(includeKeyInfo);
		setPrincipalType(principalType);
		setValidateDigest(validateDigest);
		setPolicyName(policyName);
		setIncludeSignature(includeSignature);
		setSessionIndexRequired(sessionIndexRequired);
		setFunnel(funnel);
		setProcessState(processState);
		setMetadataElement(metadata);

		// Runs last because resolveSigningKey reads principalType, policyName and processState,
		// all assigned above; when includeKeyInfo is false, signingKeyAlias and signatureAlgorithm
		// stay null.
		if (includeKeyInfo) {
			// this could throw a SecurityProcessingException error if the policyName does not apply to an existing SignaturePolicy.
			resolveSigningKey();
		}
	}

	/**
	 * Resolves the signing key alias and signature algorithm, either from the
	 * current user or from the configured signature policy.
	 *
	 * @throws SecurityProcessingException
	 */
	public void resolveSigningKey() throws SecurityProcessingException {
		// principalType must be non-null here because it is dereferenced. The literal "user"
		// selects the per-user key, and any other value selects the signature policy named by
		// policyName.
		if (principalType.equals("user")) {
			// The user comes from processState, not from the user field set by setUser.
			AccessUser user = processState.getAccessUser();
			if (user == null) {
				logger.warning("FSP_USER_NOT_IDENTIFIED");
				throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED"));
			}
			String username = user.getUsername();
			FSTrustedKeyPair keyPair = null;
			try {
				// signingKeyAlias is assigned before the key pair is checked, so it keeps the
				// user's alias even when this method throws afterwards. An
				// UnsupportedOperationException from the user is rethrown as
				// SecurityProcessingException with the same message.
				signingKeyAlias = user.getSigningKey();
			} catch (UnsupportedOperationException e) {
				throw new SecurityProcessingException(e.getMessage());
			}
			// A null alias or UserPolicy.NONE skips the lookup and leaves keyPair null, so the
			// next check throws. The same happens for an alias with no active pair or a pair
			// without a private key.
			if (signingKeyAlias != null && !signingKeyAlias.equals(UserPolicy.NONE)) {
				keyPair = PKIManager.getInstance().getActiveFSTrustedKeyPair(signingKeyAlias);
			}
			if (keyPair == null || keyPair.getPrivateKey() == null) {
				String message = ResourceBundleWrapper.LOGGING.getString("FSP_NO_SIGNING_KEY_FOUND", username);
				logger.warning("FSP_NO_SIGNING_KEY_FOUND", username);
				throw new SecurityProcessingException(message);
			}
			// for users, the algorithm is derived from the signing key.
			String algorithm = PKIKeyStoreUtils.getKeyAlgorithm((FSTrusted) keyPair).toUpperCase();
			if (algorithm.equals("EC")) {
				algorithm = "ECDSA";
			}
			setSignatureAlgorithm(algorithm);
		} else {
			SignaturePolicy signPolicy = null;
			SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
			// A null policyName is handled like an unknown one: signPolicy stays null and the
			// method logs and throws FSP_POLICY_NOT_FOUND.
			if (policyName != null) {
				signPolicy = securityPolicyManager.getSignaturePolicy(policyName);
			}
			if (signPolicy == null) {
				logger.warning("FSP_POLICY_NOT_FOUND", policyName);
				throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("FSP_POLICY_NOT_FOUND", policyName));
			}

			// The alias is taken from the policy as it is; unlike the user path, no key pair
			// lookup checks it here.
			signingKeyAlias = signPolicy.getKeyPairAlias();
			setSignatureAlgorithm(signPolicy.getAlgorithm());
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public int getFormat() {
		return format;
	}

	/**
	 * Accepts only the five NAMEID_* codes 0 to 4. Anything else, UNSET_FORMAT included, throws
	 * and leaves format unchanged.
	 */
	public void setFormat(int format) throws SecurityProcessingException {
		if (format != NAMEID_X509
				&& format != NAMEID_EMAIL
				&& format != NAMEID_UNSPECIFIED
				&& format != NAMEID_PERSISTENT
				&& format != NAMEID_TRANSIENT) {
			throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("SA_UNSUPPORTED_FORMAT", format));
		}
		this.format = format;
	}

	public int getIdentity() {
		return identity;
	}

	/**
	 * Translates an IDENTITY_* code into a format code. The two sets of numbers differ after
	 * subject: IDENTITY_UNSPECIFIED (3) gives NAMEID_UNSPECIFIED (2), and IDENTITY_PERSISTENT (4)
	 * gives NAMEID_PERSISTENT (3). An unknown code throws before either field changes.
	 */
	public void setIdentity(int identity) throws SecurityProcessingException {
		if (identity == IDENTITY_SUBJECT) {
			format = NAMEID_X509;
		} else if (identity == IDENTITY_EMAIL) {
			format = NAMEID_EMAIL;
		} else if (identity == IDENTITY_UNSPECIFIED) {
			format = NAMEID_UNSPECIFIED;
		} else if (identity == IDENTITY_PERSISTENT) {
			format = NAMEID_PERSISTENT;
		} else if (identity == IDENTITY_TRANSIENT) {
			format = NAMEID_TRANSIENT;
		} else if (identity == IDENTITY_NONE) {
			format = UNSET_FORMAT;
		} else if (identity == UNSET_FORMAT) {
			format = UNSET_FORMAT;
		} else {
			throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("SA_UNSUPPORTED_IDENTITY", identity));
		}
		this.identity = identity;
	}

	public boolean isVerifyIssuer() {
		return verifyIssuer;
	}

	public void setVerifyIssuer(boolean verifyIssuer) {
		this.verifyIssuer = verifyIssuer;
	}

	public boolean isIncludeSubject() {
		return includeSubject;
	}

	public void setIncludeSubject(boolean includeSubject) {
		this.includeSubject = includeSubject;
	}

	public boolean isIncludeIssuer() {
		return includeIssuer;
	}

	public void setIncludeIssuer(boolean includeIssuer) {
		this.includeIssuer = includeIssuer;
	}

	/**
	 * Reads the current format, so the result follows whichever of setFormat or setIdentity ran
	 * last.
	 */
	public String getNameIdFormat() {
		return getNameIdFormatFor(format);
	}

	public String getNameIdFormatFor(int format) {
		String nameIdFormat = null;
		// The SAML 1.0 assertion formats are used only when samlVersion is 1 and profile is
		// PROFILE_NONE. setVersion never produces that pair, since it pairs version 1 with profile
		// 1, so reaching this branch takes setProfile(PROFILE_NONE). Only X509 and email map here;
		// other formats give null.
		if (samlVersion == 1 && profile == PROFILE_NONE) {
			// SAML 1.0 assertion name identifier formats
			if (format == NAMEID_X509) {
				nameIdFormat = SAML1_X509_FORMAT;
			} else if (format == NAMEID_EMAIL) {
				nameIdFormat = SAML1_EMAIL_FORMAT;
			}
		} else {
			// For example, after setVersion("2.0") samlVersion is 2, so saml2Mode is true and
			// NAMEID_TRANSIENT yields SAML2_TRANSIENT_NAMEID. After setVersion("1.0") the same
			// format yields null.
			nameIdFormat = urnForFormat(format, samlVersion > SCOPE_ONE);
		}
		return nameIdFormat;
	}

	/**
	 * Return a URN string for the given format.
	 */
	public static String urnForFormat(int format, boolean saml2Mode) {
		if (format == NAMEID_X509) {
			return SAML1_X509_NAMEID;
		} else if (format == NAMEID_EMAIL) {
			return SAML1_EMAIL_NAMEID;
		} else if (format == NAMEID_UNSPECIFIED) {
			return SAML1_UNSPECIFIED_NAMEID;
		} else if (format == NAMEID_PERSISTENT && saml2Mode) {
			return SAML2_PERSISTENT_NAMEID;
		} else if (format == NAMEID_TRANSIENT && saml2Mode) {
			return SAML2_TRANSIENT_NAMEID;
		}
		return null;
	}

	public DataFunnel getFunnel() {
		return funnel;
	}

	public void setFunnel(DataFunnel funnel) {
		this.funnel = funnel;
	}

	/**
	 * Obtains the document from the data funnel for the current process state.
	 */
	public Document buildDocument() throws SecurityProcessingException {
		try {
			return funnel.parseDocument(processState);
		} catch (DataFunnelExportException e) {
			throw new SecurityProcessingException(e.getMessage(), e);
		}
	}

	/**
	 * The document is handed to the funnel and not kept in this object.
	 */
	public void setDocument(Document doc) {
		funnel.setDocument(doc);
	}

	public long getClockOffset() {
		return clockOffset;
	}

	public void setClockOffset(long clockOffset) {
		this.clockOffset = clockOffset;
	}

	public int getSamlVersion() {
		return samlVersion;
	}

	public void setSamlVersion(int samlVersion) {
		this.samlVersion = samlVersion;
	}

	public int getProfile() {
		return profile;
	}

	public void setProfile(int profile) {
		this.profile = profile;
	}

	public String getIssuer() {
		return issuer;
	}

	/**
	 * Null or empty input is rejected with SA_INVALID_ISSUER. Otherwise the stored value is the
	 * output of GlobalVariables.resolveVariables, not the raw string.
	 */
	public void setIssuer(String issuer) throws SecurityProcessingException {
		if (issuer == null || issuer.length() == 0) {
			throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("SA_INVALID_ISSUER", issuer));
		} else {
			this.issuer = GlobalVariables.resolveVariables(issuer);
		}
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isSignResponse() {
		return signResponse;
	}

	public void setSignResponse(boolean signResponse) {
		this.signResponse = signResponse;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public boolean isValidateTimes() {
		return validateTimes;
	}

	public void setValidateTimes(boolean validateTimes) {
		this.validateTimes = validateTimes;
	}

	public boolean isStrict() {
		return strict;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public String[] getIssuers() {
		return issuers;
	}

	/**
	 * Null throws, but an empty array is accepted and stored as empty. Each entry is resolved into
	 * a new array, so later changes to the caller's array do not reach this object.
	 */
	public void setIssuers(String[] issuers) throws SecurityProcessingException {
		if (issuers == null) {
			throw new SecurityProcessingException(ResourceBundleWrapper.LOGGING.getString("SA_INVALID_ISSUERS"));
		} else {
			this.issuers = Arrays.stream(issuers)
					.map(GlobalVariables::resolveVariables).toArray(String[]::new);
		}
	}

	public int getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(int validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public AccessUser getUser() {
		return user;
	}

	public void setUser(AccessUser user) {
		this.user = user;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public ProcessState getProcessState() {
		return processState;
	}

	public void setProcessState(ProcessState processState) {
		this.processState = processState;
	}

	public boolean isAllowUnsigned() {
		return allowUnsigned;
	}

	public void setAllowUnsigned(boolean allowUnsigned) {
		this.allowUnsigned = allowUnsigned;
	}

	public long getLifetime() {
		return lifetime;
	}

	public void setLifetime(long lifetime) {
		this.lifetime = lifetime;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public String[] getAllowedHosts() {
		return allowedHosts;
	}

	/**
	 * Splits on whitespace and commas, and StringTokenizer drops empty tokens, so "hostA, ,hostB"
	 * gives [hostA, hostB]. Null or blank input yields an empty array, not null.
	 */
	public void setAllowedHosts(String allowedHosts) {
		List<String> accum = new ArrayList<>();
		if (allowedHosts != null) {
			StringTokenizer tokenizer = new StringTokenizer(allowedHosts, " \t\n\r\f,");
			while (tokenizer.hasMoreTokens()) {
				accum.add(tokenizer.nextToken());
			}
		}
		this.allowedHosts = accum.toArray(new String[]{ });
	}

	public String getNameId() {
		return nameId;
	}

	public void setNameId(String nameId) {
		this.nameId = nameId;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getConsumerUrl() {
		return consumerUrl;
	}

	public void setConsumerUrl(String consumerUrl) {
		this.consumerUrl = consumerUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String[] getKeyNames() {
		return keyNames;
	}

	public void setKeyNames(String[] keyNames) {
		this.keyNames = keyNames;
	}

	public boolean isIncludeKeyInfo() {
		return includeKeyInfo;
	}

	public void setIncludeKeyInfo(boolean includeKeyInfo) {
		this.includeKeyInfo = includeKeyInfo;
	}

	public String getPrincipalType() {
		return principalType;
	}

	public void setPrincipalType(String principalType) {
		this.principalType = principalType;
	}

	public String getSigningKeyAlias() {
		return signingKeyAlias;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * Throws java.lang.SecurityException, which is unchecked, not SecurityProcessingException, so
	 * it passes through callers that catch only the checked type. On rejection the previous
	 * algorithm stays in place.
	 */
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		if (SecurityPolicyManager.getSignatureAlgorithms().contains(signatureAlgorithm)) {
			this.signatureAlgorithm = signatureAlgorithm;
		} else {
			throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SP_UNSUPPORTED_ALGORITHM", signatureAlgorithm));
		}
	}

	/**
	 * Derived on each call from signatureAlgorithm, so it follows whatever resolveSigningKey or
	 * setSignatureAlgorithm set last.
	 */
	public String getSignatureMethod() {
		return SecurityPolicyManager.getSignatureUri(signatureAlgorithm);
	}

	public String getDigestAlgorithm() {
		String digestAlgorithm;
		// A user principal always digests with SHA-256. Otherwise the policy is looked up again on
		// every call and must exist, since the result is dereferenced without a check.
		if (principalType.equals("user")) {
			digestAlgorithm = "SHA-256";

		} else {
			SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
			SignaturePolicy signPolicy = securityPolicyManager.getSignaturePolicy(getPolicyName());
			digestAlgorithm = signPolicy.getDigestAlgorithm();
		}
		return digestAlgorithm;
	}

	/**
	 * Goes through getDigestAlgorithm, so for a non-user principal each call repeats the policy
	 * lookup.
	 */
	public String getDigestMethod() {
		return SecurityPolicyManager.getDigestUri(getDigestAlgorithm());
	}

	public boolean isValidateDigest() {
		return validateDigest;
	}

	public void setValidateDigest(boolean validateDigest) {
		this.validateDigest = validateDigest;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public boolean isIncludeSignature() {
		return includeSignature;
	}

	public void setIncludeSignature(boolean includeSignature) {
		this.includeSignature = includeSignature;
	}

	public boolean isSessionIndexRequired() {
		return sessionIndexRequired;
	}

	public void setSessionIndexRequired(boolean sessionIndexRequired) {
		this.sessionIndexRequired = sessionIndexRequired;
	}

	/**
	 * Any samlVersion above 1 selects the SAML 2.0 assertion namespace; 1 or lower gives SAML 1.0.
	 */
	public String getNamespace() {
		String namespace = SAML1_ASSERTION_NS;
		if (samlVersion > 1) {
			namespace = SAML2_ASSERTION_NS;
		}
		return namespace;
	}

	public int getMode() {
		return mode;
	}

	public boolean isModeZero() {
		return mode == MODE_ZERO;
	}

	public boolean isModeOne() {
		return mode == MODE_ONE;
	}

	public boolean isModeTwo() {
		return mode == MODE_TWO;
	}

	/**
	 * No validation: any int is stored, and isModeZero, isModeOne and isModeTwo all return false
	 * for MODE_UNSET, MODE_NONE or any other value.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public boolean isForceAuthn() {
		return forceAuthn;
	}

	public void setForceAuthn(boolean forceAuthn) {
		this.forceAuthn = forceAuthn;
	}

	public List<X509Certificate> getTrustedCertificates() {
		return trustedCertificates;
	}

	public void setTrustedCertificates(List<X509Certificate> trustedCertificates) {
		this.trustedCertificates = trustedCertificates;
	}

	public Element getMetadataElement() {
		return metadataElement;
	}

	public void setMetadataElement(Element metadataElement) {
		this.metadataElement = metadataElement;
	}

	public String getBinding() {
		return binding;
	}

	public void setBinding(String binding) {
		this.binding = binding;
	}

	/**
	 * @return the ID of the request that an issued assertion answers
	 */
	public String getInResponseTo() {
		return inResponseTo;
	}

	public void setInResponseTo(String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}

	public String getAuthnContext() {
		return authnContext;
	}

	public void setAuthnContext(String authnContext) {
		this.authnContext = authnContext;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		// The organization is stored in variable-resolved form, as the issuer values are.
		this.organization = GlobalVariables.resolveVariables(organization);
	}

	public boolean isExpectResponse() {
		return expectResponse;
	}

	public void setExpectResponse(boolean expectResponse) {
		this.expectResponse = expectResponse;
	}

	public boolean isMutual() {
		return mutual;
	}

	public void setMutual(boolean mutual) {
		this.mutual = mutual;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public boolean isRequireMessageSignature() {
		return requireMessageSignature;
	}

	public void setRequireMessageSignature(boolean requireMessageSignature) {
		this.requireMessageSignature = requireMessageSignature;
	}

	public Date getIssueInstant() {
		return issueInstant;
	}

	public void setIssueInstant(Date issueInstant) {
		this.issueInstant = issueInstant;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public long getCacheTtl() {
		return cacheTtl;
	}

	public void setCacheTtl(long cacheTtl) {
		this.cacheTtl = cacheTtl;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isStrictMode() {
		return strictMode;
	}

	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}

	/**
	 * @return whether the signature of an issued assertion carries the signer's key info
	 */
	public boolean isSignKeyInfo() {
		return signKeyInfo;
	}

	public void setSignKeyInfo(boolean signKeyInfo) {
		this.signKeyInfo = signKeyInfo;
	}

	/**
	 * @return the verification policy for signatures in the advice of an assertion
	 */
	public String getAdviceVerificationPolicy() {
		return adviceVerificationPolicy;
	}

	public void setAdviceVerificationPolicy(String adviceVerificationPolicy) {
		this.adviceVerificationPolicy = adviceVerificationPolicy;
	}

	/**
	 * @return the decryption policy for encrypted assertions
	 */
	public String getDecryptionPolicy() {
		return decryptionPolicy;
	}

	public void setDecryptionPolicy(String decryptionPolicy) {
		this.decryptionPolicy = decryptionPolicy;
	}

	/**
	 * Only the exact string "2.0" selects SAML 2 with PROFILE_NONE. Anything else, null included
	 * because equals is called on the literal, gives version 1 with profile 1.
	 */
	public void setVersion(String version) {
		int saml = SCOPE_ONE;
		int level = PROFILE_NONE + 1;
		if ("2.0".equals(version)) {
			saml = SCOPE_TWO;
			level = PROFILE_NONE;
		}
		setSamlVersion(saml);
		setProfile(level);
	}

	/**
	 * Maps a nameid-format URN back to a short type name. Empty or unmatched input returns
	 * "email", so SAML1_EMAIL_NAMEID and SAML1_X509_FORMAT both come back as "email".
	 */
	public static String nameIdTypeOf(String nameIdFormat) {
		if (StringUtils.isEmpty((CharSequence) nameIdFormat)) {
			return "email";
		}
		switch (nameIdFormat) {
			case SAML1_X509_NAMEID:
				return "x509";
			case SAML1_UNSPECIFIED_NAMEID:
				return "unspecified";
			case SAML2_PERSISTENT_NAMEID:
				return "persistent";
			case SAML2_TRANSIENT_NAMEID:
				return "transient";
			default:
				return "email";
		}
	}
}
