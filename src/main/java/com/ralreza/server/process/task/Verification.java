package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.VerificationRequest;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Verification task
 */
@TaskLink(url = Verification.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public class Verification extends AbstractSecurityTask {

    private boolean _removeSignature;
    private XPath[] _signedPaths;
    private boolean _verifyAttachments;
    private boolean _allowXpathAndXslt;
    private boolean _saveThumbprint;
    /**
     * Defaults to true, so a new task accepts any CanonicalizationMethod and the configured names
     * are only displayed, not applied.
     */
    private boolean _allowAnyC14nAlgorithm = true;
    private Set<String> _c14Algorithms = Collections.emptySet();
    /**
     * Derived from _c14Algorithms in setC14nAlgorithms and holds the URIs rather than the names.
     * Being transient, it is left out of Java serialization, and clone rebuilds it through the
     * setter.
     */
    private transient Set<String> _c14nAlgorithmIds = Collections.emptySet();
    public static final String LINK_URL = "/showTaskVerify.do?taskListReferenceName=%s&index=%s";

    /**
     * Default constructor.
     */
    public Verification() {
        // Empty arrays rather than null, so the display and request code can iterate the paths
        // straight away. All flags start false.
        this("", "", new XPath[0], false, new XPath[0], false, false, false);
    }

    /**
     *
     * @param p_name nodeName
     * @param p_policy name of policy
     * @param p_xpaths list of xpaths
     * @param p_remove remove signature
     * @param p_signedPaths list of paths
     * @param p_verifyAttachments verifyAttachments;
     * @param p_allowXpathAndXslt allow xpath and xslt;
     * @param saveThumbprint save the thumprint
     */
    public Verification(
        String p_name,
        String p_policy,
        XPath[] p_xpaths,
        boolean p_remove,
        XPath[] p_signedPaths,
        boolean p_verifyAttachments,
        boolean p_allowXpathAndXslt,
        boolean saveThumbprint)
    {
        super(p_name, p_policy, p_xpaths);

        setRemoveSignature(p_remove);
        // setSignedXPaths ignores null, so a null argument here leaves _signedPaths null.
        setSignedXPaths(p_signedPaths);
        setVerifyAttachments(p_verifyAttachments);
        setAllowXpathAndXslt(p_allowXpathAndXslt);
        setSaveThumbprint(saveThumbprint);
    }

    /**
     * returns true if signature is remove
     * @return true if removed
     */
    public boolean isRemoveSignature() {
        return _removeSignature;
    }

    /**
     * removes signature
     * @param remove just removes signature
     */
    public void setRemoveSignature(boolean remove) {
        _removeSignature = remove;
    }

    /**
     * returns required signature nodes
     * @return array of signatured nodes
     */
    public XPath[] getSignedXPaths() {
        // Returns the stored array itself, so a caller changing an element changes this task.
        return _signedPaths;
    }

    /**
     * sets the list of required signatures; <code>null</code> is ignored
     * @param paths array of signatured nodes
     */
    public void setSignedXPaths(XPath[] paths) {
        // Once an array is set, it can be replaced but never cleared back to null through this
        // setter.
        if (paths != null) {
            _signedPaths = paths;
        }
    }

    /**
     * determines if signature on attachments is required
     * @return true if attachments are verified
     */
    public boolean isVerifyAttachments() {
        return _verifyAttachments;
    }

    /**
     * turns on signature of attachments
     * @param verify verify signature on attachments
     */
    public void setVerifyAttachments(boolean verify) {
        _verifyAttachments = verify;
    }

    /**
     * determines if XPATH and XSLT signatures allowed
     * @return true if allowed
     */
    public boolean isAllowXpathAndXslt() {
        return _allowXpathAndXslt;
    }

    /**
     * turns on XPATH and XSLT signature support
     * @param allow allows XPATH and XSLT in signature
     */
    public void setAllowXpathAndXslt(boolean allow) {
        _allowXpathAndXslt = allow;
    }

    /**
     * determines if signature thumbprint is saved
     * @return true if thumbprint is saved
     */
    public boolean isSaveThumbprint() {
        return _saveThumbprint;
    }

    /**
     * turns on saving of the signature thumbprint
     * @param save save the thumbprint
     */
    public void setSaveThumbprint(boolean save) {
        _saveThumbprint = save;
    }

    /**
     * Returns whether to allow any CanonicalizationMethod Algorithm to be used when verifying document. A value of
     * <code>false</code> restricts the verification to CanonicalizationMethod algorithms named in the
     * {@link #getC14nAlgorithms() list of supported algorithms}.
     * @return specification of CanonicalizationMethod Algorithm handling
     */
    public boolean isAllowAnyC14nAlgorithm() {
        return _allowAnyC14nAlgorithm;
    }

    /**
     * Sets whether to allow any CanonicalizationMethod Algorithm to be used when verifying document. A value of
     * <code>false</code> restricts the verification to CanonicalizationMethod algorithms named in the
     * {@link #getC14nAlgorithms() list of supported algorithms}.
     * @param allow <code>true</code> to allow any algorithm, regardless of list contents, <code>false</code>
     *              to restrict algorithms to those named in <code>list</code>
     */
    public void setAllowAnyC14nAlgorithm(boolean allow) {
        _allowAnyC14nAlgorithm = allow;
    }

    /**
     * Returns the set of CanonicalizationMethod Algorithms allowed during document verification. This set is used
     * only if the value returned by {@link #isAllowAnyC14nAlgorithm()} is <code>false</code>.
     * @return set of allowed algorithms
     */
    public Set<String> getC14nAlgorithms() {
        return _c14Algorithms;
    }

    /**
     * Specifies the set of allowed CanonicalizationMethod Algorithms to be used during document verification.
     * This set is used only if the value returned by {@link #isAllowAnyC14nAlgorithm()} is <code>false</code>.
     * @param algorithms set of algorithms to be allowed, possibly empty, cannot be <code>null</code>,
     *                   cannot contain <code>null</code> values
     */
    public void setC14nAlgorithms(Set<String> algorithms) throws ValidationException {
        // Every name is checked before any field is written, so an unknown name throws and leaves
        // both sets as they were.
        Set<String> allNames = SecurityPolicyManager.getC14nAlgorithmNames();
        // A null argument fails here on size(), before any validation message.
        Set<String> ids = new HashSet<>(algorithms.size());

        for (String name: algorithms) {
            if (!allNames.contains(name)) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("VER_POLICY_INVALID_C14N", name));
            }
            // Names and URIs are kept apart: the names are for display, and the URIs go into the
            // VerificationRequest. Two names with the same URI collapse into one entry in ids.
            ids.add(SecurityPolicyManager.getC14nUri(name));
        }

        // This is an unmodifiable view of the caller's set, so later changes to that set still
        // show here, while _c14nAlgorithmIds is not recomputed.
        _c14Algorithms = Collections.unmodifiableSet(algorithms);
        _c14nAlgorithmIds = Collections.unmodifiableSet(ids);
    }

    /**
     * Returns the set of CanonicalizationMethod Algorithm URIs allowed during document verification. This set is used
     * only if the value returned by {@link #isAllowAnyC14nAlgorithm()} is <code>false</code>.
     * @return set of algorithms
     */
    public Set<String> getC14nAlgorithmIds() {
        return _c14nAlgorithmIds;
    }

    /**
     * gets display parameters
     * @return parameter map
     */
    @Override
    public final Map<String, String> getDisplayParameterMap() {
        Map<String, String> map = super.getDisplayParameterMap();

        // "onError"
        map.put(
            ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
            ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VER_POLICY"), getPolicy());
        map.put(
            ResourceBundleWrapper.LOGGING.getString("TASK_VER_ALL_XPATH_AND_XSLT"),
            LogUtils.yesNo(this.isAllowXpathAndXslt()));
        String c14nText;
        // The list is shown only when it is actually enforced.
        if (isAllowAnyC14nAlgorithm()) {
            c14nText = ResourceBundleWrapper.LOGGING.getString("TASK_VER_ALGORITHM_ANY");
        }
        else {
            // Shows the configured names, not the URIs passed to the checker.
            c14nText = StringUtils.join(getC14nAlgorithms());
        }
        map.put(
            ResourceBundleWrapper.LOGGING.getString("TASK_VER_C14_ALGORITHMS"),
            c14nText);
        map.put(
            ResourceBundleWrapper.LOGGING.getString("TASK_VER_SAVE_THUMBPRINT"),
            LogUtils.yesNo(this.isSaveThumbprint()));
        map.put(
            ResourceBundleWrapper.LOGGING.getString("TASK_VER_VERIFY_ATTACHMENTS"),
            LogUtils.yesNo(this.isVerifyAttachments()));
        map.put(
            ResourceBundleWrapper.LOGGING.getString("TASK_VER_REMOVE_SIGNATURE"),
            LogUtils.yesNo(this.isRemoveSignature()));

        // Verification Details
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VER_REQUIRED_SIGNATURES"), "");
        // Each signed path is labelled from 1, so the second one is keyed "2. " followed by the
        // label.
        XPath.addDisplayParameters(
            map,
            this.getSignedXPaths(),
            ResourceBundleWrapper.LOGGING.getString("TASK_VER_REQUIRED_SIGNATURE"));
        // An empty value acts as a section header before the element paths.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VER_ELEMENTS"), "");
        XPath.addDisplayParameters(
            map,
            this.getXPaths(),
            ResourceBundleWrapper.LOGGING.getString("TASK_VER_ELEMENT"));

        return map;
    }

    /**
     * @see AbstractSecurityTask#getPolicyType()
     */
    @Override
    public Class<VerificationPolicy> getPolicyType() {
        return (VerificationPolicy.class);
    }

    /**
     * action access the security manager.
     * @param funnel data funnel
     * @param state processing state
     * @throws ProcessException funnel error
     * @throws com.ralreza.server.security.SecurityException verify error
     */
    @Override
    public void secureExecute(DataFunnel funnel, ProcessState state)
          throws ProcessException, com.ralreza.server.security.SecurityException {
        /* look up the verification policy */
        SecurityPolicyManager polMgr = SecurityPolicyManager.getInstance();
        String policy = getPolicy();
        // The policy is looked up by name on every execution rather than held by the task.
        VerificationPolicy verPolicy = polMgr.getVerificationPolicy(policy);

        if (verPolicy == null) {
            // A missing policy is both logged and thrown, so the failure shows in the system log
            // as well as to the caller.
            String[] args = {policy};
            SYSTEM_LOG.info("FSP_POLICY_NOT_FOUND", args);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_POLICY_NOT_FOUND", args));
        }

        VerificationRequest request = new VerificationRequest(verPolicy,getXPathsArray(),
            getNamespacesArray(), isRemoveSignature(), getSignedXPaths(),
            isVerifyAttachments(), isAllowXpathAndXslt(), false, funnel, state);

        // These settings are not constructor arguments of the request, so they are applied
        // afterwards.
        request.setSaveThumbprint(isSaveThumbprint());
        request.setAllowAnyC14nAlgorithm(this.isAllowAnyC14nAlgorithm());
        // The request receives the URIs built in setC14nAlgorithms, not the display names.
        request.setC14nAlgorithmIds(this.getC14nAlgorithmIds());

        // obtain a local reference to the SecurityChecker
        // verify the document using the Verification Policy
        SecurityChecker secChecker = SecurityChecker.getInstance();
        // A failed check comes back as false rather than as an exception. A SecurityException from
        // the checker propagates unchanged.
        boolean success = secChecker.verify(request);

        if (!success) {
            /* log the failure unless processing was aborted */
            if (!state.isAborted()) {
                SYSTEM_LOG.severe("FSP_VERIFY_TASK_FAILED");
            }
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_VERIFY_TASK_FAILED"));
        }
    }

    /**
     * Returns the nodeDisplayName
     * @return task name
     */
    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_VERIFY_DOCUMENT");
    }

    /**
     * Returns false, because streaming is not supported.
     * @return false
     */
    @Override
    public boolean supportsStreaming() {
        return false;
    }

    /**
     * clones
     * @return cloned object
     */
    @Override
    public Verification clone() {
        // The array is copied so the clone can replace entries independently. The XPath objects
        // inside are shared.
        Verification cloned = (Verification) super.clone();

        if (this._signedPaths != null) {
            cloned._signedPaths = this._signedPaths.clone();
        }

        try {
            // Re-running the setter gives the clone its own id set. The names set stays shared
            // with the original.
            cloned.setC14nAlgorithms(this._c14Algorithms);
        }
        catch (ValidationException allSet) {
            // Safe to ignore; the algorithms were already validated.
        }

        return cloned;
    }

}
