/*
 * Checks OAuth 2.0 and OpenID Connect responses and JSON Web Tokens for an identity's login flow,
 * and builds the redirects, auto-submit forms and random state values that flow sends.
 * Per-identity settings are resolved first: the OTHER, PING and PING2 providers use the identity's
 * own remote policies and fields, and other providers use their fixed endpoints. verifySignature
 * checks a compact JWS against either a key from a JWK set, which is fetched through a remote
 * policy and cached per resolved URL, or an HMAC keyed by the client secret. validateClaims then
 * runs the individual claim checks in a fixed order. Rejections are reported through
 * failAuthentication, and the code after those calls relies on them not returning.
 */
package com.ralreza.server.security.oauth;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.SystemManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.jce.util.SecureRandomPool;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.cxf.common.util.Base64Exception;
import org.apache.cxf.common.util.Base64UrlUtility;
import org.apache.cxf.jaxrs.json.basic.JsonMapObject;
import org.apache.cxf.rs.security.jose.common.JoseHeaders;
import org.apache.cxf.rs.security.jose.common.JoseUtils;
import org.apache.cxf.rs.security.jose.jwa.SignatureAlgorithm;
import org.apache.cxf.rs.security.jose.jwk.JsonWebKey;
import org.apache.cxf.rs.security.jose.jwk.JsonWebKeys;
import org.apache.cxf.rs.security.jose.jwk.JwkUtils;
import org.apache.cxf.rs.security.jose.jws.JwsException;
import org.apache.cxf.rs.security.jose.jws.JwsHeaders;
import org.apache.cxf.rs.security.jose.jws.JwsJwtCompactConsumer;
import org.apache.cxf.rs.security.jose.jws.JwsSignatureVerifier;
import org.apache.cxf.rs.security.jose.jws.JwsUtils;
import org.apache.cxf.rs.security.jose.jwt.JwtClaims;
import org.apache.cxf.rs.security.jose.jwt.JwtException;
import org.apache.cxf.rs.security.jose.jwt.JwtUtils;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

/**
 * Holds only static helpers. Its shared state is the static maps and the random pool, and only the
 * key-set cache changes after class initialisation.
 */
public final class OAuthTokenUtils {

	/**
	 * The pool is shared by all callers. generateRandomBytes borrows one SecureRandom per call and
	 * hands it back afterwards.
	 */
	private static final SecureRandomPool SECURE_RANDOM_POOL;
	/**
	 * Keyed by the JOSE "alg" header value. It serves as the allow-list in
	 * validateSigningAlgorithm and supplies the digest and bit length for computeAtHash. It is a
	 * plain HashMap that is filled only in the static initialiser and only read afterwards.
	 */
	private static final Map<String, AlgorithmInfo> SIGNATURE_ALGORITHMS;
	/**
	 * Keyed by the curve name that ECNamedCurveSpec.getName reports, for example "prime256v1",
	 * which lookupCurve uses to find the entry.
	 */
	private static final Map<String, CurveInfo> CURVE_INFOS;
	/**
	 * Concurrent because many requests may read and refresh it at once. It is keyed by the string
	 * from resolveJwksUrl, and entries are only ever put, never removed.
	 */
	private static final Map<String, JsonWebKeys> KEY_SET_CACHE;
	/**
	 * Private and never added to in this class, so it stays empty. validateCriticalHeaders
	 * therefore rejects any token that names at least one critical header.
	 */
	private static final Set<String> SUPPORTED_CRITICAL_HEADERS;

	private static final int KEY_BITS_256 = 256;
	private static final int KEY_BITS_384 = 384;
	private static final int KEY_BITS_512 = 512;

	private static final String P256_CURVE_NAME = "prime256v1";
	private static final String P384_CURVE_NAME = "secp384r1";
	private static final String P521_CURVE_NAME = "secp521r1";
	private static final String JWK_P256_NAME = "P-256";
	private static final String JWK_P384_NAME = "P-384";
	private static final String JWK_P521_NAME = "P-521";
	private static final int MAX_SUBJECT_LENGTH = 255;
	private static final String FRAGMENT_SEPARATOR = "#";
	private static final String QUERY_SEPARATOR = "?";

	/**
	 * 5 minutes, or 300000 ms. validateIssuedAt uses it only when token-age checking is on.
	 */
	private static final long TOKEN_MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5L);

	static {
		// Sets a JVM-wide system property before the rest of the static state is built, so it
		// applies to every use of the library in the process, not only to this class.
		System.setProperty("org.apache.cxf.JDKBugHacks.defaultUsesCaches", "true");
		SECURE_RANDOM_POOL = CryptoManager.getInstance().createSecureRandomPool();
		SIGNATURE_ALGORITHMS = new HashMap<String, AlgorithmInfo>();
		CURVE_INFOS = new HashMap<String, CurveInfo>();
		KEY_SET_CACHE = new ConcurrentHashMap<String, JsonWebKeys>();
		SUPPORTED_CRITICAL_HEADERS = new HashSet<String>();

		// Each entry maps an alg value to a name, a MessageDigest algorithm and that digest's
		// output size in bits. The bit size decides how many digest bytes computeAtHash keeps.
		SIGNATURE_ALGORITHMS.put("RS256", new AlgorithmInfo("RSA-SHA256", "SHA-256", KEY_BITS_256));
		SIGNATURE_ALGORITHMS.put("RS384", new AlgorithmInfo("RSA-SHA384", "SHA-384", KEY_BITS_384));
		SIGNATURE_ALGORITHMS.put("RS512", new AlgorithmInfo("RSA-SHA512", "SHA-512", KEY_BITS_512));
		SIGNATURE_ALGORITHMS.put("ES256", new AlgorithmInfo("ECDSA SHA-256", "SHA-256", KEY_BITS_256));
		SIGNATURE_ALGORITHMS.put("ES384", new AlgorithmInfo("ECDSA SHA-384", "SHA-384", KEY_BITS_384));
		SIGNATURE_ALGORITHMS.put("ES512", new AlgorithmInfo("ECDSA SHA-512", "SHA-512", KEY_BITS_512));
		SIGNATURE_ALGORITHMS.put("HS256", new AlgorithmInfo("HMAC-SHA256", "SHA-256", KEY_BITS_256));
		SIGNATURE_ALGORITHMS.put("HS384", new AlgorithmInfo("HMAC-SHA384", "SHA-384", KEY_BITS_384));
		SIGNATURE_ALGORITHMS.put("HS512", new AlgorithmInfo("HMAC-SHA512", "SHA-512", KEY_BITS_512));

		// For example, the prime256v1 entry makes curveToJwsAlgorithm return "ES256" and
		// curveToJwkName return "P-256".
		CURVE_INFOS.put(P256_CURVE_NAME, new CurveInfo("ES256", JWK_P256_NAME));
		CURVE_INFOS.put(P384_CURVE_NAME, new CurveInfo("ES384", JWK_P384_NAME));
		CURVE_INFOS.put(P521_CURVE_NAME, new CurveInfo("ES512", JWK_P521_NAME));
	}

	private OAuthTokenUtils() {
	}

	/**
	 * A null result turns off issuer checking, because validateIssuer skips its test for a null
	 * list. SAML-capable providers take the identity's configured issuers with global variables
	 * resolved in each one, while other providers return their fixed list.
	 */
	public static String[] resolveIssuers(final Identity identity) {
		final OAuthProvider provider = identity.getOAuthProvider();
		final String[] result;
		if (identity.isSamlCheckIssuerByName()) {
			if (isSamlCapable(provider)) {
				final String[] issuers = identity.getSamlIssuersArray();
				if (issuers == null) {
					result = null;
				} else {
					result = Arrays.stream(issuers).map(GlobalVariables::resolveVariables)
							.toArray(size -> new String[size]);
				}
			} else {
				result = provider.getIssuers();
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Returns null when audience checking is off. validateAudience skips its test when the
	 * expected audience is null.
	 */
	public static String resolveAudience(final Identity identity) {
		final String result;
		if (identity.isSamlCheckAudience()) {
			result = GlobalVariables.resolveVariables(identity.getSamlAudience());
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * SAML-capable providers reuse the identity's SAML SSO remote URL as the authorisation
	 * endpoint, and the others use their fixed URL. resolveScope and resolveUserNameField below
	 * follow the same split.
	 */
	public static String resolveAuthzUrl(final Identity identity) {
		final OAuthProvider provider = identity.getOAuthProvider();
		final String url;
		if (isSamlCapable(provider)) {
			url = identity.getSamlSsoRemoteUrl();
		} else {
			url = provider.getAuthzUrl();
		}
		return url;
	}

	public static String resolveScope(final Identity identity) {
		final OAuthProvider provider = identity.getOAuthProvider();
		final String scope;
		if (isSamlCapable(provider)) {
			scope = identity.getOAuthScope();
		} else {
			scope = provider.getScope();
		}
		return scope;
	}

	public static String resolveUserNameField(final Identity identity) {
		final OAuthProvider provider = identity.getOAuthProvider();
		final String name;
		if (isSamlCapable(provider)) {
			name = identity.getSamlAttributeName();
		} else {
			name = provider.getUserNameField();
		}
		return name;
	}

	/**
	 * Returns 0L whenever the identity's limit flag is off, whatever maximum is configured.
	 */
	public static long resolveMaxSamlValidity(final Identity identity) {
		final long result;
		if (identity.isLimitSamlValidity()) {
			result = identity.getMaxSamlValidityMillis();
		} else {
			result = 0L;
		}
		return result;
	}

	/**
	 * Reads both the provider and the scope from the identity and defers to supportsOpenIdScope.
	 */
	public static boolean isOpenIdRequest(final Identity identity) {
		return supportsOpenIdScope(identity.getOAuthProvider(), identity.getOAuthScope());
	}

	public static boolean supportsOpenIdScope(final OAuthProvider provider, final String scope) {
		final boolean result;
		if (isSamlCapable(provider)) {
			// Here the scope must be non-null. It is split on single spaces and matched whole, so
			// "openid profile" gives true while "openidx" gives false.
			final List<String> scopeList = Arrays.asList(scope.split(" "));
			result = scopeList.contains("openid");
		} else {
			result = provider.supportsOpenId();
		}
		return result;
	}

	/**
	 * Differs from isSamlCapable only by leaving out PING. resolveUserInfoUrl relies on that
	 * difference to give PING its own branch.
	 */
	public static boolean isOtherOrPing2(final OAuthProvider provider) {
		return provider == OAuthProvider.OTHER || provider == OAuthProvider.PING2;
	}

	public static boolean isSamlCapable(final OAuthProvider provider) {
		return provider == OAuthProvider.OTHER || provider == OAuthProvider.PING || provider == OAuthProvider.PING2;
	}

	/**
	 * JWT access tokens are only possible with the OTHER provider, and then only when the identity
	 * enables them.
	 */
	public static boolean isJwtAccessTokenEnabled(final Identity identity) {
		return identity.getOAuthProvider() == OAuthProvider.OTHER && identity.isJwtAccessTokens();
	}

	/**
	 * For OTHER and PING2 the result is "policyName/path" built from the service policy, and for
	 * PING it is built from the token policy, so it names a remote policy rather than being a URL.
	 * Other providers return their fixed URL.
	 */
	public static String resolveUserInfoUrl(final Identity identity) {
		final OAuthProvider provider = identity.getOAuthProvider();
		final String url;
		if (isOtherOrPing2(provider)) {
			url = identity.getOAuthServiceRemotePolicyName() + "/" + identity.getOAuthServiceRemotePath();
		} else if (provider == OAuthProvider.PING) {
			url = identity.getOAuthTokenRemotePolicyName() + "/" + identity.getOAuthTokenRemotePath();
		} else {
			url = provider.getUserInfoUrl();
		}
		return url;
	}

	/**
	 * The returned string is also the key under which loadJwkSet and cacheKeySet store the key
	 * set.
	 */
	static String resolveJwksUrl(final Identity identity) {
		final OAuthProvider provider = identity.getOAuthProvider();
		final String url;
		if (isSamlCapable(provider)) {
			url = identity.getOpenIdKeyStoreRemotePolicyName() + "/" + identity.getOpenIdKeyStoreRemotePath();
		} else {
			url = provider.getJwksUrl();
		}
		return url;
	}

	/**
	 * Only INVALID_COMPACT_JWS and INVALID_ALGORITHM get keys of their own, for example
	 * "JWS_INVALID_ALGORITHM". Every other error shares the "JWS_SIGNATURE_ERROR" message.
	 */
	public static String describeJwsError(final JwsException jwsException) {
		final JwsException.Error error = jwsException.getError();
		final String key;

		switch (error) {
		case INVALID_COMPACT_JWS:
		case INVALID_ALGORITHM:
			key = "JWS_" + error.name();
			break;
		default:
			key = "JWS_SIGNATURE_ERROR";
		}
		return ResourceBundleWrapper.LOGGING.getString(key);
	}

	/**
	 * Chooses the verifier from the token's alg header, then verifies the signature over the
	 * unsigned encoded part of the token. A missing key, a missing secret and a bad signature all
	 * go through fail.
	 */
	public static void verifySignature(final JwtType type, final JwsJwtCompactConsumer jwtConsumer,
			final Identity identity, final ProcessState state)
			throws ProcessException, PolicyNotFoundException, AbortException, ConstraintException, LowMemoryException,
			IOException, DataFunnelExportException {
		final JwsHeaders headers = jwtConsumer.getJwtToken().getJwsHeaders();
		final String algorithm = headers.getAlgorithm();
		// The prefix alone picks the path. For example, "ES384" uses a JWK set key, while "HS256"
		// falls to the HMAC branch.
		final boolean asymmetricKey = algorithm.startsWith("RS") || algorithm.startsWith("ES");
		final byte[] encodedSignature = jwtConsumer.getDecodedSignature();
		// Runs before SignatureAlgorithm.getAlgorithm, so only the alg names listed in
		// SIGNATURE_ALGORITHMS reach the library.
		validateSigningAlgorithm(algorithm, state);

		final SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.getAlgorithm(algorithm);
		final JwsSignatureVerifier verifier;
		if (asymmetricKey) {
			// Read here only to name the missing key in the error message. findVerificationKey
			// reads the header again on its own.
			final String kid = getStringClaim(type, headers, "kid", state);
			final JsonWebKey key = findVerificationKey(type, headers, false, identity, state);

			if (key == null) {
				fail(ResourceBundleWrapper.LOGGING.getString("JWS_KEY_NOT_FOUND", kid), state);
			}
			verifier = JwsUtils.getSignatureVerifier(key, signatureAlgorithm);
		} else {
			final String secret = identity.getOAuthClientSecret();

			// HMAC verification is allowed only when OAuth SSO is on, SSL client authentication is
			// off and a client secret is set.
			if (!identity.isOAuthSso() || identity.isOAuthSslAuth() || StringUtils.isEmpty(secret)) {
				fail(ResourceBundleWrapper.LOGGING.getString("JWS_NO_SECRET", algorithm), state);
			}
			verifier = JwsUtils.getHmacSignatureVerifier(StringUtils.getUtf8Bytes(secret), signatureAlgorithm);
		}
		try {
			if (!verifier.verify(headers, jwtConsumer.getUnsignedEncodedSequence(), encodedSignature)) {
				fail(ResourceBundleWrapper.LOGGING.getString("JWS_INVALID_SIGNATURE"), state);
			}
		} catch (final JwsException e) {
			// A library-reported INVALID_SIGNATURE ends the same way as a false result. Any other
			// JwsException is rethrown unchanged, where describeJwsError can turn it into a
			// message.
			if (JwsException.Error.INVALID_SIGNATURE == e.getError()) {
				fail(ResourceBundleWrapper.LOGGING.getString("JWS_INVALID_SIGNATURE"), state);
			}
			throw e;
		}
	}

	/**
	 * Looks the key up by kid in the cached or fetched set. If it is not found, it calls itself
	 * once with refresh set to true. Because that inner call passes true, at most one reload
	 * happens, and the result is null when even the fresh set lacks the key.
	 */
	private static JsonWebKey findVerificationKey(final JwtType type, final JsonMapObject headers,
			final boolean refresh, final Identity identity, final ProcessState state)
			throws PolicyNotFoundException, AbortException, ProcessException, ConstraintException, LowMemoryException,
			IOException, DataFunnelExportException {
		final String kid = getStringClaim(type, headers, "kid", state);
		final JsonWebKeys keys = loadJwkSet(refresh, identity, state);
		JsonWebKey key = null;

		// With more than one key the "kid" header is needed to pick one.
		if (keys != null && keys.getKeys().size() > 1) {
			requireJwsParameter("kid", kid, state);
		}

		if (keys != null) {
			// Without a kid, the first key is used. The check above means this branch is reached
			// only when the set holds at most one key.
			if (StringUtils.isEmpty(kid)) {
				final List<JsonWebKey> single = keys.getKeys();

				if (!single.isEmpty()) {
					key = single.get(0);
				}
			} else {
				key = keys.getKey(kid);
			}
			// Key not in the cached set: reload the set once.
			if (key == null && !refresh) {
				key = findVerificationKey(type, headers, true, identity, state);
			}
		}
		return key;
	}

	/**
	 * Returns the cached set unless it is missing or refresh is true, and in those cases fetches
	 * the set with a GET through a remote policy. A failed or empty fetch leaves the earlier
	 * cached value, which may be null, as the result.
	 */
	static JsonWebKeys loadJwkSet(final boolean refresh, final Identity identity, final ProcessState state)
			throws PolicyNotFoundException, ProcessException, AbortException, ConstraintException, LowMemoryException,
			IOException, DataFunnelExportException {
		final String keySetUrl = resolveJwksUrl(identity);
		JsonWebKeys keys = KEY_SET_CACHE.get(keySetUrl);

		if (keys == null || refresh) {
			final OAuthProvider provider = identity.getOAuthProvider();
			// The empty funnel goes out as the request body and is read back as the response body
			// once processRequest returns.
			final DataFunnel funnel = new DataFunnel(new byte[0], null);
			// A separate state is used so the GET to the key endpoint does not reuse the method or
			// headers of the caller's request.
			final ProcessState jwkState = new ProcessState();
			final AbstractRemotePolicy policy;
			final String keyStorePath;

			// SAML-capable providers use the identity's named key-store policy and path. The
			// others parse the provider's fixed JWKS URL, take its policy from
			// getRemotePolicyForUrl and request its path part.
			if (isSamlCapable(provider)) {
				policy = CommunicationManager.getInstance().getPolicyOfType(identity.getOpenIdKeyStoreRemotePolicyName(),
						AbstractRemotePolicy.class);
				keyStorePath = identity.getOpenIdKeyStoreRemotePath();
			} else {
				final URL url = new URL(provider.getJwksUrl());

				policy = getRemotePolicyForUrl(url, state);
				keyStorePath = url.getPath();
			}
			jwkState.setHttpMethod("GET");
			jwkState.setReady(true);
			final ProcessState resultState = RequestProcessor.getInstance().processRequest(
					new ListenerSettings.Builder().setRemotePolicy(policy).setName(keyStorePath).setFunnel(funnel)
							.setRequestState(jwkState).build());
			// Only a JSON response outside the error phase is parsed, so an HTML error page never
			// reaches readJwkSet.
			if (!resultState.isErrorPhase() && ContentTypeUtils.isJsonType(resultState.getContentType())) {
				final JsonWebKeys jwkSet = JwkUtils.readJwkSet(funnel.getStream());

				// Only a non-empty set replaces the cache entry. This keeps a bad or empty
				// response from overwriting a key set that worked.
				if (jwkSet != null && !jwkSet.getKeys().isEmpty()) {
					keys = jwkSet;
					KEY_SET_CACHE.put(keySetUrl, jwkSet);
				}
			}
		}
		return keys;
	}

	/**
	 * Returns null when the key's parameters are not an ECNamedCurveSpec or the curve is none of
	 * the three listed. Otherwise it returns, for example, "ES256" for prime256v1.
	 */
	public static String curveToJwsAlgorithm(final ECKey key) {
		final CurveInfo curveInfo = lookupCurve(key);
		String result = null;

		if (curveInfo != null) {
			result = curveInfo.getCurveName();
		}
		return result;
	}

	public static String curveToJwkName(final ECKey key) {
		final CurveInfo curveInfo = lookupCurve(key);
		String result = null;

		if (curveInfo != null) {
			result = curveInfo.getJwsAlgorithm();
		}
		return result;
	}

	/**
	 * Curves given by explicit parameters rather than by name never match, because only the name
	 * is used for the lookup.
	 */
	private static CurveInfo lookupCurve(final ECKey key) {
		final ECParameterSpec params = key.getParams();
		CurveInfo curveInfo = null;

		if (params instanceof ECNamedCurveSpec) {
			final String curveName = ((ECNamedCurveSpec) params).getName();

			if (!StringUtils.isEmpty(curveName)) {
				curveInfo = CURVE_INFOS.get(curveName);
			}
		}
		return curveInfo;
	}

	/**
	 * A null list turns the check off. Otherwise the issuer must be non-empty and exactly equal to
	 * one of the entries, with case counting.
	 */
	public static void validateIssuer(final JwtType type, final String issuer, final String[] issuers,
			final ProcessState state) throws ProcessException {
		if (issuers != null && (StringUtils.isEmpty(issuer) || !Arrays.asList(issuers).contains(issuer))) {
			failWithTypeAndValue("JWT_INVALID_ISSUER", type, issuer, state);
		}
	}

	/**
	 * Checks presence only. getStringClaim and the other readers check the types.
	 */
	public static void validateRequiredClaims(final JwtType type, final JsonMapObject claims, final ProcessState state)
			throws ProcessException {
		for (final String claimName : type.getRequiredClaims()) {
			if (!claims.containsProperty(claimName)) {
				failWithTypeAndValue("JWT_MISSING_CLAIM", type, claimName, state);
			}
		}
	}

	/**
	 * The iss, sub, azp and aud claims are read before the presence check, so a claim of the wrong
	 * type is reported ahead of a missing required claim. The remaining checks run in the order
	 * below, and the first failure stops the run.
	 */
	public static void validateClaims(final JwtType type, final JwtClaims claims, final TokenValidator validator,
			final ProcessState state) throws ProcessException {
		final String[] issuers = validator.getIssuers();
		final String clientId = validator.getClientId();
		final boolean checkTokenAge = validator.isCheckTokenAge();
		final long maxWindow = validator.getMaxTimeWindow();
		final String issuer = getStringClaim(type, claims, "iss", state);
		final String subject = getStringClaim(type, claims, "sub", state);
		final String authorizedParty = getStringClaim(type, claims, "azp", state);
		final List<String> audiences = getStringListClaim(type, claims, "aud", state);
		// The clock skew is a number of seconds; validateAuthTime and validateIssuedAt convert it
		// with TimeUnit.SECONDS.
		final int clockSkew = SystemManager.getInstance().getSystemPolicy().getClockSkew();

		validateRequiredClaims(type, claims, state);
		validateIssuer(type, issuer, issuers, state);
		validateSubject(type, subject, state);
		validateAudience(type, audiences, clientId, state);
		validateAuthorizedParty(type, authorizedParty, audiences, clientId, state);
		validateExpiry(type, claims, clockSkew, state);
		validateIssuedAt(type, claims, clockSkew, checkTokenAge, state);
		validateAuthTime(type, claims, clockSkew, state);
		validateNotBefore(type, claims, clockSkew, state);
		validateTimeWindow(type, claims, maxWindow, state);
		validateJwtId(type, claims, state);
		validateClientId(type, claims, state);
		validateScope(type, claims, state);
	}

	/**
	 * The subject must be between 1 and 255 characters long. An absent subject, read as null,
	 * fails as well.
	 */
	private static void validateSubject(final JwtType type, final String subject, final ProcessState state)
			throws ProcessException {
		if (StringUtils.isEmpty(subject) || subject.length() > MAX_SUBJECT_LENGTH) {
			failWithTypeAndValue("JWT_INVALID_SUBJECT", type, subject, state);
		}
	}

	/**
	 * The expected audience is the client id passed in by validateClaims. When it is null, the
	 * check is skipped. When the token has no aud claim, the message shows an empty value.
	 */
	private static void validateAudience(final JwtType type, final List<String> audiences, final String audience,
			final ProcessState state) throws ProcessException {
		if (audience != null && (audiences == null || !audiences.contains(audience))) {
			final String value;

			if (audiences == null) {
				value = "";
			} else {
				value = StringUtils.join(audiences);
			}
			failWithTypeAndValue("JWT_INVALID_AUDIENCE", type, value, state);
		}
	}

	/**
	 * This applies only to OPENID tokens. The check fails when there are several audiences and no
	 * azp claim, for example aud ["a","b"], or when an azp claim is present but differs from the
	 * client id.
	 */
	public static void validateAuthorizedParty(final JwtType type, final Object authorizedParty,
			final List<String> audiences, final String clientId, final ProcessState state) throws ProcessException {
		final String expected = type == JwtType.OPENID ? clientId : null;
		final boolean multiAudience = audiences != null && audiences.size() > 1;

		if (expected != null
				&& (multiAudience && authorizedParty == null || authorizedParty != null && !authorizedParty.equals(expected))) {
			failWithTypeAndValue("JWT_INVALID_AUTHORIZED_PARTY", type, authorizedParty, state);
		}
	}

	/**
	 * The third argument to validateJwtExpiry treats exp as required, so a missing exp fails here
	 * as expired. A non-numeric exp gets its own message.
	 */
	private static void validateExpiry(final JwtType type, final JwtClaims jwtClaims, final int clockOffset,
			final ProcessState state) throws ProcessException {
		try {
			JwtUtils.validateJwtExpiry(jwtClaims, clockOffset, true);
		} catch (final JwtException exception) {
			failWithType("JWT_EXPIRED", type, state);
		} catch (final NumberFormatException exception) {
			failWithType("JWT_INVALID_EXPIRATION", type, state);
		}
	}

	/**
	 * Unlike exp, nbf is optional here because false is passed. A token whose nbf is still in the
	 * future, beyond the skew, fails.
	 */
	private static void validateNotBefore(final JwtType type, final JwtClaims jwtClaims, final int clockOffset,
			final ProcessState state) throws ProcessException {
		try {
			JwtUtils.validateJwtNotBefore(jwtClaims, clockOffset, false);
		} catch (final JwtException exception) {
			failWithType("JWT_TOKEN_NOT_YET_VALID", type, state);
		} catch (final NumberFormatException exception) {
			failWithType("JWT_INVALID_NOT_BEFORE", type, state);
		}
	}

	/**
	 * An absent jti is accepted, but a jti that is present as an empty string is reported as
	 * missing.
	 */
	private static void validateJwtId(final JwtType type, final JsonMapObject claims, final ProcessState state)
			throws ProcessException {
		final String jwtId = getStringClaim(type, claims, "jti", state);

		if (jwtId != null && StringUtils.isEmpty(jwtId)) {
			failWithTypeAndValue("JWT_MISSING_CLAIM", type, "jti", state);
		}
	}

	/**
	 * Only ACCESS_TOKEN tokens need a non-empty client_id. For the other types the claim may be
	 * absent.
	 */
	private static void validateClientId(final JwtType type, final JsonMapObject claims, final ProcessState state)
			throws ProcessException {
		if (type == JwtType.ACCESS_TOKEN
				&& StringUtils.isEmpty(getStringClaim(type, claims, "client_id", state))) {
			failWithTypeAndValue("JWT_MISSING_CLAIM", type, "client_id", state);
		}
	}

	/**
	 * Only checks that scope, when present, is a string. The value is discarded.
	 */
	private static void validateScope(final JwtType type, final JsonMapObject claims, final ProcessState state)
			throws ProcessException {
		getStringClaim(type, claims, "scope", state);
	}

	/**
	 * When the limit is positive, the token must carry exp and at least one of nbf or iat, and
	 * neither exp-nbf nor exp-iat may exceed the limit. The claim values are compared raw, so with
	 * a limit of 3600 and claims in seconds, exp-iat = 7200 fails.
	 */
	private static void validateTimeWindow(final JwtType type, final JsonMapObject claims, final long maxTimeWindow,
			final ProcessState state) throws ProcessException {
		if (maxTimeWindow > 0L) {
			final Long exp = getLongClaim(type, claims, "exp", state);
			final Long nbf = getLongClaim(type, claims, "nbf", state);
			final Long iat = getLongClaim(type, claims, "iat", state);

			if (exp == null || nbf == null && iat == null || nbf != null && exp - nbf > maxTimeWindow
					|| iat != null && exp - iat > maxTimeWindow) {
				failWithType("JWT_INVALID_EXPIRATION", type, state);
			}
		}
	}

	/**
	 * The claim is in seconds and is converted to milliseconds. With a 60 s skew, an auth_time 90
	 * s ahead of now fails, while one 30 s ahead passes.
	 */
	private static void validateAuthTime(final JwtType type, final JsonMapObject claims, final int clockOffset,
			final ProcessState state) throws ProcessException {
		final Long authTime = getLongClaim(type, claims, "auth_time", state);

		if (authTime != null) {
			final long authTimeMillis = TimeUnit.SECONDS.toMillis(authTime);
			final long clockSkew = TimeUnit.SECONDS.toMillis(clockOffset);
			final long now = System.currentTimeMillis();

			if (authTimeMillis - clockSkew > now) {
				failWithType("JWT_FUTURE_AUTH_TIME", type, state);
			}
		}
	}

	/**
	 * Returns null for an absent claim. Any non-string value, such as the number 5, fails with the
	 * claim's name and value.
	 */
	public static String getStringClaim(final JwtType type, final JsonMapObject claims, final String name,
			final ProcessState state) throws ProcessException {
		final Object claim = claims.getProperty(name);
		String result = null;

		if (claim instanceof String) {
			result = claim.toString();
		} else if (claim != null) {
			failWithTypeAndValues("JWT_INVALID_VALUE", type, name, claim, state);
		}
		return result;
	}

	/**
	 * A null from getLongProperty, meaning the claim is absent, is returned as is. Only a value
	 * that fails to parse as a number goes to fail.
	 */
	public static Long getLongClaim(final JwtType type, final JsonMapObject claims, final String name,
			final ProcessState state) throws ProcessException {
		Long result = null;

		try {
			result = claims.getLongProperty(name);
		} catch (final NumberFormatException exception) {
			failWithTypeAndValues("JWT_INVALID_VALUE", type, name, claims.getProperty(name).toString(), state);
		}
		return result;
	}

	/**
	 * Accepts a single string, which becomes a one-element list, or a list made only of strings.
	 * It returns null when the claim is absent. A list such as ["x", 5] or a value of any other
	 * type fails.
	 */
	public static List<String> getStringListClaim(final JwtType type, final JsonMapObject claims, final String name,
			final ProcessState state) throws ProcessException {
		final Object aud = claims.getProperty(name);
		List<String> audiences = null;
		boolean invalid = false;

		if (aud != null) {
			audiences = new ArrayList<String>();
			if (aud instanceof List<?>) {
				for (final Object v : (List<?>) aud) {
					if (v instanceof String) {
						audiences.add(v.toString());
					} else {
						invalid = true;
						break;
					}
				}
			} else if (aud instanceof String) {
				audiences.add(aud.toString());
			} else {
				invalid = true;
			}
		}
		if (invalid) {
			failWithTypeAndValues("JWT_INVALID_VALUE", type, name, aud, state);
		}
		return audiences;
	}

	/**
	 * This check runs only when iat is present. The branches are tried in order and only the first
	 * match is reported. For example, with checkTokenAge on and a 60 s skew, iat = now - 400 s
	 * gives now - 400000 + 300000 + 60000 = now - 40000 < now, so the token is too old.
	 */
	private static void validateIssuedAt(final JwtType type, final JsonMapObject claims, final int clockOffset,
			final boolean checkTokenAge, final ProcessState state) throws ProcessException {
		final Long iat = getLongClaim(type, claims, "iat", state);

		if (iat != null) {
			final long issuedAt = TimeUnit.SECONDS.toMillis(iat);
			final long clockSkew = TimeUnit.SECONDS.toMillis(clockOffset);
			final long now = System.currentTimeMillis();
			final long maxAge = TOKEN_MAX_AGE_MILLIS;
			final Long nbf = getLongClaim(type, claims, "nbf", state);
			final Long exp = getLongClaim(type, claims, "exp", state);
			final Long authTime = getLongClaim(type, claims, "auth_time", state);

			if (issuedAt - clockSkew > now) {
				failWithType("JWT_FUTURE_ISSUED_AT", type, state);
			} else if (checkTokenAge && issuedAt + maxAge + clockSkew < now) {
				failWithType("JWT_TOKEN_TOO_OLD", type, state);
			} else if (nbf != null && iat > nbf) {
				failWithType("JWT_INVALID_NOT_BEFORE", type, state);
			} else if (exp != null && iat >= exp) {
				failWithType("JWT_EXPIRED", type, state);
			} else if (authTime != null && authTime > iat) {
				failWithType("JWT_INVALID_AUTH_TIME", type, state);
			}
		}
	}

	/**
	 * Rejects any alg value that is not a key in SIGNATURE_ALGORITHMS, such as "none" or "PS256".
	 */
	public static void validateSigningAlgorithm(final String algorithm, final ProcessState state)
			throws ProcessException {
		if (SIGNATURE_ALGORITHMS.get(algorithm) == null) {
			fail(ResourceBundleWrapper.LOGGING.getString("JWS_INVALID_SIG_ALGORITHM", algorithm), state);
		}
	}

	/**
	 * An empty or missing at_hash passes. Otherwise it must exactly equal the value computeAtHash
	 * produces for the same alg.
	 */
	public static void validateAtHash(final String accessToken, final String atHash, final String algorithm,
			final ProcessState state) throws NoSuchAlgorithmException, ProcessException {
		if (!StringUtils.isEmpty(atHash) && !atHash.equals(computeAtHash(accessToken, algorithm))) {
			fail(ResourceBundleWrapper.LOGGING.getString("OPENID_INVALID_AT_HASH"), state);
		}
	}

	/**
	 * Applies only to ACCESS_TOKEN. The typ header is then required and must be "at+jwt" or
	 * "application/at+jwt", in either case.
	 */
	public static void validateAccessTokenType(final JwtType type, final JsonMapObject headers,
			final ProcessState state) throws ProcessException {
		if (type == JwtType.ACCESS_TOKEN) {
			final String typ = getStringClaim(type, headers, "typ", state);

			requireJwsParameter("typ", typ, state);
			if (!"at+jwt".equalsIgnoreCase(typ) && !"application/at+jwt".equalsIgnoreCase(typ)) {
				fail(ResourceBundleWrapper.LOGGING.getString("JWS_INVALID_TYPE", typ), state);
			}
		}
	}

	/**
	 * Any other typ value, and a missing typ, yields BAD_ACCESS_TOKEN, which normalizeClaims
	 * treats in its own way.
	 */
	public static JwtType detectTokenType(final JsonMapObject headers) {
		final String typ = headers.getStringProperty("typ");
		final JwtType result;

		if ("at+jwt".equalsIgnoreCase(typ) || "application/at+jwt".equalsIgnoreCase(typ)) {
			result = JwtType.ACCESS_TOKEN;
		} else {
			result = JwtType.BAD_ACCESS_TOKEN;
		}
		return result;
	}

	/**
	 * The alg must already have passed validateSigningAlgorithm, because the map lookup result is
	 * used without a null check. The same holds for getDigestAlgorithmName.
	 */
	public static String getSignatureAlgorithmName(final String algorithm) {
		return SIGNATURE_ALGORITHMS.get(algorithm).getJwsName();
	}

	public static String getDigestAlgorithmName(final String algorithm) {
		return SIGNATURE_ALGORITHMS.get(algorithm).getDigestAlgorithm();
	}

	/**
	 * Hashes the UTF-8 bytes of the token with the digest for alg and base64url-encodes the left
	 * half of the hash.
	 */
	public static String computeAtHash(final String accessToken, final String algorithm)
			throws NoSuchAlgorithmException {
		final AlgorithmInfo algorithmInfo = SIGNATURE_ALGORITHMS.get(algorithm);
		// With eight bits per byte, RS256 gives 256 / 8 / 2 = 16 bytes, and ES384 gives 24 bytes.
		final int keyLength = algorithmInfo.getBitLength() / (int) BinaryDataUnit.BYTES.toBits(1L) / 2; // Half of total
																										// bits for
																										// left bits.
		return Base64UrlUtility.encodeChunk(
				MessageDigest.getInstance(algorithmInfo.getDigestAlgorithm()).digest(StringUtils.getUtf8Bytes(accessToken)),
				0, keyLength);
	}

	/**
	 * The token fails when the library's own crit check rejects the headers, or when crit names a
	 * header outside SUPPORTED_CRITICAL_HEADERS. An absent crit header passes.
	 */
	public static void validateCriticalHeaders(final JwtType type, final JoseHeaders headers, final ProcessState state)
			throws ProcessException {
		final List<String> critical = getStringListClaim(type, headers, "crit", state);
		boolean failed = false;

		if (critical != null) {
			if (JoseUtils.validateCriticalHeaders(headers)) {
				for (final String header : critical) {
					if (!SUPPORTED_CRITICAL_HEADERS.contains(header)) {
						failed = true;
						break;
					}
				}
			} else {
				failed = true;
			}
		}
		if (failed) {
			// critical is non-null whenever failed is true, because failed is only set inside the
			// null check.
			fail(ResourceBundleWrapper.LOGGING.getString("JWS_INVALID_CRITICAL", joinHeaderNames(critical)), state);
		}
	}

	/**
	 * Joins the names with ", ", for example ["a","b"] becomes "a, b".
	 */
	private static String joinHeaderNames(final List<String> headers) {
		final StringBuilder result = new StringBuilder();

		for (final String header : headers) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(header);
		}
		return result.toString();
	}

	/**
	 * This and requireJwsParameter treat null and empty the same way and differ only in the
	 * message key.
	 */
	public static void requireOAuthParameter(final String name, final String value, final ProcessState state)
			throws ProcessException {
		if (StringUtils.isEmpty(value)) {
			fail(ResourceBundleWrapper.LOGGING.getString("OAUTH_MISSING_PARAMETER", name), state);
		}
	}

	public static void requireJwsParameter(final String name, final String value, final ProcessState state)
			throws ProcessException {
		if (StringUtils.isEmpty(value)) {
			fail(ResourceBundleWrapper.LOGGING.getString("JWS_MISSING_PARAMETER", name), state);
		}
	}

	/**
	 * LinkedIn responses skip this check. For every other provider, token_type must be present and
	 * equal to "Bearer", in either case.
	 */
	public static void validateTokenType(final String tokenType, final OAuthProvider provider,
			final ProcessState state) throws ProcessException {
		String errorKey = null;
		String errorValue = null;

		if (provider != OAuthProvider.LINKEDIN) {
			if (StringUtils.isEmpty(tokenType)) {
				errorKey = "OAUTH_MISSING_PARAMETER";
				errorValue = "token_type";
			} else if (!"Bearer".equalsIgnoreCase(tokenType)) {
				errorKey = "OAUTH_INVALID_TOKEN_TYPE";
				errorValue = tokenType;
			}
		}
		if (errorKey != null) {
			fail(ResourceBundleWrapper.LOGGING.getString(errorKey, errorValue), state);
		}
	}

	/**
	 * A null subject claim passes, and Microsoft tokens skip the comparison. Otherwise the claim
	 * must exactly equal the expected subject.
	 */
	public static void validateSubjectMatch(final String subjectTokenName, final String subjectClaim,
			final OAuthProvider provider, final ProcessState state) throws ProcessException {
		if (subjectClaim != null && !subjectClaim.equals(subjectTokenName) && provider != OAuthProvider.MICROSOFT) {
			fail(ResourceBundleWrapper.LOGGING.getString("OPENID_SUBJECT_MISMATCH", subjectTokenName), state);
		}
	}

	/**
	 * A null user passes. Otherwise the user name must exactly equal the given value.
	 */
	public static void validateUserName(final String userName, final AccessUser user, final ProcessState state)
			throws ProcessException {
		if (user != null && !user.getUsername().equals(userName)) {
			fail(ResourceBundleWrapper.LOGGING.getString("JWT_SUBJECT_MISMATCH", userName), state);
		}
	}

	/**
	 * Every attribute must have a non-null value whose string form is non-empty. The first that
	 * fails names its key in the message.
	 */
	public static void validateAttributeValues(final AccessUser user, final ProcessState state)
			throws ProcessException {
		for (final String attributeKey : user.getAttributeNames()) {
			final Object value = user.getAttribute(attributeKey);

			if (value == null || StringUtils.isEmpty(value.toString())) {
				fail(ResourceBundleWrapper.LOGGING.getString("OPENID_EMPTY_CLAIM", attributeKey), state);
			}
		}
	}

	/**
	 * Adds the challenge only when the identity's mechanism is "oauth".
	 */
	public static void challengeIfOAuth(final String message, final Identity fsp, final ProcessState state) {
		if ("oauth".equals(fsp.getIdMechanism())) {
			sendBearerChallenge(message, state);
		}
	}

	/**
	 * The message is placed between the quotes of the error parameter as given.
	 */
	public static void sendBearerChallenge(final String message, final ProcessState state) {
		state.addResponseHeader("WWW-Authenticate", "Bearer error=\"" + message + "\"");
	}

	/**
	 * HTTP policies are switched to PROPAGATE auth mode on the object returned by WSAddressing.
	 */
	public static AbstractRemotePolicy getRemotePolicyForUrl(final URL url, final ProcessState state)
			throws ProcessException {
		final AbstractRemotePolicy remotePolicy = WSAddressing.getRemotePolicy(url, state);

		if (remotePolicy instanceof HttpRemotePolicy) {
			((HttpRemotePolicy) remotePolicy).setAuthMode(AbstractHttpRemotePolicy.AuthMode.PROPAGATE);
		}
		return remotePolicy;
	}

	/**
	 * Puts each parameter into a hidden input with its value markup-escaped, then fills the
	 * {Action} and {Parameters} placeholders of the template.
	 */
	public static void writeAutoSubmitForm(final String action, final String template,
			final Map<String, Object> parameters, final DataFunnel outputFunnel, final ProcessState state) {
		final StringBuilder inputs = new StringBuilder();
		final Set<String> keys = parameters.keySet();
		String fullPage;

		for (final String key : keys) {
			inputs.append("<input type=\"hidden\" name=\"");
			inputs.append(key);
			inputs.append("\" value=\"");
			inputs.append(XmlUtils.escapeMarkup(DeepObjects.toDeepString(parameters.get(key))));
			inputs.append("\"/>");
		}
		fullPage = StringUtils.replace(template, "{Action}", XmlUtils.escapeMarkup(action));
		fullPage = StringUtils.replace(fullPage, "{Parameters}", inputs.toString());
		outputFunnel.setBytes(StringUtils.getUtf8Bytes(fullPage));
		state.setContentType("text/html");
		// HTML output must be allowed explicitly on the funnel, because the page is HTML.
		outputFunnel.setHtmlAllowed(true);
	}

	/**
	 * Appends every parameter to the target URL, URL-encoded, and aborts processing with a
	 * redirect to it.
	 */
	public static void abortWithRedirect(final String target, final Map<String, Object> parameters,
			final String responseMode) throws ProcessException {
		final StringBuilder query = new StringBuilder();
		final Set<String> keys = parameters.keySet();
		String separator;

		// The first separator depends on the response mode and the target. For example, "/cb"
		// gives "/cb?code=1&state=2", "/cb?x=1" gives "/cb?x=1&code=1…", and fragment mode gives
		// "/cb#code=1…".
		if ("fragment".equals(responseMode)) {
			separator = FRAGMENT_SEPARATOR;
		} else if (target.contains(QUERY_SEPARATOR)) {
			separator = "&";
		} else {
			separator = QUERY_SEPARATOR;
		}
		query.append(target);
		for (final String key : keys) {
			query.append(separator);
			query.append(key);
			query.append("=");
			query.append(UrlEncoder.encodeUtf8(DeepObjects.toDeepString(parameters.get(key))));
			separator = "&";
		}
		// Always throws, so the method never returns normally.
		throw new ProcessException(new AbortException(ErrorInfo.redirect(query.toString())));
	}

	/**
	 * The token is the base64url form of sizeBytes random bytes.
	 */
	public static String generateRandomToken(final int sizeBytes) {
		return Base64UrlUtility.encode(generateRandomBytes(sizeBytes));
	}

	/**
	 * The SecureRandom is handed back after use so the pool can give it out again.
	 */
	public static byte[] generateRandomBytes(final int sizeBytes) {
		final SecureRandom random = SECURE_RANDOM_POOL.getSecureRandom();
		final byte[] result = new byte[sizeBytes];

		random.nextBytes(result);
		SECURE_RANDOM_POOL.freeSecureRandom(random);
		return result;
	}

	// 16 random bytes followed by the UTF-8 bytes of the given value.
	public static String generateStateToken(final String userInput) {
		// extractState reverses this: it drops the first 16 bytes and decodes the rest as UTF-8.
		return Base64UrlUtility
				.encode(ArrayUtils.addAll(generateRandomBytes(16), StringUtils.getUtf8Bytes(userInput)));
	}

	/**
	 * Reads the "state" parameter, decodes it and returns the caller text stored by
	 * generateStateToken. A missing value, an undecodable value and one shorter than 16 bytes each
	 * fail with their own message.
	 */
	public static String extractState(final ProcessState state) throws ProcessException {
		final String stateToken = Identity.getStringParameterValue("state", state);
		byte[] stateTokenBytes = null;

		if (!StringUtils.isEmpty(stateToken)) {
			try {
				stateTokenBytes = Base64UrlUtility.decode(stateToken);
			} catch (final Base64Exception exception) { // reported below as an invalid state
			}
		}
		// 16 is the random prefix length, so a shorter token cannot hold that prefix.
		if (stateTokenBytes == null || stateTokenBytes.length < 16) {
			final String key;
			final String value;

			if (!StringUtils.isEmpty(stateToken)) {
				key = "OAUTH_INVALID_STATE";
				value = stateToken;
			} else {
				key = "OAUTH_MISSING_PARAMETER";
				value = "state";
			}
			fail(ResourceBundleWrapper.LOGGING.getString(key, value), state);
		}
		// This relies on fail not returning, since stateTokenBytes may still be null here.
		return StringUtils.newStringUtf8(Arrays.copyOfRange(stateTokenBytes, 16, stateTokenBytes.length));
	}

	/**
	 * Wraps the exception with a message built from its own text. failJwtError below does the same
	 * with the "JWT_ERROR" key.
	 */
	public static void failOpenIdError(final Exception exception, final ProcessState state) throws ProcessException {
		final String descr = ResourceBundleWrapper.LOGGING.getString("OPENID_ERROR", exception.getMessage());

		failAuthentication(new ProcessException(descr, exception), state);
	}

	public static void failJwtError(final Exception exception, final ProcessState state) throws ProcessException {
		final String descr = ResourceBundleWrapper.LOGGING.getString("JWT_ERROR", exception.getMessage());

		failAuthentication(new ProcessException(descr, exception), state);
	}

	public static void failOAuth(final ProcessState state) throws ProcessException {
		fail(ResourceBundleWrapper.LOGGING.getString("OAUTH_FAILED"), state);
	}

	/**
	 * The ProcessException built here is passed to failAuthentication. These fail methods are also
	 * declared to throw ProcessException.
	 */
	public static void fail(final String descr, final ProcessState state) throws ProcessException {
		failAuthentication(new ProcessException(descr), state);
	}

	/**
	 * The message arguments are the token type's display name alone. failWithTypeAndValue adds a
	 * value, and failWithTypeAndValues adds two.
	 */
	public static void failWithType(final String key, final JwtType type, final ProcessState state)
			throws ProcessException {
		failWithArgs(key, new Object[] { type.getDisplayName() }, state);
	}

	/**
	 * A null argument becomes "", so the message never shows "null".
	 */
	public static void failWithTypeAndValue(final String key, final JwtType type, final Object argument,
			final ProcessState state) throws ProcessException {
		final String name = type.getDisplayName();
		final String value;

		if (argument == null) {
			value = "";
		} else {
			value = argument.toString();
		}
		failWithArgs(key, new Object[] { name, value }, state);
	}

	public static void failWithTypeAndValues(final String key, final JwtType type, final Object argumentA,
			final Object argumentB, final ProcessState state) throws ProcessException {
		final String name = type.getDisplayName();
		final String a;
		final String b;

		if (argumentA == null) {
			a = "";
		} else {
			a = argumentA.toString();
		}
		if (argumentB == null) {
			b = "";
		} else {
			b = argumentB.toString();
		}
		failWithArgs(key, new Object[] { name, a, b }, state);
	}

	private static void failWithArgs(final String key, final Object[] args, final ProcessState state)
			throws ProcessException {
		fail(ResourceBundleWrapper.LOGGING.getString(key, args), state);
	}

	/**
	 * The Identity.fireAuthenticationIdp call comes first, and then Identity.failedAuthentication
	 * with the generic user-not-identified message.
	 */
	private static void failAuthentication(final Exception exception, final ProcessState state)
			throws ProcessException {
		Identity.fireAuthenticationIdp(state, exception);
		Identity.failedAuthentication(ResourceBundleWrapper.LOGGING.getString("FSP_USER_NOT_IDENTIFIED"), exception);
	}

	/**
	 * Copies every claim into normalized as its toString form, or as null. For BAD_ACCESS_TOKEN
	 * only, it fills scope from scp and client_id from cid when the standard claim is absent.
	 */
	public static void normalizeClaims(final JwtType type, final Map<String, Object> claims,
			final Map<String, String> normalized) {
		for (final String key : claims.keySet()) {
			normalized.put(key, toStringOrNull(claims.get(key)));
		}
		// For bad access tokens, fill "scope" from "scp" and "client_id" from "cid" when missing.
		if (type == JwtType.BAD_ACCESS_TOKEN) {
			final Object scp = claims.get("scp");
			final String scope = normalized.get("scope");
			final String cid = normalized.get("cid");
			final String clientId = normalized.get("client_id");

			if (scope == null) {
				if (scp instanceof String) {
					normalized.put("scope", scp.toString());
				} else if (scp instanceof List<?>) {
					// A list scp such as ["read","write"] becomes "read write". The other scp
					// types are left out.
					normalized.put("scope", StringUtils.join((List<?>) scp, " "));
				}
			}
			if (clientId == null && cid != null) {
				normalized.put("client_id", cid);
			}
		}
	}

	private static String toStringOrNull(final Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Holds one SIGNATURE_ALGORITHMS entry. getJwsName returns the first constructor argument, for
	 * example "RSA-SHA256" for RS256.
	 */
	private static final class AlgorithmInfo {

		private final String jwsName;
		private final String digestAlgorithm;
		private final int bitLength;

		AlgorithmInfo(final String jwsName, final String digestAlgorithm, final int bitLength) {
			this.jwsName = jwsName;
			this.digestAlgorithm = digestAlgorithm;
			this.bitLength = bitLength;
		}

		public String getJwsName() {
			return jwsName;
		}

		public String getDigestAlgorithm() {
			return digestAlgorithm;
		}

		public int getBitLength() {
			return bitLength;
		}
	}

	/**
	 * Holds one CURVE_INFOS entry. getCurveName returns the first constructor argument and
	 * getJwsAlgorithm returns the second.
	 */
	private static final class CurveInfo {

		private final String jwsAlgorithm;
		private final String curveName;

		/**
		 * The fields take the opposite names from the parameters. For CurveInfo("ES256", "P-256"),
		 * getCurveName still returns "ES256" and getJwsAlgorithm returns "P-256".
		 */
		CurveInfo(final String curveName, final String jwsAlgorithm) {
			this.jwsAlgorithm = curveName;
			this.curveName = jwsAlgorithm;
		}

		public String getCurveName() {
			return jwsAlgorithm;
		}

		public String getJwsAlgorithm() {
			return curveName;
		}
	}

	/**
	 * Stores a set under a given key without fetching it. loadJwkSet finds it only when the key
	 * equals resolveJwksUrl for the identity.
	 */
	static void cacheKeySet(final JsonWebKeys keySet, final String keySetUrl) {
		KEY_SET_CACHE.put(keySetUrl, keySet);
	}
}
