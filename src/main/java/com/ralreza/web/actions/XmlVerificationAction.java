package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.KeyGenerationUtil;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.pki.FSTrustedCertificate;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlVerificationForm;

import java.util.ArrayList;
import java.util.Arrays;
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
 * The controller class for handling requests involving VerificationPolicy.
 * 
 */
public final class XmlVerificationAction extends Action {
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
        XmlVerificationForm verificationForm = (XmlVerificationForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        // Identify the corresponding component
        String command = mapping.getParameter();

        // Determine the verification policy based upon the command
        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        boolean populateForm = false;
        boolean save = false;
        VerificationPolicy policy;
        if ("new".equals(command)) {
            // Creating a new policy
            verificationForm.setNewPolicy(true);
            policy = manager.createVerificationPolicy();
            populateForm = true;
        } else if ("create".equals(command)) {
            // Creating and saving a new policy
            policy = manager.createVerificationPolicy();
            save = true;
        } else {
            // Viewing or editing an existing policy
            String name = verificationForm.getName();
            policy = manager.getVerificationPolicy(name);
            if (policy == null) {
                // We are trying to edit nonexistent policy
                return WebUtils.message(request, "xmlVerificationList.title", "showXmlVerificationList.do", "xmlVerification.title",
                                        "xmlVerification.error.missingPolicy", new Object[] { name }, mapping);
            }
            if ("save".equals(command)) {
                save = true;
            } else {
                populateForm = true;
            }
        }

        // Save the data instead
        if (save) {
            // On failure, only the dropdowns are rebuilt, so the values the user typed stay in the
            // form.
            save(verificationForm, policy, errors);

            // Repopulate the certificate lists if errors are present
            if (!errors.isEmpty()) populateDropdowns(verificationForm, policy);
        }

        // Populate the form
        if (populateForm) {
            populateForm(verificationForm, policy);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Fill the collections to be used as the data stores for drop-down lists.
     * @param form  the form receiving the drop-down lists
     * @param policy  the policy whose certificate alias is kept as an option
     */
    private static void populateDropdowns(XmlVerificationForm form, VerificationPolicy policy) {
        PKIManager pkiManager = PKIManager.getInstance();

        // Retrieve the certificates names
        List<String> certificateNames = pkiManager.findFSTrustedNames(FSTrustedX509Certificate.class, null, 0);
        GlobalVariables.addCertificateNames(certificateNames);

        // Which CA groups are available
        List<String> caGroupNames = Arrays.asList(pkiManager.getCAGroupNames());

        // Which digest algorithms can we pick
        List<String> digestAlgorithms = new ArrayList<>(SecurityPolicyManager.getDigestAlgorithms());

        // Which asymmetric algorithms can we choose from?
        List<String> asymmetricAlgorithms = new ArrayList<>();

        // Which symmetric algorithms can we choose from?
        List<String> symmetricAlgorithms = new ArrayList<>(SecurityPolicyManager.getMacAlgorithms());

        // Populate the dropdowns
        if (!certificateNames.isEmpty()) {
            // Asymmetric algorithms are offered only when at least one X.509 certificate exists.
            asymmetricAlgorithms = new ArrayList<>(SecurityPolicyManager.getSignatureAlgorithms());
        }
        certificateNames.sort(NaturalOrderComparator.NATURAL);
        // Runs after the sort and keeps the policy's current certificate alias selectable.
        WebUtils.addOptionIfInvalid(certificateNames, policy.getCertificateAlias());
        form.setCertificateDropdown(certificateNames);
        caGroupNames.sort(NaturalOrderComparator.NATURAL);
        form.setSignerGroupDropdown(caGroupNames);
        symmetricAlgorithms.sort(NaturalOrderComparator.NATURAL);
        form.setSymmetricAlgorithmDropdown(symmetricAlgorithms);
        asymmetricAlgorithms.sort(NaturalOrderComparator.NATURAL);
        form.setAsymmetricAlgorithmDropdown(asymmetricAlgorithms);
        digestAlgorithms.sort(NaturalOrderComparator.NATURAL);
        form.setDigestAlgorithmDropdown(digestAlgorithms);

    }

    /**
     * Populates a form by copying values from a policy object.
     * @param form  the form being populated
     * @param policy  the source of the values
     */
    private static void populateForm(XmlVerificationForm form, VerificationPolicy policy) {
        // Populate the rest of the form
        form.setName(policy.getReferenceName());
        form.setSignerGroup(policy.getCAGroupAlias());
        form.setPreStoredCertificate(policy.getCertificateAlias());
        form.setNonRepudiation(policy.isRequireNonRepudiationCert());
        form.setDigitalSignature(policy.isRequireDigitalSignatureCert());

        // Determine the asymmetric or symmetric algorithms being used
        Set<String> algorithms = policy.getAlgorithms();
        boolean symmetricKey = policy.isSymmetricKey();
        if (policy.isAllowAnyAlgorithm()) {
            // An empty string here means "any algorithm". save() reads an empty selection back the
            // same way, so the setting round-trips.
            form.setAsymmetricAlgorithms("");
        } else if (symmetricKey) {
            form.setSymmetricAlgorithm(policy.getSymmetricKeyAlgorithm());
        } else {
            form.setAsymmetricAlgorithms(StringUtils.join(algorithms));
        }
        form.setSignatureAlgorithmType(symmetricKey);

        // Which digest algorithms we use
        if (policy.isAllowAnyDigestAlgorithm()) {
            // An empty digest list means "any digest algorithm", matching how save() interprets
            // it.
            form.setDigestAlgorithms("");
        } else {
            form.setDigestAlgorithms(StringUtils.join(policy.getDigestAlgorithms()));
        }
        form.setSymmetricKey(policy.getSymmetricKey());

        // What source is used for certificates
        form.setCertificateSource(policy.getCertificateSource().name());
        form.setCertificateAttributeName(policy.getCertificateAttributeName());


        // Set up the drop-downs
        populateDropdowns(form, policy);
    }

    /**
     * Validates the contents of a form and if valid saves it to a policy.
     * @param form  the form whose contents are to be saved
     * @param policy  the target policy that will store the values from the form
     * @param errors  errors found during the operation
     */
    private static void save(XmlVerificationForm form, VerificationPolicy policy, ActionErrors errors) {
        // Determine manager
        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();

        // Retrieve the values from the form
        String name = form.getName();

        // Certain validation checks need to be performed and some need a
        // subset of the form retrieved first.
        boolean symmetric = form.isSignatureAlgorithmType();
        Set<String> algorithmset = new HashSet<>();
        String algorithm = form.getSymmetricAlgorithm();
        // A symmetric policy with no algorithm chosen, or an asymmetric one with an empty list,
        // leaves the set empty, which turns on allow-any.
        if (symmetric && !StringUtils.isEmpty(algorithm)) {
            algorithmset.add(algorithm);
        } else if (!symmetric) {
            String algorithms = form.getAsymmetricAlgorithms();
            if (!StringUtils.isEmpty(algorithms)) {
                // The list is split on commas without trimming. For example, "X,Y" gives {X, Y},
                // but "X, Y" keeps the leading space in " Y".
                algorithmset.addAll(ArrayUtils.toSet(algorithms.split(",")));
            }
        }
        boolean allowAnyAlgorithm = algorithmset.isEmpty();
        String digestAlgorithms = form.getDigestAlgorithms();
        boolean allowAnyDigestAlgorithm = StringUtils.isEmpty(digestAlgorithms);

        // Set values into the policy
        try {
            policy.setReferenceName(name);
            policy.setDisplayName(name);
        } catch (ValidationException exception) {
            WebUtils.addError(errors, "name", exception);
        }
        // The allow-any flag is always written. The algorithm set is only replaced when it is
        // restricted, so an old set may remain when allow-any is on.
        policy.setAllowAnyAlgorithm(allowAnyAlgorithm);
        if (!allowAnyAlgorithm) {
            try {
                policy.setAlgorithms(algorithmset);
            } catch (ValidationException exception) {
                WebUtils.addError(errors, "algorithm", exception);
            }
        }
        policy.setAllowAnyDigestAlgorithm(allowAnyDigestAlgorithm);
        if (!allowAnyDigestAlgorithm) {
            try {
                policy.setDigestAlgorithms(ArrayUtils.toSet(digestAlgorithms.split(",")));
            } catch (ValidationException exception) {
                WebUtils.addError(errors, "digestAlgorithms", exception);
            }
        }
        
        // Validate the combination of signing algorithm and certificate-source
        CertificateSource certificateSource = CertificateSource.valueOf(form.getCertificateSource());
        // This is read after the algorithms were set. The SYMMETRIC source is valid only for a
        // symmetric-key policy, and vice versa.
        boolean symmetricKey = policy.isSymmetricKey();
        if ((certificateSource == CertificateSource.SYMMETRIC) != symmetricKey) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("xmlVerification.error.improperConfiguration"));
        }
        // The source is stored even when the combination was rejected. The error above still
        // blocks persistence.
        policy.setCertificateSource(certificateSource);

        // Populate the specifics desired by the source used for
        // certifications
        if (symmetricKey) {
            // Symmetric key settings. Generate a key if one isn't supplied.
            String symmetricKeyValue = StringUtils.trimToNull(form.getSymmetricKey());
            String signatureAlgorithm = policy.getSymmetricKeyAlgorithm();
            String signaturemethod = SecurityPolicyManager.getSignatureUri(signatureAlgorithm);
            int requiredBits = JCEMapper.getKeyLengthFromURI(signaturemethod);
            if (StringUtils.isEmpty(symmetricKeyValue)) {
                // A blank key is generated at the algorithm's full length and echoed back to the
                // form.
                symmetricKeyValue = KeyGenerationUtil.generateRandomKey(JCEMapper.translateURItoJCEID(signaturemethod), requiredBits);
                form.setSymmetricKey(symmetricKeyValue);
            }

            // Validate the key length
            int keylen = Base64Codec.decode(symmetricKeyValue).length;
            FipsManager fipsManager = FipsManager.getInstance();
            // A short key passes only when the form allows it and FIPS mode is off.
            if ((keylen < requiredBits / 8) && (!form.isAllowShortKey() || fipsManager.isFipsMode())) {
                errors.add("symmetricKey", new ActionMessage("xmlVerification.error.badKeyLength", Integer.toString(requiredBits)));
            } else {
                policy.setSymmetricKey(symmetricKeyValue);
            }
        } else {
            // Asymmetric specific settings. Validation of the certificate
            // alias required.
            switch (certificateSource) {
                case PRESTORED:
                    // Pre-stored asymmetric certificate.
                    String fsAlias = form.getPreStoredCertificate();
                    PKIManager pkiManager = PKIManager.getInstance();
                    // The stored certificate's public-key algorithm (for example "RSA" or "EC") is
                    // what each permitted signature algorithm is checked against. An unknown alias
                    // fails here with an exception.
                    String kAlg = ((FSTrustedCertificate) pkiManager.getFSTrusted(fsAlias)).getCertificate().getPublicKey().getAlgorithm();
                    policy.setCertificateAlias(fsAlias);
                    // A pre-stored certificate replaces CA-group trust, so the group is cleared.
                    policy.setCAGroupAlias(null);

                    // Prevent saving a policy with prestored certificates
                    // that use key algorithms that don't match their
                    // acceptable algorithms
                    if (!symmetric && !allowAnyAlgorithm) {
                        StringBuilder errorBuf = new StringBuilder("");
                        Set<String> policyalgorithms = policy.getAlgorithms();
                        for ( String cur_alg : policyalgorithms) {
                            String algKeyType = getKeyType(cur_alg);
                            // Every mismatched algorithm is collected, each followed by ", ", so
                            // all of them are reported in one message.
                            if (!algKeyType.equals(kAlg)) errorBuf.append(cur_alg).append(",").append(" ");
                        }
                        if (!StringUtils.isEmpty(errorBuf.toString())) {
                            errors.add(ActionErrors.GLOBAL_MESSAGE,
                                       new ActionMessage("xmlVerification.error.algorithmMismatch", errorBuf.toString()));
                        }
                    }
                    break;
                case ATTRIBUTE:
                    // Embedded certificate from certificate attribute.
                    String certificateAttributeName = form.getCertificateAttributeName();
                    // A blank attribute name records an error but still continues into the
                    // EMBEDDED settings.
                    if (StringUtils.isBlank(certificateAttributeName)) {
                        errors.add("certificateAttributeName", new ActionMessage("common.error.required"));
                    } else {
                        policy.setCertificateAttributeName(certificateAttributeName);
                    }

                // Fall through to EMBEDDED
                case EMBEDDED:
                    // Embedded certificate
                    policy.setCAGroupAlias(form.getSignerGroup());
                    break;
                default:
                    // No further settings for other sources
                    break;
            }

            // Set the pod settings for NonRepudiation and
            // DigitalSignature
            policy.setRequireNonRepudiationCert(form.isNonRepudiation());
            policy.setRequireDigitalSignatureCert(form.isDigitalSignature());
        }

        // Save the policy if there are no errors
        if (errors.isEmpty()) {
            try {
                // The new-policy flag chooses add versus modify. This runs only when no error of
                // any kind was recorded for the request.
                if (form.isNewPolicy()) {
                    manager.addVerificationPolicy(policy);
                } else {
                    manager.modifyVerificationPolicy(policy);
                }
            } catch (com.ralreza.server.ManagerException exception) {
                WebUtils.addError(errors, exception);
            }
        }
    }

    /**
     * Converts from a signature algorithm name to a key algorithm name.
     *
     * @param alg a signature algorithm
     *
     * @return the key type.
     */
    private static String getKeyType(String alg) {
        String kAlg;

        // This maps a signature algorithm to the JCA key algorithm name so it can be compared with
        // a certificate's public-key algorithm. Names not starting with ECDSA or RSA are returned
        // unchanged.
        if (alg.startsWith("ECDSA")) {
            kAlg =  "EC";
        } else if (alg.startsWith("RSA")) {
            kAlg =  "RSA";
        } else {
            kAlg =  alg;
        }

        return kAlg;
    }
}
