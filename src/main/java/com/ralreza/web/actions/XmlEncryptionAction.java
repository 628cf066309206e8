/*
 * Runs the view for creating, editing and saving an XML encryption policy, with the Struts mapping
 * parameter choosing what happens. execute loads the names of RSA trusted certificates and gets
 * either a fresh policy or the stored one named by the form. It then either writes the form into
 * the policy through save, or reads the policy into the form through populateForm.
 * populateDropdowns fills the option lists whenever the page is shown again for viewing or after
 * save errors. save records each field's validation failure in the shared ActionErrors and
 * persists only when none were recorded. For a new policy it can also register a matching
 * decryption policy through createDecryption.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.KeyGenerationUtil;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlEncryptionForm;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.struts.action.ActionMessages;
import org.apache.xml.security.algorithms.JCEMapper;

/**
 * Sets up the view for the XML encryption policy.
 *
 */
public class XmlEncryptionAction extends Action {

    /**
     * Audit logger.
     */
    private static final TypedLogger auditLog = LoggingManager.getInstance().getAuditLogger();

    /**
     * Execute forward to the XML Request Encryption page.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form,
                                 final HttpServletRequest request, final HttpServletResponse response)
            throws Exception {
        XmlEncryptionForm xmlForm = (XmlEncryptionForm) form;
        // The same request-held errors collection is passed to save and then to findForward, so
        // any message save adds reaches the forward decision.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        String mode = mapping.getParameter();

        PKIManager pkiManager = PKIManager.getInstance();
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();

        // The resulting raw list is later passed where a List<String> is expected, and
        // populateDropdowns sorts this very object in place.
        List certNames = pkiManager.findFSTrustedNames(FSTrustedX509Certificate.class,
                "RSA", 0);
        GlobalVariables.addCertificateNames(certNames);
        
        // The policy is new if the action has mode=new or mode=create.
        EncryptionPolicy encPolicy;
        // Only "new" sets the new-policy flag; a "create" submission does not set it here, so
        // save's choice between add and modify relies on the flag the form already holds.
        if ("new".equals(mode)) {
            xmlForm.setNewPolicy(true);
        }
        if ("new".equals(mode) || "create".equals(mode)) {
            encPolicy = spm.createEncryptionPolicy();
        } else {
            // Any other mode, such as "save" or plain viewing, looks the policy up by the form's
            // name; a name that is not found yields null.
            encPolicy = spm.getEncryptionPolicy(xmlForm.getName());
        }
        
        // Failure to retrieve existing policy
        if (encPolicy == null) {
            // Sends the user to a message page that names the missing policy and links back to the
            // policy list, skipping all form handling.
            return WebUtils.message(request, "xmlEncryptionList.title", "showXmlEncryptionList.do",
                    "xmlEncryption.title", "xmlEncryption.error.missingPolicy",
                    new Object[] { xmlForm.getName() }, mapping);
        }
        
        // After a successful save the dropdowns are not rebuilt; they are filled only when errors
        // force the form to be shown again.
        if ("create".equals(mode) || "save".equals(mode)) {
            save(xmlForm, encPolicy, errors);
            if (!errors.isEmpty()) {
                populateDropdowns(xmlForm, encPolicy, certNames);
            }
        } else {
            // Modes that do not save, including "new", copy the policy into the form before the
            // lists are built.
            populateForm(xmlForm, encPolicy, certNames);
            populateDropdowns(xmlForm, encPolicy, certNames);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates the form from a given policy.
     *
     * @param form          The form to populate.
     * @param policy        The policy to inspect.
     * @param certNames     List of X509 Cert names.
     */
    private static void populateForm(final XmlEncryptionForm form, final EncryptionPolicy policy,
                             final List<String> certNames) {
        // General tab
        form.setName(policy.getReferenceName());

        String encMode;
        // A new policy with no certificate names starts in "client" mode, because prestored mode
        // would have no certificate to pick.
        if (form.isNewPolicy() && certNames.isEmpty()) {
            // If the form is new and there are no certs, default to client.
            encMode = "client";
        } else if (policy.isUseClientSigCert()) {
            encMode = "client";
        } else if (policy.isUseIdentifiedUserCert()) {
            encMode = "user";
        } else if (policy.isUseCertificateFromAttribute()) {
            encMode = "attribute";
        } else {
            encMode = "prestored";
        }

        // Crypto tab
        form.setAlgorithm(policy.getAlgorithm());
        form.setKeyWrapAlgorithm(policy.getKeyWrappingAlgorithm());
        form.setEncryptionMode(encMode);
        form.setCertificateAttributeName(policy.getCertificateAttributeName());
        form.setCertificate(policy.getPeerCertificate());
        form.setSignerGroup(policy.getSignerGroup());
        form.setSymmetricKey(policy.getSymmetricKey());
    }

    /**
     * Populate the dropdowns.
     *
     * @param form          The ActionForm to save to.
     * @param policy        The encryption policy to use for reference.
     * @param certNames     List of X509 Cert names.
     */
    private static void populateDropdowns(final XmlEncryptionForm form,
                                          final EncryptionPolicy policy, final List<String> certNames) {
        PKIManager pkiManager = PKIManager.getInstance();
        // Arrays.asList gives a fixed-size list, which can still be sorted in place below.
        List<String> signerGroupDropdown = Arrays.asList(pkiManager.getCAGroupNames());

        // The manager's algorithm collections are copied into new lists so that sorting them here
        // does not reorder the source.
        List<String> algorithmDropdown = new ArrayList<>(SecurityPolicyManager.getSymmetricAlgorithms());
        List<String> keyWrapAlgorithmsDropdown = new ArrayList<>(SecurityPolicyManager.getEncryptionAlgorithms());

        Collections.sort(algorithmDropdown, NaturalOrderComparator.NATURAL);
        Collections.sort(keyWrapAlgorithmsDropdown, NaturalOrderComparator.NATURAL);

        // certNames is the caller's list, so this sort and the call below change the same object
        // that execute obtained.
        Collections.sort(certNames, NaturalOrderComparator.NATURAL);
        WebUtils.addOptionIfInvalid(certNames, policy.getPeerCertificate());
        Collections.sort(signerGroupDropdown, NaturalOrderComparator.NATURAL);

        form.setAlgorithmDropdown(algorithmDropdown);
        form.setKeyWrapAlgorithmDropdown(keyWrapAlgorithmsDropdown);
        form.setCertificateDropdown(certNames);
        form.setSignerGroupDropdown(signerGroupDropdown);
    }

    /**
     * Saves the form to the specified bean.
     *
     * @param form          The ActionForm to save from.
     * @param policy        The encryption policy to save to.
     * @param errors        ActionErrors handling any errors that may be found.
     */
    private static void save(final XmlEncryptionForm form, final EncryptionPolicy policy,
                             final ActionErrors errors) {
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();

        // A blank key becomes null, so the empty check further down treats it as missing and
        // generates one.
        String symmetricKey = StringUtils.trimToNull(form.getSymmetricKey());
        String keyWrapAlgorithm = form.getKeyWrapAlgorithm();

        // Each setter has its own try block, so one rejected value does not stop the others from
        // being checked, and all field errors are shown together.
        try {
            policy.setReferenceName(form.getName());
            policy.setDisplayName(form.getName());
        } catch (ValidationException e) {
            errors.add("name", new ActionMessage("common.msg", e.getMessage()));
        }
        try {
            policy.setAlgorithm(form.getAlgorithm());
        } catch (ValidationException e) {
            errors.add("algorithm", new ActionMessage("common.msg", e.getMessage()));
        }
        try {
            policy.setKeyWrappingAlgorithm(keyWrapAlgorithm);
        } catch (ValidationException e) {
            errors.add("keyWrapAlgorithm", new ActionMessage("common.msg", e.getMessage()));
        }

        
        String encryptionMode = form.getEncryptionMode();
        // For the modes "client", "user" and "attribute" exactly one of the three flags becomes
        // true; any other value, such as "prestored", clears all three.
        policy.setUseClientSigCert("client".equals(encryptionMode));
        policy.setUseIdentifiedUserCert("user".equals(encryptionMode));

        policy.setUseCertificateFromAttribute("attribute".equals(encryptionMode));
        // The attribute name is required only in attribute mode; in other modes the policy keeps
        // whatever name it already had.
        if (policy.isUseCertificateFromAttribute()) {
            String certificateAttributeName = form.getCertificateAttributeName();
            if (StringUtils.isBlank(certificateAttributeName)) {
                errors.add("certificateAttributeName", new ActionMessage("common.error.required"));
            } else {
                policy.setCertificateAttributeName(certificateAttributeName);
            }
        }

        // RSA and RSA-OAEP wrap keys with a certificate, so no symmetric key is handled on this
        // branch.
        if ("RSA".equals(keyWrapAlgorithm) ||
                "RSA-OAEP".equals(keyWrapAlgorithm)) {
            
            // The peer certificate from the form is stored only in prestored mode, since the other
            // modes find the certificate at run time. The signer group is stored for any RSA mode.
            if (!policy.isUseClientSigCert() && !policy.isUseCertificateFromAttribute() && !policy.isUseIdentifiedUserCert()) {
                policy.setPeerCertificate(form.getCertificate());
            }
            policy.setSignerGroup(form.getSignerGroup());

        } else {

            // For symmetric key wrapping, an empty key is generated for the algorithm and written
            // back to the form, so the page shows it if it is displayed again.
            if (StringUtils.isEmpty(symmetricKey)) {
                symmetricKey = KeyGenerationUtil.generateKeyForAlgorithm(keyWrapAlgorithm);
                form.setSymmetricKey(symmetricKey);
            }

            // The expected key length is looked up through JCEMapper from the algorithm's key-wrap
            // URI.
            int keyLength = JCEMapper.getKeyLengthFromURI(SecurityPolicyManager.getKeyWrapUri(keyWrapAlgorithm));
            symmetricKey = KeyGenerationUtil.adjust3DesKey(symmetricKey, keyWrapAlgorithm);
            // An invalid length adds an error that states the expected length, and the policy's
            // existing key is left unchanged.
            if (KeyGenerationUtil.hasInvalidKeyLength(keyLength, symmetricKey)) {
                errors.add("symmetricKey", new ActionMessage("xmlEncryption.error.badKeyLength",
                        Integer.toString(keyLength)));
            } else {
                policy.setSymmetricKey(symmetricKey);
            }
        }

        // Persistence happens only when no error was recorded, counting any that were already in
        // the request's collection before save ran.
        if (errors.isEmpty()) {
            if (form.isNewPolicy()) {
                try {
                    spm.addEncryptionPolicy(policy);

                    // The decryption policy is attempted only after the add succeeds, because a
                    // ManagerException from addEncryptionPolicy jumps past it.
                    if (form.isCreateDecryption()) {
                        createDecryption(policy);
                    }
                } catch (ManagerException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE,
                            new ActionMessage("common.msg", e.getMessage()));
                }
            } else {
                try {
                    spm.modifyEncryptionPolicy(policy);
                } catch (ManagerException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE,
                            new ActionMessage("common.msg", e.getMessage()));
                }
            }
        }
    }


    /**
     * Creates an equivalent decryption policy based on the attributes of an encryption policy.
     * The created decryption policy will have the same name as the encryption policy with "Encrypt"
     * replaced by "Decrypt" (if "Encrypt" appears in the encryption policy name). The created
     * policy allows only the specific algorithm and key wrapping algorithm from the encryption.
     * @param encryption the encryption policy.
     */
    private static final void createDecryption(final EncryptionPolicy encryption) {
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        DecryptionPolicy policy = new DecryptionPolicy();
        String encRefName = encryption.getReferenceName();

        String kwuri = encryption.getKeyWrappingAlgorithm();
        // An empty key-wrap algorithm means no decryption policy is created.
        if (!StringUtils.isEmpty(kwuri)) {

            // Don't attempt if the key wrapping URI is a certificate-based one
            if ("RSA".equals(kwuri) ||
                "RSA-OAEP".equals(kwuri)) {
                // Certificate-based wrapping is skipped, since its decryption needs a private key
                // rather than the shared symmetric key copied below.
                return;
            }

            try {
                // For example, "OrderEncrypt" becomes "OrderDecrypt"; a name without "Encrypt"
                // stays the same, so the decryption policy shares the encryption policy's name.
                String name = encRefName.replace("Encrypt", "Decrypt");
                policy.setReferenceName(name);
                policy.setDisplayName(name);

                // The decryption policy accepts only the exact algorithm and key-wrap algorithm of
                // the encryption policy.
                policy.setAllowAnyAlgorithm(false);
                policy.setAlgorithm(encryption.getAlgorithm());

                policy.setAllowAnyKeyWrappingAlgorithm(false);
                policy.setKeyWrappingAlgorithm(kwuri);
                policy.setSymmetricKey(encryption.getSymmetricKey());

                spm.addDecryptionPolicy(policy);
            } catch (ValidationException |  ManagerException  e) {
                // A failure is only logged at fine level; the encryption policy stays saved and
                // the user sees no error.
                auditLog.fine("WA_CREATE_DECRYPT_FAILED", e);
            }
        }
    }

}
