/*
 * Holds the settings of an XKMS processing task and hands each request to the shared XkmsEngine.
 * The settings are the CA group alias, whether results are signed and with which signature policy,
 * and whether requests must be signed and against which verification policy. The engine receives
 * the task itself, so it reads these settings through the getters. Every string setting is kept
 * non-null because each setter turns null into an empty string. A SecurityProcessingException from
 * the engine leaves execute wrapped in a ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.annotation.DependsOn;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.xkms.XkmsEngine;
import com.ralreza.util.StringUtils;

/**
 * Processing task that answers XKMS locate and validate requests from the certificates of a CA group, verifying signed requests and signing the results as configured.
 */
@TaskLink(url = Xkms.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/xkms.png")
public final class Xkms extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskXkms.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Starts empty and never becomes null, because setCAGroupAlias passes its argument through
	 * nullToEmpty.
	 */
	private String _cAGroupAlias = "";
	private boolean _sign = false;
	/**
	 * Same non-null rule as the alias; it goes with _sign, whose getter is the one the DependsOn
	 * annotation on getSignaturePolicy names.
	 */
	private String _signaturePolicy = "";
	private boolean _signatureRequired = false;
	/**
	 * Same non-null rule; it goes with _signatureRequired, which the DependsOn annotation on
	 * getVerificationPolicy names.
	 */
	private String _verificationPolicy = "";

	/**
	 * @return the alias of the CA group whose certificates answer the requests
	 */
	public String getCAGroupAlias() {
		return _cAGroupAlias;
	}

	public void setCAGroupAlias(final String cAGroupAlias) {
		_cAGroupAlias = StringUtils.nullToEmpty(cAGroupAlias);
	}

	/**
	 * @return true to sign the results
	 */
	public boolean isSign() {
		return _sign;
	}

	public void setSign(final boolean sign) {
		_sign = sign;
	}

	@DependsOn(type = SignaturePolicy.class, methodName = "isSign")
	public String getSignaturePolicy() {
		return _signaturePolicy;
	}

	public void setSignaturePolicy(final String signaturePolicy) {
		_signaturePolicy = StringUtils.nullToEmpty(signaturePolicy);
	}

	/**
	 * @return true to accept only signed requests
	 */
	public boolean isSignatureRequired() {
		return _signatureRequired;
	}

	public void setSignatureRequired(final boolean signatureRequired) {
		_signatureRequired = signatureRequired;
	}

	@DependsOn(type = VerificationPolicy.class, methodName = "isSignatureRequired")
	public String getVerificationPolicy() {
		return _verificationPolicy;
	}

	public void setVerificationPolicy(final String verificationPolicy) {
		_verificationPolicy = StringUtils.nullToEmpty(verificationPolicy);
	}

	/**
	 * Answers the XKMS request in the funnel with the result.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		try {
			// The engine gets this task object rather than separate values, so whatever the
			// setters last stored is what the request is processed with.
			XkmsEngine.getInstance().processRequest(this, funnel, state);
		} catch (final SecurityProcessingException e) {
			// Callers of execute only have to handle ProcessException; the security failure is
			// kept as its cause.
			throw new ProcessException(e);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_XKMS"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	@Override
	public Xkms clone() {
		// The fields are booleans and immutable strings, so the shallow copy from super.clone() is
		// already independent of the original.
		return (Xkms) super.clone();
	}
}
