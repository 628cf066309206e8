/*
 * Holds the settings of one WS-SecureConversation step and hands the message to
 * SecureConversationProcessor, choosing its inbound or outbound path by the sender flag. The
 * settings fall into four switch-and-policy pairs (sign, verify, encrypt, decrypt), two lifetimes,
 * and header layout and requirement flags. All setters store values as given, except the policy
 * setters, which turn null into an empty string. The task never streams, and security errors from
 * the processor reach callers as ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.secureconversation.SecureConversationProcessor;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.util.StringUtils;

import java.util.Map;

/**
 * Processing task for WS-SecureConversation: as sender it obtains a security context token from
 * the service and secures the messages with it; as service it issues tokens and checks the
 * messages secured with them. Signing, verification, encryption and decryption each use their
 * policy when switched on.
 */
@TaskLink(url = WSSecureConversation.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/wssc.png")
public final class WSSecureConversation extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskWssc.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * By default the gateway acts as the service, and all four operations are off with empty
	 * policy names; a policy name matters only while its flag is on, as the display map shows.
	 */
	private boolean _sender = false;
	private boolean _sign = false;
	private String _signPolicy = "";
	private boolean _verify = false;
	private String _verifyPolicy = "";
	private boolean _encrypt = false;
	private String _encryptPolicy = "";
	private boolean _decrypt = false;
	private String _decryptPolicy = "";
	/**
	 * Both lifetimes are in seconds: 300 is five minutes for timestamps and 3600 is one hour for
	 * issued tokens.
	 */
	private int _timeToLiveSecs = 300;
	private int _tokenLifetime = 3600;
	/**
	 * Layout defaults: follow the Basic Security Profile, reject XPath and XSLT transforms, use
	 * derived keys, sign headers and body, and include and require a timestamp.
	 */
	private boolean _bsp11Compliant = true;
	private boolean _allowXpathAndXslt = false;
	private boolean _timestampLast = false;
	private boolean _useDerivedKeys = true;
	private boolean _encryptBeforeSigning = false;
	/**
	 * Confirmation of request signatures and confirmation in the token issue exchange are separate
	 * flags, both off by default.
	 */
	private boolean _signatureConfirmation = false;
	private boolean _bootstrapSignatureConfirmation = false;
	private boolean _signHeaders = true;
	private boolean _signBody = true;
	private boolean _includeTimestamp = true;
	private boolean _requireTimestamp = true;
	/**
	 * A signed body is required by default, signed headers are not.
	 */
	private boolean _requireSignedHeaders = false;
	private boolean _requireSignedBody = true;
	/**
	 * A plain int code; its setter accepts any value.
	 */
	private int _encryptedKeyIdentifier = 1;

	/**
	 * @return true if the gateway is the client of the conversation (it requests the security context token); false if it is the service
	 */
	public boolean isSender() {
		return _sender;
	}

	public void setSender(final boolean sender) {
		// Flipping this flag switches execute between the two processor paths; all other settings
		// are kept.
		_sender = sender;
	}

	/**
	 * @return true to sign outgoing messages with the signature policy or the context key
	 */
	public boolean isSign() {
		return _sign;
	}

	public void setSign(final boolean sign) {
		_sign = sign;
	}

	@DependsOn(type = SignaturePolicy.class, methodName = "isSign")
	public String getSignPolicy() {
		return _signPolicy;
	}

	public void setSignPolicy(final String signPolicy) {
		// Null becomes an empty string, which is also the default, so policy names are never null.
		_signPolicy = StringUtils.nullToEmpty(signPolicy);
	}

	/**
	 * @return true to verify the signatures of incoming messages
	 */
	public boolean isVerify() {
		return _verify;
	}

	public void setVerify(final boolean verify) {
		_verify = verify;
	}

	@DependsOn(type = VerificationPolicy.class, methodName = "isVerify")
	public String getVerifyPolicy() {
		return _verifyPolicy;
	}

	public void setVerifyPolicy(final String verifyPolicy) {
		_verifyPolicy = StringUtils.nullToEmpty(verifyPolicy);
	}

	/**
	 * @return true to encrypt outgoing messages
	 */
	public boolean isEncrypt() {
		return _encrypt;
	}

	public void setEncrypt(final boolean encrypt) {
		_encrypt = encrypt;
	}

	@DependsOn(type = EncryptionPolicy.class, methodName = "isEncrypt")
	public String getEncryptPolicy() {
		return _encryptPolicy;
	}

	public void setEncryptPolicy(final String encryptPolicy) {
		_encryptPolicy = StringUtils.nullToEmpty(encryptPolicy);
	}

	/**
	 * @return true to decrypt incoming messages
	 */
	public boolean isDecrypt() {
		return _decrypt;
	}

	public void setDecrypt(final boolean decrypt) {
		_decrypt = decrypt;
	}

	@DependsOn(type = DecryptionPolicy.class, methodName = "isDecrypt")
	public String getDecryptPolicy() {
		return _decryptPolicy;
	}

	public void setDecryptPolicy(final String decryptPolicy) {
		_decryptPolicy = StringUtils.nullToEmpty(decryptPolicy);
	}

	/**
	 * @return the lifetime, in seconds, of the timestamps of outgoing messages
	 */
	public int getTimeToLiveSecs() {
		return _timeToLiveSecs;
	}

	public void setTimeToLiveSecs(final int timeToLiveSecs) {
		// No range check here: zero or negative lifetimes are stored as given, and the same holds
		// for the token lifetime.
		_timeToLiveSecs = timeToLiveSecs;
	}

	/**
	 * @return the lifetime, in seconds, of an issued token that states no expiry
	 */
	public int getTokenLifetime() {
		return _tokenLifetime;
	}

	public void setTokenLifetime(final int tokenLifetime) {
		_tokenLifetime = tokenLifetime;
	}

	/**
	 * @return true to follow the WS-I Basic Security Profile 1.1
	 */
	public boolean isBsp11Compliant() {
		return _bsp11Compliant;
	}

	public void setBsp11Compliant(final boolean bsp11Compliant) {
		_bsp11Compliant = bsp11Compliant;
	}

	/**
	 * @return true to accept XPath and XSLT transforms in incoming signatures
	 */
	public boolean isAllowXpathAndXslt() {
		return _allowXpathAndXslt;
	}

	public void setAllowXpathAndXslt(final boolean allowXpathAndXslt) {
		// Off by default; turning it on widens what incoming signatures may contain.
		_allowXpathAndXslt = allowXpathAndXslt;
	}

	/**
	 * @return true to put the timestamp last in the security header
	 */
	public boolean isTimestampLast() {
		return _timestampLast;
	}

	public void setTimestampLast(final boolean timestampLast) {
		_timestampLast = timestampLast;
	}

	/**
	 * @return true to sign and encrypt with keys derived from the context key
	 */
	public boolean isUseDerivedKeys() {
		return _useDerivedKeys;
	}

	public void setUseDerivedKeys(final boolean useDerivedKeys) {
		_useDerivedKeys = useDerivedKeys;
	}

	public boolean isEncryptBeforeSigning() {
		return _encryptBeforeSigning;
	}

	public void setEncryptBeforeSigning(final boolean encryptBeforeSigning) {
		_encryptBeforeSigning = encryptBeforeSigning;
	}

	/**
	 * @return true to confirm the signatures of requests in responses
	 */
	public boolean isSignatureConfirmation() {
		return _signatureConfirmation;
	}

	public void setSignatureConfirmation(final boolean signatureConfirmation) {
		_signatureConfirmation = signatureConfirmation;
	}

	/**
	 * @return true to confirm signatures in the token issue exchange
	 */
	public boolean isBootstrapSignatureConfirmation() {
		return _bootstrapSignatureConfirmation;
	}

	public void setBootstrapSignatureConfirmation(final boolean bootstrapSignatureConfirmation) {
		_bootstrapSignatureConfirmation = bootstrapSignatureConfirmation;
	}

	public boolean isSignHeaders() {
		return _signHeaders;
	}

	public void setSignHeaders(final boolean signHeaders) {
		_signHeaders = signHeaders;
	}

	public boolean isSignBody() {
		return _signBody;
	}

	public void setSignBody(final boolean signBody) {
		_signBody = signBody;
	}

	public boolean isIncludeTimestamp() {
		return _includeTimestamp;
	}

	public void setIncludeTimestamp(final boolean includeTimestamp) {
		_includeTimestamp = includeTimestamp;
	}

	public boolean isRequireTimestamp() {
		return _requireTimestamp;
	}

	public void setRequireTimestamp(final boolean requireTimestamp) {
		_requireTimestamp = requireTimestamp;
	}

	public boolean isRequireSignedHeaders() {
		return _requireSignedHeaders;
	}

	public void setRequireSignedHeaders(final boolean requireSignedHeaders) {
		_requireSignedHeaders = requireSignedHeaders;
	}

	public boolean isRequireSignedBody() {
		return _requireSignedBody;
	}

	public void setRequireSignedBody(final boolean requireSignedBody) {
		_requireSignedBody = requireSignedBody;
	}

	/**
	 * @return how an encrypted key identifies the certificate of its recipient
	 */
	public int getEncryptedKeyIdentifier() {
		return _encryptedKeyIdentifier;
	}

	public void setEncryptedKeyIdentifier(final int encryptedKeyIdentifier) {
		_encryptedKeyIdentifier = encryptedKeyIdentifier;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		// Adds entries to the base map, keyed by the localized label text rather than by a
		// constant.
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_WSSC_SENDER"), LogUtils.yesNo(isSender())); //$NON-NLS-1$
		// An enabled operation shows its policy name and a disabled one the localized "no"; an
		// enabled operation with no policy set shows an empty value.
		map.put(LOGGING.getString("TASK_WSSC_SIGN"), isSign() ? getSignPolicy() : LogUtils.yesNo(false)); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_WSSC_VERIFY"), isVerify() ? getVerifyPolicy() : LogUtils.yesNo(false)); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_WSSC_ENCRYPT"), isEncrypt() ? getEncryptPolicy() : LogUtils.yesNo(false)); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_WSSC_DECRYPT"), isDecrypt() ? getDecryptPolicy() : LogUtils.yesNo(false)); //$NON-NLS-1$
		// Of the lifetimes and layout flags, only the timestamp lifetime is shown.
		map.put(LOGGING.getString("TASK_WSSC_TTL"), Integer.toString(getTimeToLiveSecs())); //$NON-NLS-1$
		return map;
	}

	/**
	 * As sender the request is secured with the token it obtains from the remote (processInbound);
	 * as service the token request is answered and the secured messages are checked (processOutbound).
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		try {
			// The choice rests on the sender flag alone; the processor is looked up through
			// getInstance on each run.
			if (isSender()) {
				SecureConversationProcessor.getInstance().processInbound(this, funnel, state);
			} else {
				SecureConversationProcessor.getInstance().processOutbound(this, funnel, state);
			}
		} catch (final SecurityProcessingException e) {
			// Security failures are wrapped with their cause, so the process layer sees one
			// exception type; runtime exceptions from the processor pass through unwrapped.
			throw new ProcessException(e);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_WSSC"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		// Returns false whatever the settings, unlike tasks whose streaming follows a flag.
		return false;
	}

	@Override
	public WSSecureConversation clone() {
		// Every field is a primitive or a String, so the shallow copy from super.clone is a full,
		// independent copy.
		return (WSSecureConversation) super.clone();
	}
}
