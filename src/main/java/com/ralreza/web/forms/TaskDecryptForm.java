/*
 * Holds the decryption policy name picked on the decrypt task page, beside the XPath choice
 * inherited from XmlChooserForm; the list of policies is set from outside and is not posted back.
 */
package com.ralreza.web.forms;

import java.util.List;

public class TaskDecryptForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	private String _decryptionPolicy;
	private List<Policy> _decPolicyDropdown;

	public String getDecryptionPolicy() {
		return _decryptionPolicy;
	}

	public void setDecryptionPolicy(String decryptionPolicy) {
		_decryptionPolicy = decryptionPolicy;
	}

	public List<Policy> getDecPolicyDropdown() {
		return _decPolicyDropdown;
	}

	public void setDecPolicyDropdown(List<Policy> decPolicyDropdown) {
		_decPolicyDropdown = decPolicyDropdown;
	}
}
