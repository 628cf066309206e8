/*
 * Encrypts parts of the document in a task list for the recipient of a named encryption policy.
 * Each run looks the policy up by name and fails with a ProcessException if it is missing. It then
 * builds a security context from the funnel, the state, the policy, the XPath and namespace arrays
 * and the element, attachment, encryption type and key type settings. That context goes to
 * SoapEncryptor. The same settings, with the XPaths, make up the display map.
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
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SoapEncryptor;
import com.ralreza.server.security.XmlSecurityPolicy;
import com.ralreza.util.StringUtils;

import java.util.Map;

/**
 * Security task that encrypts the elements (or their content) selected by its XPaths, and
 * optionally the attachments, for the recipient of an encryption policy.
 */
@TaskLink(url = Encryption.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/encryption.png")
public final class Encryption extends AbstractSecurityTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskEncrypt.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Whether whole elements or only their content are encrypted; the no-argument constructor
	 * starts it as true.
	 */
	private boolean _encryptElement;
	/**
	 * Stored without a range check; the value reaches createSecurityContext and the display map
	 * unchanged.
	 */
	private int _encryptionType;
	private boolean _encryptAttachments;
	/**
	 * This initializer and the one below are always overwritten, because both constructors run the
	 * full constructor, which sets every field; the defaults that count are the arguments of the
	 * no-argument constructor.
	 */
	private int _keyType = 1;
	private boolean _mustUnderstand = true;
	private String _soapAction = "";

	public Encryption() {
		// Defaults: element mode on, encryption type 0, attachments off, key type 1,
		// mustUnderstand on, empty SOAP action.
		this("", "", new XPath[0], true, 0, false, 1, true, "");
	}

	public Encryption(final String name, final String policy, final XPath[] paths, final boolean encryptElement,
			final int encryptionType, final boolean encryptAttachments, final int keyType,
			final boolean mustUnderstand, final String soapAction) {
		super(name, policy, paths);
		_encryptElement = encryptElement;
		_encryptionType = encryptionType;
		_encryptAttachments = encryptAttachments;
		_keyType = keyType;
		_mustUnderstand = mustUnderstand;
		// A null SOAP action becomes an empty string, here and in its setter, so the field is
		// never null.
		_soapAction = StringUtils.nullToEmpty(soapAction);
	}

	/**
	 * @return true to encrypt whole elements, false to encrypt their content
	 */
	public boolean isEncryptElement() {
		return _encryptElement;
	}

	public void setEncryptElement(final boolean encryptElement) {
		_encryptElement = encryptElement;
	}

	/**
	 * @return 0 for XML encryption, 1 and above for the WS-Security forms
	 */
	public int getEncryptionType() {
		return _encryptionType;
	}

	public void setEncryptionType(final int encryptionType) {
		_encryptionType = encryptionType;
	}

	public boolean isEncryptAttachments() {
		return _encryptAttachments;
	}

	public void setEncryptAttachments(final boolean encryptAttachments) {
		_encryptAttachments = encryptAttachments;
	}

	/**
	 * @return how the key of the recipient is identified in the message
	 */
	public int getKeyType() {
		return _keyType;
	}

	public void setKeyType(final int keyType) {
		_keyType = keyType;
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

	@Override
	public Class<EncryptionPolicy> getPolicyType() {
		return EncryptionPolicy.class;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		// Values are put in this order on top of the base task's map. The two flags show as yes or
		// no through LogUtils, and the two numbers as their decimal digits, so key type 1 shows as
		// "1".
		final Map<String, String> params = super.getDisplayParameterMap();
		params.put(LOGGING.getString("TASK_ENCRYPTION_POLICY"), getPolicy()); //$NON-NLS-1$
		params.put(LOGGING.getString("TASK_ENCRYPTION_ELEMENT_MODE"), LogUtils.yesNo(isEncryptElement())); //$NON-NLS-1$
		params.put(LOGGING.getString("TASK_ENCRYPTION_TYPE"), Integer.toString(getEncryptionType())); //$NON-NLS-1$
		params.put(LOGGING.getString("TASK_ENCRYPTION_ATTACHMENTS"), LogUtils.yesNo(isEncryptAttachments())); //$NON-NLS-1$
		params.put(LOGGING.getString("TASK_ENCRYPTION_KEY_TYPE"), Integer.toString(getKeyType())); //$NON-NLS-1$
		XPath.addDisplayParameters(params, getXPaths(), LOGGING.getString("TASK_ENCRYPTION_ELEMENT")); //$NON-NLS-1$
		return params;
	}

	/**
	 * Encrypts the selected parts of the document in the funnel with the policy's keys.
	 *
	 * @throws ProcessException if the encryption policy does not exist
	 * @throws SecurityException if the document cannot be encrypted
	 */
	@Override
	public void secureExecute(final DataFunnel funnel, final ProcessState state) throws ProcessException, SecurityException {
		// The policy is resolved by name on each run, so it reflects the policy as it stands when
		// the request is processed.
		final EncryptionPolicy policy = SecurityPolicyManager.getInstance().getEncryptionPolicy(getPolicy());
		if (policy == null) {
			throw new ProcessException(LOGGING.getString("TL_POLICY_NOT_FOUND", getPolicy())); //$NON-NLS-1$
		}
		// The context takes the XPath expressions and namespaces as plain arrays rather than as
		// XPath objects, along with the four settings in the order createSecurityContext expects
		// them.
		final XmlSecurityPolicy context = WsTrustSupport.createSecurityContext(funnel, state, policy, getXPathsArray(),
				getNamespacesArray(), isEncryptElement(), isEncryptAttachments(), getEncryptionType(), getKeyType());
		SoapEncryptor.getInstance().encrypt(context);
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_ENCRYPTION"); //$NON-NLS-1$
	}

	@Override
	public Encryption clone() {
		return (Encryption) super.clone();
	}
}
