/*
 * Serves the detail page for one PGP key, named by the form. Depending on the mapping parameter,
 * it first exports the key as an .asc download (only with write access), checks the key's
 * validity, or saves its labels and comment. After any mode, populateForm reloads the key's
 * details and builds the list of other key pairs that may sign it. All steps report problems
 * through the request's shared ActionErrors, which also decide the forward.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.server.security.pgp.PgpException;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PgpKeyForm;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PgpKeyAction extends Action {
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * @see org.apache.struts.action.Action#execute
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws ParseException {

        PgpKeyForm pgpKeyForm = (PgpKeyForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        // "export", "validate" and "save" act before the page is filled; any other value only
        // displays the key.
        String mode = mapping.getParameter();

        if ("export".equals(mode)) { 
            // Without write access, export does nothing and adds no error; the page is still
            // filled.
            if (WebUtils.hasWriteAccess()) export(pgpKeyForm, response, errors);
        } else if ("validate".equals(mode)) {
            validate(pgpKeyForm, errors, messages);
        } else if ("save".equals(mode)) {
            save(pgpKeyForm, errors, messages);
        }
        
        // The form is filled after every mode, so it shows the key as it stands after a save or
        // validation.
        populateForm(pgpKeyForm, errors);

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Copies the key's stored details onto the form and builds the signer dropdown. A
     * ValidationException becomes a global error, and the fields already set before it stay on the
     * form.
     */
    private void populateForm(PgpKeyForm pgpKeyForm, ActionErrors errors) {
        PgpManager pgpManager = PgpManager.getInstance();

        try{
            PgpKeyPolicyMap pgpKeyPolicyMap = pgpManager.getPgpKeyPolicyMap(pgpKeyForm.getName());
            List labels = pgpKeyPolicyMap.getLabels();
            // Labels are shown as one joined string; a null label list becomes an empty string.
            pgpKeyForm.setLabels(labels == null ? "" : StringUtils.join((Collection) labels));
            
            // Stats section
            pgpKeyForm.setKeyId(pgpKeyPolicyMap.getKeyRingId());
            pgpKeyForm.setFingerprint(pgpKeyPolicyMap.getFingerprint());
            pgpKeyForm.setAlgorithm(pgpKeyPolicyMap.getMasterKeyStandardAlgorithm());
            pgpKeyForm.setLength(pgpKeyPolicyMap.getMasterKeyLength());
            // The integer flags read as true only when equal to 1; public-key-only below is true
            // when getIsKeyPair returns 0.
            pgpKeyForm.setCanEncrypt(pgpKeyPolicyMap.getMasterKeyCanEncrypt() == 1);
            pgpKeyForm.setSubKeyAlgorithm(pgpKeyPolicyMap.getSubKeyStandardAlgorithm());
            pgpKeyForm.setSubKeyLength(pgpKeyPolicyMap.getSubKeyLength());
            pgpKeyForm.setValidity(pgpKeyPolicyMap.getMasterKeyValidity());
            pgpKeyForm.setCreated(pgpKeyPolicyMap.getMasterKeyCreateDate());
            pgpKeyForm.setExpires(pgpKeyPolicyMap.getExpiryDateStr());
            pgpKeyForm.setDisabled(pgpKeyPolicyMap.getMasterKeyDisabled() == 1);
            pgpKeyForm.setSigners(pgpKeyPolicyMap.getKeySigners());
            pgpKeyForm.setKeyLastUsed(pgpKeyPolicyMap.getKeyLastUsedDate());
            pgpKeyForm.setImported(pgpKeyPolicyMap.getMasterKeyImportDate());
            pgpKeyForm.setPublicKeyOnly(pgpKeyPolicyMap.getIsKeyPair() == 0);
            pgpKeyForm.setHasSubKey(pgpKeyPolicyMap.getHasSubKey());
            pgpKeyForm.setHasWriteAccess(WebUtils.hasWriteAccess());
            pgpKeyForm.setComment(pgpKeyPolicyMap.getComment());

            String[] keyAliases = pgpManager.getAliasesByKeyPair(1);
            // make a list that is sorted, but leave out the current alias
            List<String> aliasList = new ArrayList<>(keyAliases.length);
            
            LinkedList signerList = pgpKeyPolicyMap.getSignerList();
            
            // For example, with aliases A, B and C, a key named B that C has already signed offers
            // only A.
            for (String s : keyAliases) {
                // we don't want to include the current keypair as an option to make a signature
                if (s.equals(pgpKeyForm.getName())) {
                    continue;
                }
                // keys that already signed this one are left out too
                if (signerList.contains(s)) continue;
                aliasList.add(s);
            }
            // Natural sort is applied after filtering, so the removed names do not affect the
            // order.
            aliasList.sort(NaturalOrderComparator.NATURAL);
            pgpKeyForm.setKeyPairDropdown(aliasList);
        } catch (ValidationException ve) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", ve.getMessage()));
        }       
    }
  

    private void export(PgpKeyForm pgpKeyForm, HttpServletResponse response, ActionErrors errors) {
        // The download is always named after the key with an .asc suffix.
        String fileName = pgpKeyForm.getName() + ".asc";
        PgpManager pgpManager = PgpManager.getInstance();
        // The private-key checkbox becomes the 1 or 0 flag passed to exportKey.
        boolean isKeyPair = pgpKeyForm.isExportPrivateKey();
        try{
            WebUtils.saveToFile(pgpManager.exportKey(pgpKeyForm.getName(), isKeyPair ? 1 : 0), fileName, response, errors);
        } catch (ValidationException ve) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("pgpKey.error.exportIOException", ve.getMessage()));
        }
            
        // This line runs whether or not the export succeeded.
        logger.finer("Exported openpgp key: " + pgpKeyForm.getName() + ", include private key: " + isKeyPair);
    }

    /**
     * Reports a key as valid or invalid through messages and the audit log. A failure to load the
     * key or a PgpException leaves isValid false, so those cases also produce the invalid-key
     * error and warning, which gives two errors for one problem.
     */
    private void validate(PgpKeyForm pgpKeyForm, ActionErrors errors, ActionMessages messages) {
        PgpManager pgpManager = PgpManager.getInstance();
        PgpKeyPolicyMap pgpKeyPolicyMap = null;

        boolean isValid = false;
        String alias = pgpKeyForm.getName();
        try{
            pgpKeyPolicyMap = pgpManager.getPgpKeyPolicyMap(alias);
        } catch (ValidationException ve) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("pgpKey.error.validationIOException", ve.getMessage()));
        }

        try{
            // Labels from the form are run through setLabels here, and any rejection is attached
            // to the labels field.
            if (pgpKeyPolicyMap != null) pgpKeyPolicyMap.setLabels(WebUtils.getLabelList(pgpKeyForm.getLabels()));
        } catch (ValidationException ve) {
            WebUtils.addError(errors, "labels", ve);
        }
        try{
            if (pgpKeyPolicyMap != null) isValid = pgpManager.isKeyValid(pgpKeyPolicyMap);
        } catch (PgpException pe) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("pgpKey.error.PgpException", pe.getMessage()));
        }

        if (!isValid) {
            logger.warning("OPGP_KEY_IS_INVALID", alias);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("pgpKey.error.validate", alias));
        } else {
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("pgpKey.message.validateKeypair", alias));
            logger.info("OPGP_KEY_IS_VALID", alias);
        }

        logger.finer("Validated openpgp key: " + alias);
    }

    private void save(PgpKeyForm pgpKeyForm, ActionErrors errors, ActionMessages messages) {
        // Labels are parsed before the error check, but modifyKey runs only when the request-wide
        // errors are empty, including errors from earlier steps.
        List labels = WebUtils.getLabelList(pgpKeyForm.getLabels());
        try {
            if (errors.isEmpty()) {
                PgpManager.getInstance().modifyKey(pgpKeyForm.getName(), labels, pgpKeyForm.getComment());
                // The success message is added only when modifyKey returns without an exception.
                messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("pgpKey.saveSucceeded"));
            }           
        } catch (ValidationException ve) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", ve.getMessage()));
        }
    }
}
