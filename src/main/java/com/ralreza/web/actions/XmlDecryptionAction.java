/*
 * Creates, edits and saves an XML decryption policy through a Struts form. execute fetches the RSA
 * key pair names, which fill the key-pair dropdown and are also registered in GlobalVariables. It
 * then picks a fresh or a stored policy by the mapping parameter. "create" and "save" copy the
 * form into the policy through save, which validates each field and persists only when no error
 * was recorded. Other parameters copy the policy into the form through populateForm. populateForm
 * and save mirror each other: a null or empty algorithm on the form means the policy allows any
 * algorithm.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.KeyGenerationUtil;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlDecryptionForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.xml.security.algorithms.JCEMapper;

/**
 * The mapping parameter drives the flow: "new", "create", "save", or anything else, which loads an
 * existing policy for display.
 */
public class XmlDecryptionAction
    extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws Exception {

        XmlDecryptionForm aForm = (XmlDecryptionForm)form;
        ActionErrors errors   = WebUtils.getOrCreateErrors(request);
        String       params  = mapping.getParameter();

        // Access the decryption policy manager.
        DecryptionPolicy policy = null;
        // The trusted key pairs are limited to RSA, and the same list is later sorted in place and
        // used as the key-pair dropdown.
        PKIManager pkiMgr = PKIManager.getInstance();
        SecurityPolicyManager spmgr = SecurityPolicyManager.getInstance();

        // get the list of key pairs registered within gateway's PKI.
        // we need them to init the drop down box
        List<String> availableKeyPairs = pkiMgr.findFSTrustedNames(FSTrustedKeyPair.class,
                                                                 "RSA",
                                                                 0);
        // add trusted keypairs to global variables map
        GlobalVariables.addTrustedKeyPairNames(availableKeyPairs);

        // newPolicy is set here only for "new". For "create", save relies on whatever the
        // submitted form already holds to choose between add and modify.
        if ("new".equals(params))
            aForm.setNewPolicy(true);

        /* A new or created policy starts from a fresh instance,
         * otherwise the existing policy is loaded by name.
         */
        if ("new".equals(params) || "create".equals(params))
            policy = spmgr.createDecryptionPolicy();
        else
            policy = spmgr.getDecryptionPolicy(aForm.getName());
        // This is reached only when a lookup by name finds nothing, because the "new" and "create"
        // paths always create an instance.
        if (policy == null) {
            return WebUtils.message(request, "xmlDecryptionList.title",
                                    "showXmlDecryptionList.do", "xmlDecryption.title",
                                    "xmlDecryption.error.missingPolicy", new Object[] {aForm.getName()}, mapping);
        }

        // After a successful save the dropdowns are not rebuilt; they are refilled only when
        // errors send the user back to the form.
        if ("create".equals(params) || "save".equals(params)) {
            save(aForm, policy, errors);
            if (!errors.isEmpty())
                populateDropdowns(aForm, policy, availableKeyPairs);
        } else {
            populateForm(aForm, policy, availableKeyPairs);

            populateDropdowns(aForm, policy, availableKeyPairs);
        }
        /* forward it. */
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * An "allow any" flag is shown as a null selection, and save turns an empty selection back
     * into allow-any.
     */
    private static void populateForm(XmlDecryptionForm form, DecryptionPolicy policy, List<String> availableKeyPairs) {
        form.setName(policy.getReferenceName());
        form.setKeyPair(policy.getKeyPairAlias());
        form.setSymmetricKey(policy.getSymmetricKey());
        if (policy.isAllowAnyAlgorithm()) {
            form.setAlgorithm(null);
        } else {
            form.setAlgorithm(policy.getAlgorithm());
        }
        //At initial page load in the form the form setting for key wrapping algorithm to the default setting
        //if there are no trusted key pairs available
        if (form.isNewPolicy() && availableKeyPairs.isEmpty()) {
            // A new policy with no RSA key pairs cannot offer RSA wrapping, so 3DES is
            // preselected.
            form.setKeyWrapAlgorithm("3DES");
        } else {
            if (policy.isAllowAnyKeyWrappingAlgorithm()) {
                form.setKeyWrapAlgorithm(null);
            } else {
                form.setKeyWrapAlgorithm(policy.getKeyWrappingAlgorithm());
            }
        }
    }

    private static void populateDropdowns(XmlDecryptionForm form,
                                          DecryptionPolicy policy, List<String> keyPairs) {

        // Load up the drop down box.
        List<String> algs = new ArrayList<>(SecurityPolicyManager.getSymmetricAlgorithms());
        List<String> keyWrapAlgs = new ArrayList<>(SecurityPolicyManager.getEncryptionAlgorithms());

        // RSA wrapping needs a key pair alias, so both RSA options are dropped when none exist.
        if(keyPairs.isEmpty()){
            keyWrapAlgs.remove("RSA");
            keyWrapAlgs.remove("RSA-OAEP");
        }

        Collections.sort(algs, NaturalOrderComparator.NATURAL);
        Collections.sort(keyWrapAlgs, NaturalOrderComparator.NATURAL);
        // This sorts the caller's list in place, which is the same list passed to GlobalVariables.
        Collections.sort(keyPairs, NaturalOrderComparator.NATURAL);
        // This runs after the sort, so the sort does not reposition anything it adds.
        WebUtils.addOptionIfInvalid(keyPairs, policy.getKeyPairAlias());
        form.setAlgorithmDropdown(algs);
        form.setKeyWrapAlgorithmDropdown(keyWrapAlgs);
        form.setKeyPairDropdown(keyPairs);
    }

    private static void save(XmlDecryptionForm form,
                             DecryptionPolicy  policy,
                             ActionErrors      errors) {

        SecurityPolicyManager spmgr = SecurityPolicyManager.getInstance();

        // A blank or whitespace-only key becomes null, which triggers key generation below for
        // symmetric wrapping.
        String symKey = StringUtils.trimToNull(form.getSymmetricKey());

        // populate using the form now...
        String alg = form.getAlgorithm();
        String keyWrapAlg = form.getKeyWrapAlgorithm();

        // Each field group has its own try, so one ValidationException does not stop the other
        // fields being checked and all messages are collected.
        try {
            policy.setReferenceName(form.getName());
            policy.setDisplayName(form.getName());
        } catch (ValidationException ex) {
            errors.add("name", new ActionMessage("common.msg",
                                                 ex.getMessage()));
        }

        try {
            policy.setAllowAnyAlgorithm(StringUtils.isEmpty(alg));
            if (!policy.isAllowAnyAlgorithm())
                policy.setAlgorithm(alg);
        } catch (ValidationException ex) {
            errors.add("algorithm", new ActionMessage("common.msg",
                                                      ex.getMessage()));
        }

        try {
            policy.setAllowAnyKeyWrappingAlgorithm(StringUtils.isEmpty(keyWrapAlg));
            if (!policy.isAllowAnyKeyWrappingAlgorithm())
                policy.setKeyWrappingAlgorithm(keyWrapAlg);
        } catch (ValidationException ex) {
            errors.add("keyWrapAlgorithm", new ActionMessage("common.msg",
                                                      ex.getMessage()));
        }

        // An empty or RSA key-wrap choice stores only the key pair alias; any other algorithm uses
        // the symmetric key branch.
        if (StringUtils.isEmpty(keyWrapAlg) ||
                //or key wrapping algorithm is RSA encryption pattern
                "RSA".equals(keyWrapAlg) ||
                "RSA-OAEP".equals(keyWrapAlg)){
            policy.setKeyPairAlias(form.getKeyPair());
        } else {
            if (StringUtils.isEmpty(symKey)) {
                // The generated key is written back to the form so the page shows it if errors
                // send the user back.
                symKey = KeyGenerationUtil.generateKeyForAlgorithm(keyWrapAlg);
                form.setSymmetricKey(symKey);
            }

            // The required length comes from the key-wrap URI, and the 3DES adjustment is applied
            // before checking it. On a mismatch the key is not set on the policy.
            int requiredBitLength = JCEMapper.getKeyLengthFromURI(SecurityPolicyManager.getKeyWrapUri(keyWrapAlg));
            symKey = KeyGenerationUtil.adjust3DesKey(symKey, keyWrapAlg);
            if (KeyGenerationUtil.hasInvalidKeyLength(requiredBitLength, symKey)) {
                errors.add("symmetricKey", new ActionMessage("xmlDecryption.error.badKeyLength", Integer.toString(requiredBitLength)));
            }else {
                policy.setSymmetricKey(symKey);
            }
        }

        // The policy is stored only if no field produced an error; manager failures become global
        // messages.
        if (errors.isEmpty()) {
            if (form.isNewPolicy()) {
                try {
                    spmgr.addDecryptionPolicy(policy);
                } catch (ManagerException ex) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg",
                                                                          ex.getMessage()));

                }
            }
            else {
                try {
                    spmgr.modifyDecryptionPolicy(policy);
                } catch (ManagerException ex){
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg",
                                                                          ex.getMessage()));
                }
            }
        }
    }
}
