/*
 * Holds the settings for an XML signature: algorithm names, a signature type, a canonicalization
 * transform and a key type. It also records which key data to include, and the private key and
 * certificate chain to sign with. The constructor passes the namespaces, data funnel and process
 * state to SignaturePolicyBase, then routes the algorithms, signature type, transform and key type
 * through validating setters. Any unsupported value throws SecurityException, so no object is
 * made. setSignatureType fills signatureMethodUri, and setTransform fills both canonicalization
 * URIs and withComments, so those derived fields change only through those two setters.
 */
package com.ralreza.server.security;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;

public final class XmlSignaturePolicy
        extends SignaturePolicyBase {
    public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
    
    private String name;
    private String signatureAlgorithm;
    private String digestAlgorithm;
    private int signatureType;
    private String transform; // exclusive, exclusivewc, canonical, or canonicalwc
    /**
     * Set together with c14nUri by setTransform; in each accepted branch the two fields hold the
     * same URI.
     */
    private String canonicalizationUri;
    private String c14nUri;
    private String referenceUri;
    private String keyAlias;
    /**
     * There is no setter for this field; setSignatureType recomputes it on every call.
     */
    private String signatureMethodUri;
    private boolean withComments;
    private boolean keyInfoIncluded;
    private boolean keyValueIncluded;
    private boolean certificateIncluded;
    private long timestamp;
    private boolean secureValidation;
    private boolean strictMode;
    /**
     * Starts as an empty string rather than null, though setPrefix can still store null.
     */
    private String prefix = "";
    private boolean enveloped;
    private boolean cacheEnabled;
    private boolean validateOnLoad;
    private int keyType;
    private String providerName;
    
    ////////// Private Key Fields and Properties /////////////////////////////
    
    /**
     * Whether this policy requires a private key.
     */
    private boolean privateKeyRequired;
    
    /**
     * The private key to sign with.
     */
    private PrivateKey privateKey;
    
    /**
     * The certificate chain to use.
     */
    private Certificate[] certificates;
    
    public XmlSignaturePolicy(
            String name,
            String signatureAlgorithm,
            String digestAlgorithm,
            String[] namespaces,
            Map<String,String>[] namespaceMaps,
            int signatureType,
            String transform,
            boolean keyInfoIncluded,
            boolean keyValueIncluded,
            boolean certificateIncluded,
            int keyType,
            boolean secureValidation,
            String keyAlias,
            DataFunnel dataFunnel,
            ProcessState ps)
            throws SecurityException {
        // The super call must run first; each setter after it validates its value, and the first
        // one that throws SecurityException stops construction.
        super(namespaces, namespaceMaps, dataFunnel, ps);
        this.name = name;
        setSignatureAlgorithm(signatureAlgorithm);
        setDigestAlgorithm(digestAlgorithm);
        setSignatureType(signatureType);
        setTransform(transform);
        this.keyInfoIncluded = keyInfoIncluded;
        this.keyValueIncluded = keyValueIncluded;
        this.certificateIncluded = certificateIncluded;
        setKeyType(keyType);
        this.secureValidation = secureValidation;
        // setKeyAlias does no checking, so a null or empty alias is kept as given.
        setKeyAlias(keyAlias);
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }
    
    public void setSignatureAlgorithm(String signatureAlgorithm)
            throws SecurityException {
        // The name is tested against the manager's full signature algorithm list. The assignment
        // comes after the check, so a rejected name leaves the previous algorithm in place.
        if (!SecurityPolicyManager.getAllSignatureAlgorithms().contains(signatureAlgorithm)) {
            throw new SecurityException(
                    ResourceBundleWrapper.LOGGING.getString("SP_UNSUPPORTED_ALGORITHM", signatureAlgorithm));
        }
        
        this.signatureAlgorithm = signatureAlgorithm;
    }
    
    public String getSignatureAlgorithmUri() {
        // The manager turns the stored name into a URI on every call; the result is not cached
        // here.
        return SecurityPolicyManager.getSignatureUri(this.signatureAlgorithm);
    }
    
    public String getDigestAlgorithm() {
        return this.digestAlgorithm;
    }
    
    public void setDigestAlgorithm(String digestAlgorithm)
            throws SecurityException {
        // Digest names are checked against the manager's digest list, which is a separate list
        // from the signature algorithms.
        if (!SecurityPolicyManager.getDigestAlgorithms().contains(digestAlgorithm)) {
            throw new SecurityException(
                    ResourceBundleWrapper.LOGGING.getString("SP_UNSUPPORTED_ALGORITHM", digestAlgorithm));
        }
        
        this.digestAlgorithm = digestAlgorithm;
    }
    
    public String getDigestAlgorithmUri() {
        return SecurityPolicyManager.getDigestUri(this.digestAlgorithm);
    }
    
    public int getSignatureType() {
        return this.signatureType;
    }
    
    public void setSignatureType(int signatureType)
            throws SecurityException {
        // Only 0 through 4 are accepted; for example, 5 or -1 throws before any field is changed.
        if ((signatureType != 0) &&
                (signatureType != 1) &&
                (signatureType != 2) &&
                (signatureType != 3) &&
                (signatureType != 4)) {
            throw new SecurityException(
                    ResourceBundleWrapper.LOGGING.getString("SP_UNSUPPORTED_SIGNATURE_TYPE",
                            Integer.valueOf(signatureType)));
        }
        
        this.signatureType = signatureType;
        
        // The method URI follows the type: 2 gives WsSecurityHeader.WSSE_NS, 3 or 4 give
        // WSSE_2004_NS, and 0 or 1 set it to null. This way a URI left over from an earlier type
        // never survives a type change.
        if (signatureType == 2) {
            this.signatureMethodUri = WsSecurityHeader.WSSE_NS;
        } else if ((signatureType == 3) ||
                (signatureType == 4)) {
            this.signatureMethodUri = WsSecurityHeader.WSSE_2004_NS;
        }
        else {
            this.signatureMethodUri = null;
        }
    }
    
    public String getTransform() {
        return this.transform;
    }
    
    public void setTransform(String transform)
            throws SecurityException {
        // Only four exact, case-sensitive names are accepted. A null transform throws
        // NullPointerException from equals instead of the SecurityException below.
        if (transform.equals("exclusive")) {
            this.canonicalizationUri = "http://www.w3.org/2001/10/xml-exc-c14n#";
            this.c14nUri = "http://www.w3.org/2001/10/xml-exc-c14n#";
            
            this.withComments = false;
        } else if (transform.equals("exclusivewc")) {
            // For example, "exclusivewc" stores the exclusive canonicalization URI with the
            // #WithComments fragment and sets withComments to true.
            this.canonicalizationUri =
                    "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
            this.c14nUri = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
            
            this.withComments = true;
        } else if (transform.equals("canonical")) {
            this.canonicalizationUri =
                    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
            this.c14nUri = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
            
            this.withComments = false;
        } else if (transform.equals("canonicalwc")) {
            this.canonicalizationUri =
                    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
            this.c14nUri =
                    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
            
            this.withComments = true;
        } else {
            throw new SecurityException(
                    ResourceBundleWrapper.LOGGING.getString("SP_UNSUPPORTED_TRANSFORM", transform));
        }
        
        // Stored last, so a rejected name leaves the previous transform, both URIs and
        // withComments unchanged.
        this.transform = transform;
    }
    
    public String getCanonicalizationUri() {
        return this.canonicalizationUri;
    }
    
    public String getC14nUri() {
        return this.c14nUri;
    }
    
    public String getReferenceUri() {
        return this.referenceUri;
    }
    
    public void setReferenceUri(String referenceUri) {
        this.referenceUri = referenceUri;
    }
    
    public boolean isWithComments() {
        return this.withComments;
    }
    
    public boolean isKeyInfoIncluded() {
        return this.keyInfoIncluded;
    }
    
    public void setKeyInfoIncluded(boolean keyInfoIncluded) {
        this.keyInfoIncluded = keyInfoIncluded;
    }
    
    public boolean isKeyValueIncluded() {
        return this.keyValueIncluded;
    }
    
    public void setKeyValueIncluded(boolean keyValueIncluded) {
        this.keyValueIncluded = keyValueIncluded;
    }
    
    public boolean isCertificateIncluded() {
        return this.certificateIncluded;
    }
    
    public void setCertificateIncluded(boolean certificateIncluded) {
        this.certificateIncluded = certificateIncluded;
    }
    
    public long getTimestamp() {
        return this.timestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public boolean isSecureValidation() {
        return this.secureValidation;
    }
    
    public void setSecureValidation(boolean secureValidation) {
        this.secureValidation = secureValidation;
    }
    
    public String getKeyAlias() {
        return this.keyAlias;
    }
    
    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }
    
    public boolean isStrictMode() {
        return this.strictMode;
    }
    
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }
    
    public String getPrefix() {
        return this.prefix;
    }
    
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    
    public boolean isEnveloped() {
        return this.enveloped;
    }
    
    public void setEnveloped(boolean enveloped) {
        this.enveloped = enveloped;
    }
    
    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }
    
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }
    
    public boolean isValidateOnLoad() {
        return this.validateOnLoad;
    }
    
    public void setValidateOnLoad(boolean validateOnLoad) {
        this.validateOnLoad = validateOnLoad;
    }
    
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }
    
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
    
    public Certificate[] getCertificates() {
        // The array is returned and stored as is, so a caller that changes its elements changes
        // this policy's chain.
        return this.certificates;
    }
    
    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }
    
    public boolean isPrivateKeyRequired() {
        // Defaults to false; the constructor does not set it, so only this setter changes it.
        return this.privateKeyRequired;
    }
    
    public void setPrivateKeyRequired(boolean privateKeyRequired) {
        this.privateKeyRequired = privateKeyRequired;
    }
    
    public String getSignatureMethodUri() {
        return this.signatureMethodUri;
    }
    
    public int getKeyType() {
        return this.keyType;
    }
    
    public void setKeyType(int keyType)
            throws SecurityException {
        // Every value from 0 to 6 passes, but the checks are not in numeric order, so review all
        // seven when editing them; for example, 7 throws.
        if ((keyType != 0) &&
                (keyType != 1) &&
                (keyType != 6) &&
                (keyType != 2) &&
                (keyType != 5) &&
                (keyType != 3) &&
                (keyType != 4)) {
            throw new SecurityException(
                    ResourceBundleWrapper.LOGGING.getString("SP_UNSUPPORTED_KEY_TYPE", new Integer(keyType)));
        }
        
        this.keyType = keyType;
    }
    
    public boolean isSupportedSignatureAlgorithm() {
        // Returns true only when the signature algorithm is also in the manager's MAC algorithm
        // list. A name that setSignatureAlgorithm accepted but that is absent from the MAC list
        // gives false.
        return SecurityPolicyManager.getMacAlgorithms().contains(getSignatureAlgorithm());
    }
    
    public String getProviderName() {
        return this.providerName;
    }
    
    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }
}
