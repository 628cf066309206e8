/*
 * Bundles the options of one signature verification into a single object. Ten values are fixed in
 * the constructor, and three can be changed afterwards through setters: thumbprint saving, whether
 * any canonicalization is accepted, and the accepted algorithm URIs. The object adds no checks of
 * its own and returns the flags as given. getDocument exports the message again on each call, so
 * it sees whatever document the funnel holds at that moment.
 */
package com.ralreza.server.security;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.task.XPath;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * What a signature verification is asked to check: the verification policy, the signatures to
 * check (by XPath, with their namespace maps) and the elements they must sign, the message, and
 * the options of the check.
 */
public class VerificationRequest {

    private final VerificationPolicy policy;

    private final String[] xpaths;

    private final Map[] namespaceMaps;

    private final boolean stripSignature;

    private final XPath[] xpathObjects;

    private final boolean attachmentSignatureRequired;

    private final boolean transformCheckSkipped;

    private final boolean verifyAllSignatures;

    private final DataFunnel funnel;

    private final ProcessState processState;

    /**
     * False unless setSaveThumbprint is called; it is read back through isThumbprintEnabled.
     */
    private boolean saveThumbprint;

    /** Any canonicalization unless a caller narrows it, as the verification task's default. */
    private boolean allowAnyC14nAlgorithm = true;

    /**
     * Empty by default, so a caller that turns off allowAnyC14nAlgorithm without calling
     * setC14nAlgorithmIds leaves no algorithm listed.
     */
    private Set<String> c14nAlgorithmIds = Collections.emptySet();

    /**
     * @param policy the verification policy
     * @param xpaths the XPaths of the signatures to check
     * @param namespaceMaps the namespace maps of the XPaths
     * @param stripSignature whether the checked signatures are removed from the message
     * @param xpathObjects the elements that must be signed
     * @param attachmentSignatureRequired whether the attachments must be signed
     * @param transformCheckSkipped whether any transform (XPath, XSLT) is allowed in references
     * @param verifyAllSignatures whether all signatures of the WS-Security header are checked
     * @param funnel the message
     * @param processState the state of the process
     */
    public VerificationRequest(final VerificationPolicy policy, final String[] xpaths, final Map[] namespaceMaps,
                               final boolean stripSignature, final XPath[] xpathObjects,
                               final boolean attachmentSignatureRequired, final boolean transformCheckSkipped,
                               final boolean verifyAllSignatures, final DataFunnel funnel,
                               final ProcessState processState) {
        // Arrays and the funnel are kept as given, not copied, so a caller that changes them
        // afterwards also changes this request.
        this.policy = policy;
        this.xpaths = xpaths;
        this.namespaceMaps = namespaceMaps;
        this.stripSignature = stripSignature;
        this.xpathObjects = xpathObjects;
        this.attachmentSignatureRequired = attachmentSignatureRequired;
        this.transformCheckSkipped = transformCheckSkipped;
        this.verifyAllSignatures = verifyAllSignatures;
        this.funnel = funnel;
        this.processState = processState;
    }

    public VerificationPolicy getPolicy() {
        return policy;
    }

    public String[] getXPaths() {
        return xpaths;
    }

    public Map[] getNamespaceMaps() {
        return namespaceMaps;
    }

    public boolean isStripSignature() {
        return stripSignature;
    }

    public XPath[] getXPathObjects() {
        return xpathObjects;
    }

    public boolean isAttachmentSignatureRequired() {
        return attachmentSignatureRequired;
    }

    public boolean isTransformCheckSkipped() {
        return transformCheckSkipped;
    }

    public boolean isVerifyAllSignatures() {
        return verifyAllSignatures;
    }

    public DataFunnel getFunnel() {
        return funnel;
    }

    public ProcessState getProcessState() {
        return processState;
    }

    /**
     * @return the message as a document
     * @throws SecurityException if the message is not XML
     */
    public Document getDocument() throws SecurityException {
        try {
            // Unlike SignaturePolicyBase, nothing is cached here. Each call asks the funnel again,
            // and an export failure becomes a SecurityException with the same message.
            return funnel.getDocument();
        } catch (DataFunnelExportException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    /**
     * @return whether the SHA-1 thumbprint of the signer certificate is saved in the process state
     */
    public boolean isThumbprintEnabled() {
        return saveThumbprint;
    }

    public void setSaveThumbprint(final boolean saveThumbprint) {
        this.saveThumbprint = saveThumbprint;
    }

    /**
     * @return whether any canonicalization algorithm is accepted
     */
    public boolean isCanonicalizationSkipped() {
        // Reads the field set by setAllowAnyC14nAlgorithm, which is true until a caller changes
        // it.
        return allowAnyC14nAlgorithm;
    }

    public void setAllowAnyC14nAlgorithm(final boolean allowAnyC14nAlgorithm) {
        this.allowAnyC14nAlgorithm = allowAnyC14nAlgorithm;
    }

    /**
     * @return the URIs of the accepted canonicalization algorithms
     */
    public Set<String> getAllowedCanonicalizations() {
        // Never null, since setC14nAlgorithmIds replaces null with an empty set; the set is
        // returned as given, not copied.
        return c14nAlgorithmIds;
    }

    public void setC14nAlgorithmIds(final Set<String> c14nAlgorithmIds) {
        // A null argument becomes the immutable empty set from Collections, so callers of the
        // getter must not add to the result.
        this.c14nAlgorithmIds = c14nAlgorithmIds == null ? Collections.<String>emptySet() : c14nAlgorithmIds;
    }
}
