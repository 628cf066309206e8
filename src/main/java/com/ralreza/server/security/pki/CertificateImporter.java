/*
 * Turns uploaded bytes into FSTrusted objects: certificate files, private keys paired with
 * certificate chains, PKCS12-style key stores and JKS entries. It also reads one raw attribute
 * value from an LDAP server and parses and checks PKCS#10 requests. importCertificates,
 * importPrivateKey and importPkcs12 all follow the same path. They trim the name, collect field
 * errors into a list and pass it to WebUtils, then decode through decodeCertificates and
 * buildTrustedArray, and in FIPS mode run checkTrusted on every result. importJks instead saves
 * and registers each entry with PKIManager itself, and it collects failures per entry rather than
 * stopping at the first one. The class has no instance fields, and its logger is static.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ErrorContext;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.ImportErrorContext;
import com.ralreza.server.security.IndefiniteFieldValidationException;
import com.ralreza.server.security.PemReader;
import com.ralreza.server.security.PrivateKeyDecoder;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.PolicySocketFactory;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

public class CertificateImporter {

    /**
     * Error codes given to ErrorContext by the validate methods below, so callers can tell which
     * input failed. The numbering has gaps, so check the existing values before adding a code.
     */
    public static final int ERROR_INVALID_NAME = 0;
    public static final int ERROR_NO_CERTIFICATE_DATA = 1;
    public static final int ERROR_NO_KEY_DATA = 2;

    public static final int ERROR_NO_CSR_DATA = 5;
    public static final int ERROR_INVALID_HOST = 6;
    public static final int ERROR_INVALID_FIELD = 7;
    public static final int ERROR_EMPTY_FIELD = 8;
    public static final int ERROR_EMPTY_ATTRIBUTE = 9;

    public static final int ERROR_SSL_HOST_AUTH = 11;
    public static final int ERROR_EMPTY_PASSWORD = 14;

    //Constants for JksEntry attribute keys
    public static final String POLICY_ALIAS_ATTR = "policyAlias";
    public static final String PASSPHRASE_ATTR = "passphrase";

    /**
     * One shared static logger, obtained when the class loads, serves every instance and the
     * static LDAP helpers.
     */
    private final static TypedLogger LOG =
            LoggingManager.getInstance().getSystemLogger();

    /**
     * The constructor is protected, so instances are created only by subclasses or by code in this
     * package.
     */
    protected CertificateImporter() {
        LOG.fine("PI_INITIALIZING");
    }

    protected void initialize() {

    }

    /*---------------------------------------------------------/
    /            Certificate import methods                    /
    /---------------------------------------------------------*/

    public FSTrustedCertificate[] importCertificates(String referenceName,
                                                     byte[] certData) throws PKIImporterException,
            MultiFieldValidationException {
        // Builds one trusted certificate object per certificate found in certData. Nothing is
        // stored here; the array is only returned to the caller, and in FIPS mode it is returned
        // only if every element passes checkTrusted.
        try {
            // validateName trims again, but the trimmed value is kept here because it is also the
            // base for every generated certificate name.
            referenceName = trimOrEmpty(referenceName);

            // All field problems are gathered first and handed to WebUtils together before any
            // decoding starts.
            ArrayList<ErrorContext> errors = new ArrayList<>();
            validateName(referenceName, errors);
            validateCertificateData(certData, errors);
            WebUtils.addContextErrors(errors);

            // A null pemType is passed because this import does not depend on the source format.
            Certificate[] certs = decodeCertificates(certData, null);
            // decodeCertificates can return an empty array even for non-empty data, for example
            // when CertificateFactory finds no certificate in the stream.
            if (certs.length == 0) {
                throw new PKIImporterException(LOGGING.getString("PI_DATA_CONTAIN_NO_CERTS"));
            }

            FSTrustedCertificate[] trusteds = new FSTrustedCertificate[certs.length];
            for (int i = 0; i < trusteds.length; i++) {

                Certificate cert = certs[i];
                // The key size is read before checkCertificateKeySize runs, but it is only stored
                // if that check and the rest of the loop succeed.
                int keySize = PKIKeyStoreUtils.getKeySize(cert.getPublicKey());

                //check that key size exist in our supported list of sizes
                String currentAlg = cert.getPublicKey().getAlgorithm();
                if (LOG.isFinestEnabled()) {
                    LOG.finest("currentAlg: " + currentAlg);
                }

                PKIKeyStoreUtils.checkCertificateKeySize(cert);

                // Names get an index suffix only when there are several certificates. For example,
                // "ca" with three certificates gives "ca_0", "ca_1" and "ca_2", while a single
                // certificate stays "ca".
                String certName = trusteds.length > 1 ? (referenceName + "_" + i) : referenceName;

                // X.509 certificates go into the typed subclass through setX509Certificate.
                // checkTrusted only validates that subclass and key pairs; plain
                // FSTrustedCertificate objects pass it without any check.
                if (cert instanceof X509Certificate) {
                    trusteds[i] = new FSTrustedX509Certificate();
                    try {
                        trusteds[i].setReferenceName(certName);
                        trusteds[i].setDisplayName(certName);
                    } catch (ValidationException ex) {
                        throw new IllegalArgumentException(ex.getMessage());
                    }
                    trusteds[i].setKeySize(keySize);
                    ((FSTrustedX509Certificate) trusteds[i]).setX509Certificate((X509Certificate) cert);
                } else {
                    trusteds[i] = new FSTrustedCertificate();
                    try {
                        trusteds[i].setReferenceName(certName);
                        trusteds[i].setDisplayName(certName);
                    } catch (ValidationException ex) {
                        throw new IllegalArgumentException(ex.getMessage());
                    }
                    trusteds[i].setKeySize(keySize);
                    trusteds[i].setCertificate(cert);
                }
                trusteds[i].setStatus(0);
            }
            // The FIPS check runs only after the whole array is built, so one failing certificate
            // makes the call throw and nothing is returned.
            if (FipsManager.getInstance().isFipsMode()) {
                //check algo is supported on all trusted obj;
                checkTrustedArray(trusteds);
            }
            return trusteds;
        } catch (InvalidKeyException | RuntimeException ex) {
            throw new PKIImporterException(ex);
        } catch (CertificateException e) {
            // A CertificateException without a message gets the localized invalid-format text
            // instead, so the caller always has something to show.
            if (e.getMessage() == null) {
                throw new PKIImporterException(LOGGING.getString("PI_INVALID_FORMAT"), e);
            } else {
                throw new PKIImporterException(e);
            }
        }
    }

    /*---------------------------------------------------------/
    /            Key import methods                            /
    /---------------------------------------------------------*/

    public FSTrusted[] importPrivateKey(String referenceName,
                                        byte[] keyData, byte[] certData,
                                        char[] passwordChars)
            throws PKIImporterException, MultiFieldValidationException {

        // Pairs the key in keyData with the certificates in certData. The key may be a PEM key
        // pair, a private key or a key store. passwordChars is passed to buildTrustedArray as the
        // certificate or key password, and no separate store password is given.
        try {
            referenceName = trimOrEmpty(referenceName);

            ArrayList<ErrorContext> errors = new ArrayList<>();
            validateName(referenceName, errors);
            validateKeyData(keyData, errors);
            validateCertificateData(certData, errors);
            WebUtils.addContextErrors(errors);

            // This one-element array works as an out-parameter. It stays -1 unless
            // decodeCertificates records a format, and the empty check below guarantees a format
            // was recorded before buildTrustedArray reads it.
            int[] pemType = new int[]{-1};
            Certificate[] certificates = decodeCertificates(certData, pemType);
            if (certificates.length == 0) {
                throw new PKIImporterException(LOGGING.getString("PI_DATA_CONTAIN_NO_CERTS"));
            }

            // pemType[0] decides whether chain certificates are also returned as separate trusted
            // certificates.
            FSTrusted[] trusteds = buildTrustedArray(referenceName, keyData, certificates, passwordChars, null, pemType[0]);
            //check algo is supported on all trusted obj;
            if (FipsManager.getInstance().isFipsMode()) {
                checkTrustedArray(trusteds);
            }
            return trusteds;
        } catch (CertificateException e) {
            if (e.getMessage() == null) {
                throw new PKIImporterException(LOGGING.getString("PI_INVALID_FORMAT"), e);
            } else {
                throw new PKIImporterException(e);
            }
        } catch (RuntimeException ex) {
            throw new PKIImporterException(ex);
        }
    }

    public FSTrusted[] importPkcs12(String referenceName,
                                    byte[] p12Data, char[] passwordChars, char[] keyPwd)
            throws PKIImporterException, MultiFieldValidationException {

        // Reads PKCS12-style data that carries its own chains, so an empty certificate array and a
        // format of -1 are passed. Only the key format can then make buildTrustedArray add the
        // chain certificates separately. passwordChars is used to read and recover keys, and
        // keyPwd is used as the store password.
        try {
            referenceName = trimOrEmpty(referenceName);

            ArrayList<ErrorContext> errors = new ArrayList<>();
            validateName(referenceName, errors);
            // The empty-data check for the PKCS12 bytes reuses validateCsrData, so the problem is
            // reported with ERROR_NO_CSR_DATA.
            validateCsrData(p12Data, errors);
            WebUtils.addContextErrors(errors);

            FSTrusted[] trusteds = buildTrustedArray(referenceName, p12Data, new Certificate[0], passwordChars, keyPwd, -1);
            //check algo is supported on all trusted obj;
            if (FipsManager.getInstance().isFipsMode()) {
                checkTrustedArray(trusteds);
            }
            return trusteds;
        } catch (RuntimeException e) {
            throw new PKIImporterException(e);
        }
    }

    /**
     * Imports the entries chosen by the caller from a JKS key store. Each entry is saved through
     * PKIKeyStoreUtils and registered with PKIManager one at a time. A failure in one entry is
     * recorded against its fingerprint and does not stop the others, and entries already
     * registered stay registered. The collected errors go to WebUtils.throwErrorContextException
     * at the end.
     */
    public void importJks(final byte[] jksData,
                          final String jksPassword,
                          List<JksEntry> jksEntries)
            throws PKIImporterException, IndefiniteFieldValidationException {

        // Holds the per-entry failures of the loop below.
        List<ImportErrorContext> errors = new ArrayList<>();

        KeyStore jks;
        // Only loading the key store aborts the whole import. A null jksPassword, a wrong password
        // or corrupt data all end up as one PKIImporterException before any entry is touched.
        try {
            try (ByteArrayInputStream jksByteStream = new ByteArrayInputStream(jksData)) {
                jks = KeyStore.getInstance("JKS");
                jks.load(jksByteStream, jksPassword.toCharArray());
            }
        } catch (Exception e) {
            throw new PKIImporterException(e);
        }

        PKIManager manager = PKIManager.getInstance();
        boolean isFipsMode = FipsManager.getInstance().isFipsMode();

        // The entry list comes from the caller. The loaded key store is only used to recover
        // private keys; chains and certificates are taken from the entries themselves.
        for (JksEntry entry : jksEntries) {
            try {
                String alias = entry.getAlias();
                String keyType = entry.getKeyType();
                String policyAlias = trimOrEmpty(entry.getPolicyAlias());
                if (LOG.isFinerEnabled()) {
                    LOG.finer("Importing JKS file. JKS entry:   {" +
                            "JKS alias   = " + alias + ", " +
                            "policy alias = " + policyAlias + ", " +
                            "fingerprint  = " + entry.getFingerprint() + "}");
                }

                // keyType must exactly match "Key Entry" or "Certificate". Any other value is
                // recorded as an error for that entry.
                if ("Key Entry".equals(keyType)) {
                    // The public key comes from the first certificate of the entry's chain. An
                    // empty chain throws an index exception, which is recorded for this entry
                    // under the policy alias field.
                    X509Certificate[] certChain = entry.getCertificateChain();
                    PublicKey publicKey = certChain[0].getPublicKey();
                    // A wrong entry passphrase makes getKey throw UnrecoverableKeyException, which
                    // the catch below reports against the passphrase field.
                    Key privateKey = jks.getKey(alias, entry.getPassphrase().toCharArray());

                    // The key size is checked before saveKeyEntry, so an unsupported size stops
                    // the save. The FIPS check runs after the save and only controls whether the
                    // entry is registered with addFSTrusted.
                    PKIKeyStoreUtils.checkKeySize(publicKey);
                    PKIKeyStoreUtils.saveKeyEntry(privateKey, certChain);

                    FSTrustedKeyPair trustedKeyPair = new FSTrustedKeyPair();
                    trustedKeyPair.setReferenceName(policyAlias);
                    trustedKeyPair.setDisplayName(policyAlias);
                    trustedKeyPair.setKeySize(PKIKeyStoreUtils.getKeySize(publicKey));
                    trustedKeyPair.setPublicKey(publicKey);
                    // The cast assumes the recovered key is a private key. Any other key type
                    // throws ClassCastException, which is recorded as this entry's error.
                    trustedKeyPair.setPrivateKey((PrivateKey) privateKey);
                    trustedKeyPair.setCertificateChain(certChain);
                    trustedKeyPair.setStatus(0);
                    if (isFipsMode) {
                        //validate trusted
                        checkTrusted(trustedKeyPair);
                    }
                    manager.addFSTrusted(trustedKeyPair);
                } else if ("Certificate".equals(keyType)) {
                    Certificate cert = entry.getCertificate();
                    PublicKey publicKey = cert.getPublicKey();
                    // The size is computed before checkKeySize, but it is only used if that check
                    // and saveTrustedCertificate both succeed.
                    int keySize = PKIKeyStoreUtils.getKeySize(publicKey);

                    PKIKeyStoreUtils.checkKeySize(publicKey);
                    PKIKeyStoreUtils.saveTrustedCertificate(cert);

                    // Both branches use populateCertificate, and only the object type differs, so
                    // that checkTrusted treats X.509 certificates as FSTrustedX509Certificate.
                    if (cert instanceof X509Certificate) {
                        FSTrustedX509Certificate ntc = new FSTrustedX509Certificate();
                        populateCertificate(policyAlias, cert, keySize, ntc);
                        if (isFipsMode) {
                            //validate trusted
                            checkTrusted(ntc);
                        }
                        manager.addFSTrusted(ntc);
                    } else {
                        FSTrustedCertificate nc = new FSTrustedCertificate();
                        populateCertificate(policyAlias, cert, keySize, nc);
                        if (isFipsMode) {
                            //validate trusted
                            checkTrusted(nc);
                        }
                        manager.addFSTrusted(nc);
                    }
                } else {
                    throw new IllegalArgumentException("invalid key type");
                }
            } catch (Exception e) {
                // By default a failure is blamed on the policy alias field and uses the exception
                // message as its reason.
                String failingField = POLICY_ALIAS_ATTR;
                String failureReason = e.getMessage();

                // When the key cannot be recovered, the passphrase field is blamed. If the message
                // equals the localized "cannot recover key" text, it is replaced with the
                // invalid-passphrase text.
                if (e instanceof UnrecoverableKeyException) {
                    failingField = PASSPHRASE_ATTR;
                    if (LOGGING.getString("PI_JKS_IMPORT_CANNOT_RECOVER_KEY").equals(failureReason)) {
                        failureReason = LOGGING.getString("PI_JKS_IMPORT_INVALID_PASSPHRASE");
                    }
                }

                errors.add(new ImportErrorContext(failingField, entry.getFingerprint(), failureReason));
            }
        }

        // Each collected error is logged at finer level before the list is handed over.
        if (LOG.isFinerEnabled()) {
            LOG.finer("Errors while importing JKS file:");
            for (ImportErrorContext error : errors) {
                LOG.finer("errorContext: " + error);
            }
        }
        WebUtils.throwErrorContextException(errors);
    }

    /**
     * Fills the fields shared by the JKS certificate branches: the policy alias becomes both the
     * reference name and the display name, and the status is set to 0.
     */
    private void populateCertificate(String policyAlias, Certificate cert, int keySize, FSTrustedCertificate ntc)
            throws ValidationException {
        ntc.setReferenceName(policyAlias);
        ntc.setDisplayName(policyAlias);
        ntc.setKeySize(keySize);
        ntc.setCertificate(cert);
        ntc.setStatus(0);
    }

    /*---------------------------------------------------------/
    /            LDAP fetch method                             /
    /---------------------------------------------------------*/

    public static byte[] fetchLdapAttribute(String host, int port, String baseDn, String attribute,
                                            boolean useSSL, boolean authenticateHost, String userName, char[] password)
            throws PKIImporterException, MultiFieldValidationException {

        // Validates every input first and collects all problems together, then connects,
        // optionally binds, reads the entry named baseDn and returns one value of the named
        // attribute as raw bytes. The port is not validated.
        try {
            ArrayList<ErrorContext> errors = new ArrayList<>();
            // validateHost resolves the host name, so this validation step can block on a DNS
            // lookup.
            validateHost(host, errors);
            validateRequiredField(baseDn, errors);
            validateAttributeName(attribute, errors);
            // validateSslSettings rejects host authentication without SSL. As a result, the socket
            // factory branch below only runs when SSL is on and host authentication is off.
            validateSslSettings(useSSL, authenticateHost, errors);
            validatePassword(userName, password, errors);

            WebUtils.addContextErrors(errors);

            Hashtable<String, Object> env = new Hashtable<>();
            // The URL always uses the ldap scheme. SSL is requested only through the
            // SECURITY_PROTOCOL entry below.
            String url = "ldap://" + host + ":" + port;
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, url);

            if (useSSL) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                if (!authenticateHost) {
                    // The JNDI LDAP provider reads this property and creates connections through
                    // PolicySocketFactory instead of the default SSL socket factory.
                    env.put("java.naming.ldap.factory.socket", PolicySocketFactory.class.getName());
                }
            }

            InitialLdapContext ctx = new InitialLdapContext(env, null);

            Attribute ldapAttrib;
            try {
                // The code binds only when the trimmed user name is not blank. A null or
                // whitespace-only user name reads the entry anonymously.
                if (!"".equals(trimOrEmpty(userName))) {
                    ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                    ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, userName);
                    ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
                }

                // All attributes of the entry named baseDn are fetched, and the requested one is
                // then picked by name.
                Attributes attributes = ctx.getAttributes(baseDn);
                ldapAttrib = attributes.get(attribute);
                // A missing attribute throws PKIImporterException directly. The catches below do
                // not match it, so it reaches the caller unwrapped with the attribute and DN in
                // its message.
                if (ldapAttrib == null) {
                    throw new PKIImporterException(LOGGING.getString("PI_ATTRIBUTE_NOT_FOUND_IN_CONTEXT",
                            new Object[]{attribute, baseDn}));
                }
            } finally {
                // The context is closed in every case. The Attribute object already holds its
                // values, so they can still be read after the close.
                ctx.close();
            }
            // Attribute.get returns one of the values. If that value is not a byte array, the
            // ClassCastException is caught below and wrapped.
            return (byte[]) ldapAttrib.get();
        } catch (NamingException ex) {
            throw new PKIImporterException(ex);
        } catch (RuntimeException ex) {
            throw new PKIImporterException(ex);
        }
    }

    /*---------------------------------------------------------/
    /              Validation of import data                   /
    /---------------------------------------------------------*/

    private void validateName(String name, ArrayList<ErrorContext> errors) {

        // Checks the trimmed name against a length of 1 to 80 and ManagedObjectUtil.NAME_PATTERN.
        // A rejection adds one ERROR_INVALID_NAME entry carrying the validator's message.
        ErrorContext error = null;
        try {
            name = trimOrEmpty(name);
            ManagedObjectUtil.validateName(name,
                    1,
                    80,
                    ManagedObjectUtil.NAME_PATTERN,
                    false, false);
        } catch (ValidationException ex) {
            error = new ErrorContext(ERROR_INVALID_NAME, ex.getMessage());
        }
        if (error != null) {
            errors.add(error);
        }
    }

    private void validateCertificateData(byte[] certData, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;

        // A null array and a zero-length array are treated the same and produce one
        // ERROR_NO_CERTIFICATE_DATA entry.
        if ((certData == null) || (certData.length == 0)) {
            error = new ErrorContext(ERROR_NO_CERTIFICATE_DATA,
                    LOGGING.getString("PI_NO_DATA"));
        }

        if (error != null) {
            errors.add(error);
        }
    }

    private void validateCsrData(byte[] p12Data, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;
        // Called for PKCS12 data in importPkcs12, so missing data is reported under
        // ERROR_NO_CSR_DATA.
        if ((p12Data == null) || (p12Data.length == 0)) {
            error = new ErrorContext(ERROR_NO_CSR_DATA,
                    LOGGING.getString("PI_NO_DATA"));
        }
        if (error != null) {
            errors.add(error);
        }
    }

    private void validateKeyData(byte[] keyData, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;

        // Missing key data is reported under ERROR_NO_KEY_DATA, separately from missing
        // certificate data, so both can appear in one response.
        if ((keyData == null) || (keyData.length == 0)) {
            error = new ErrorContext(ERROR_NO_KEY_DATA,
                    LOGGING.getString("PI_NO_DATA"));
        }

        if (error != null) {
            errors.add(error);
        }
    }

    private static void validateHost(String host, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;
        // Only null or zero length counts as empty here. A whitespace-only host goes on to the
        // lookup.
        if (host == null || host.length() == 0) {
            error = new ErrorContext(ERROR_INVALID_HOST,
                    LOGGING.getString("PI_ERROR_HOST_CANNOT_BE_EMPTY"));
        } else {
            try {
                // InetAddress.getByName parses IP literals and resolves names. Only a failed
                // resolution is reported, and the returned address is not used.
                InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                error = new ErrorContext(ERROR_INVALID_HOST, LOGGING.getString("PI_UNKNOWN_HOST"));
            }
        }
        if (error != null) {
            errors.add(error);
        }
    }

    private static void validateRequiredField(String baseDn, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;
        // Whitespace-only values pass this check because the string is not trimmed.
        if (baseDn == null || baseDn.length() == 0) {
            error = new ErrorContext(ERROR_EMPTY_FIELD, LOGGING.getString("PI_FIELD_CANNOT_BE_EMPTY"));
        }
        if (error != null) {
            errors.add(error);
        }
    }

    private static void validateAttributeName(String attribute, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;
        if (attribute == null || attribute.length() == 0) {
            error = new ErrorContext(ERROR_EMPTY_ATTRIBUTE, LOGGING.getString("PI_ATTRIBUTE_CANNOT_BE_EMPTY"));
        }
        if (error != null) {
            errors.add(error);
        }
    }

    private static void validateSslSettings(boolean useSSL, boolean authenticateHost, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;
        // Only the combination of no SSL with host authentication is rejected. For example,
        // useSSL=false with authenticateHost=true adds ERROR_SSL_HOST_AUTH, while every other
        // combination passes.
        if (!useSSL && authenticateHost) {
            error = new ErrorContext(ERROR_SSL_HOST_AUTH, LOGGING.getString("PI_ERROR_SSL_AUTHENTICATE_HOST"));
        }
        if (error != null) {
            errors.add(error);
        }
    }

    private static void validatePassword(String userName, char[] password, ArrayList<ErrorContext> errors) {
        ErrorContext error = null;
        // A password is required only when a user name is given. This check tests the untrimmed
        // length, while the bind decision in fetchLdapAttribute trims first.
        if (userName != null && userName.length() != 0) {
            // can't be empty if username is there
            if ((password == null) || (password.length == 0)) {
                error = new ErrorContext(ERROR_EMPTY_PASSWORD,
                        LOGGING.getString("PI_FIELD_CANNOT_BE_EMPTY"));
            }
        }
        if (error != null) {
            errors.add(error);
        }
    }

    /*---------------------------------------------------------/
    /            Certificate and CSR parsing                   /
    /---------------------------------------------------------*/

    public JcaPKCS10CertificationRequest parseCsrPem(String string) throws IOException {
        // The text is converted to UTF-8 bytes and only the first PEM object is read. It must be a
        // PKCS#10 request, and its signature is verified before it is returned.
        Object csrObject = new PemReader(StringUtils.getUtf8Bytes(string)).readObject();
        if (csrObject instanceof JcaPKCS10CertificationRequest) {
            JcaPKCS10CertificationRequest csr = (JcaPKCS10CertificationRequest) csrObject;
            verifyCsrSignature(csr);
            return csr;
        } else {
            throw new IOException(LOGGING.getString("PEM_WRONG_OBJECT_TYPE"));
        }
    }

    public JcaPKCS10CertificationRequest parseCsrDer(byte[] derBytes) throws IOException {
        // The constructor parses the DER bytes, and the signature is then checked the same way as
        // on the PEM path.
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(derBytes);
        verifyCsrSignature(csr);
        return csr;
    }

    public JcaPKCS10CertificationRequest parseCsr(byte[] data) throws IOException {
        JcaPKCS10CertificationRequest csr;
        try {
            // PEM is tried first. Any exception, including a failed signature check, is logged at
            // finer level and the data is parsed again as DER, so the exception reported to the
            // caller comes from the DER attempt.
            csr = parseCsrPem(StringUtils.newStringUtf8(data));
        } catch (Exception e) {
            LOG.finer("Could not interpret CSR as PEM, falling back to DER", e);
            csr = null;
        }

        // csr can only be null here if the PEM attempt failed, because parseCsrPem either returns
        // a request or throws.
        if (csr == null) {
            csr = parseCsrDer(data);
        }

        return csr;
    }

    public void verifyCsrSignature(JcaPKCS10CertificationRequest csr) throws IOException {
        ContentVerifierProvider verifier;
        try {
            // The request's own public key builds the verifier, so the check proves the signature
            // was made with the matching private key. It says nothing about who made the request.
            verifier = CertificateGenerator.createVerifierProvider(csr.getPublicKey());
        } catch (InvalidKeyException | NoSuchAlgorithmException | OperatorCreationException e) {
            throw new IOException(e.getMessage(), e);
        }

        try {
            // Every failure, whether building the verifier, a bad signature or a PKCS error, is
            // reported as an IOException.
            if (!csr.isSignatureValid(verifier)) {
                throw new IOException(LOGGING.getString("PI_CSR_SIGNATURE_INVALID"));
            }
        } catch (PKCSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    final public List<X509Certificate> parseX509Certificates(byte[] p7bBytes) throws CertificateException {
        // Certificates that are not X.509 are dropped without notice. Null or empty input gives an
        // empty list.
        Certificate[] certs = decodeCertificates(p7bBytes, null);
        List<X509Certificate> x509Certificates = new ArrayList<>();
        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate) {
                x509Certificates.add((X509Certificate) cert);
            }
        }
        return x509Certificates;
    }

    private Certificate[] decodeCertificates(byte[] certData, int[] pemType) throws CertificateException {
        Certificate[] certs;

        // Null or empty data gives an empty array without reading anything.
        if (certData != null && certData.length != 0) {
            PemReader reader = new PemReader(certData);
            Object certObj = null;

            try {
                // A parse failure here only means the data is not PEM. The code then falls back to
                // the certificate factory.
                certObj = reader.readObject();
            } catch (IOException ignored) { /* Not a PEM file. */ }

            // Other PEM objects, such as a key, also fall through to CertificateFactory, which
            // then decides whether the bytes hold certificates.
            if (certObj instanceof Certificate[]) {
                certs = (Certificate[]) certObj;
                if (pemType != null && pemType.length != 0) {
                    // The PEM format is recorded only when the caller passed a non-empty array.
                    pemType[0] = reader.getPemType();
                }
            } else {
                ByteArrayInputStream in = new ByteArrayInputStream(certData);
                CertificateFactory fact = CertificateFactory.getInstance("X.509");

                // The X.509 CertificateFactory accepts a sequence of DER certificates or PKCS#7
                // data, and it throws CertificateException when it recognizes neither.
                certs = fact.generateCertificates(in).toArray(new Certificate[0]);

                // 0 is written only when certificates were found. Otherwise the caller's initial
                // value is left unchanged.
                if (pemType != null && pemType.length != 0 && certs.length != 0) {
                    pemType[0] = 0; //Not Pem format
                }
            }
        } else {
            // Empty certificate data found.
            certs = new Certificate[0];
        }

        return certs;
    }

    private FSTrusted[] buildTrustedArray(String referenceName, byte[] keyData,
                                          Certificate[] certs, char[] certKeyPwd,
                                          char[] storeKeyPwd, int certPemType) throws PKIImporterException {

        // Decodes keyData into private keys with matching chains, checks that each key fits its
        // chain, and builds one key pair per key. For some formats it also adds every chain
        // certificate as a separate trusted certificate.
        try {
            Object keyObj;
            ArrayList<Certificate[]> certChains = new ArrayList<>();
            ArrayList<PrivateKey> privateKeys = new ArrayList<>();
            int keyPemType;

            try {
                // PemReader gets both passwords, and PrivateKeyDecoder is used only when PemReader
                // returns no object.
                PemReader reader = new PemReader(keyData, certKeyPwd, storeKeyPwd);

                keyObj = reader.readObject();
                if (keyObj == null) {
                    PrivateKeyDecoder pkd = new PrivateKeyDecoder(keyData, certKeyPwd, storeKeyPwd);
                    keyObj = pkd.decode();
                    keyPemType = pkd.getKeyType();
                } else {
                    keyPemType = reader.getPemType();
                }

                // A PEM key pair or a single private key is paired with the certificates passed in
                // by the caller. Only the private half of a key pair is kept, and the public key
                // is later taken from the chain.
                if (keyObj instanceof KeyPair) {
                    KeyPair keyPair = (KeyPair) keyObj;
                    privateKeys.add(keyPair.getPrivate());
                    certChains.add(certs);
                } else if (keyObj instanceof PrivateKey) {
                    privateKeys.add((PrivateKey) keyObj);
                    certChains.add(certs);
                } else if (keyObj instanceof KeyStore) {
                    KeyStore keyStore = (KeyStore) keyObj;
                    collectKeyEntries(certKeyPwd, certChains, privateKeys, keyStore);
                    if (privateKeys.size() == 0) {
                        throw new PKIImporterException(LOGGING.getString("PI_DATA_CONTAIN_NO_PRIVATEKEY"));
                    }
                } else {
                    throw new PKIImporterException(LOGGING.getString("PI_INVALID_PRIVATEKEY_FORMAT"));
                }
            } catch (IOException ex) {
                // An IOException caused by an index or null-pointer error is reported as an
                // invalid format rather than with its low-level message.
                Throwable cause = ex.getCause();
                if (cause instanceof IndexOutOfBoundsException || cause instanceof NullPointerException) {
                    throw new PKIImporterException(LOGGING.getString("PI_INVALID_FORMAT"), ex);
                } else {
                    throw new PKIImporterException(ex.getMessage(), ex);
                }
            } catch (UnrecoverableKeyException ex) {
                throw new PKIImporterException(ex);
            } catch (PKIImporterException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new PKIImporterException(ex.getMessage(), ex);
            }

            // Check that private keys and cert chains match
            int keyCount = privateKeys.size();
            for (int i = 0; i < keyCount; i++) {
                PrivateKey key = privateKeys.get(i);
                Certificate[] certChain = certChains.get(i);
                if (certChain.length == 0) {
                    throw new PKIImporterException(LOGGING.getString("PI_NO_CERTIFICATES_FOUND"));
                }
                PKIKeyStoreUtils.findMatchingCertIndex(certChain, key);
            }

            ArrayList<Object> trustedObjs = new ArrayList<>();
            for (int i = 0; i < keyCount; i++) {
                PrivateKey privKey = privateKeys.get(i);

                String algorithm = privKey.getAlgorithm();
                if (LOG.isFinestEnabled()) {
                    LOG.finest("algName: " + algorithm);
                }

                Certificate[] certChain = certChains.get(i);
                String objName;
                // As in importCertificates, a suffix is added only for several keys. For example,
                // "srv" with two keys gives "srv_0" and "srv_1".
                if (keyCount == 1) {
                    objName = referenceName;
                } else {
                    objName = referenceName + "_" + i;
                }

                // After ordering, the first certificate supplies the public key and the key size
                // for the key pair.
                certChain = PKIKeyStoreUtils.orderCertificateChain(certChain, privKey);
                PublicKey publicKey = certChain[0].getPublicKey();

                PKIKeyStoreUtils.checkKeySize(publicKey);

                FSTrustedKeyPair trustedKeyPair = new FSTrustedKeyPair();
                try {
                    trustedKeyPair.setReferenceName(objName);
                    trustedKeyPair.setDisplayName(objName);
                } catch (ValidationException ex) {
                    throw new IllegalArgumentException(ex.getMessage());
                }
                trustedKeyPair.setKeySize(PKIKeyStoreUtils.getKeySize(publicKey));
                trustedKeyPair.setPrivateKey(privKey);
                trustedKeyPair.setCertificateChain(certChain);
                trustedKeyPair.setStatus(0);

                trustedObjs.add(trustedKeyPair);

                // Also import the chain's certificates for these certificate and key formats
                if ((certPemType == 2) ||
                        (certPemType == 0) ||
                        (keyPemType == 4)) {

                    for (int j = 0; j < certChain.length; j++) {
                        Certificate cert = certChain[j];

                        int keySize = PKIKeyStoreUtils.getKeySize(cert.getPublicKey());
                        // check cert key size is within supported list
                        PKIKeyStoreUtils.checkCertificateKeySize(cert);

                        // A chain of three under "srv" produces toCertName("srv_0") through
                        // toCertName("srv_2"), while a single certificate produces
                        // toCertName("srv"). In the result, each key pair is followed by its
                        // certificates.
                        String certName = certChain.length > 1 ?
                                CertificateGenerator.toCertName(objName + "_" + j) :
                                CertificateGenerator.toCertName(objName);

                        FSTrustedCertificate trustedCertificate;
                        if (cert instanceof X509Certificate) {
                            trustedCertificate = new FSTrustedX509Certificate();
                            try {
                                trustedCertificate.setReferenceName(certName);
                                trustedCertificate.setDisplayName(certName);
                            } catch (ValidationException ex) {
                                throw new IllegalArgumentException(ex.getMessage());
                            }
                            trustedCertificate.setKeySize(keySize);
                            ((FSTrustedX509Certificate) trustedCertificate).setX509Certificate((X509Certificate) cert);
                        } else {
                            trustedCertificate = new FSTrustedCertificate();
                            try {
                                trustedCertificate.setReferenceName(certName);
                                trustedCertificate.setDisplayName(certName);
                            } catch (ValidationException ex) {
                                throw new IllegalArgumentException(ex.getMessage());
                            }
                            trustedCertificate.setKeySize(keySize);

                            trustedCertificate.setCertificate(cert);
                        }
                        trustedCertificate.setStatus(0);

                        trustedObjs.add(trustedCertificate);
                    }
                }
            }

            // The list holds both key pairs and certificates, which is why it is copied into the
            // common FSTrusted type.
            return trustedObjs.toArray(new FSTrusted[0]);
        } catch (PKIImporterException ex) {
            throw ex;
        } catch (Exception e) {
            throw new PKIImporterException(e.getMessage(), e);
        }
    }

    private void collectKeyEntries(char[] keyPwd, ArrayList<Certificate[]> certChains,
                                   ArrayList<PrivateKey> privateKeys,
                                   KeyStore keyStore) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {

        // Collect every key entry that has a usable private key and cert chain
        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
            // The flag means the entry was saved and converted and may be used. It is reset for
            // each alias.
            boolean tryAgain = true;
            String alias = e.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                Key key = KeyStoreUtil.recoverKey(keyStore, alias, keyPwd);
                Certificate[] cc = keyStore.getCertificateChain(alias);

                try {
                    // saveKeyEntry runs during decoding, before buildTrustedArray checks key and
                    // chain matching, and it runs before the PrivateKey check below.
                    PKIKeyStoreUtils.saveKeyEntry(key, cc);
                    cc = PKIKeyStoreUtils.toX509Certificates(cc, null);
                } catch (Exception ex) {
                    LOG.warning("PI_COULD_NOT_IMPORT_KEY_AND_CERTCHAIN", ex);
                    tryAgain = false;
                }

                // Only private keys are collected, and each one is added together with its chain
                // so that both lists keep the same indexes.
                if (tryAgain) {
                    if (key instanceof PrivateKey) {
                        privateKeys.add((PrivateKey) key);
                        LOG.fine("PI_IGNORING_CERT_FILE_USING_PKCS12");
                        certChains.add(cc);
                    } else {
                        LOG.fine("PI_PKCS12_ENTRY_IS_NOT_PRIVATEKEY");
                    }
                }
            } else {
                // Certificate-only entries are only logged here and never returned.
                Certificate cert = keyStore.getCertificate(alias);
                LOG.fine("PI_SKIPPING_NON_KEY_ENTRY", new Object[]{alias, cert});
            }
        }
    }

    private static void checkTrustedArray(FSTrusted[] trusteds) throws PKIImporterException {
        // Stops at the first object that fails, so the caller gets exactly one error.
        for (FSTrusted trusted : trusteds) {
            checkTrusted(trusted);
        }
    }

    private static void checkTrusted(FSTrusted trusted) throws PKIImporterException {
        // Validates the certificate of an X.509 trusted certificate, and each X.509 certificate in
        // a key pair's chain. Plain certificates, and objects with a null certificate or chain,
        // pass without any check.
        if (trusted instanceof FSTrustedX509Certificate) {
            X509Certificate x509 = ((FSTrustedX509Certificate) trusted).getX509Certificate();

            if (x509 == null) {
                return;
            }
            try {
                PKIKeyStoreUtils.validateCertificate(x509);
            } catch (CertificateException e) {
                // The CertificateException is passed as the message argument of the localized
                // import-error text.
                throw new PKIImporterException(LOGGING.getString("PI_ERROR_IMPORT", e));
            }
        } else if (trusted instanceof FSTrustedKeyPair) {
            Certificate[] certificateChain = ((FSTrustedKeyPair) trusted).getCertificateChain();
            if (certificateChain == null) {
                return;
            }
            for (Certificate cert : certificateChain) {
                if (cert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) cert;
                    try {
                        PKIKeyStoreUtils.validateCertificate(x509);
                    } catch (CertificateException e) {
                        throw new PKIImporterException(LOGGING.getString("PI_ERROR_IMPORT", e));
                    }
                }
            }
        }
    }

    private static String trimOrEmpty(String value) {
        // Maps null to the empty string and trims everything else. For example, "  web01 " becomes
        // "web01".
        return (value == null) ? "" : value.trim();
    }
}
