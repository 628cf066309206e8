/*
 * Holds one Kerberos policy entry for create or edit: name, host, service, realm, an uploaded
 * file, and the enabled and legacy user-mapping flags. Struts calls reset before copying request
 * values in, which clears enabled so that an unchecked box reads as false; validate then checks
 * the text fields. Name, service and realm must be non-blank. Host must be non-blank and accepted
 * by AddressValidator.isHostOrAddress. The file and both flags are not validated.
 */
package com.ralreza.web.forms;

import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Form representing a Kerberos policy entry 
 */
public final class KerberosForm extends ActionForm {
	//- PUBLIC

	/**
	 * @return true if this is a new <code>kerberos</code> policy; false otherwise.
	 */
	public final boolean isNewKerberosPolicy() {
		return _newKerberosPolicy;
	}

	/**
	 * Set to true to indicate that the policy represented by this
	 * form is a new Kerberos policy, or false if an existing one is being edited.
	 *
	 * @param newKerberosPolicy  true if this is a new Kerberos policy.
	 */
	public final void setNewKerberosPolicy(final boolean newKerberosPolicy) {
		_newKerberosPolicy = newKerberosPolicy;
	}

	/**
	 * Gets the name assigned to the Kerberos policy.
	 * @return  the name assigned to the Kerberos policy.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the name assigned to the Kerberos policy.
	 * @param name the name to assign to the policy
	 */
	public void setName(String name) {
		this._name = name;
	}

	public String getService() {
	    return _strService;
	}

	public void setService(String strService) {
	    _strService = strService;
	}

	public String getHost() {
	    return _strHost;
	}

	public void setHost(String strHost) {
	    this._strHost = strHost;
	}

	public String getRealm() {
	    return _strRealm;
	}

	public void setRealm(String strRealm) {
	    _strRealm = strRealm;
	}

	public FormFile getFile() {
	    return _file;
	}

	public void setFile(FormFile file) {
	    _file = file;
	}

	public boolean isEnabled() {
	    return _enabled;
	}

	public void setEnabled(final boolean enabled) {
	    _enabled = enabled;
	}

	/**
	 * Clears the enabled flag.
	 */
	@Override
	public void reset(final ActionMapping mapping, final HttpServletRequest request) {
	    // Only _enabled is cleared; _legacyMapUser and the text fields keep their values between
	    // population runs.
	    _enabled = false;
	}

	@Override
	public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
	    final ActionErrors errors = new ActionErrors();

	    if ( StringUtils.isBlank(_name) ) {
	        errors.add("name", new ActionMessage("common.error.required"));
	    }

	    // The else-if keeps one error per field: a blank host reports required and is never passed
	    // to AddressValidator.
	    if ( StringUtils.isBlank(_strHost) ) {
	        errors.add("host", new ActionMessage("common.error.required"));
	    } else if ( !AddressValidator.isHostOrAddress(_strHost) ) {
	        errors.add("host", new ActionMessage("common.error.invalidHost"));
	    }

	    if ( StringUtils.isBlank(_strService) ) {
		errors.add("service", new ActionMessage("common.error.required"));
	    }

	    if ( StringUtils.isBlank(_strRealm) ) {
		errors.add("realm", new ActionMessage("common.error.required"));
	    }

	    return errors;
	}
	
	public boolean isLegacyMapUser() {
	    return _legacyMapUser;
	}

	public void setLegacyMapUser(final boolean legacyMapUser) {
	    _legacyMapUser = legacyMapUser;
	}

	//- PRIVATE

	private static final long serialVersionUID = 1L;

	/** kerberos name */
	private String _name;

	private boolean _newKerberosPolicy;
	private String _strHost;
	private String _strService;
	private String _strRealm;
	/**
	 * validate treats the uploaded file as optional, so it may be null.
	 */
	private FormFile _file;
	private boolean _enabled;
	private boolean _legacyMapUser;
}
