/*
 * Holds the settings of a WS-Security header step and hands the message to WssProcessor, which
 * builds and applies the token. String settings are normalized on the way in: most turn null into
 * an empty string, the version falls back to "2002", and the actor reads back as null when empty.
 * The SAML settings object belongs to this task, is never null and is copied on clone; every other
 * field is a primitive or a String.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.ParametersException;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.replay.WssProcessor;
import com.ralreza.util.StringUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Processing task that adds a WS-Security header to a SOAP message, carrying a token of its type:
 * a username token ("username"), an X.509 certificate ("x509"), a SAML assertion ("saml"), a
 * security context token ("secure-context") or only a timestamp ("none").
 */
@TaskLink(url = WSSecurity.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/wss.png")
public final class WSSecurity extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskWss.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$
	/** The default lifetime of the header's timestamp: five minutes. */
	public static final long DEFAULT_TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

	private boolean _expires = true;
	/**
	 * Milliseconds, unlike the second-based lifetimes of the secure conversation task; 300,000 by
	 * default.
	 */
	private long _ttl = DEFAULT_TTL_MILLIS;
	/**
	 * By default a username token with a digest password, nonce and creation time, marked
	 * mustUnderstand, for version "2002".
	 */
	private String _tokenType = "username"; //$NON-NLS-1$
	private String _tokenConfiguration = ""; //$NON-NLS-1$
	private String _passwordType = "digest"; //$NON-NLS-1$
	private boolean _useNonce = true;
	private boolean _useCreated = true;
	private String _user = ""; //$NON-NLS-1$
	private String _certAlias = ""; //$NON-NLS-1$
	private Saml _saml = new Saml();
	private boolean _mustUnderstand = true;
	private String _soapAction = ""; //$NON-NLS-1$
	private String _wssVersion = "2002"; //$NON-NLS-1$
	private String _actor = ""; //$NON-NLS-1$
	private String _identifier = ""; //$NON-NLS-1$

	public WSSecurity() {
	}

	public WSSecurity(final boolean expires, final long ttl, final String tokenType, final String tokenConfiguration,
			final String passwordType, final boolean useNonce, final boolean useCreated, final String user,
			final String certAlias, final Saml saml, final boolean mustUnderstand, final String soapAction,
			final String wssVersion) {
		// Booleans and the TTL are stored directly, while Strings and SAML go through the setters,
		// so null and empty inputs get the same handling as later calls; actor and identifier are
		// not parameters and keep their empty defaults.
		_expires = expires;
		_ttl = ttl;
		setTokenType(tokenType);
		setTokenConfiguration(tokenConfiguration);
		setPasswordType(passwordType);
		_useNonce = useNonce;
		_useCreated = useCreated;
		setUser(user);
		setCertAlias(certAlias);
		setSaml(saml);
		_mustUnderstand = mustUnderstand;
		setSoapAction(soapAction);
		setWssVersion(wssVersion);
	}

	/**
	 * @return true if the header carries a timestamp that expires after the time to live
	 */
	public boolean isExpires() {
		return _expires;
	}

	public void setExpires(final boolean expires) {
		_expires = expires;
	}

	/**
	 * @return the time to live of the timestamp, in milliseconds
	 */
	public long getTtl() {
		return _ttl;
	}

	public void setTtl(final long ttl) {
		// No range check; zero or negative values are stored as given.
		_ttl = ttl;
	}

	public String getTokenType() {
		return _tokenType;
	}

	public void setTokenType(final String tokenType) {
		// Stored as given; an unknown type name is not rejected here.
		_tokenType = StringUtils.nullToEmpty(tokenType);
	}

	/**
	 * @return where the token's credentials come from (the identified user, or fixed settings)
	 */
	public String getTokenConfiguration() {
		return _tokenConfiguration;
	}

	public void setTokenConfiguration(final String tokenConfiguration) {
		_tokenConfiguration = StringUtils.nullToEmpty(tokenConfiguration);
	}

	/**
	 * @return how a username token carries the password: "none", "text" or "digest"
	 */
	public String getPasswordType() {
		return _passwordType;
	}

	public void setPasswordType(final String passwordType) {
		// Free text as well; nothing here checks it against the documented values.
		_passwordType = StringUtils.nullToEmpty(passwordType);
	}

	public boolean isUseNonce() {
		return _useNonce;
	}

	public void setUseNonce(final boolean useNonce) {
		_useNonce = useNonce;
	}

	public boolean isUseCreated() {
		return _useCreated;
	}

	public void setUseCreated(final boolean useCreated) {
		_useCreated = useCreated;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(final String user) {
		_user = StringUtils.nullToEmpty(user);
	}

	/**
	 * @return the alias of the certificate an X.509 token carries
	 */
	public String getCertAlias() {
		return _certAlias;
	}

	public void setCertAlias(final String certAlias) {
		_certAlias = StringUtils.nullToEmpty(certAlias);
	}

	/**
	 * @return the settings of the assertion a SAML token carries
	 */
	public Saml getSaml() {
		return _saml;
	}

	public void setSaml(final Saml saml) {
		// Null becomes a fresh default Saml, which keeps _saml non-null for clone and for callers
		// of getSaml.
		_saml = saml == null ? new Saml() : saml;
	}

	public boolean isMustUnderstand() {
		return _mustUnderstand;
	}

	public void setMustUnderstand(final boolean mustUnderstand) {
		_mustUnderstand = mustUnderstand;
	}

	public String getSoapAction() {
		return _soapAction;
	}

	public void setSoapAction(final String soapAction) {
		_soapAction = StringUtils.nullToEmpty(soapAction);
	}

	/**
	 * @return "2002", "2004" or "1.1"
	 */
	public String getWssVersion() {
		return _wssVersion;
	}

	public void setWssVersion(final String wssVersion) {
		// Both null and an empty string fall back to "2002"; any other value is kept unchecked, so
		// "2003" would be stored as is.
		_wssVersion = StringUtils.isEmpty(wssVersion) ? "2002" : wssVersion; //$NON-NLS-1$
	}

	/**
	 * @return the actor (role) the header is meant for; null for the ultimate receiver
	 */
	public String getActor() {
		// setActor(null) and setActor("") both make this return null.
		return _actor.isEmpty() ? null : _actor;
	}

	public void setActor(final String actor) {
		_actor = StringUtils.nullToEmpty(actor);
	}

	/**
	 * @return the identifier of the security context a "secure-context" token refers to
	 */
	public String getIdentifier() {
		return _identifier;
	}

	public void setIdentifier(final String identifier) {
		_identifier = StringUtils.nullToEmpty(identifier);
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		// Only five settings are shown; user, certificate alias and SAML settings are left out.
		map.put(LOGGING.getString("TASK_WSS_TOKEN_TYPE"), getTokenType()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_WSS_VERSION"), getWssVersion()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_WSS_EXPIRES"), LogUtils.yesNo(isExpires())); //$NON-NLS-1$
		// Shows the raw milliseconds, for example "300000" for the default.
		map.put(LOGGING.getString("TASK_WSS_TTL"), Long.toString(getTtl())); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_WSS_MUST_UNDERSTAND"), LogUtils.yesNo(isMustUnderstand())); //$NON-NLS-1$
		return map;
	}

	/**
	 * Adds the header to the SOAP envelope in the funnel.
	 *
	 * @throws ProcessException if the settings are wrong or the header cannot be added
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		try {
			// Passes the task itself, so the processor sees its current settings; the funnel holds
			// the envelope that is changed.
			WssProcessor.getInstance().applyToken(this, state, funnel);
		} catch (final SecurityProcessingException | ParametersException e) {
			// Settings errors and processing errors are both wrapped with their cause into the one
			// exception type the process layer handles.
			throw new ProcessException(e);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_WSS"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		// Returns false whatever the settings.
		return false;
	}

	/**
	 * The copy gets its own SAML settings.
	 */
	@Override
	public WSSecurity clone() {
		final WSSecurity clone = (WSSecurity) super.clone();
		// super.clone copies fields shallowly; without this, the copy and the original would share
		// one Saml object, and edits to either would show in both.
		clone._saml = _saml.clone();
		return clone;
	}
}
