package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.KeyGenerationUtil;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlSignatureForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * The controller class for handling requests involving SignaturePolicy.
 * 
 */
public final class XmlSignatureAction extends Action {
    //~ Static fields/initializers ---------------------------------------------

    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping
     * , org.apache.struts.action.ActionForm,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Extract attributes we will need
        XmlSignatureForm signatureForm = (XmlSignatureForm) form;
        // The same errors collection is shared across the whole request, so an error recorded
        // earlier in the request also counts here and blocks the save.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        // Identify the corresponding component
        String command = mapping.getParameter();

        // Determine manager
        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();

        // Determine the components of this signature policy
        boolean populateForm = false;
        boolean save = false;
        SignaturePolicy policy;
        if ("new".equals(command)) {
            // Creating a new policy
            policy = manager.createSignaturePolicy();
            // Only "new" sets the new-policy flag here. For "create", save() takes the flag from
            // the submitted form to choose between add and modify.
            signatureForm.setNewPolicy(true);
            populateForm = true;
        } else if ("create".equals(command)) {
            // Creating and saving a new policy
            policy = manager.createSignaturePolicy();
            save = true;
        } else {
            // Viewing or editing an existing policy
            String name = signatureForm.getName();
            policy = manager.getSignaturePolicy(name);
            if (policy == null) {
                // We are trying to edit nonexistent policy
                return WebUtils.message(request, "xmlSignatureList.title", "showXmlSignatureList.do", "xmlSignature.signaturePolicy",
                                        "xmlSignature.error.missingPolicy", new Object[] { name }, mapping);
            }
            if ("save".equals(command)) {
                save = true;
            } else {
                populateForm = true;
            }
        }

        // Save the data instead
        if (save) {
            // On failure the form is rebuilt from the policy, which by now holds whichever
            // submitted values passed their setters.
            save(signatureForm, policy, errors);

            // Repopulate the form from the stored data
            if (!errors.isEmpty()) populateForm = true;
        }

        // Populate the form
        if (populateForm) {
            populateForm(signatureForm, policy);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates and form by copying values from a policy object.
     * @param form  the form to populate
     * @param policy  the policy that is the source of values
     */
    private static void populateForm(XmlSignatureForm form, SignaturePolicy policy) {
        // Which digest algorithms can we pick
        List<String> digestAlgorithms = new ArrayList<>(SecurityPolicyManager.getDigestAlgorithms());

        // Populate the form
        form.setName(policy.getReferenceName());
        form.setDigestAlgorithm(policy.getDigestAlgorithm());
        form.setSignatureAlgorithm(policy.getAlgorithm());
        String keyPairName = policy.getKeyPairAlias();
        form.setKeyPair(keyPairName);
        form.setSymmetricKey(policy.getSymmetricKey());

        // Retrieve the certificates names
        PKIManager pkiManager = PKIManager.getInstance();
        // Finds the key-pair names. With none available, only MAC algorithms are offered, since no
        // asymmetric key could sign.
        List<String> certificateNames = pkiManager.findFSTrustedNames(FSTrustedKeyPair.class, null, 0);
        GlobalVariables.addTrustedKeyPairNames(certificateNames);

        // Which signature algorithms can we pick?
        Set<String> signatureAlgorithms = (certificateNames.isEmpty() ? SecurityPolicyManager.getMacAlgorithms() : SecurityPolicyManager
            .getAllSignatureAlgorithms());
        List<String> signatureAlgorithmsList = new ArrayList<>(signatureAlgorithms);

        // Sort everything
        certificateNames.sort(NaturalOrderComparator.NATURAL);
        // Runs after the sort and keeps the policy's current key pair selectable in the dropdown.
        WebUtils.addOptionIfInvalid(certificateNames, keyPairName);
        form.setKeyPairDropdown(certificateNames);
        digestAlgorithms.sort(NaturalOrderComparator.NATURAL);
        form.setDigestAlgorithmDropdown(digestAlgorithms);
        signatureAlgorithmsList.sort(NaturalOrderComparator.NATURAL);
        form.setSignatureAlgorithmDropdown(signatureAlgorithmsList);
    }

    /**
     * Validates the contents of a form and if valid saves its contents to a
     * policy.
     * @param form  the form whose values are to be stored
     * @param policy  the policy that will store the values
     * @param errors  errors found during the operation
     */
    private static void save(XmlSignatureForm form, SignaturePolicy policy, ActionErrors errors) {
        // Determine manager
        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        String name = form.getName();
        String signatureAlgorithm = form.getSignatureAlgorithm();
        // Each setter has its own try block, so one bad field does not stop the others from being
        // checked and reported together.
        try {
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        } catch (ValidationException exception) {
            WebUtils.addError(errors, "name", exception);
        }
        try {
            policy.setAlgorithm(signatureAlgorithm);
        } catch (ValidationException exception) {
            WebUtils.addError(errors, "signatureAlgorithm", exception);
        }
        try {
            policy.setDigestAlgorithm(form.getDigestAlgorithm());
        } catch (ValidationException exception) {
            WebUtils.addError(errors, "digestAlgorithm", exception);
        }

        // Sign with a key pair or symmetric key?
        if (policy.isSymmetricKey()) {
            // trimToNull turns a blank entry into null. A missing key is then generated at the
            // algorithm's full length and written back to the form so the user sees it.
            String symmetricKey = StringUtils.trimToNull(form.getSymmetricKey());
            String signaturemethod = SecurityPolicyManager.getSignatureUri(signatureAlgorithm);
            int requiredBits = JCEMapper.getKeyLengthFromURI(signaturemethod);
            if (StringUtils.isEmpty(symmetricKey)) {
                symmetricKey = KeyGenerationUtil.generateRandomKey(JCEMapper.translateURItoJCEID(signaturemethod), requiredBits);
                form.setSymmetricKey(symmetricKey);
            }

            // Validate the key length
            int keylen = Base64Codec.decode(symmetricKey).length;
            // A short key is accepted only when the form allows it and FIPS mode is off. FIPS mode
            // always enforces the full length.
            if ((keylen < requiredBits / 8) && (!form.isAllowShortKey() || FipsManager.getInstance().isFipsMode())) {
                errors.add("symmetricKey", new ActionMessage("xmlSignature.error.badKeyLength", Integer.toString(requiredBits)));
            } else {
                policy.setSymmetricKey(symmetricKey);
            }
        } else {
            // Validate our key algorithm type against the signature
            // algorithm.
            String keyPairName = form.getKeyPair();
            PKIManager pkiManager = PKIManager.getInstance();
            // An unknown key-pair alias leaves the key algorithm null, so it is reported as a
            // mismatch below.
            FSTrustedKeyPair keyPair = pkiManager.getFSTrustedKeyPair(keyPairName);
            String keyAlgorithmType = keyPair == null ? null : keyPair.getPrivateKey().getAlgorithm();

            // The signature algorithm is mapped to a JCA key algorithm name ("EC" or "RSA") so it
            // can be compared with the private key's getAlgorithm().
            if (getKeyType(signatureAlgorithm).equals(keyAlgorithmType)) {
                policy.setKeyPairAlias(keyPairName);
            } else {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("xmlSignature.error.algorithmMismatch"));
            }
        }

        // Persist the policy to the database if there were no validation
        // errors.
        if (errors.isEmpty()) {
            // Nothing is stored unless every check above passed. On a manager failure the
            // exception is reported instead.
            try {
                if (form.isNewPolicy()) {
                    manager.addSignaturePolicy(policy);
                    // maybe create the verification policy as well
                    if (form.isCreateVerification()) createVerification(policy);
                } else {
                    manager.modifySignaturePolicy(policy);
                }
            } catch (com.ralreza.server.ManagerException exception) {
                WebUtils.addError(errors, exception);
            }
        }
    }

    /**
     * Create a verification policy if the new policy does not require
     * much user attention or input.
     * @param signaturePolicy  the policy that this verification will be based on
     */
    private static final void createVerification(SignaturePolicy signaturePolicy) {
        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        VerificationPolicy verification = new VerificationPolicy();
        String name = signaturePolicy.getReferenceName();

        // Create the verification if based on the symmetric key used for
        // signing
        if (signaturePolicy.isSymmetricKey()) {
            try {
                // Every "Signature" in the name is replaced. A name without it is used unchanged.
                name = name.replace("Signature", "Verification");
                verification.setReferenceName(name);
                verification.setDisplayName(name);

                // Only the algorithm from the signature policy is permitted
                verification.setAllowAnyAlgorithm(false);
                Set<String> algorithms = new HashSet<>();
                algorithms.add(signaturePolicy.getAlgorithm());
                verification.setAlgorithms(algorithms);

                // Only the digest algorithm from the signature policy is
                // permitted
                verification.setAllowAnyDigestAlgorithm(false);
                verification.setDigestAlgorithms(Collections.singleton(signaturePolicy.getDigestAlgorithm()));

                // Only permit signatures with the originating key
                verification.setCertificateSource(CertificateSource.SYMMETRIC);
                // The verification checks with the same shared secret the signature policy signs
                // with.
                verification.setSymmetricKey(signaturePolicy.getSymmetricKey());

                // Add it to the store
                manager.addVerificationPolicy(verification);
            } catch (com.ralreza.server.ValidationException | ManagerException exception) {
                // A failure is only logged at fine level and never reaches the user's error list.
                logger.fine("WA_CREATE_VERIFICATION_FAILED", exception);
            }
        }
    }

       /**
        * A name starting with "ECDSA" maps to "EC" and one starting with "RSA" maps to "RSA". Any
        * other name is returned unchanged, so a MAC algorithm never matches a key algorithm.
        */
       private static String getKeyType(String signatureAlgorithm) {
        String keyAlgorithmType;

        if (signatureAlgorithm.startsWith("ECDSA")) {
            keyAlgorithmType =  "EC";
        } else if (signatureAlgorithm.startsWith("RSA")) {
            keyAlgorithmType =  "RSA";
        } else {
            keyAlgorithmType =  signatureAlgorithm;
        }

        return keyAlgorithmType;
    }
}
