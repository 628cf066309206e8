/*
 * Collects what an import needs: a password, a source of "file" or "database", and either an
 * uploaded file or the name of a stored configuration. It also holds an optional FSB file and two
 * import flags. Struts fills the fields from the request, then validate checks them against the
 * chosen source. For the database source, validate also looks the name up through
 * GdmDatabaseAdapter and writes the numeric id into _fsxConfigurationId, so actions must read the
 * id only after validation has passed. isDatabaseDisabled lets the page tell whether SystemManager
 * has a configuration database policy at all.
 */
package com.ralreza.web.forms;

import com.ralreza.server.SystemManager;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.gdm.GdmDatabaseAdapter;
import com.ralreza.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Action form for the ImportForm.
 * A configuration can be imported from a file or from the identified
 * configuration in the configuration database. If it is in a file, specify it
 * in the {@link #_importFile}. If it is in the configuration database, specify
 * the name of the configuration in {@link #_fsxConfigurationName}.
*/
public final class ImportForm extends ActionForm {
    //- PUBLIC

    /**
     * Get the import source.
     *
     * @return either <code>file</code> or <code>database</code>.
     */
    public String getFsxSource() {
        return _fsxSource;
    }

    /**
     * Set the import source.
     *
     * @param fsxSource either <code>file</code> or <code>database</code>.
     */
    public void setFsxSource(String fsxSource) {
        _fsxSource = fsxSource;
    }

    /**
     * Gets the password for the contents of the import file.
     * @return  the import password.
     */
    public String getImportPassword() {
        return _importPassword;
    }

    /**
     * Set the password to use when decrypting contents when importing.
     * @param password  the import password
     */
    public void setImportPassword(String password) {
        _importPassword = password;
    }

    /**
     * Get the file to import from.
     *
     * @return the file to import configuration from.
     * @see #getFsxSource()
     */
    public FormFile getImportFile() {
        return _importFile;
    }
    
    /**
     * Set the file to import from.
     *
     * @param  file to set.
     */
    public void setImportFile(FormFile file) {
    	_importFile = file;
    }

    /**
     * Get the name of the configuration to import from the configuration database.
     * This is the human readable name of the configuration.
     *
     * @return the name of the configuration to import from the configuration database.
     */
    public String getFsxConfigurationName() {
        return _fsxConfigurationName;
    }

    /**
     * Set the name of the configuration to import from the configuration database.
     *
     * @param name of configuration to import from the configuration database.
     */
    public void setFsxConfigurationName(String name) {
        _fsxConfigurationName = name;
    }
    
    /**
     * Get the configuration id of the configuration to import from the configuration database.
     * This is a numeric key identifying the configuration.
     *
     * @return the configuration ID to import from the configuration database.
     */
    public String getFsxConfigurationId() {
        return _fsxConfigurationId;
    }
    
    /**
     * Assigns the configuration ID when importing an FSX format configuration from the
     * configuration database.
     *
     * @param id of configuration to import from the configuration database.
     */
    public void setFsxConfigurationId(String id) {
        _fsxConfigurationId = id;
    }

    /**
     * Disables importing from the configuration database if the configuration database is unavailable.
     *
     * @return true if there is no configuration database, or false otherwise.
     */
    public boolean isDatabaseDisabled() {
        return (SystemManager.getConfigurationDatabasePolicy() == null);
    }
    
    /**
     * Access the FSB file to import.
     * @return  the {@link FormFile} to import.
     */
    public FormFile getFsbFile() {
    	// validate never checks this file, so it may be null.
    	return _fsbFile;
    }
    
    /**
     * Assign the FSB file to import.
     * @param fsbFile  the {@link FormFile} to import.
     */
    public void setFsbFile(FormFile fsbFile) {
    	_fsbFile = fsbFile;
    }
    
    /**
     * Validates the form based contents POSTed to it, verifying that the password is provided,
     * as is the appropriate configuration source. For the database source, the configuration
     * name is resolved to its id.
     * @param mapping  -- Action Mapping
     * @param request  -- Http Request
     * @return errors  -- the Action Errors found
     */
    @Override
    public final ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        final ActionErrors errors = new ActionErrors();

        // The password is required for every source. A source other than "file" or "database" gets
        // no further checks.
        if (StringUtils.isBlank(_importPassword)) {
            errors.add("importPassword", new ActionMessage("common.error.required"));
        }
        if ("file".equals(_fsxSource)) {
            // An upload of zero bytes counts as missing, the same as no file at all.
            if (_importFile == null || _importFile.getFileSize() == 0) {
                errors.add("importFile", new ActionMessage("common.error.required"));
            }
        }
        if ("database".equals(_fsxSource)) {
            if (StringUtils.isBlank(_fsxConfigurationName)) {
            	errors.add("fsxConfigurationName", new ActionMessage("common.error.required"));
            } else {
                try {
                    // A return of -1 is treated as no configuration with this name and reported as
                    // import.error.noConfig, not as a database failure.
                    final long id = GdmDatabaseAdapter.getIdByName(_fsxConfigurationName);
                    if (id == -1L) {
                        errors.add("fsxConfigurationName", new ActionMessage("import.error.noConfig"));
                    } else {
                    	// Validation has a side effect here: the resolved id replaces any id set
                    	// earlier and is stored as decimal text. Example: id 42 becomes "42".
                    	_fsxConfigurationId = Long.toString(id);
                    }
                } catch (DatabaseException e) {
                    // A lookup failure is shown against the name field with the exception's own
                    // message, and the id is left unchanged.
                    errors.add("fsxConfigurationName", new ActionMessage("common.msg", e.getMessage()));
                }
            }        
        }
        return errors;
    }

    /**
     * The import source; either <code>file</code> or <code>database</code>.
     */
    private String _fsxSource = "file";
    
    /**
     * The file to import when importing from a file.
     */
    private FormFile _importFile;

    /**
     * The numeric ID of the configuration to import from the configuration database (FSX format only).
     */
    private String _fsxConfigurationId;

    /**
     * The name of the configuration to import from the configuration database (FSX format only).
     */
    private String _fsxConfigurationName;
    
    /**
     * The password to use to decrypt imported configurations.
     */
    private String _importPassword;

    /**
     * The optional user selected FSB file to import.
     */
    private FormFile _fsbFile;
    
    /** Whether to validate sessions on import. */
    private boolean _validateSessions;
    
    /** Whether to exclude global variables from the import. */
    private boolean _excludeGlobalVariables;

    private static final long serialVersionUID = 1L;

	/**
	 * @return the _validateSessions
	 */
	public boolean isValidateSessions() {
		// There is no reset override here, so both flags keep their last assigned values until a
		// setter changes them.
		return _validateSessions;
	}

	/**
	 * @param validateSessions the _validateSessions to set
	 */
	public void setValidateSessions(boolean validateSessions) {
		_validateSessions = validateSessions;
	}

	public boolean isExcludeGlobalVariables() {
		return _excludeGlobalVariables;
	}

	public void setExcludeGlobalVariables(boolean excludeGlobalVariables) {
		_excludeGlobalVariables = excludeGlobalVariables;
	}

}
