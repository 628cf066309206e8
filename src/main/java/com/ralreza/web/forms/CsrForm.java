/*
 * Struts form bean for creating a certificate signing request or a certificate. It holds the
 * subject DN parts, the key and signature algorithms, the validity, key usage and basic constraint
 * flags, and a CSR either pasted as text or uploaded as a file. Fixed string getters expose the
 * enrollment and generation method values, so the pages compare the bound enrollmentMethod and
 * certificateGenerationMethod against the same literals. Dropdowns, the algorithm-to-digest map
 * and _csrInfoList are set for display. reset clears seven checkbox flags before binding, while
 * _usedByWebAdminListener and all string fields keep their values.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class CsrForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _caKeyPair;
	private List<UiFSTrustedKeyPair> _caKeyPairDropdown;
	private String _certificateGenerationMethod;
	private String _certificateName;
	/**
	 * Kept as text, so a non-numeric entry binds without error and has to be parsed and checked
	 * wherever it is used.
	 */
	private String _certificateValidityDays;
	private String _csr;
	private FormFile _csrFile;
	/**
	 * One string holds all the names; the form does not split it.
	 */
	private String _domainNames;
	private String _emailAddress;
	private String _enrollmentMethod;
	private String _labels;
	private String _name;
	private String _signatureHashAlgorithm;
	/**
	 * Plain strings, unlike the CA key pair choices, which are UiFSTrustedKeyPair objects.
	 */
	private List<String> _signatureHashAlgorithmDropdown;
	private String _subjectDn;
	private String _subjectDnCommonName;
	private String _subjectDnCountry;
	private String _subjectDnLocality;
	/**
	 * Organizations and organizational units are each a single string, not lists.
	 */
	private String _subjectDnOrganizationalUnits;
	private String _subjectDnOrganizations;
	private String _subjectDnStateOrProvince;
	private String _uploadType;
	private boolean _basicConstraintsCa;
	private boolean _containsCsr;
	private boolean _keyUsageClientAuth;
	private boolean _keyUsageDataEncryption;
	private boolean _keyUsageDataSigning;
	private boolean _keyUsageServerAuth;
	private boolean _subjectDnIncludeEmailAddress;
	/**
	 * Uses Map.Entry pairs inside a List rather than a Map, so the display order and any repeated
	 * keys are kept as given.
	 */
	private List<Entry<String,String>> _csrInfoList;
	private String _keyAlgorithm;
	/**
	 * Maps each key algorithm name to a list of digest algorithm names. A page can use it to
	 * narrow the digest choices to those listed for the selected _keyAlgorithm.
	 */
	private Map<String,List<String>> _keyAlgorithmToSupportedMessageDigestAlgorithmsMap;
	private List<Country> _subjectDnCountryDropdown;

	public String getCaKeyPair() {
		return _caKeyPair;
	}

	public void setCaKeyPair(String caKeyPair) {
		_caKeyPair = caKeyPair;
	}

	public List<UiFSTrustedKeyPair> getCaKeyPairDropdown() {
		return _caKeyPairDropdown;
	}

	public void setCaKeyPairDropdown(List<UiFSTrustedKeyPair> caKeyPairDropdown) {
		_caKeyPairDropdown = caKeyPairDropdown;
	}

	public String getCertificateGenerationMethod() {
		return _certificateGenerationMethod;
	}

	public void setCertificateGenerationMethod(String certificateGenerationMethod) {
		_certificateGenerationMethod = certificateGenerationMethod;
	}

	public String getCertificateName() {
		return _certificateName;
	}

	public void setCertificateName(String certificateName) {
		_certificateName = certificateName;
	}

	public String getCertificateValidityDays() {
		return _certificateValidityDays;
	}

	public void setCertificateValidityDays(String certificateValidityDays) {
		_certificateValidityDays = certificateValidityDays;
	}

	public String getCsr() {
		return _csr;
	}

	public void setCsr(String csr) {
		_csr = csr;
	}

	public FormFile getCsrFile() {
		return _csrFile;
	}

	public void setCsrFile(FormFile csrFile) {
		_csrFile = csrFile;
	}

	public String getDomainNames() {
		return _domainNames;
	}

	public void setDomainNames(String domainNames) {
		_domainNames = domainNames;
	}

	public String getEmailAddress() {
		return _emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}

	public String getEnrollmentMethod() {
		return _enrollmentMethod;
	}

	public void setEnrollmentMethod(String enrollmentMethod) {
		_enrollmentMethod = enrollmentMethod;
	}

	public String getLabels() {
		return _labels;
	}

	public void setLabels(String labels) {
		_labels = labels;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getSignatureHashAlgorithm() {
		return _signatureHashAlgorithm;
	}

	public void setSignatureHashAlgorithm(String signatureHashAlgorithm) {
		_signatureHashAlgorithm = signatureHashAlgorithm;
	}

	public List<String> getSignatureHashAlgorithmDropdown() {
		return _signatureHashAlgorithmDropdown;
	}

	public void setSignatureHashAlgorithmDropdown(List<String> signatureHashAlgorithmDropdown) {
		_signatureHashAlgorithmDropdown = signatureHashAlgorithmDropdown;
	}

	public String getSubjectDn() {
		return _subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		_subjectDn = subjectDn;
	}

	public String getSubjectDnCommonName() {
		return _subjectDnCommonName;
	}

	public void setSubjectDnCommonName(String subjectDnCommonName) {
		_subjectDnCommonName = subjectDnCommonName;
	}

	public String getSubjectDnCountry() {
		return _subjectDnCountry;
	}

	public void setSubjectDnCountry(String subjectDnCountry) {
		_subjectDnCountry = subjectDnCountry;
	}

	public String getSubjectDnLocality() {
		return _subjectDnLocality;
	}

	public void setSubjectDnLocality(String subjectDnLocality) {
		_subjectDnLocality = subjectDnLocality;
	}

	public String getSubjectDnOrganizationalUnits() {
		return _subjectDnOrganizationalUnits;
	}

	public void setSubjectDnOrganizationalUnits(String subjectDnOrganizationalUnits) {
		_subjectDnOrganizationalUnits = subjectDnOrganizationalUnits;
	}

	public String getSubjectDnOrganizations() {
		return _subjectDnOrganizations;
	}

	public void setSubjectDnOrganizations(String subjectDnOrganizations) {
		_subjectDnOrganizations = subjectDnOrganizations;
	}

	public String getSubjectDnStateOrProvince() {
		return _subjectDnStateOrProvince;
	}

	public void setSubjectDnStateOrProvince(String subjectDnStateOrProvince) {
		_subjectDnStateOrProvince = subjectDnStateOrProvince;
	}

	public String getUploadType() {
		return _uploadType;
	}

	public void setUploadType(String uploadType) {
		_uploadType = uploadType;
	}

	public boolean isBasicConstraintsCa() {
		return _basicConstraintsCa;
	}

	public void setBasicConstraintsCa(boolean basicConstraintsCa) {
		_basicConstraintsCa = basicConstraintsCa;
	}

	public boolean isContainsCsr() {
		return _containsCsr;
	}

	public void setContainsCsr(boolean containsCsr) {
		_containsCsr = containsCsr;
	}

	public boolean isKeyUsageClientAuth() {
		return _keyUsageClientAuth;
	}

	public void setKeyUsageClientAuth(boolean keyUsageClientAuth) {
		_keyUsageClientAuth = keyUsageClientAuth;
	}

	public boolean isKeyUsageDataEncryption() {
		return _keyUsageDataEncryption;
	}

	public void setKeyUsageDataEncryption(boolean keyUsageDataEncryption) {
		_keyUsageDataEncryption = keyUsageDataEncryption;
	}

	public boolean isKeyUsageDataSigning() {
		return _keyUsageDataSigning;
	}

	public void setKeyUsageDataSigning(boolean keyUsageDataSigning) {
		_keyUsageDataSigning = keyUsageDataSigning;
	}

	public boolean isKeyUsageServerAuth() {
		return _keyUsageServerAuth;
	}

	public void setKeyUsageServerAuth(boolean keyUsageServerAuth) {
		_keyUsageServerAuth = keyUsageServerAuth;
	}

	public boolean isSubjectDnIncludeEmailAddress() {
		return _subjectDnIncludeEmailAddress;
	}

	public void setSubjectDnIncludeEmailAddress(boolean subjectDnIncludeEmailAddress) {
		_subjectDnIncludeEmailAddress = subjectDnIncludeEmailAddress;
	}

	public List<Entry<String,String>> getCsrInfoList() {
		return _csrInfoList;
	}

	public void setCsrInfoList(List<Entry<String,String>> csrInfoList) {
		_csrInfoList = csrInfoList;
	}

	public String getKeyAlgorithm() {
		return _keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		_keyAlgorithm = keyAlgorithm;
	}

	public Map<String,List<String>> getKeyAlgorithmToSupportedMessageDigestAlgorithmsMap() {
		return _keyAlgorithmToSupportedMessageDigestAlgorithmsMap;
	}

	public void setKeyAlgorithmToSupportedMessageDigestAlgorithmsMap(Map<String,List<String>> keyAlgorithmToSupportedMessageDigestAlgorithmsMap) {
		_keyAlgorithmToSupportedMessageDigestAlgorithmsMap = keyAlgorithmToSupportedMessageDigestAlgorithmsMap;
	}

	public List<Country> getSubjectDnCountryDropdown() {
		return _subjectDnCountryDropdown;
	}

	public void setSubjectDnCountryDropdown(List<Country> subjectDnCountryDropdown) {
		_subjectDnCountryDropdown = subjectDnCountryDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	/** The values of enrollmentMethod and certificateGenerationMethod that CsrAction tests for. */
	public String getEmGenCsr() {
		// Each of these getters returns a literal rather than reading state, so the value is the
		// same for every instance; changing a literal changes what every comparison against it
		// matches.
		return "generate-csr";
	}

	public String getEmGenCert() {
		return "generate-cert";
	}

	public String getCgmSelfSign() {
		return "self-sign";
	}

	public String getCgmCaSign() {
		return "ca-sign";
	}

	/**
	 * Declared among the methods and not cleared by reset, so once set to true on a reused form it
	 * stays true until set to false.
	 */
	private boolean _usedByWebAdminListener;

	public boolean isUsedByWebAdminListener() {
		return _usedByWebAdminListener;
	}

	public void setUsedByWebAdminListener(boolean usedByWebAdminListener) {
		_usedByWebAdminListener = usedByWebAdminListener;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// _containsCsr is cleared along with the key usage flags, so it reads false unless the
		// request submits it.
		_basicConstraintsCa = false;
		_containsCsr = false;
		_keyUsageClientAuth = false;
		_keyUsageDataEncryption = false;
		_keyUsageDataSigning = false;
		_keyUsageServerAuth = false;
		_subjectDnIncludeEmailAddress = false;
	}

	/**
	 * Has no setters, so it is fixed after construction. The page reads it through getIsoCode and
	 * getDisplayString, whose property names differ from the fields _code and _name.
	 */
	public static class Country {
		private String _code;
		private String _name;

		public Country(String code, String name) {
			_code = code;
			_name = name;
		}


		public String getIsoCode() {
			return _code;
		}

		public String getDisplayString() {
			return _name;
		}
	}
}
