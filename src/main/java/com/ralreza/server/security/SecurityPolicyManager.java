/*
 * Holds the server's security policies (signature, verification, encryption, decryption, PGP, SSL
 * initiation and SSL termination) in one singleton manager, and publishes fixed tables that map
 * algorithm names to XML security URIs and JCA signature names. Each policy kind lives in a
 * directory of the ManagerBase parent, keyed by a type string, and the public add, modify, remove,
 * get and list methods pass that string to the inherited object methods. Verification and SSL
 * policies are defaulted or validated before they are stored. SSL policies loaded from storage
 * have their cipher suites reconciled with the running JDK. Changes to SSL initiation policies,
 * and events naming them as dependents, evict cached socket factories through SslUtils.
 */
package com.ralreza.server.security;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagedObjectEvent;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.protocol.ProtocolDefaults;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.JavaSecurityConfig;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.Stage;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.ManagedObjectDescriptorValidator;
import com.ralreza.util.validation.Validators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ManagedOperation(enabled = false)
@ManagedBy(value={SignaturePolicy.class, VerificationPolicy.class, EncryptionPolicy.class, DecryptionPolicy.class, SslInitiationPolicy.class, SslTerminationPolicy.class, PgpPolicy.class})
public final class SecurityPolicyManager
extends ManagerBase {
    // Reserved reference name: getSslTerminationPolicy falls back to the lazily built factory
    // policy when a lookup by this name finds nothing stored, and validateSslTerminationPolicy
    // rejects any policy carrying it.
    public static final String FACTORY_SSL_TERMINATION_POLICY_REF = "factory_ssl_termination_policy";
    // Reserved reference name for the built-in client-side policy; validateSslInitiationPolicy
    // accepts it only on a policy flagged as system default, which the factory policy is.
    public static final String FACTORY_SSL_INITIATION_POLICY_REF = "factory_ssl_initiation_policy";
    // Several constants below share the same string ("RSA", "3DES", the AES names), so they hit
    // the same key in every map in this class.
    public static final String KEY_RSA = "RSA";
    public static final String SIG_RSA_SHA256 = "RSA-SHA256";
    public static final String SIG_RSA_SHA384 = "RSA-SHA384";
    public static final String SIG_RSA_SHA512 = "RSA-SHA512";
    public static final String KEY_DSA = "DSA";
    public static final String KEY_ECDSA = "ECDSA";
    public static final String SIG_ECDSA_SHA256 = "ECDSA SHA-256";
    public static final String SIG_ECDSA_SHA384 = "ECDSA SHA-384";
    public static final String SIG_ECDSA_SHA512 = "ECDSA SHA-512";
    public static final String SIGNATURE_RSA = "RSA";
    public static final String DIGEST_SHA1 = "SHA-1";
    public static final String DIGEST_SHA224 = "SHA-224";
    public static final String DIGEST_SHA256 = "SHA-256";
    public static final String DIGEST_SHA384 = "SHA-384";
    public static final String DIGEST_SHA512 = "SHA-512";
    public static final String DIGEST_RIPEMD160 = "RIPEMD160";
    // Same value as DIGEST_SHA1, so both resolve to the same DIGEST_URIS entry.
    public static final String DIGEST_SHA1_XML = "SHA-1";
    public static final String KEY_RSA_ENC = "RSA";
    public static final String KEY_DSA_ALG = "DSA";
    // Compared with the private key algorithm when termination policies are validated, so a key
    // reporting "EC" counts as an EC certificate there.
    public static final String KEY_EC = "EC";
    public static final String KEY_WRAP_RSA_OAEP = "RSA-OAEP";
    public static final String CIPHER_3DES = "3DES";
    public static final String CIPHER_AES128 = "AES-128";
    public static final String CIPHER_AES192 = "AES-192";
    public static final String CIPHER_AES256 = "AES-256";
    public static final String WRAP_RSA = "RSA";
    public static final String WRAP_3DES = "3DES";
    public static final String WRAP_AES128 = "AES-128";
    public static final String WRAP_AES192 = "AES-192";
    public static final String WRAP_AES256 = "AES-256";
    public static final String CIPHER_AES128_GCM = "AES-128-GCM";
    public static final String CIPHER_AES192_GCM = "AES-192-GCM";
    public static final String CIPHER_AES256_GCM = "AES-256-GCM";
    // Same value as CIPHER_AES256, so it resolves to the aes256-cbc URI in CIPHER_URIS.
    public static final String CIPHER_AES256_DEFAULT = "AES-256";
    public static final String MAC_HMAC_SHA1 = "HMAC-SHA1";
    public static final String MAC_HMAC_SHA256 = "HMAC-SHA256";
    public static final String MAC_HMAC_SHA384 = "HMAC-SHA384";
    public static final String MAC_HMAC_SHA512 = "HMAC-SHA512";
    // Holds the same URI that DIGEST_URIS stores for SHA-224.
    public static final String URI_SHA224 = "http://www.w3.org/2001/04/xmldsig-more#sha224";
    private static final String FACTORY_TERMINATION_DISPLAY_NAME = "factory ssl termination policy";
    private static final String FACTORY_INITIATION_DISPLAY_NAME = "factory ssl initiation policy";
    // Filled by the static block. Insertion order is kept, so callers see RSA variants first, then
    // DSA, then the ECDSA variants.
    private static final Set<String> SIGNATURE_ALGORITHMS = new LinkedHashSet<String>();
    private static final Set<String> DIGEST_ALGORITHMS;
    private static final Set<String> ENCRYPTION_ALGORITHMS;
    private static final Set<String> SYMMETRIC_ALGORITHMS;
    private static final Set<String> MAC_ALGORITHMS;
    // Union of the signature and MAC sets, built after both are filled, with the signature names
    // first.
    private static final Set<String> ALL_SIGNATURE_ALGORITHMS;
    // Short canonicalization names; they are the keys of C14N_URIS.
    public static final String EXCLUSIVE_C14N = "exclusive";
    public static final String C14N_EXCLUSIVE_WITH_COMMENTS = "exclusivewc";
    public static final String C14N_CANONICAL = "canonical";
    public static final String C14N_CANONICAL_WITH_COMMENTS = "canonicalwc";
    // Name-to-URI tables, built once in the static block and only read afterwards. A lookup for an
    // unknown name returns null.
    private static final Map<String, String> KEY_WRAP_URIS;
    private static final Map<String, String> CIPHER_URIS;
    private static final Map<String, String> SIGNATURE_URIS;
    private static final Map<String, String> JCA_SIGNATURE_NAMES;
    private static final Map<String, String> DIGEST_URIS;
    private static final Map<String, String> C14N_URIS;
    // Zero-length typed arrays that the list methods pass to listObjects, one per policy kind.
    private static final SignaturePolicy[] EMPTY_SIGNATURE_POLICIES;
    private static final VerificationPolicy[] EMPTY_VERIFICATION_POLICIES;
    private static final EncryptionPolicy[] EMPTY_ENCRYPTION_POLICIES;
    private static final DecryptionPolicy[] EMPTY_DECRYPTION_POLICIES;
    private static final PgpPolicy[] EMPTY_PGP_POLICIES;
    private static final SslInitiationPolicy[] EMPTY_SSL_INITIATION_POLICIES;
    private static final SslTerminationPolicy[] EMPTY_SSL_TERMINATION_POLICIES;
    // Directory type strings handed to the ManagerBase object methods; each public method for a
    // policy kind must use the matching string, or it would read or write another kind's
    // directory.
    private static final String SIGNATURE_POLICY_TYPE = "SignaturePolicy";
    private static final String VERIFICATION_POLICY_TYPE = "VerificationPolicy";
    private static final String ENCRYPTION_POLICY_TYPE = "EncryptionPolicy";
    private static final String DECRYPTION_POLICY_TYPE = "DecryptionPolicy";
    private static final String SSL_POLICY_TYPE = "SSLPolicy";
    private static final String PGP_POLICY_TYPE = "PgpPolicy";
    private static final String SSL_INITIATION_POLICY_TYPE = "SslInitiationPolicy";
    private static final String SSL_TERMINATION_POLICY_TYPE = "SslTerminationPolicy";
    private static final String[] POLICY_TYPE_NAMES;
    // Lazily built factory policies; they are never handed to addObject, so they exist only in
    // memory for the life of the singleton.
    private SslInitiationPolicy factorySslInitiationPolicy;
    private SslTerminationPolicy factorySslTerminationPolicy;
    // Set once by getInstance under the class lock and returned by advance.
    private static SecurityPolicyManager instance;

    private SecurityPolicyManager() {
        super("PSC_SECURITY_MANAGER_NAME", 4);
    }

    @ManagedOperation
    public static final synchronized SecurityPolicyManager getInstance() {
        if (instance == null) {
            instance = new SecurityPolicyManager();
        }
        return instance;
    }

    // Each set getter returns the shared static set itself, so a change made by a caller is seen
    // by every other caller.
    public static final Set<String> getSignatureAlgorithms() {
        return SIGNATURE_ALGORITHMS;
    }

    public static final Set<String> getDigestAlgorithms() {
        return DIGEST_ALGORITHMS;
    }

    public static final Set<String> getEncryptionAlgorithms() {
        return ENCRYPTION_ALGORITHMS;
    }

    public static final Set<String> getSymmetricAlgorithms() {
        return SYMMETRIC_ALGORITHMS;
    }

    public static final Set<String> getMacAlgorithms() {
        return MAC_ALGORITHMS;
    }

    public static final Set<String> getAllSignatureAlgorithms() {
        return ALL_SIGNATURE_ALGORITHMS;
    }

    public static final String getCipherUri(String name) {
        return CIPHER_URIS.get(name);
    }

    public static final String getCipherNameForUri(String uri) {
        String cipherName = null;
        for (String key : CIPHER_URIS.keySet()) {
            if (!CIPHER_URIS.get(key).equals(uri)) continue;
            cipherName = key;
        }
        return cipherName;
    }

    public static final String getKeyWrapUri(String name) {
        return KEY_WRAP_URIS.get(name);
    }

    public static final String getSignatureUri(String name) {
        return SIGNATURE_URIS.get(name);
    }

    public static String getJcaSignatureName(String name) {
        return JCA_SIGNATURE_NAMES.get(name);
    }

    public static final String getDigestUri(String name) {
        return DIGEST_URIS.get(name);
    }

    // Returns the live key view of a LinkedHashMap, in insertion order: canonical, canonicalwc,
    // exclusive, exclusivewc.
    public static Set<String> getC14nAlgorithmNames() {
        return C14N_URIS.keySet();
    }

    public static String getC14nUri(String name) {
        return C14N_URIS.get(name);
    }

    @ManagedOperation
    public final SignaturePolicy getSignaturePolicy(String name) {
        return (SignaturePolicy)this.getObject(SIGNATURE_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final VerificationPolicy getVerificationPolicy(String name) {
        return (VerificationPolicy)this.getObject(VERIFICATION_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final EncryptionPolicy getEncryptionPolicy(String name) {
        return (EncryptionPolicy)this.getObject(ENCRYPTION_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final DecryptionPolicy getDecryptionPolicy(String name) {
        return (DecryptionPolicy)this.getObject(DECRYPTION_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final PgpPolicy getPgpPolicy(String name) {
        return (PgpPolicy)this.getObject(PGP_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final SslInitiationPolicy getSslInitiationPolicy(String name) {
        // The factory fallback applies only when the lookup finds nothing and the name is the
        // reserved one. Example: "factory_ssl_initiation_policy" with nothing stored returns the
        // in-memory factory policy, while any other missing name returns null.
        SslInitiationPolicy policy = (SslInitiationPolicy)this.getObject(SSL_INITIATION_POLICY_TYPE, name);
        if (policy == null && FACTORY_SSL_INITIATION_POLICY_REF.equals(name)) {
            return this.getFactorySslInitiationPolicy();
        }
        return policy;
    }

    @ManagedOperation
    public final SslTerminationPolicy getSslTerminationPolicy(String name) {
        SslTerminationPolicy policy = (SslTerminationPolicy)this.getObject(SSL_TERMINATION_POLICY_TYPE, name);
        if (policy == null && FACTORY_SSL_TERMINATION_POLICY_REF.equals(name)) {
            return this.getFactorySslTerminationPolicy();
        }
        return policy;
    }

    @ManagedOperation
    public final SignaturePolicy[] getSignaturePolicies() {
        SignaturePolicy[] signatureAndMacPolicies = this.getSignatureAndMacPolicies();
        ArrayList<SignaturePolicy> list = new ArrayList<SignaturePolicy>();
        for (SignaturePolicy policy : signatureAndMacPolicies) {
            if (policy.isSymmetricKey()) continue;
            list.add(policy);
        }
        return list.toArray(new SignaturePolicy[0]);
    }

    @ManagedOperation
    public final SignaturePolicy[] getSignatureAndMacPolicies() {
        return this.listObjects(SIGNATURE_POLICY_TYPE, false, EMPTY_SIGNATURE_POLICIES);
    }

    // Lists the names of every policy in the signature directory, symmetric (MAC) ones included,
    // unlike getSignaturePolicies.
    public final String[] getSignaturePolicyNames() {
        return this.listNames(SIGNATURE_POLICY_TYPE, false);
    }

    @ManagedOperation
    public final VerificationPolicy[] getVerificationPolicies() {
        // Same filtering as getSignaturePolicies: symmetric-key verification policies are left
        // out.
        VerificationPolicy[] verificationAndMacPolicies = this.getVerificationAndMacPolicies();
        ArrayList<VerificationPolicy> list = new ArrayList<VerificationPolicy>();
        for (VerificationPolicy policy : verificationAndMacPolicies) {
            if (policy.isSymmetricKey()) continue;
            list.add(policy);
        }
        return list.toArray(new VerificationPolicy[0]);
    }

    @ManagedOperation
    public final VerificationPolicy[] getVerificationAndMacPolicies() {
        return this.listObjects(VERIFICATION_POLICY_TYPE, false, EMPTY_VERIFICATION_POLICIES);
    }

    public final String[] getVerificationPolicyNames() {
        return this.listNames(VERIFICATION_POLICY_TYPE, false);
    }

    @ManagedOperation
    public final EncryptionPolicy[] getEncryptionPolicies() {
        return this.listObjects(ENCRYPTION_POLICY_TYPE, false, EMPTY_ENCRYPTION_POLICIES);
    }

    public final String[] getEncryptionPolicyNames() {
        return this.listNames(ENCRYPTION_POLICY_TYPE, false);
    }

    @ManagedOperation
    public final DecryptionPolicy[] getDecryptionPolicies() {
        return this.listObjects(DECRYPTION_POLICY_TYPE, false, EMPTY_DECRYPTION_POLICIES);
    }

    public final String[] getDecryptionPolicyNames() {
        return this.listNames(DECRYPTION_POLICY_TYPE, false);
    }

    @ManagedOperation
    public PgpPolicy[] getPgpPolicies() {
        return this.listObjects(PGP_POLICY_TYPE, false, EMPTY_PGP_POLICIES);
    }

    public String[] getPgpPolicyNames() {
        return this.listNames(PGP_POLICY_TYPE, false);
    }

    @ManagedOperation
    public SslInitiationPolicy[] getSslInitiationPolicies() {
        return this.listObjects(SSL_INITIATION_POLICY_TYPE, false, EMPTY_SSL_INITIATION_POLICIES);
    }

    public String[] getSslInitiationPolicyNames() {
        return this.listNames(SSL_INITIATION_POLICY_TYPE, false);
    }

    @ManagedOperation
    public SslTerminationPolicy[] getSslTerminationPolicies() {
        return this.listObjects(SSL_TERMINATION_POLICY_TYPE, false, EMPTY_SSL_TERMINATION_POLICIES);
    }

    public String[] getSslTerminationPolicyNames() {
        return this.listNames(SSL_TERMINATION_POLICY_TYPE, false);
    }

    @ManagedOperation
    public final synchronized void addSignaturePolicy(SignaturePolicy policy) throws ManagerException {
        this.addObject(SIGNATURE_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void addVerificationPolicy(VerificationPolicy policy) throws ManagerException {
        // The default must come first: validateVerificationPolicy switches on the certificate
        // source, and a switch on a null enum throws NullPointerException.
        this.applyDefaultCertificateSource(policy);
        this.validateVerificationPolicy(policy);
        this.addObject(VERIFICATION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void addEncryptionPolicy(EncryptionPolicy policy) throws ManagerException {
        this.addObject(ENCRYPTION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void addDecryptionPolicy(DecryptionPolicy policy) throws ManagerException {
        this.addObject(DECRYPTION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void addPgpPolicy(PgpPolicy policy) throws ManagerException {
        this.addObject(PGP_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void addSslInitiationPolicy(SslInitiationPolicy policy) throws ManagerException, ValidationException {
        // Stamps the running JDK's specification version before validation and storage, so
        // normalizeCipherSuites finds a matching version when the policy is loaded again under the
        // same JDK.
        policy.setCipherSuiteJdkVersion(JavaSecurityConfig.getSpecificationVersion());
        this.validateSslInitiationPolicy(policy);
        this.addObject(SSL_INITIATION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void addSslTerminationPolicy(SslTerminationPolicy policy) throws ManagerException, ValidationException {
        policy.setCipherSuiteJdkVersion(JavaSecurityConfig.getSpecificationVersion());
        this.validateSslTerminationPolicy(policy);
        this.addObject(SSL_TERMINATION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void modifySignaturePolicy(SignaturePolicy policy) throws ManagerException {
        this.modifyObject(SIGNATURE_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void modifyVerificationPolicy(VerificationPolicy policy) throws ManagerException {
        // Same order as on add: fill in a missing certificate source, then validate, then store.
        this.applyDefaultCertificateSource(policy);
        this.validateVerificationPolicy(policy);
        this.modifyObject(VERIFICATION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void modifyEncryptionPolicy(EncryptionPolicy policy) throws ManagerException {
        this.modifyObject(ENCRYPTION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void modifyDecryptionPolicy(DecryptionPolicy policy) throws ManagerException {
        this.modifyObject(DECRYPTION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void modifyPgpPolicy(PgpPolicy policy) throws ManagerException {
        this.modifyObject(PGP_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void modifySslInitiationPolicy(SslInitiationPolicy policy) throws ManagerException, ValidationException {
        // Stores quietly, evicts the cached socket factory under the policy's name, then fires the
        // MODIFY event itself. The finally block makes the event fire even when eviction throws.
        this.validateSslInitiationPolicy(policy);
        this.modifyObjectQuietly(SSL_INITIATION_POLICY_TYPE, policy);
        try {
            this.removeDependents(policy.getReferenceName());
        }
        finally {
            DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
        }
    }

    @ManagedOperation
    public final synchronized void modifySslTerminationPolicy(SslTerminationPolicy policy) throws ManagerException, ValidationException {
        // Because validation rejects the reserved factory name outright, the factory termination
        // policy can never be stored through this method or addSslTerminationPolicy.
        this.validateSslTerminationPolicy(policy);
        this.modifyObject(SSL_TERMINATION_POLICY_TYPE, policy);
    }

    @ManagedOperation
    public final synchronized void removeSignaturePolicy(String name) throws DependencyException, ManagerException {
        this.removeObject(SIGNATURE_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final synchronized void removeVerificationPolicy(String name) throws DependencyException, ManagerException {
        this.removeObject(VERIFICATION_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final synchronized void removeEncryptionPolicy(String name) throws DependencyException, ManagerException {
        this.removeObject(ENCRYPTION_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final synchronized void removeDecryptionPolicy(String name) throws DependencyException, ManagerException {
        this.removeObject(DECRYPTION_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final synchronized void removePgpPolicy(String name) throws DependencyException, ManagerException {
        this.removeObject(PGP_POLICY_TYPE, name);
    }

    @ManagedOperation
    public final synchronized void removeSslInitiationPolicy(String name) throws DependencyException, ManagerException {
        // Eviction runs only after removeObject succeeds; if removal throws, the cached socket
        // factory is left in place.
        this.removeObject(SSL_INITIATION_POLICY_TYPE, name);
        this.removeDependents(name);
    }

    @ManagedOperation
    public final synchronized void removeSslTerminationPolicy(String name) throws DependencyException, ManagerException {
        this.removeObject(SSL_TERMINATION_POLICY_TYPE, name);
    }

    // Built once with the factory client protocols and the "DEFAULT" signer group. The
    // system-default flag is what lets validateSslInitiationPolicy accept its reserved name.
    public final synchronized SslInitiationPolicy getFactorySslInitiationPolicy() {
        if (this.factorySslInitiationPolicy == null) {
            this.factorySslInitiationPolicy = new SslInitiationPolicy();
            this.factorySslInitiationPolicy.setEnabledProtocols(ProtocolDefaults.PROTO_FACTORY_CLIENT);
            ManagedObjectUtil.applyNames(this.factorySslInitiationPolicy, FACTORY_SSL_INITIATION_POLICY_REF, FACTORY_INITIATION_DISPLAY_NAME);
            this.factorySslInitiationPolicy.setSignerGroup("DEFAULT");
            this.factorySslInitiationPolicy.setSystemDefault(true);
        }
        return this.factorySslInitiationPolicy;
    }

    // Built once with the factory server protocols and cipher suites. The setters declare
    // ValidationException, which is rethrown as IllegalStateException since the values are fixed.
    public final synchronized SslTerminationPolicy getFactorySslTerminationPolicy() {
        if (this.factorySslTerminationPolicy == null) {
            this.factorySslTerminationPolicy = new SslTerminationPolicy();
            try {
                this.factorySslTerminationPolicy.setReferenceName(FACTORY_SSL_TERMINATION_POLICY_REF);
                this.factorySslTerminationPolicy.setDisplayName(FACTORY_TERMINATION_DISPLAY_NAME);
                this.factorySslTerminationPolicy.setEnabledProtocols(ProtocolDefaults.PROTO_FACTORY_SERVER);
                this.factorySslTerminationPolicy.setEnabledCipherSuites(ProtocolDefaults.CIPHER_SUITES_FACTORY_SERVER);
            }
            catch (ValidationException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            // Names a fixed key pair reference; validateSslTerminationPolicy is never run on this
            // object, so that reference is not checked here.
            this.factorySslTerminationPolicy.setKeyPair("Web Admin GUI");
            this.factorySslTerminationPolicy.setSystemDefault(true);
        }
        return this.factorySslTerminationPolicy;
    }

    // Gives a new object a generated name derived from its class, used as both reference and
    // display name. Failures are logged, not thrown, so the caller still gets the object, possibly
    // without names.
    private final <T extends ManagedObject> T setDefaultNames(T object) {
        try {
            String name = ManagedObjectSupport.generateName(object.getClass());
            object.setReferenceName(name);
            object.setDisplayName(name);
        }
        catch (ManagerException e) {
            systemLog.error("PO_ERROR_GETTING_DEFAULT_NAME", e);
        }
        catch (ValidationException e) {
            systemLog.error("PO_ERROR_GETTING_DEFAULT_POLICY", object.getDisplayType(), e);
        }
        return object;
    }

    @ManagedOperation
    public final synchronized SignaturePolicy createSignaturePolicy() {
        return this.setDefaultNames(new SignaturePolicy());
    }

    @ManagedOperation
    public final synchronized VerificationPolicy createVerificationPolicy() {
        // Sets EMBEDDED up front so a new policy never reaches validation or
        // applyDefaultCertificateSource with a null source.
        VerificationPolicy policy = new VerificationPolicy();
        policy.setCertificateSource(CertificateSource.EMBEDDED);
        return this.setDefaultNames(policy);
    }

    @ManagedOperation
    public final synchronized EncryptionPolicy createEncryptionPolicy() {
        return this.setDefaultNames(new EncryptionPolicy());
    }

    @ManagedOperation
    public final synchronized DecryptionPolicy createDecryptionPolicy() {
        return this.setDefaultNames(new DecryptionPolicy());
    }

    @ManagedOperation
    public final synchronized SslInitiationPolicy createSslInitiationPolicy() {
        return this.setDefaultNames(new SslInitiationPolicy());
    }

    @ManagedOperation
    public final synchronized SslTerminationPolicy createSslTerminationPolicy() {
        return this.setDefaultNames(new SslTerminationPolicy());
    }

    // The source decides what must be present. INTERNAL throws IllegalStateException, unwrapped.
    // SYMMETRIC needs only a key. PRESTORED needs a certificate alias naming an existing trusted
    // certificate and skips the signer group check. EMBEDDED and ATTRIBUTE (which also needs an
    // attribute name) fall through to a required, existing CA group. Any ValidationException comes
    // out as ManagerException.
    public final synchronized void validateVerificationPolicy(VerificationPolicy policy) throws ManagerException {
        try {
            String certificate;
            CertificateSource certificateSource = policy.getCertificateSource();
            switch (certificateSource) {
                case INTERNAL: {
                    throw new IllegalStateException("Verification policies with internal certificate source should not be saved");
                }
                case EMBEDDED: {
                    break;
                }
                case SYMMETRIC: {
                    Validators.ValidationUtils.checkRequired(policy.getSymmetricKey(), "symmetric key");
                    return;
                }
                case PRESTORED: {
                    certificate = policy.getCertificateAlias();
                    Validators.ValidationUtils.checkRequired(certificate, "certificate");
                    ManagedObjectDescriptor descriptor = ManagedObjectDescriptor.create(FSTrustedX509Certificate.class, certificate);
                    ManagedObjectDescriptorValidator.EXISTS_VALIDATOR.validate(descriptor, "certificate");
                    return;
                }
                case ATTRIBUTE: {
                    certificate = policy.getCertificateAttributeName();
                    Validators.ValidationUtils.checkRequired(certificate, "certificate attribute");
                    break;
                }
                default: {
                    throw new IllegalStateException("Unsupported certificate source: " + certificateSource);
                }
            }
            // Embedded and attribute certificates are checked against a signer group
            certificate = policy.getCAGroupAlias();
            Validators.ValidationUtils.checkRequired(certificate, "signer group");
            String signerGroup = policy.getCAGroupAlias();
            ManagedObjectDescriptor descriptor = ManagedObjectDescriptor.create(CAGroup.class, signerGroup);
            // Checks that a CAGroup with this alias exists, not just that the alias is non-empty.
            ManagedObjectDescriptorValidator.EXISTS_VALIDATOR.validate(descriptor, "signer group");
        }
        catch (ValidationException e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }

    public final synchronized void validateSslInitiationPolicy(SslInitiationPolicy policy) throws ValidationException {
        // A stored policy may use the reserved name only if it is marked system default. Example:
        // a user policy named "factory_ssl_initiation_policy" with the flag off is rejected with
        // the PO_RESERVED_NAME message.
        if (FACTORY_SSL_INITIATION_POLICY_REF.equals(policy.getReferenceName()) && !policy.isSystemDefault()) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("PO_RESERVED_NAME"));
        }
    }

    // The reserved name is always rejected. With no key pair, every key and cipher suite check is
    // skipped. A named key pair that is not active throws IllegalStateException rather than
    // ValidationException.
    public final synchronized void validateSslTerminationPolicy(SslTerminationPolicy policy) throws ValidationException {
        if (FACTORY_SSL_TERMINATION_POLICY_REF.equals(policy.getReferenceName())) {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("PO_RESERVED_NAME"));
        }
        String keyPair = policy.getKeyPair();
        PKIManager instance = PKIManager.getInstance();
        FSTrustedKeyPair pair = null;
        if (keyPair != null) {
            pair = instance.getActiveFSTrustedKeyPair(keyPair);
            if (pair == null) {
                throw new IllegalStateException(ResourceBundleWrapper.LOGGING.getString("SSL_UTILS_NULL_CERTS", new Object[]{policy.getDisplayType(), keyPair}));
            }
        }
        String[] enabledCipherSuites = policy.getEnabledCipherSuites();
        String[] enabledProtocols = policy.getEnabledProtocols();
        // Despite its name, onlyTls13 becomes true whenever TLSv1.3 is in the list, and
        // containsPreTls13 whenever any other protocol is. Example: {"TLSv1.2","TLSv1.3"} sets
        // both to true. An empty list leaves both false, which makes every cipher suite fail the
        // check below.
        boolean onlyTls13 = false;
        boolean containsPreTls13 = false;
        for (String protocol : enabledProtocols) {
            if ("TLSv1.3".equals(protocol)) {
                onlyTls13 = true;
                continue;
            }
            containsPreTls13 = true;
        }
        if (pair != null) {
            String algorithm = pair.getPrivateKey().getAlgorithm();
            boolean isEcCert = algorithm.equals(KEY_EC);
            boolean isRsaCert = algorithm.equals("RSA");
            // A DSA key is refused whenever TLSv1.3 is among the enabled protocols, even alongside
            // older versions.
            if (algorithm.equals("DSA") && onlyTls13) {
                throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("PO_TLS_13_DSA_ERROR"));
            }
            // Each cipher suite must fit the key algorithm and the enabled protocol versions
            for (String cipherSuite : enabledCipherSuites) {
                // Suites containing "_ECDH_" or "_ECDSA_" count as EC, and other suites containing
                // "RSA" count as RSA. Example: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 contains
                // "_ECDHE_", not "_ECDH_", so it counts as an RSA suite and passes with an RSA
                // key. TLS_ECDHE_ECDSA_... counts as EC and needs an EC key.
                boolean isEcCipherSuite = cipherSuite.contains("_ECDH_") || cipherSuite.contains("_ECDSA_");
                boolean isRsaCipherSuite = !isEcCipherSuite && cipherSuite.contains("RSA");
                boolean isTls13CipherSuite = ProtocolDefaults.TLS13_CIPHER_SUITES.contains(cipherSuite);
                // Rejects a non-TLS 1.3 suite whose EC or RSA kind differs from the key's, a TLS
                // 1.3 suite when TLSv1.3 is not enabled, and a non-TLS 1.3 suite when no older
                // protocol is enabled. A DSA key matches suites that are neither EC nor RSA, such
                // as a DHE_DSS suite.
                if (((isEcCert != isEcCipherSuite || isRsaCert != isRsaCipherSuite) && !isTls13CipherSuite || isTls13CipherSuite && !onlyTls13 || !isTls13CipherSuite && !containsPreTls13)) {
                    throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("PO_ALG_MISMATCH", new Object[]{cipherSuite, algorithm}));
                }
            }
        }
    }

    @Override
    public final synchronized Stage advance() throws Exception {
        super.advance();
        return instance;
    }

    @Override
    protected final String[] getDirectoryNames() {
        // Returns a copy so callers cannot change the static directory list.
        return (String[])POLICY_TYPE_NAMES.clone();
    }

    @Override
    protected final synchronized void onDirectoryLoading(String type) {
    }

    @Override
    protected final synchronized void onObjectsLoaded(String type, ManagedObject[] objects) {
        if (VERIFICATION_POLICY_TYPE.equals(type)) {
            for (ManagedObject object : objects) {
                this.applyDefaultCertificateSource((VerificationPolicy)object);
            }
        } else if (SSL_INITIATION_POLICY_TYPE.equals(type)) {
            for (ManagedObject object : objects) {
                this.normalizeSslInitiationPolicy((SslInitiationPolicy)object);
            }
        } else if (SSL_TERMINATION_POLICY_TYPE.equals(type)) {
            for (ManagedObject object : objects) {
                this.normalizeSslTerminationPolicy((SslTerminationPolicy)object);
            }
        }
    }

    @Override
    protected final synchronized void onReset() {
    }

    @Override
    public final Set<ConfigurationParameter<?>> getDependencies() {
        LinkedHashSet<ConfigurationParameter<?>> set = new LinkedHashSet<ConfigurationParameter<?>>();
        set.add(new ConfigurationParameter<SignaturePolicy>(SignaturePolicy.class, new SignaturePolicyStore()));
        set.add(new ConfigurationParameter<VerificationPolicy>(VerificationPolicy.class, new VerificationPolicyStore()));
        set.add(new ConfigurationParameter<EncryptionPolicy>(EncryptionPolicy.class, new EncryptionPolicyStore()));
        set.add(new ConfigurationParameter<DecryptionPolicy>(DecryptionPolicy.class, new DecryptionPolicyStoreAdapter()));
        set.add(new ConfigurationParameter<SslInitiationPolicy>(SslInitiationPolicy.class, new SslInitiationPolicyStore()));
        set.add(new ConfigurationParameter<SslTerminationPolicy>(SslTerminationPolicy.class, new SslTerminationPolicyStore()));
        set.add(new ConfigurationParameter<PgpPolicy>(PgpPolicy.class, new PgpPolicyStore()));
        return set;
    }

    @Override
    public final void onObjectEvent(ManagedObjectEvent event) {
        // Events are ignored until the manager reports it is finished, so none are handled while
        // objects are still loading.
        if (!this.isFinished()) {
            return;
        }
        // For each dependent that is an SslInitiationPolicy or subclass and resolves by name,
        // evicts its cached socket factory. The lookup falls back to the factory policy for the
        // reserved name, so the factory's entry is evicted too.
        for (ManagedObjectDescriptor x : event.getDependents()) {
            Class<?> type = x.getManagedObjectClass();
            if (!SslInitiationPolicy.class.isAssignableFrom(type)) continue;
            String name = x.getManagedObjectReferenceName();
            if (this.getSslInitiationPolicy(name) == null) continue;
            this.removeDependents(name);
        }
    }

    // Dependents here means the socket factory cached by SslUtils under the policy's reference
    // name.
    private final void removeDependents(String policyName) {
        SslUtils.evictSocketFactory(policyName);
    }

    // Only a null source is filled in: PRESTORED if a certificate alias is set, otherwise
    // EMBEDDED, and the policy is then marked to be saved. A policy that already has a source is
    // neither changed nor marked.
    private final void applyDefaultCertificateSource(VerificationPolicy policy) {
        if (policy.getCertificateSource() == null) {
            if (!StringUtils.isEmpty((CharSequence)policy.getCertificateAlias())) {
                policy.setCertificateSource(CertificateSource.PRESTORED);
            } else {
                policy.setCertificateSource(CertificateSource.EMBEDDED);
            }
            policy.setMarkedToBeSaved(true);
        }
    }

    public final void normalizeSslTerminationPolicy(SslTerminationPolicy policy) {
        boolean changed = this.normalizeCipherSuites(policy, SslTerminationPolicy.class);
        // On a JDK older than Java 8 the cipher suite order flag is forced off and the policy
        // counts as changed.
        if (!JavaSecurityConfig.isAtLeastJava8()) {
            policy.setUseCipherSuitesOrder(false);
            changed = true;
        }
        // Sets the save flag to the outcome, so an unchanged policy gets false here.
        policy.setMarkedToBeSaved(changed);
    }

    // Returns true when the stored JDK version was re-stamped. Zero means the policy was never
    // stamped; a version differing from the running one also triggers re-stamping and filtering.
    private boolean normalizeCipherSuites(AbstractSslPolicy policy, Class<? extends AbstractSslPolicy> type) {
        double cipherSuitesJdk = policy.getCipherSuiteJdkVersion();
        boolean changed = false;
        boolean cipherSuitesWereForUnsupportedJdkVersion = !JavaSecurityConfig.CURRENT_VERSION.equals(new JavaSecurityConfig.JavaVersion(cipherSuitesJdk));
        if (cipherSuitesJdk == 0.0 || cipherSuitesWereForUnsupportedJdkVersion) {
            policy.setCipherSuiteJdkVersion(JavaSecurityConfig.getSpecificationVersion());
            changed = true;
        }
        // Cipher suites saved under another JDK version are reduced to those the current JDK supports
        if (cipherSuitesWereForUnsupportedJdkVersion) {
            Set<String> cipherSuites = ArrayUtils.toSet(policy.getEnabledCipherSuites());
            // retainAll returns true only when something was removed, so the policy's array is
            // rewritten only in that case. Example: saved {A, B, C} with supported {A, C} leaves
            // {A, C}.
            if (cipherSuites.retainAll(ArrayUtils.toSet(this.getSupportedCipherSuites(type)))) {
                policy.setEnabledCipherSuites(ArrayUtils.toArray(cipherSuites));
            }
        }
        return changed;
    }

    public final void normalizeSslInitiationPolicy(SslInitiationPolicy policy) {
        policy.setMarkedToBeSaved(this.normalizeCipherSuites(policy, SslInitiationPolicy.class));
    }

    private String[] getSupportedCipherSuites(Class<? extends AbstractSslPolicy> type) {
        // Builds a new socket factory from the matching factory policy on every call and asks it
        // for its supported suites; initiation policies use the client factory, all other types
        // the server factory.
        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        if (SslInitiationPolicy.class.equals(type)) {
            return SslUtils.createClientSocketFactory(manager.getFactorySslInitiationPolicy()).getSupportedCipherSuites();
        }
        return SslUtils.createServerSocketFactory(manager.getFactorySslTerminationPolicy()).getSupportedCipherSuites();
    }

    public void loadAndAddSslInitiationPolicy(String name) throws ManagerException, ValidationException {
        // Copies a stored policy under a new name and sends it through the normal add path, so it
        // is version-stamped and validated like any new policy.
        this.addSslInitiationPolicy((SslInitiationPolicy)this.createNamedCopy(SSL_INITIATION_POLICY_TYPE, name));
    }

    public void loadAndAddSslTerminationPolicy(String name) throws ManagerException, ValidationException {
        this.addSslTerminationPolicy((SslTerminationPolicy)this.createNamedCopy(SSL_TERMINATION_POLICY_TYPE, name));
    }

    public String findDecryptionPolicyReference(String keyPairName, String signerGroupRef) {
        // Returns the first policy whose key pair alias resolves through GlobalVariables to
        // keyPairName and whose algorithm id equals the second argument (null equals null).
        // keyPairName must not be null, since equals is called on it.
        for (DecryptionPolicy policy : this.getDecryptionPolicies()) {
            if (!keyPairName.equals(GlobalVariables.resolveKeyPairReference(policy.getKeyPairAlias())) || !StringUtils.equalsNullSafe(signerGroupRef, policy.getAlgorithmId())) continue;
            return policy.getReferenceName();
        }
        return null;
    }

    public String createDecryptionPolicyFromKey(String keyPairAlias, String decryptionAlgorithm, String name) throws ManagerException, ValidationException {
        DecryptionPolicy decryptionPolicy = new DecryptionPolicy();
        // The name is passed through generateUniqueName, so the returned reference name can differ
        // from the requested one.
        String policyName = ManagedObjectSupport.generateUniqueName(DecryptionPolicy.class, name, true);
        decryptionPolicy.setReferenceName(policyName);
        decryptionPolicy.setDisplayName(policyName);
        decryptionPolicy.setKeyPairAlias(keyPairAlias);
        // An algorithm that StringUtils.isEmpty treats as empty yields a policy that accepts any
        // algorithm, and no algorithm is then set.
        decryptionPolicy.setAllowAnyAlgorithm(StringUtils.isEmpty((CharSequence)decryptionAlgorithm));
        // Example: decryptionAlgorithm "AES-256" stores that algorithm with allow-any off, while
        // null stores no algorithm with allow-any on.
        if (!decryptionPolicy.isAllowAnyAlgorithm()) {
            decryptionPolicy.setAlgorithm(decryptionAlgorithm);
        }
        this.addDecryptionPolicy(decryptionPolicy);
        return policyName;
    }

    public String createSignaturePolicyFromKey(String keyPairAlias, String name) throws ManagerException, ValidationException {
        SignaturePolicy signaturePolicy = new SignaturePolicy();
        // No algorithm is set, so the new policy carries only its names and key pair alias.
        String policyName = ManagedObjectSupport.generateUniqueName(SignaturePolicy.class, name, true);
        signaturePolicy.setReferenceName(policyName);
        signaturePolicy.setDisplayName(policyName);
        signaturePolicy.setKeyPairAlias(keyPairAlias);
        this.addSignaturePolicy(signaturePolicy);
        return policyName;
    }

    public String findVerificationPolicyReference(String certificateName) {
        for (VerificationPolicy policy : this.getVerificationPolicies()) {
            // Matches only policies that name this certificate and allow any algorithm and any
            // digest, which is the shape createVerificationPolicyFromCertificate builds.
            // Symmetric-key policies are never searched.
            if (policy.getCertificateAlias() == null || !policy.getCertificateAlias().equals(certificateName) || !policy.isAllowAnyAlgorithm() || !policy.isAllowAnyDigestAlgorithm()) continue;
            return policy.getReferenceName();
        }
        return null;
    }

    public String findEncryptionPolicyReference(String certificateName) {
        for (EncryptionPolicy policy : this.getEncryptionPolicies()) {
            // Returns the first encryption policy whose peer certificate equals the given name, or
            // null.
            if (policy.getPeerCertificate() == null || !policy.getPeerCertificate().equals(certificateName)) continue;
            return policy.getReferenceName();
        }
        return null;
    }

    public String findSignaturePolicyReference(String keyPairName, String signerGroupRef) {
        for (SignaturePolicy policy : this.getSignaturePolicies()) {
            // Same matching as the decryption search, but the second argument is compared with the
            // policy's algorithm rather than its algorithm id.
            if (!GlobalVariables.resolveKeyPairReference(policy.getKeyPairAlias()).equals(keyPairName) || !StringUtils.equalsNullSafe(signerGroupRef, policy.getAlgorithm())) continue;
            return policy.getReferenceName();
        }
        return null;
    }

    public String createVerificationPolicyFromCertificate(String certificateName, String name) throws ManagerException, ValidationException {
        VerificationPolicy verificationPolicy = new VerificationPolicy();
        String policyName = ManagedObjectSupport.generateUniqueName(VerificationPolicy.class, name, true);
        verificationPolicy.setReferenceName(policyName);
        verificationPolicy.setDisplayName(policyName);
        verificationPolicy.setAllowAnyAlgorithm(true);
        verificationPolicy.setAllowAnyDigestAlgorithm(true);
        // PRESTORED makes validation require that the certificate exists, and returns before the
        // signer group check, so the null CA group set next is accepted.
        verificationPolicy.setCertificateSource(CertificateSource.PRESTORED);
        verificationPolicy.setCertificateAlias(certificateName);
        verificationPolicy.setCAGroupAlias(null);
        this.addVerificationPolicy(verificationPolicy);
        return policyName;
    }

    public String createEncryptionPolicyFromCertificate(String certificateName, String name) throws ManagerException, ValidationException {
        EncryptionPolicy encryptionPolicy = new EncryptionPolicy();
        String policyName = ManagedObjectSupport.generateUniqueName(EncryptionPolicy.class, name, true);
        encryptionPolicy.setReferenceName(policyName);
        encryptionPolicy.setDisplayName(policyName);
        // The "RSA" key wrapping name maps in KEY_WRAP_URIS to the rsa-1_5 URI.
        encryptionPolicy.setKeyWrappingAlgorithm("RSA");
        encryptionPolicy.setPeerCertificate(certificateName);
        encryptionPolicy.setCAGroupAlias(null);
        this.addEncryptionPolicy(encryptionPolicy);
        return policyName;
    }

    static {
        // SIGNATURE_ALGORITHMS was created by its field initializer, which runs before this block,
        // so it can be filled here first.
        SIGNATURE_ALGORITHMS.add("RSA");
        SIGNATURE_ALGORITHMS.add("RSA-SHA256");
        SIGNATURE_ALGORITHMS.add("RSA-SHA384");
        SIGNATURE_ALGORITHMS.add("RSA-SHA512");
        SIGNATURE_ALGORITHMS.add("DSA");
        SIGNATURE_ALGORITHMS.add(KEY_ECDSA);
        SIGNATURE_ALGORITHMS.add(SIG_ECDSA_SHA256);
        SIGNATURE_ALGORITHMS.add(SIG_ECDSA_SHA384);
        SIGNATURE_ALGORITHMS.add(SIG_ECDSA_SHA512);
        DIGEST_ALGORITHMS = new LinkedHashSet<String>();
        DIGEST_ALGORITHMS.add(DIGEST_SHA1);
        DIGEST_ALGORITHMS.add(DIGEST_SHA224);
        DIGEST_ALGORITHMS.add(DIGEST_SHA256);
        DIGEST_ALGORITHMS.add(DIGEST_SHA384);
        DIGEST_ALGORITHMS.add(DIGEST_SHA512);
        DIGEST_ALGORITHMS.add(DIGEST_RIPEMD160);
        ENCRYPTION_ALGORITHMS = new LinkedHashSet<String>();
        // The GCM cipher names are in SYMMETRIC_ALGORITHMS and CIPHER_URIS but not in this set.
        ENCRYPTION_ALGORITHMS.add("RSA");
        ENCRYPTION_ALGORITHMS.add(KEY_WRAP_RSA_OAEP);
        ENCRYPTION_ALGORITHMS.add(CIPHER_3DES);
        ENCRYPTION_ALGORITHMS.add(CIPHER_AES128);
        ENCRYPTION_ALGORITHMS.add(CIPHER_AES192);
        ENCRYPTION_ALGORITHMS.add(CIPHER_AES256);
        SYMMETRIC_ALGORITHMS = new LinkedHashSet<String>();
        SYMMETRIC_ALGORITHMS.add(CIPHER_3DES);
        SYMMETRIC_ALGORITHMS.add(CIPHER_AES128);
        SYMMETRIC_ALGORITHMS.add(CIPHER_AES192);
        SYMMETRIC_ALGORITHMS.add(CIPHER_AES256);
        SYMMETRIC_ALGORITHMS.add(CIPHER_AES128_GCM);
        SYMMETRIC_ALGORITHMS.add(CIPHER_AES192_GCM);
        SYMMETRIC_ALGORITHMS.add(CIPHER_AES256_GCM);
        MAC_ALGORITHMS = new LinkedHashSet<String>();
        MAC_ALGORITHMS.add(MAC_HMAC_SHA1);
        MAC_ALGORITHMS.add(MAC_HMAC_SHA256);
        MAC_ALGORITHMS.add(MAC_HMAC_SHA384);
        MAC_ALGORITHMS.add(MAC_HMAC_SHA512);
        // Built only after the signature and MAC sets are complete; done earlier, it would copy
        // partial sets.
        ALL_SIGNATURE_ALGORITHMS = new LinkedHashSet<String>();
        ALL_SIGNATURE_ALGORITHMS.addAll(SIGNATURE_ALGORITHMS);
        ALL_SIGNATURE_ALGORITHMS.addAll(MAC_ALGORITHMS);
        // Key wrap names reuse the cipher name strings but map to the key-wrap URIs, so "AES-128"
        // resolves differently here and in CIPHER_URIS.
        KEY_WRAP_URIS = new HashMap<String, String>();
        KEY_WRAP_URIS.put("RSA", "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
        KEY_WRAP_URIS.put(KEY_WRAP_RSA_OAEP, "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
        KEY_WRAP_URIS.put(WRAP_3DES, "http://www.w3.org/2001/04/xmlenc#kw-tripledes");
        KEY_WRAP_URIS.put(WRAP_AES128, "http://www.w3.org/2001/04/xmlenc#kw-aes128");
        KEY_WRAP_URIS.put(WRAP_AES192, "http://www.w3.org/2001/04/xmlenc#kw-aes192");
        KEY_WRAP_URIS.put(WRAP_AES256, "http://www.w3.org/2001/04/xmlenc#kw-aes256");
        CIPHER_URIS = new HashMap<String, String>();
        CIPHER_URIS.put(CIPHER_3DES, "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
        CIPHER_URIS.put(CIPHER_AES128, "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
        CIPHER_URIS.put(CIPHER_AES192, "http://www.w3.org/2001/04/xmlenc#aes192-cbc");
        CIPHER_URIS.put(CIPHER_AES256, "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
        CIPHER_URIS.put(CIPHER_AES128_GCM, "http://www.w3.org/2009/xmlenc11#aes128-gcm");
        CIPHER_URIS.put(CIPHER_AES192_GCM, "http://www.w3.org/2009/xmlenc11#aes192-gcm");
        CIPHER_URIS.put(CIPHER_AES256_GCM, "http://www.w3.org/2009/xmlenc11#aes256-gcm");
        SIGNATURE_URIS = new HashMap<String, String>();
        // Plain "RSA" maps to RSA with SHA-1 here and to SHA1withRSA in the JCA table.
        SIGNATURE_URIS.put("RSA", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        SIGNATURE_URIS.put(SIG_RSA_SHA256, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        SIGNATURE_URIS.put(SIG_RSA_SHA384, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
        SIGNATURE_URIS.put(SIG_RSA_SHA512, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
        SIGNATURE_URIS.put("DSA", "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
        SIGNATURE_URIS.put(KEY_ECDSA, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
        SIGNATURE_URIS.put(SIG_ECDSA_SHA256, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
        SIGNATURE_URIS.put(SIG_ECDSA_SHA384, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
        SIGNATURE_URIS.put(SIG_ECDSA_SHA512, "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
        SIGNATURE_URIS.put(MAC_HMAC_SHA1, "http://www.w3.org/2000/09/xmldsig#hmac-sha1");
        SIGNATURE_URIS.put(MAC_HMAC_SHA256, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
        SIGNATURE_URIS.put(MAC_HMAC_SHA384, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
        SIGNATURE_URIS.put(MAC_HMAC_SHA512, "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");
        // Only asymmetric signature names have JCA entries, so getJcaSignatureName returns null
        // for the HMAC names.
        JCA_SIGNATURE_NAMES = new HashMap<String, String>();
        JCA_SIGNATURE_NAMES.put("RSA", "SHA1withRSA");
        JCA_SIGNATURE_NAMES.put(SIG_RSA_SHA256, "SHA256withRSA");
        JCA_SIGNATURE_NAMES.put(SIG_RSA_SHA384, "SHA384withRSA");
        JCA_SIGNATURE_NAMES.put(SIG_RSA_SHA512, "SHA512withRSA");
        JCA_SIGNATURE_NAMES.put("DSA", "SHA1withDSA");
        JCA_SIGNATURE_NAMES.put(KEY_ECDSA, "SHA1withECDSA");
        JCA_SIGNATURE_NAMES.put(SIG_ECDSA_SHA256, "SHA256withECDSA");
        JCA_SIGNATURE_NAMES.put(SIG_ECDSA_SHA384, "SHA384withECDSA");
        JCA_SIGNATURE_NAMES.put(SIG_ECDSA_SHA512, "SHA512withECDSA");
        DIGEST_URIS = new HashMap<String, String>();
        DIGEST_URIS.put(DIGEST_SHA1, "http://www.w3.org/2000/09/xmldsig#sha1");
        DIGEST_URIS.put(DIGEST_SHA224, "http://www.w3.org/2001/04/xmldsig-more#sha224");
        DIGEST_URIS.put(DIGEST_SHA256, "http://www.w3.org/2001/04/xmlenc#sha256");
        DIGEST_URIS.put(DIGEST_SHA384, "http://www.w3.org/2001/04/xmldsig-more#sha384");
        DIGEST_URIS.put(DIGEST_SHA512, "http://www.w3.org/2001/04/xmlenc#sha512");
        DIGEST_URIS.put(DIGEST_RIPEMD160, "http://www.w3.org/2001/04/xmlenc#ripemd160");
        // A LinkedHashMap, unlike the other tables, so getC14nAlgorithmNames lists names in the
        // order they are put.
        C14N_URIS = new LinkedHashMap<String, String>();
        C14N_URIS.put(C14N_CANONICAL, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        C14N_URIS.put(C14N_CANONICAL_WITH_COMMENTS, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
        C14N_URIS.put(EXCLUSIVE_C14N, "http://www.w3.org/2001/10/xml-exc-c14n#");
        C14N_URIS.put(C14N_EXCLUSIVE_WITH_COMMENTS, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        EMPTY_SIGNATURE_POLICIES = new SignaturePolicy[0];
        EMPTY_VERIFICATION_POLICIES = new VerificationPolicy[0];
        EMPTY_ENCRYPTION_POLICIES = new EncryptionPolicy[0];
        EMPTY_DECRYPTION_POLICIES = new DecryptionPolicy[0];
        EMPTY_PGP_POLICIES = new PgpPolicy[0];
        EMPTY_SSL_INITIATION_POLICIES = new SslInitiationPolicy[0];
        EMPTY_SSL_TERMINATION_POLICIES = new SslTerminationPolicy[0];
        // The directory names returned by getDirectoryNames: eight entries, one more than there
        // are policy getters, because SSLPolicy is included.
        POLICY_TYPE_NAMES = new String[]{SIGNATURE_POLICY_TYPE, VERIFICATION_POLICY_TYPE, ENCRYPTION_POLICY_TYPE, DECRYPTION_POLICY_TYPE, SSL_POLICY_TYPE, PGP_POLICY_TYPE, SSL_INITIATION_POLICY_TYPE, SSL_TERMINATION_POLICY_TYPE};
    }
}
