/*
 * Receives the keystore entries the user ticked for import and rejects a submission with none.
 * reset clears the selection before Struts copies request values in, so entries from an earlier
 * request never carry over. validate logs at finer level on the system logger, then adds a global
 * nothingSelected error when the array is null or empty.
 */
package com.ralreza.web.forms;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form for selected managed entries of a JKS to import.
 */
public class JksImportListForm extends ActionForm {
    //- PUBLIC

    /**
     * Access the selected managed entries to import
     * @return the selected entries
     */
    public String[] getSelected() {
        return _selected;
    }

    /**
     * Assign the selected entries to import
     * @param selected  the JKS entries to import
     */
    public void setSelected(String[] selected) {
        _selected = selected;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        _selected = null;
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        final ActionErrors errors = new ActionErrors();
        validationLogger.finer("validating JksImportForm");
        validateSelected(errors);
        return errors;
    }

    //- PROTECTED

    /**
     * Validation check; nothing is selected
     *
     * @param errors the action errors to populate
     */
    protected void validateSelected(ActionErrors errors) {
        // Null means no checkbox value was sent at all; an empty array is treated the same way.
        if (_selected == null || _selected.length == 0) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
        }
    }

    //- PRIVATE

    private static final long serialVersionUID = 1L;

    /**
     * The logger is static, so one system logger is shared by all instances.
     */
    private static final TypedLogger validationLogger =
            LoggingManager.getInstance().getSystemLogger();

    private String[] _selected;
}
