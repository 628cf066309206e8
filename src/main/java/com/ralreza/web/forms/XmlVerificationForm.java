/*
 * Form bean for an XML signature verification policy: the name, asymmetric and digest algorithm
 * choices, a symmetric algorithm and key, where the signer certificate comes from (a source
 * choice, a pre-stored certificate or a certificate attribute name), a signer group, five flags
 * and five option lists for the page. Each selection is a single String kept next to its option
 * list, and nothing here checks one against the other. reset clears all five flags and nothing
 * else.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class XmlVerificationForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Despite their plural names, _asymmetricAlgorithms and _digestAlgorithms each hold one
	 * String, exactly what the request binds under those names.
	 */
	private String _asymmetricAlgorithms;
	private String _certificateAttributeName;
	/**
	 * _certificateSource, _preStoredCertificate and _certificateAttributeName are stored side by
	 * side; this class does not require that only the one matching the source is set.
	 */
	private String _certificateSource;
	private String _digestAlgorithms;
	private String _name;
	private String _preStoredCertificate;
	private String _signerGroup;
	private String _symmetricAlgorithm;
	/**
	 * Kept as the submitted String with no length check; _allowShortKey is only stored here and is
	 * applied by whoever reads the form.
	 */
	private String _symmetricKey;
	private boolean _allowShortKey;
	private boolean _digitalSignature;
	private boolean _newPolicy;
	private boolean _nonRepudiation;
	/**
	 * A plain boolean despite its name, so it holds only two choices; because reset clears it, a
	 * request that omits the field leaves it false.
	 */
	private boolean _signatureAlgorithmType;
	private List<String> _asymmetricAlgorithmDropdown;
	private List<String> _certificateDropdown;
	private List<String> _digestAlgorithmDropdown;
	private List<String> _signerGroupDropdown;
	/**
	 * The five option lists are not touched by reset, so they survive between requests on the same
	 * form instance until set again.
	 */
	private List<String> _symmetricAlgorithmDropdown;

	public String getAsymmetricAlgorithms() {
		return _asymmetricAlgorithms;
	}

	public void setAsymmetricAlgorithms(String asymmetricAlgorithms) {
		_asymmetricAlgorithms = asymmetricAlgorithms;
	}

	public String getCertificateAttributeName() {
		return _certificateAttributeName;
	}

	public void setCertificateAttributeName(String certificateAttributeName) {
		_certificateAttributeName = certificateAttributeName;
	}

	public String getCertificateSource() {
		return _certificateSource;
	}

	public void setCertificateSource(String certificateSource) {
		_certificateSource = certificateSource;
	}

	public String getDigestAlgorithms() {
		return _digestAlgorithms;
	}

	public void setDigestAlgorithms(String digestAlgorithms) {
		_digestAlgorithms = digestAlgorithms;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getPreStoredCertificate() {
		return _preStoredCertificate;
	}

	public void setPreStoredCertificate(String preStoredCertificate) {
		_preStoredCertificate = preStoredCertificate;
	}

	public String getSignerGroup() {
		return _signerGroup;
	}

	public void setSignerGroup(String signerGroup) {
		_signerGroup = signerGroup;
	}

	public String getSymmetricAlgorithm() {
		return _symmetricAlgorithm;
	}

	public void setSymmetricAlgorithm(String symmetricAlgorithm) {
		_symmetricAlgorithm = symmetricAlgorithm;
	}

	public String getSymmetricKey() {
		return _symmetricKey;
	}

	public void setSymmetricKey(String symmetricKey) {
		_symmetricKey = symmetricKey;
	}

	public boolean isAllowShortKey() {
		return _allowShortKey;
	}

	public void setAllowShortKey(boolean allowShortKey) {
		_allowShortKey = allowShortKey;
	}

	public boolean isDigitalSignature() {
		return _digitalSignature;
	}

	public void setDigitalSignature(boolean digitalSignature) {
		_digitalSignature = digitalSignature;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	public boolean isNonRepudiation() {
		return _nonRepudiation;
	}

	public void setNonRepudiation(boolean nonRepudiation) {
		_nonRepudiation = nonRepudiation;
	}

	public boolean isSignatureAlgorithmType() {
		return _signatureAlgorithmType;
	}

	public void setSignatureAlgorithmType(boolean signatureAlgorithmType) {
		_signatureAlgorithmType = signatureAlgorithmType;
	}

	public List<String> getAsymmetricAlgorithmDropdown() {
		return _asymmetricAlgorithmDropdown;
	}

	public void setAsymmetricAlgorithmDropdown(List<String> asymmetricAlgorithmDropdown) {
		_asymmetricAlgorithmDropdown = asymmetricAlgorithmDropdown;
	}

	public List<String> getCertificateDropdown() {
		return _certificateDropdown;
	}

	public void setCertificateDropdown(List<String> certificateDropdown) {
		_certificateDropdown = certificateDropdown;
	}

	public List<String> getDigestAlgorithmDropdown() {
		return _digestAlgorithmDropdown;
	}

	public void setDigestAlgorithmDropdown(List<String> digestAlgorithmDropdown) {
		_digestAlgorithmDropdown = digestAlgorithmDropdown;
	}

	public List<String> getSignerGroupDropdown() {
		return _signerGroupDropdown;
	}

	public void setSignerGroupDropdown(List<String> signerGroupDropdown) {
		_signerGroupDropdown = signerGroupDropdown;
	}

	public List<String> getSymmetricAlgorithmDropdown() {
		return _symmetricAlgorithmDropdown;
	}

	public void setSymmetricAlgorithmDropdown(List<String> symmetricAlgorithmDropdown) {
		_symmetricAlgorithmDropdown = symmetricAlgorithmDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The base reset is not called, so only these five flags change.
		_allowShortKey = false;
		_digitalSignature = false;
		_newPolicy = false;
		_nonRepudiation = false;
		_signatureAlgorithmType = false;
	}
}
