/*
 * Carries the settings of a Convert XML Node task between its page and the code that reads them:
 * operation, encoder, charset, delimiter, digest, encryption and signature choices, and the names
 * of the selected value filters, on top of the XPath choice inherited from XmlChooserForm. Most
 * dropdown lists are plain fields filled through their setters, while the charset list and the
 * repeatable switch are computed on every call. reset clears the two checkbox flags before
 * binding, and all other fields keep their values across requests on the same instance.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.task.ConvertXmlNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskConvertXmlNodeForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	private String _charsetEncoder;
	private String _decryptionPolicy;
	private String _delimiter;
	private String _digestAlgorithm;
	private String _encoder;
	private String _encryptionAlgorithm;
	private String _encryptionPolicy;
	private String _operation;
	/**
	 * Bound as an array from the posted filter selections; reset leaves it as it is.
	 */
	private String[] _selectedFilters;
	private String _signaturePolicy;
	private String _symmetricKey;
	private boolean _multipleValues;
	private boolean _repeatable;
	/**
	 * These lists of choices are filled through setters. The browser posts back only the chosen
	 * value and never the list, so after binding they hold only what was set earlier on this
	 * instance.
	 */
	private List<Policy> _decPolicyDropdown;
	private List<String> _digestDropdown;
	private List<Policy> _encPolicyDropdown;
	private List<String> _encoderDropdown;
	private List<String> _encryptionDropdown;
	/**
	 * Rows shown for the value filters; like the dropdown lists, they are set from outside and not
	 * rebuilt from the request.
	 */
	private List<HeaderFilter> _headerFilters;
	private List<Policy> _sigPolicyDropdown;

	public String getCharsetEncoder() {
		return _charsetEncoder;
	}

	public void setCharsetEncoder(String charsetEncoder) {
		_charsetEncoder = charsetEncoder;
	}

	public String getDecryptionPolicy() {
		return _decryptionPolicy;
	}

	public void setDecryptionPolicy(String decryptionPolicy) {
		_decryptionPolicy = decryptionPolicy;
	}

	public String getDelimiter() {
		return _delimiter;
	}

	public void setDelimiter(String delimiter) {
		_delimiter = delimiter;
	}

	public String getDigestAlgorithm() {
		return _digestAlgorithm;
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		_digestAlgorithm = digestAlgorithm;
	}

	public String getEncoder() {
		return _encoder;
	}

	public void setEncoder(String encoder) {
		_encoder = encoder;
	}

	public String getEncryptionAlgorithm() {
		return _encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		_encryptionAlgorithm = encryptionAlgorithm;
	}

	public String getEncryptionPolicy() {
		return _encryptionPolicy;
	}

	public void setEncryptionPolicy(String encryptionPolicy) {
		_encryptionPolicy = encryptionPolicy;
	}

	public String getOperation() {
		return _operation;
	}

	public void setOperation(String operation) {
		_operation = operation;
	}

	public String[] getSelectedFilters() {
		return _selectedFilters;
	}

	public void setSelectedFilters(String[] selectedFilters) {
		_selectedFilters = selectedFilters;
	}

	public String getSignaturePolicy() {
		return _signaturePolicy;
	}

	public void setSignaturePolicy(String signaturePolicy) {
		_signaturePolicy = signaturePolicy;
	}

	public String getSymmetricKey() {
		return _symmetricKey;
	}

	public void setSymmetricKey(String symmetricKey) {
		_symmetricKey = symmetricKey;
	}

	public boolean isMultipleValues() {
		return _multipleValues;
	}

	public void setMultipleValues(boolean multipleValues) {
		_multipleValues = multipleValues;
	}

	public boolean isRepeatable() {
		return _repeatable;
	}

	public void setRepeatable(boolean repeatable) {
		_repeatable = repeatable;
	}

	/** The repeatable choice is offered when repeatable encryption is turned on in the preferences */
	public boolean isEnableRepeatable() {
		// Looked up on each call under the fixed key UserPreferences, so a change to the
		// preference shows the next time the page is drawn.
		return com.ralreza.server.UserPreferencesManager.getInstance().getUserPreferences("UserPreferences")
				.isRepeatableEncryption();
	}

	public List<Policy> getDecPolicyDropdown() {
		return _decPolicyDropdown;
	}

	public void setDecPolicyDropdown(List<Policy> decPolicyDropdown) {
		_decPolicyDropdown = decPolicyDropdown;
	}

	/** The charsets offered for the converted value, by the encoding name the task is saved with */
	public List<String> getCharsetEncoderDropdown() {
		// Follows the declaration order of the enum constants and builds a new list on each call.
		// These strings are the values setCharsetEncoder later receives when the user picks from
		// the list.
		return Arrays.stream(ConvertXmlNode.CharsetEncoding.values()).map(ConvertXmlNode.CharsetEncoding::getEncoding)
				.collect(Collectors.toList());
	}

	public List<String> getDigestDropdown() {
		return _digestDropdown;
	}

	public void setDigestDropdown(List<String> digestDropdown) {
		_digestDropdown = digestDropdown;
	}

	public List<Policy> getEncPolicyDropdown() {
		return _encPolicyDropdown;
	}

	public void setEncPolicyDropdown(List<Policy> encPolicyDropdown) {
		_encPolicyDropdown = encPolicyDropdown;
	}

	public List<String> getEncoderDropdown() {
		return _encoderDropdown;
	}

	public void setEncoderDropdown(List<String> encoderDropdown) {
		_encoderDropdown = encoderDropdown;
	}

	public List<String> getEncryptionDropdown() {
		return _encryptionDropdown;
	}

	public void setEncryptionDropdown(List<String> encryptionDropdown) {
		_encryptionDropdown = encryptionDropdown;
	}

	public List<HeaderFilter> getHeaderFilters() {
		return _headerFilters;
	}

	public void setHeaderFilters(List<HeaderFilter> headerFilters) {
		_headerFilters = headerFilters;
	}

	public List<Policy> getSigPolicyDropdown() {
		return _sigPolicyDropdown;
	}

	public void setSigPolicyDropdown(List<Policy> sigPolicyDropdown) {
		_sigPolicyDropdown = sigPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_multipleValues = false;
		_repeatable = false;
	}

	/**
	 * Display row for one value filter, holding its type, its name and whether it is enabled; this
	 * class neither checks nor resets any of them.
	 */
	public static class HeaderFilter {

		private String _filterType;

		public String getFilterType() {
			return _filterType;
		}

		public void setFilterType(String filterType) {
			_filterType = filterType;
		}

		private String _headerName;

		public String getHeaderName() {
			return _headerName;
		}

		public void setHeaderName(String headerName) {
			_headerName = headerName;
		}

		private boolean _enabled;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}
	}

	/**
	 * Passes the XPath and namespaces straight to XPathElement and adds no state of its own.
	 */
	public static class MapXPathElement extends XPathElement {
		public MapXPathElement(String xPath, Map<String, String> namespaces) {
			super(xPath, namespaces);
		}
	}
}
