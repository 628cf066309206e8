package com.ralreza.web.forms;

import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Action Form for the properties and display of each Task.
 *
 */
public final class TaskSignForm extends XmlChooserForm {
	
	private static final long serialVersionUID = 1L;
	
	/** The signature type. */
	private int _signatureType;
	
	/** The canonicalization transform to use. */
	private String _transform;
	
	/** Are multiple signatures allowed in processing? */
	private boolean _filterSignatures;
	
	/** Is the key info included in the ds:Signature? */
	private boolean _signKeyInfo;
	
	/** Whether to sign attachments */
	private boolean _signAttachments;
	
	private String _keySource;
	
	/** The id of the signature policy to use. */
	private String _signaturePolicy;
	
	/** Whether to sign the X509 certificate or the RSA key */
	private int _keyType;
	
	/** If the attribute from the source is generically named "ID", XmlId should be used
	 *  instead of "Relationship"
	 */
	private boolean _useXmlId;
	
	private boolean _signObject;
	
	private boolean _useSamlKeyIdentifier;
		
	/**
	 * Null until setSigPolicyDropdown is called; this form does not build it itself.
	 */
	private List<XmlChooserForm.Policy> _sigPolicyDropdown;
	
	/** The transform dropdowns. */
	public static final List<Pair<String,String>> TRANSFORM_DROPDOWN = new ArrayList<Pair<String,String>>();
	static {
		for (String transformName : SecurityPolicyManager.getC14nAlgorithmNames()) {
			TRANSFORM_DROPDOWN.add( new Pair<String,String>(transformName,"taskSign." + transformName) );
		}
		
	}
	
	//getters and setters
	/**
	 * @return the signature type
	 */
	public int getSignatureType() {
		return _signatureType;
	}
	/**
	 * @param type the signature type
	 */
	public void setSignatureType(int type) {
		_signatureType = type;
	}
	
	/**
	 * @return the xml canonicalization specification to use.
	 */
	public String getTransform() {
		return _transform;
	}
	
	/**
	 * @param transform the xml canonicalization specification to use.
	 */
	public void setTransform(String transform) {
		_transform = transform;
	}
	
	/**
	 * @return true if multiple signatures are accepted during processing
	 */
	public boolean isFilterSignatures() {
		return _filterSignatures;
	}
	
	/**
	 * @param filterSignatures true to accept multiple signatures during processing
	 */
	public void setFilterSignatures(boolean filterSignatures) {
		_filterSignatures = filterSignatures;
	}
	
	/**
	 * @return true if the appliance will generate KeyInfo 
	 */
	public boolean isSignKeyInfo() {
		return _signKeyInfo;
	}
	
	/**
	 * @param signKeyInfo true if the appliance generated KeyInfo
	 */
	public void setSignKeyInfo(boolean signKeyInfo) {
		_signKeyInfo = signKeyInfo;
	}
	
	/**
	 * @return true if the appliance will sign attachments
	 */
	public boolean isSignAttachments() {
		return _signAttachments;
	}
	
	/**
	 * @param signAttachments true if the appliance will sign attachments
	 */
	public void setSignAttachments(boolean signAttachments) {
		_signAttachments = signAttachments;
	}
	
	/**
	 * @return The id of the trust policy to use for building a cryptographic key.
	 */
	public String getKeySource() {
		return _keySource;
	}
	
	/**
	 * @param keySource The id of the trust policy to use for building a cryptographic key.
	 */
	public void setKeySource(String keySource) {
		_keySource = keySource;
	}
	
	/**
	 * @return the id of the signature policy to use.
	 */
	public String getSignaturePolicy() {
		return _signaturePolicy;
	}
	
	/**
	 * @param policyId the id of the signature policy to use.
	 */
	public void setSignaturePolicy(String policyId) {
		_signaturePolicy = policyId;
	}
	
	/**
	 * @return the signature policy dropdown
	 */
	public List<XmlChooserForm.Policy> getSigPolicyDropdown() {
		return _sigPolicyDropdown;
	}
	
	/**
	 * init the signature policy dropdown
	 * @param signaturePolicyDropdown the signature policy dropdown.
	 */
	public void setSigPolicyDropdown(List<XmlChooserForm.Policy> signaturePolicyDropdown) {
		_sigPolicyDropdown  =signaturePolicyDropdown ;
	}
	
	/**
	 * @return the dropdown of transformSpecs
	 */
	public List<Pair<String,String>> getTransformDropdown() {
		// Returns the shared static list, so callers must not modify it.
		return TRANSFORM_DROPDOWN;
	}
	
	/**
	 * 
	 * @return whether to sign the X509 Certificate or the RSA public Key
	 */
	public int getKeyType() {
		return _keyType;
	}
	
	/**
	 * 
	 * @param type whether to sign the X509 Certificate or the RSA public Key
	 */
	public void setKeyType(int type) {
		_keyType = type;
	}
	
	/**
	 * 
	 * @return if the attribute from the source is generically named "ID",
	 * XmlId should be used  instead of "Relationship"
	 */
	public boolean isUseXmlId() {
		return _useXmlId;
	}
	
	/**
	 * 
	 * @param useXmlId if the attribute from the source is generically named "ID",
	 * XmlId should be used  instead of "Relationship"
	 */
	public void setUseXmlId(boolean useXmlId) {
		_useXmlId = useXmlId;
	}
	
	/**
	 * @return Whether to sign the object ref for the embedded
	 * signature used by SAML sources
	 */
	public boolean isSignObject() {
		return _signObject;
	}
	
	/**
	 * 	Signs the objectRef for the embedded signature used by SAML sources
	 */
	public void setSignObject(boolean signObject) {
		_signObject = signObject;
	}
	
	/**
	 * @return Whether to use a SAML Key Identifier (SKI) instead of
	 * a Key Name for SAML 2 and SAML 1.1 assertion sources
	 */
	public boolean isUseSamlKeyIdentifier() {
		return _useSamlKeyIdentifier;
	}
	
	/**
	 * Uses a SAML Key Identifier instead of a Key Name (SAML 2 and SAML 1.1 sources only)
	 */
	public void setUseSamlKeyIdentifier(boolean useSamlI) {
		_useSamlKeyIdentifier = useSamlI;
	}

	/**
	 * Are advanced signature options in use, or enabled in the user preferences?
	 * 
	 * @return is advanced signature options enabled
	 */
	public boolean isAdvancedSignatureOptions() {
		UserPreferences prefs;
		// Fetched on every call, even when one of the flags below already decides the result.
		prefs = UserPreferencesManager.getInstance().getUserPreferences("UserPreferences");
		// Either option being set keeps the advanced section visible even when the user preference
		// is off, so settings already in use stay shown.
		return _filterSignatures || _useSamlKeyIdentifier || prefs.isAdvancedSignatureOptions();
	}

}
