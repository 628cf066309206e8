package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.IndefiniteFieldValidationException;
import com.ralreza.server.security.pgp.PgpBatchKeyEntry;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.BatchKeyImportListForm;
import com.ralreza.web.forms.KeyImportForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action to create the pgp keys from an imported keyring
 */
public class BatchKeyImportListAction extends Action {

    private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();
    /**
     * Session attribute holding the key list from the import screen; it is narrowed or replaced
     * here after each attempt.
     */
    public static final String BATCH_KEYS_LIST = "pgpBatchKeyListObj";
    /**
     * Session attribute holding the one comment applied to every key created in the batch.
     */
    public static final String BATCH_KEYS_COMMENT = "pgpBatchKeyImportComment";

    /*
    * (non-Javadoc)
    *
    * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
    *      org.apache.struts.action.ActionForm,
    *      javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse)
    */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) {
        HttpSession session = request.getSession();
        BatchKeyImportListForm frm = (BatchKeyImportListForm) form;

        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        PgpManager.getInstance();
        List<KeyImportForm.KeyImportData> keyFormData = null;

        try {
            // Get the list of keys stored in the session
            keyFormData = (List<KeyImportForm.KeyImportData>) session.getAttribute(BATCH_KEYS_LIST);

            // wittle it down to the users selected keys. Actually creating keys
            // implied that the user selected them on the previous screen.
            List<KeyImportForm.KeyImportData> filteredKeyFormData = filterKeys(keyFormData, frm.getSelected());

            // get the object representation of the form data
            List<PgpBatchKeyEntry> entries = getFormData(request, filteredKeyFormData);
            // Entries are built in the order of filteredKeyFormData, so the two lists line up
            // index for index.
            KeyImportAction.addBatchKeys(filteredKeyFormData, entries);
        } catch (IndefiniteFieldValidationException esv) {
            WebUtils.handleIndefiniteFieldValidationException(esv, errors);
            // keep only the keys that failed validation
            keyFormData = filterKeys(keyFormData, getErrorFingerprints(errors));
            // The narrowed list replaces the session list, so the next attempt shows only the keys
            // still in error.
            session.setAttribute(BATCH_KEYS_LIST, keyFormData);
        } catch (Exception e) {
            // On any other failure the session list stays as it was, so the same selection can be
            // retried.
            AUDIT_LOG.finer(e.toString(), e);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }

        return WebUtils.findForward(request, mapping, "success", errors);
    }

    /**
     * Field names are "alias_<fingerprint>" or "passphrase_<fingerprint>", so the text after the
     * first underscore is the fingerprint. For example, "alias_AB12" gives "AB12". The set keeps
     * one entry when both fields of a key fail.
     */
    private String[] getErrorFingerprints(ActionErrors errors) {
        Set<String> keys = new HashSet<String>();
        Iterator errorsIter = errors.properties();
        while (errorsIter.hasNext()) {
            // the error property is the field name, which ends with the key's
            // fingerprint after the first underscore
            String property = (String) errorsIter.next();
            if (property != null) {
                int idx = property.indexOf("_");
                if (idx >= 0){
                    keys.add(property.substring(idx + 1, property.length()));
                }
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * We will filter the keys by the fingerprint of the key.
     */
    private List<KeyImportForm.KeyImportData> filterKeys(List<KeyImportForm.KeyImportData> keys, String[] fingerprints) {
        // The result keeps the order of keys, not of fingerprints. A key is added once per
        // matching fingerprint, so duplicate fingerprints add it twice. An empty array gives an
        // empty list, and keys must not be null.
        List<KeyImportForm.KeyImportData> filteredKeys = new ArrayList<KeyImportForm.KeyImportData>();

        for (KeyImportForm.KeyImportData keyData : keys) {
            String fingerprint = StringUtils.trimToNull(keyData.getPgpKeyPolicyMap().getFingerprintWithoutSpaces());

            for (String f : fingerprints) {
                // Both sides are normalized the same way so that only the fingerprints themselves
                // are compared.
                f = StringUtils.trimToNull(f);

                if (fingerprint.equals(f)) {
                    filteredKeys.add(keyData);
                }
            }
        }

        return filteredKeys;
    }

    /**
     * Get the object representation of the form data.
     *
     * @param request The request for the page.  It is read from for the data.
     */
    private List<PgpBatchKeyEntry> getFormData(HttpServletRequest request, List<KeyImportForm.KeyImportData> keys) {
        List<PgpBatchKeyEntry> entries = new ArrayList<PgpBatchKeyEntry>();

        String pgpBatchKeyImportComment = (String) request.getSession().getAttribute(BATCH_KEYS_COMMENT);

        String fingerprint;
        for (KeyImportForm.KeyImportData key : keys) {
            fingerprint = key.getPgpKeyPolicyMap().getFingerprintWithoutSpaces();

            // The fingerprint is used as-is, so it must match the suffix of the form's field
            // names. A missing parameter gives a null alias or passphrase.
            String alias = request.getParameter("alias_" + fingerprint);
            String passphrase = request.getParameter("passphrase_" + fingerprint);

            PgpBatchKeyEntry entry = new PgpBatchKeyEntry(fingerprint, alias, passphrase, pgpBatchKeyImportComment);
            entries.add(entry);
        }

        return entries;
    }
}
