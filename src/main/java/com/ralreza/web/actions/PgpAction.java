/*
 * Shows, creates and updates one PGP security policy through a Struts form. The mapping parameter
 * picks the mode: "new" shows an empty policy, "create" saves a fresh PgpPolicy, and "save"
 * updates the policy looked up by the form's name. Any other mode only displays that policy. save
 * copies form fields into the policy, gathers every ValidationException into the request's
 * ActionErrors, and stores the policy through SecurityPolicyManager only when that collection is
 * empty. populateForm copies a policy back into the form, and populateDropdown fills the alias
 * lists after each mode.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PgpForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class PgpAction extends Action {
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
    /**
     * These six strings are the values of the form's type field; populateForm maps policy types 0
     * to 5 onto them, and save maps them back the same way.
     */
    public static final String ENCRYPT_TYPE = "encrypt";
    public static final String DECRYPT_VERIFY_TYPE = "decryptVerify";
    public static final String SIGN_TYPE = "sign";
    public static final String VERIFY_TYPE = "verify";
    public static final String SIGN_ENCRYPT_TYPE = "signEncrypt";
    public static final String DECRYPT_TYPE = "decrypt";


    /**
     * @see org.apache.struts.action.Action#execute
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        PgpForm pgpForm = (PgpForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        // "new" and "create" work on a fresh PgpPolicy; "save" and every other value first load
        // the stored policy named by the form.
        String mode = mapping.getParameter();

        if ("new".equals(mode)) {
            pgpForm.setNewPolicy(true);
            // Nothing is stored here; the empty policy only supplies its defaults to the form.
            populateForm(pgpForm, new PgpPolicy());
        } else if ("create".equals(mode)) {
            PgpPolicy pgpPolicy = new PgpPolicy();
            pgpForm.setNewPolicy(true);
            // The form is refilled from the policy even when save recorded errors, so the page
            // shows the values the policy's setters accepted.
            save(pgpForm, pgpPolicy, errors);
            populateForm(pgpForm, pgpPolicy);
        } else {
            PgpPolicy pgpPolicy = SecurityPolicyManager.getInstance().getPgpPolicy(pgpForm.getName());
            // An unknown name ends the request with a message page that names the missing policy
            // and links back to showPgpList.do; no dropdowns are filled.
            if (pgpPolicy == null) {
                return WebUtils.message(
                        request,
                        "pgpList.title", "showPgpList.do",
                        "pgp.title",
                        "pgp.error.missingPolicy", new Object[]{pgpForm.getName()},
                        mapping);
            }

            if ("save".equals(mode)) {
                // With newPolicy false, save keeps the stored reference name and calls
                // modifyPgpPolicy instead of addPgpPolicy.
                pgpForm.setNewPolicy(false);
                save(pgpForm, pgpPolicy, errors);
                populateForm(pgpForm, pgpPolicy);
            } else {
                populateForm(pgpForm, pgpPolicy);
            }
        }

        populateDropdown(pgpForm);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Builds two naturally sorted lists: every key alias for the certificate or key pair choice,
     * and the signable aliases for the key pair choice; a list is left unset when the manager
     * returns null for it.
     */
    private void populateDropdown(PgpForm pgpForm) {
        PgpManager pgpManager = PgpManager.getInstance();

        String[] aliases = pgpManager.getKeyAliases();
        if (aliases != null) {
            List<String> aliasList = new ArrayList<>(Arrays.asList(aliases));
            aliasList.sort(NaturalOrderComparator.NATURAL);

            if (ENCRYPT_TYPE.equals(pgpForm.getType()) || SIGN_ENCRYPT_TYPE.equals(pgpForm.getType())) {
                String[] keyaliases = pgpForm.getEncryptCertOrKeyPairArray();
                // Only for the two encrypting types, and only when more than four aliases exist,
                // are the form's chosen recipients moved to the front in natural order. For
                // example, with aliases k1 to k10 and k10 and k2 chosen, the choices sort to [k2,
                // k10] and the list becomes k2, k10, k1, k3 and so on.
                if (keyaliases != null && aliasList.size() > 4) {
                    Arrays.sort(keyaliases, NaturalOrderComparator.NATURAL);
                    for (int i = 0; i < keyaliases.length; i++) {
                        // Removing before inserting at index i keeps each chosen alias in the list
                        // once; a chosen alias that was not in the list is still inserted.
                        aliasList.remove(keyaliases[i]);
                        aliasList.add(i, keyaliases[i]);
                    }
                }
            }

            pgpForm.setCertAndKeyPairDropdown(aliasList);
        }

        String[] keyAliases = pgpManager.getSignableAliases(1);
        if (keyAliases != null) {
            List<String> keyAliasList = new ArrayList<>(Arrays.asList(keyAliases));
            keyAliasList.sort(NaturalOrderComparator.NATURAL);
            pgpForm.setKeyPairDropdown(keyAliasList);
        }
    }

    /**
     * @param pgpForm   to set fields onto
     * @param pgpPolicy to read fields from
     */
    private void populateForm(PgpForm pgpForm, PgpPolicy pgpPolicy) {
        // Any policy type outside 0 to 5 throws IllegalArgumentException before the form is
        // changed.
        int policyType = pgpPolicy.getPolicyType();
        switch (policyType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                throw new IllegalArgumentException("" + policyType);
        }

        pgpForm.setName(pgpPolicy.getReferenceName());
        // Only one of the blocks below matches. Each sets the type string and the fields that type
        // uses; fields that belong to other types keep whatever the form already held.
        if (policyType == 0) {
            pgpForm.setType(ENCRYPT_TYPE);
            pgpForm.setEncryptCertOrKeyPairArray(pgpPolicy.getKeyAliasArray());
            pgpForm.setEncryptAsciiArmor(pgpPolicy.isUseAsciiArmor());
            pgpForm.setEncodingType(pgpPolicy.getEncodingType());
            pgpForm.setFileExt(pgpPolicy.getFileExtension());
        }
        if (policyType == 5)
        {
         	pgpForm.setType(DECRYPT_TYPE);
        	pgpForm.setDecryptKeyPair(pgpPolicy.getFirstKeyAlias());
           
        }
        if (policyType == 1) {
            pgpForm.setType(DECRYPT_VERIFY_TYPE);
            pgpForm.setDecryptKeyPair(pgpPolicy.getFirstKeyAlias());
            // The verify alias is copied only when a signer key is specified; otherwise the form's
            // verify field is left unchanged.
            pgpForm.setSpecifySignerKey(pgpPolicy.isSpecifySignerKey());
            if(pgpPolicy.isSpecifySignerKey()){
            	pgpForm.setVerifyCertOrKeyPair(pgpPolicy.getSignKeyAlias());
            }
        }
        if (policyType == 3) {
            pgpForm.setType(SIGN_TYPE);
            // Sign, decrypt and verify read the single first key alias, while the encrypting types
            // read the whole alias array.
            pgpForm.setSignKeyPair(pgpPolicy.getFirstKeyAlias());
            pgpForm.setSignAsciiArmor(pgpPolicy.isUseAsciiArmor());
            pgpForm.setFileExt(pgpPolicy.getFileExtension());
        }
        if (policyType == 2) {
            pgpForm.setType(VERIFY_TYPE);
            pgpForm.setVerifyCertOrKeyPair(pgpPolicy.getFirstKeyAlias());
        }
        if (policyType == 4) {
            pgpForm.setType(SIGN_ENCRYPT_TYPE);
            pgpForm.setEncryptCertOrKeyPairArray(pgpPolicy.getKeyAliasArray());
            // Sign-and-encrypt keeps the recipients in the alias array and the signing key pair
            // separately in the sign key alias.
            pgpForm.setSignKeyPair(pgpPolicy.getSignKeyAlias());
            pgpForm.setEncryptAsciiArmor(pgpPolicy.isUseAsciiArmor());
            pgpForm.setFileExt(pgpPolicy.getFileExtension());
        }

        pgpForm.setComment(pgpPolicy.getComment());
    }

    /**
     * @param pgpForm   to read fields from
     * @param pgpPolicy to apply fields to
     * @param err       errors to put errors in
     */
    private void save(PgpForm pgpForm, PgpPolicy pgpPolicy, ActionErrors err) {
        try {
            // The name is applied only to a new policy, as both reference and display name; an
            // existing policy keeps its name whatever the form holds.
            if (pgpForm.isNewPolicy()) {
                pgpPolicy.setReferenceName(pgpForm.getName());
                pgpPolicy.setDisplayName(pgpForm.getName());
            }
        } catch (ValidationException e) {
            err.add("name", new ActionMessage("common.msg", e.getMessage()));
        }

        // The type string selects the policy type. A type that matches none of the six constants
        // throws IllegalStateException, which this class does not catch.
        if (DECRYPT_TYPE.equals(pgpForm.getType())){
        	pgpPolicy.setPolicyType(5);
            try {
                pgpPolicy.setKeyAlias(pgpForm.getDecryptKeyPair());
            } catch (ValidationException e) {
                err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        } 
        else if (DECRYPT_VERIFY_TYPE.equals(pgpForm.getType())) {
            pgpPolicy.setPolicyType(1);
            try {
                pgpPolicy.setKeyAlias(pgpForm.getDecryptKeyPair());
            } catch (ValidationException e) {
                err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
            // The flag is stored even if the signer alias that follows fails validation.
            pgpPolicy.setSpecifySignerKey(pgpForm.isSpecifySignerKey());
            if(pgpForm.isSpecifySignerKey()){
                try {
                    pgpPolicy.setSignKeyAlias(pgpForm.getVerifyCertOrKeyPair());
                    // validateSignKeyAlias runs after the alias is set, so a rejected alias lands
                    // in err like the other setter errors.
                    pgpPolicy.validateSignKeyAlias();
                } catch (ValidationException e) {
                    err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                }
            }
        } else if (ENCRYPT_TYPE.equals(pgpForm.getType())) {
            pgpPolicy.setPolicyType(0);
            try {
                pgpPolicy.setKeyAliasArray(pgpForm.getEncryptCertOrKeyPairArray());
                // The form's encoding type is stored through setGenerateCompatibleFormat;
                // populateForm reads it back with getEncodingType.
                pgpPolicy.setGenerateCompatibleFormat(pgpForm.getEncodingType());
                pgpPolicy.setFileExtension(pgpForm.getFileExt());
            } catch (ValidationException e) {
                err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        } else if (SIGN_TYPE.equals(pgpForm.getType())) {
            pgpPolicy.setPolicyType(3);
            try {
                pgpPolicy.setKeyAlias(pgpForm.getSignKeyPair());
                pgpPolicy.setFileExtension(pgpForm.getFileExt());
            } catch (ValidationException e) {
                err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        } else if (VERIFY_TYPE.equals(pgpForm.getType())) {
            pgpPolicy.setPolicyType(2);
            try {
                pgpPolicy.setKeyAlias(pgpForm.getVerifyCertOrKeyPair());
            } catch (ValidationException e) {
                err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        } else if (SIGN_ENCRYPT_TYPE.equals(pgpForm.getType())) {
            pgpPolicy.setPolicyType(4);
            try {
                pgpPolicy.setKeyAliasArray(pgpForm.getEncryptCertOrKeyPairArray());
                pgpPolicy.setSignKeyAlias(pgpForm.getSignKeyPair());
                pgpPolicy.setFileExtension(pgpForm.getFileExt());
            } catch (ValidationException e) {
                err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        } else {
            throw new IllegalStateException(pgpForm.getType());
        }


        // Both checkboxes feed one armor flag, which is true if either is ticked. It is set for
        // every type, including decrypt and verify.
        pgpPolicy.setUseAsciiArmor(pgpForm.isEncryptAsciiArmor() || pgpForm.isSignAsciiArmor());


        try {
            pgpPolicy.setComment(pgpForm.getComment());
        } catch (ValidationException e) {
            err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }

        // The timestamp is set before the error check, so it changes on the policy object even
        // when nothing is stored.
        pgpPolicy.setModificationDate(System.currentTimeMillis());

        // err is the request-wide collection from execute, so errors added elsewhere during the
        // request also stop the policy from being stored.
        if (err.isEmpty()) {
            SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
            if (pgpForm.isNewPolicy()) {
                try {
                    manager.addPgpPolicy(pgpPolicy);
                } catch (ManagerException e) {
                    err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                }
            } else {
                try {
                    manager.modifyPgpPolicy(pgpPolicy);
                } catch (ManagerException e) {
                    err.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                }
            }   
        } else {
            logger.finest("!errors.isEmpty()");
        }

    }
}
