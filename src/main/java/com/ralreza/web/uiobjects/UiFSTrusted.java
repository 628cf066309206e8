/*
 * Turns key-store entries and their certificates into serializable, display-ready value objects
 * for the web layer. The constructor reads a trusted entry once and fixes its message keys, key
 * size and algorithm name. The static factory createUiCertificate copies each field it can read
 * from a certificate into a UiCertificate, calling createUiPublicKey for the key and the two
 * private array builders for extension and extended-key-usage OIDs. Big integers are rendered
 * through one hex helper, and parsing or encoding failures are logged and leave only the affected
 * field unset. The nested classes are plain holders that the outer factories fill with setters
 * after private construction.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.pki.AuthorityKeyIds;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedCertificate;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.KeyUsageEnum;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.HexUtils;
import com.ralreza.util.oid.OidInfo;
import com.ralreza.util.oid.Oid;
import com.ralreza.web.WebUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public class UiFSTrusted extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;
    /**
     * Copied from the entry at construction; the value is whatever the entry reports, with no
     * check against the certificate or key.
     */
    private final int _keySize;

    /**
     * Message-bundle key for the entry kind: the certificate key, the key-pair key, or the empty
     * string for any other entry class.
     */
    private final String _typeMessageKey;
    /**
     * Message-bundle key for the entry status; empty when the status code is outside 0 to 2.
     */
    private final String _statusMessageKey;
    /**
     * Algorithm name taken from the public key of a certificate entry or the private key of a
     * key-pair entry; falls back to "RSA" for any other entry class.
     */
    private final String _algType;

    /**
     * All four fields are final and assigned once here, so later changes to the entry are not
     * reflected in this object.
     */
    public UiFSTrusted(FSTrusted trustedEntry) {
        super(trustedEntry);

        _keySize = trustedEntry.getKeySize();
        // The X509 branch is tested before the generic certificate branch, so an entry that
        // matches both instanceof checks takes this path; both certificate branches produce the
        // same message key and differ only in how the certificate is fetched.
        if (trustedEntry instanceof FSTrustedX509Certificate) {
            _typeMessageKey = "keyList.certificate";
            X509Certificate cert = ((FSTrustedX509Certificate) trustedEntry).getX509Certificate();
            _algType = cert.getPublicKey().getAlgorithm();
        } else if (trustedEntry instanceof FSTrustedCertificate) {
            _typeMessageKey = "keyList.certificate";
            Certificate cert = ((FSTrustedCertificate) trustedEntry).getCertificate();
            _algType = cert.getPublicKey().getAlgorithm();
        } else if (trustedEntry instanceof FSTrustedKeyPair) {
            _typeMessageKey = "keyList.keyPair";
            FSTrustedKeyPair keyPair = (FSTrustedKeyPair) trustedEntry;
            // Key-pair entries read the algorithm from the private key rather than from any
            // certificate.
            _algType = keyPair.getPrivateKey().getAlgorithm();
        } else {
            // Unknown entry classes still construct: the empty key and the RSA default keep both
            // final fields assigned on every path.
            _typeMessageKey = "";
            _algType = "RSA";
        }

        // Status codes map one to one onto message keys: a status of 1 yields "keyList.inactive",
        // while 3 or -1 fall to the default and yield an empty key; every path assigns the final
        // field exactly once, which the compiler requires.
        switch (trustedEntry.getStatus()) {
            case 0:
                _statusMessageKey = "keyList.active";
                break;
            case 1:
                _statusMessageKey = "keyList.inactive";
                break;
            case 2:
                _statusMessageKey = "keyList.awaitingCertificate";
                break;
            default:
                _statusMessageKey = "";
        }
    }

    public final String getTypeMessageKey() {
        return _typeMessageKey;
    }

    public final String getStatusMessageKey() {
        return _statusMessageKey;
    }

    public final int getKeySize() {
        return _keySize;
    }

    public final String getAlgorithmType() {
        return _algType;
    }

    /**
     * Builds a UiCertificate from any Certificate. The type and public key are filled for every
     * certificate; only X509 certificates get subject, issuer, dates, extensions, fingerprints and
     * encodings, so for other types those fields stay null, false or zero. Each step that can
     * throw a CertificateParsingException or CertificateEncodingException is wrapped on its own,
     * so one bad extension or encoding is logged and the rest of the object is still built.
     */
    public static final UiCertificate createUiCertificate(Certificate certificate) {

        // The debug check keeps the certificate's string form, which can be long, from being built
        // when debug output is off.
        if (AppLogger.isDebugEnabled()) {
            AppLogger.debug("certificate: " + certificate);
        }

        UiCertificate uiCert = new UiCertificate();
        uiCert.setType(certificate.getType());

        PublicKey publicKey = certificate.getPublicKey();
        // The key summary is copied onto the certificate as well, so a view can show it without
        // descending into the key object; when the public key is null both stay null.
        if (publicKey != null) {
            UiPublicKey uiKey = createUiPublicKey(publicKey);
            uiCert.setUiPublicKey(uiKey);
            uiCert.setPublicKeyDetails(uiKey.getPublicKeyDetails());
        }

        if (certificate instanceof X509Certificate) {

            X509Certificate x509 = (X509Certificate) certificate;

            uiCert.setSubject(CertificateUtils.principalToString(x509.getSubjectX500Principal()));
            uiCert.setIssuer(CertificateUtils.principalToString(x509.getIssuerX500Principal()));
            uiCert.setSerialNumber(CertificateUtils.formatSerialNumber(x509));

            // Uses the default format locale with a medium date style and a full time style; the
            // strings are fixed when this runs, so a later locale change does not reformat them.
            DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL);
            uiCert.setNotBefore(fmt.format(x509.getNotBefore()));
            uiCert.setNotAfter(fmt.format(x509.getNotAfter()));
            uiCert.setCa(PKIKeyStoreUtils.isCa(x509));

            // The JDK returns null, not an empty set, when a certificate has no extensions, so
            // both null and empty leave the critical list unset rather than storing an empty
            // array.
            Set<String> oids = x509.getCriticalExtensionOIDs();
            if (oids != null && !oids.isEmpty()) {
                uiCert.setCriticalExtensions(createExtensions(oids.toArray(new String[0])));
            }

            oids = x509.getNonCriticalExtensionOIDs();
            if (oids != null && !oids.isEmpty()) {
                uiCert.setNonCriticalExtensions(createExtensions(oids.toArray(new String[0])));
            }

            // getBasicConstraints returns -1 for a non-CA certificate and Integer.MAX_VALUE for a
            // CA with no length limit, so the stored value must be read with those meanings rather
            // than as a plain count.
            uiCert.setPathLenConstraint(x509.getBasicConstraints());

            uiCert.setKeyUsages(KeyUsageEnum.getKeyUsageStrings(x509));
            try {
                // A missing extended key usage extension yields null and leaves the field unset; a
                // malformed one throws and is logged, with the same result.
                List<String> extendedKeyUsages = x509.getExtendedKeyUsage();
                if (extendedKeyUsages != null && !extendedKeyUsages.isEmpty()) {
                    uiCert.setExtendedKeyUsages(
                        createExtendedKeyUsages(extendedKeyUsages.toArray(new String[0])));
                }
            } catch (CertificateParsingException ex) {
                AppLogger.error(ex.getMessage(), ex);
            }
            uiCert.setNetscapeCertTypes(AuthorityKeyIds.getNetscapeCertTypes(x509));
            uiCert.setCrlDistributionPoints(AuthorityKeyIds.getCrlDistributionPointsString(x509));
            uiCert.setAuthorityKeyIdentifier(AuthorityKeyIds.getAuthorityKeyIdentifierString(x509));
            uiCert.setSubjectKeyIdentifier(AuthorityKeyIds.getSubjectKeyIdentifierString(x509));

            // Validity flags are a snapshot of the time of this call; a kept object does not
            // notice a certificate expiring afterwards. Example: a notAfter one hour ago gives
            // expired true and notYetValid false, so isValid returns false.
            Date now = new Date();
            uiCert.setNotYetValid(now.before(x509.getNotBefore()));
            uiCert.setExpired(now.after(x509.getNotAfter()));
            uiCert.setSigAlgName(x509.getSigAlgName());
            uiCert.setSigAlgOid(x509.getSigAlgOID());
            try {
                // Alternative names come back as a collection of two-element lists (type and
                // value); formatting is left to the key-store helper, and null or empty skips the
                // field.
                Collection<List<?>> altNames = x509.getSubjectAlternativeNames();
                if (altNames != null && !altNames.isEmpty()) {
                    uiCert.setSubjectAlternativeNames(PKIKeyStoreUtils.formatGeneralNames(altNames));
                }
            } catch (CertificateParsingException ex) {
                AppLogger.error(ex.getMessage(), ex);
            }
            // getVersion reports 1, 2 or 3 for X.509 v1 to v3, not the zero-based value held in
            // the encoding.
            uiCert.setVersion(x509.getVersion());

            // Fingerprints of the whole encoded certificate, as opposed to the public-key
            // fingerprints computed in createUiPublicKey.
            uiCert.setMd5CertFingerprint(PKIKeyStoreUtils.formatCertificateHash(x509, "MD5"));
            uiCert.setShaCertFingerprint(PKIKeyStoreUtils.formatCertificateHash(x509, "SHA-1"));

            try {
                uiCert.setPem(PKIKeyStoreUtils.encodeCertificatePem(x509));
            } catch (CertificateEncodingException ex) {
                AppLogger.error(ex.getMessage(), ex);
            }

            try {
                uiCert.setDer(x509.getEncoded());
            } catch (CertificateEncodingException ex) {
                AppLogger.error(ex.getMessage(), ex);
            }

            // The presence flags below test critical and non-critical OIDs alike, so the union is
            // built once; each set may be null when the certificate has no extensions, hence the
            // separate null checks.
            Set<String> allExtensions = new HashSet<String>();

            Set<String> tmpSet = x509.getCriticalExtensionOIDs();
            if (tmpSet != null) {
                allExtensions.addAll(tmpSet);
            }

            tmpSet = x509.getNonCriticalExtensionOIDs();
            if (tmpSet != null) {
                allExtensions.addAll(tmpSet);
            }

            // Each flag is true when the extension appears with either criticality, matched by its
            // dotted OID string.
            uiCert.setSubjectAlternativeNamesExtended(
                allExtensions.contains(Oid.SUBJECT_ALTERNATIVE_NAME.getOidString()));

            uiCert.setBasicConstraintsExtended(
                allExtensions.contains(Oid.BASIC_CONSTRAINTS.getOidString()));

            uiCert.setKeyUsageExtended(
                allExtensions.contains(Oid.KEY_USAGE.getOidString()));

            uiCert.setExtendedKeyUsageExtended(
                allExtensions.contains(Oid.EXTENDED_KEY_USAGE.getOidString()));

            uiCert.setNetscapeCertTypeExtended(
                allExtensions.contains(Oid.NETSCAPE_CERT_TYPE.getOidString()));

            uiCert.setCdpExtended(
                allExtensions.contains(Oid.CRL_DISTRIBUTION_POINTS.getOidString()));

            uiCert.setAuthorityKeyIdentifierExtended(
                allExtensions.contains(Oid.AUTHORITY_KEY_IDENTIFIER.getOidString()));

            uiCert.setSubjectKeyIdentifierExtended(
                allExtensions.contains(Oid.SUBJECT_KEY_IDENTIFIER.getOidString()));
        }

        return uiCert;
    }

    /**
     * Summarises a public key: fingerprints, size and algorithm are set for every key, then at
     * most one of the RSA, DSA or EC branches fills its parameters, its flag and a localized
     * details string. A key of any other type gets no flag and no details, so createUiCertificate
     * copies a null details string.
     */
    public static final UiPublicKey createUiPublicKey(PublicKey publicKey) {
        UiPublicKey uiKey = new UiPublicKey();
        uiKey.setPublicKeySha1(PKIKeyStoreUtils.sha1Fingerprint(publicKey));
        uiKey.setPublicKeyMd5(PKIKeyStoreUtils.md5Fingerprint(publicKey));
        try {
            // getKeySize may throw for a key it cannot size; the error is logged and the size
            // stays 0, which then appears as "0" in the details message.
            uiKey.setKeySize(PKIKeyStoreUtils.getKeySize(publicKey));
        } catch (Exception ex) {
            AppLogger.error(ex.getMessage(), ex);
        }
        uiKey.setKeyAlgorithm(publicKey.getAlgorithm());
        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            uiKey.setRsa(true);
            uiKey.setRsaPublicExponent(format(rsaPublicKey.getPublicExponent()));
            uiKey.setRsaModulus(format(rsaPublicKey.getModulus()));

            // The argument order must match the placeholders of the message key; RSA passes size,
            // exponent, modulus, then the SHA-1 and MD5 fingerprints, so reordering here or in the
            // bundle swaps the displayed values.
            uiKey.setPublicKeyDetails(WebUtils.lookupMessage("key.publicKeyDetailsRsa",
                new String[]{
                    Integer.toString(uiKey.getKeySize()),
                    uiKey.getRsaPublicExponent(),
                    uiKey.getRsaModulus(),
                    uiKey.getPublicKeySha1(),
                    uiKey.getPublicKeyMd5()
                }));

        } else if (publicKey instanceof DSAPublicKey) {
            DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
            // DSA details carry y from the key and g, p and q from its parameters, passed to the
            // message in that order after the size.
            DSAParams dsaParams = dsaPublicKey.getParams();
            uiKey.setDsa(true);
            uiKey.setDsaY(format(dsaPublicKey.getY()));
            uiKey.setDsaG(format(dsaParams.getG()));
            uiKey.setDsaP(format(dsaParams.getP()));
            uiKey.setDsaQ(format(dsaParams.getQ()));

            uiKey.setPublicKeyDetails(WebUtils.lookupMessage("key.publicKeyDetailsDsa",
                new String[]{
                    Integer.toString(uiKey.getKeySize()), uiKey.getDsaY(),
                    uiKey.getDsaG(), uiKey.getDsaP(), uiKey.getDsaQ(),
                    uiKey.getPublicKeySha1(), uiKey.getPublicKeyMd5()
                }));

        } else if (publicKey instanceof ECPublicKey) {
            ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
            ECParameterSpec ecParams = ecPublicKey.getParams();
            uiKey.setEc(true);
            String ecName;
            // Only a BouncyCastle named-curve spec carries a curve name; other parameter specs
            // leave the name empty, while order, cofactor and coefficients are still shown.
            if (ecParams instanceof ECNamedCurveSpec) {
                ecName = ((ECNamedCurveSpec) ecParams).getName();
            } else {
                ecName = "";
            }

            uiKey.setEcName(ecName);
            uiKey.setEcOrder(format(ecParams.getOrder()));
            uiKey.setEcCofactor(ecParams.getCofactor());
            uiKey.setEcCurveA(format(ecParams.getCurve().getA()));
            uiKey.setEcCurveB(format(ecParams.getCurve().getB()));
            // W is the public point; its affine coordinates are the key value itself, shown in hex
            // like the other curve numbers.
            uiKey.setEcAffineX(format(ecPublicKey.getW().getAffineX()));
            uiKey.setEcAffineY(format(ecPublicKey.getW().getAffineY()));

            uiKey.setPublicKeyDetails(WebUtils.lookupMessage("key.publicKeyDetailsEc",
                new String[]{
                    Integer.toString(uiKey.getKeySize()), uiKey.getEcAffineX(),
                    uiKey.getEcAffineY(), uiKey.getEcName(), uiKey.getEcOrder(),
                    Integer.toString(uiKey.getEcCofactor()), uiKey.getEcCurveA(),
                    uiKey.getEcCurveB(), uiKey.getPublicKeySha1(), uiKey.getPublicKeyMd5()
                }));
        }
        return uiKey;
    }

    /**
     * Each BigInteger displayed by this class passes through here, so moduli, exponents and curve
     * values share one hex form from HexUtils.
     */
    private static String format(BigInteger i) {
        return HexUtils.toSignedHex(i);
    }

    /**
     * Keeps the order of the input array, producing one entry per OID with the name supplied by
     * the OID registry.
     */
    private static final UiX509Extension[] createExtensions(String[] oids) {
        List<UiX509Extension> list = new ArrayList<>(oids.length);
        for (String oid : oids) {
            list.add(new UiX509Extension(oid, Oid.getFormattedName(oid)));
        }
        return list.toArray(new UiX509Extension[0]);
    }

    /**
     * Looks up the full OID info and uses an empty name when the lookup returns null, so an
     * unregistered usage still appears with its dotted OID.
     */
    private static final UiExtendedKeyUsageValue[] createExtendedKeyUsages(String[] oids) {
        List<UiExtendedKeyUsageValue> list = new ArrayList<>(oids.length);
        OidInfo oidInfo;
        for (String oid : oids) {
            oidInfo = Oid.getOidInfo(oid);
            list.add(new UiExtendedKeyUsageValue(oid, (oidInfo == null) ? "" : oidInfo.getFormattedName()));
        }
        return list.toArray(new UiExtendedKeyUsageValue[0]);
    }

    /**
     * Serializable snapshot of one certificate for display; the values are precomputed strings,
     * flags or arrays, so a view needs no certificate API calls.
     */
    public static final class UiCertificate implements Serializable {

        private static final long serialVersionUID = 1L;
        private String _type;
        private String _subject;
        private String _issuer;
        private String _serialNumber;
        private UiPublicKey _uiPublicKey;
        private String _publicKeyDetails;
        private String _notBefore;
        private String _notAfter;
        /**
         * Set once at creation from the clock of that moment, together with the expired flag.
         */
        private boolean _notYetValid;
        private boolean _expired;
        private String _md5CertFingerprint;
        private String _shaCertFingerprint;
        private boolean _ca;
        /**
         * Holds the raw getBasicConstraints result: -1 when not a CA, otherwise the allowed path
         * length.
         */
        private int _pathLenConstraint;
        private String[] _keyUsages;
        private UiExtendedKeyUsageValue[] _extendedKeyUsages;
        private String[] _subjectAlternativeNames;
        private String _sigAlgName;
        private String _sigAlgOid;
        private int _version;
        private UiX509Extension[] _criticalExtensions;
        private UiX509Extension[] _nonCriticalExtensions;
        private String[] _netscapeCertTypes;
        private String _crlDistributionPoints;
        private String _authorityKeyIdentifier;
        private String _subjectKeyIdentifier;
        private String _pem;
        /**
         * DER encoding of the whole certificate; left null if encoding failed.
         */
        private byte[] _der;
        /**
         * The fields ending in Extended record whether the matching extension is present in the
         * certificate at all, independent of whether its value could be parsed.
         */
        private boolean _subjectAlternativeNamesExtended;
        private boolean _basicConstraintsExtended;
        private boolean _keyUsageExtended;
        private boolean _extendedKeyUsageExtended;
        private boolean _netscapeCertTypeExtended;
        private boolean _cdpExtended;
        private boolean _authorityKeyIdentifierExtended;
        private boolean _subjectKeyIdentifierExtended;

        /**
         * Private, so instances come only from createUiCertificate in the enclosing class, which
         * fills them through setters.
         */
        private UiCertificate() {
            super();
        }

        public String getType() {
            return _type;
        }

        public void setType(String type) {
            _type = type;
        }

        public String getSubject() {
            return _subject;
        }

        public void setSubject(String subject) {
            _subject = subject;
        }

        public String getIssuer() {
            return _issuer;
        }

        public void setIssuer(String _issuer) {
            this._issuer = _issuer;
        }

        public String getSerialNumber() {
            return _serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            _serialNumber = serialNumber;
        }

        public String getNotBefore() {
            return _notBefore;
        }

        public void setNotBefore(String notBefore) {
            _notBefore = notBefore;
        }

        public String getNotAfter() {
            return _notAfter;
        }

        public void setNotAfter(String notAfter) {
            _notAfter = notAfter;
        }

        public boolean isCa() {
            return _ca;
        }

        public void setCa(boolean ca) {
            _ca = ca;
        }

        public int getPathLenConstraint() {
            return _pathLenConstraint;
        }

        public void setPathLenConstraint(int pathLenConstraint) {
            _pathLenConstraint = pathLenConstraint;
        }

        public String[] getKeyUsages() {
            return _keyUsages;
        }

        public void setKeyUsages(String[] keyUsages) {
            _keyUsages = keyUsages;
        }

        public UiExtendedKeyUsageValue[] getExtendedKeyUsages() {
            return _extendedKeyUsages;
        }

        public void setExtendedKeyUsages(UiExtendedKeyUsageValue[] extendedKeyUsages) {
            _extendedKeyUsages = extendedKeyUsages;
        }

        public String[] getSubjectAlternativeNames() {
            return _subjectAlternativeNames;
        }

        public void setSubjectAlternativeNames(String[] subjectAlternativeNames) {
            _subjectAlternativeNames = subjectAlternativeNames;
        }

        public String getMd5CertFingerprint() {
            return _md5CertFingerprint;
        }

        public void setMd5CertFingerprint(String md5CertFingerprint) {
            _md5CertFingerprint = md5CertFingerprint;
        }

        public String getShaCertFingerprint() {
            return _shaCertFingerprint;
        }

        public void setShaCertFingerprint(String shaCertFingerprint) {
            _shaCertFingerprint = shaCertFingerprint;
        }

        public String getSigAlgName() {
            return _sigAlgName;
        }

        public void setSigAlgName(String sigAlgName) {
            _sigAlgName = sigAlgName;
        }

        public String getSigAlgOid() {
            return _sigAlgOid;
        }

        public void setSigAlgOid(String sigAlgOid) {
            _sigAlgOid = sigAlgOid;
        }

        public int getVersion() {
            return _version;
        }

        public void setVersion(int version) {
            _version = version;
        }

        public UiX509Extension[] getCriticalExtensions() {
            return _criticalExtensions;
        }

        public void setCriticalExtensions(UiX509Extension[] criticalExtensions) {
            _criticalExtensions = criticalExtensions;
        }

        public UiX509Extension[] getNonCriticalExtensions() {
            return _nonCriticalExtensions;
        }

        public void setNonCriticalExtensions(UiX509Extension[] nonCriticalExtensions) {
            _nonCriticalExtensions = nonCriticalExtensions;
        }

        public boolean isNotYetValid() {
            return _notYetValid;
        }

        public void setNotYetValid(boolean notYetValid) {
            _notYetValid = notYetValid;
        }

        public boolean isExpired() {
            return _expired;
        }

        public void setExpired(boolean expired) {
            _expired = expired;
        }

        /**
         * Derived, not stored: true only when neither validity flag was set at creation, so a
         * certificate built without X509 data counts as valid because both flags stay false.
         */
        public boolean isValid() {
            return !isNotYetValid() && !isExpired();
        }

        public String[] getNetscapeCertTypes() {
            return _netscapeCertTypes;
        }

        public void setNetscapeCertTypes(String[] netscapeCertTypes) {
            _netscapeCertTypes = netscapeCertTypes;
        }

        public String getCrlDistributionPoints() {
            return _crlDistributionPoints;
        }

        public void setCrlDistributionPoints(String crlDistributionPoints) {
            _crlDistributionPoints = crlDistributionPoints;
        }

        public String getSubjectKeyIdentifier() {
            return _subjectKeyIdentifier;
        }

        public void setSubjectKeyIdentifier(String subjectKeyIdentifier) {
            _subjectKeyIdentifier = subjectKeyIdentifier;
        }

        public String getPem() {
            return _pem;
        }

        public void setPem(String pem) {
            _pem = pem;
        }

        public byte[] getDer() {
            return _der;
        }

        public void setDer(byte[] der) {
            _der = der;
        }

        public boolean isSubjectAlternativeNamesExtended() {
            return _subjectAlternativeNamesExtended;
        }

        public void setSubjectAlternativeNamesExtended(boolean subjectAlternativeNamesExtended) {
            _subjectAlternativeNamesExtended = subjectAlternativeNamesExtended;
        }

        public boolean isBasicConstraintsExtended() {
            return _basicConstraintsExtended;
        }

        public void setBasicConstraintsExtended(boolean basicConstraintsExtended) {
            _basicConstraintsExtended = basicConstraintsExtended;
        }

        public boolean isKeyUsageExtended() {
            return _keyUsageExtended;
        }

        public void setKeyUsageExtended(boolean keyUsageExtended) {
            _keyUsageExtended = keyUsageExtended;
        }

        public boolean isExtendedKeyUsageExtended() {
            return _extendedKeyUsageExtended;
        }

        public void setExtendedKeyUsageExtended(boolean extendedKeyUsageExtended) {
            _extendedKeyUsageExtended = extendedKeyUsageExtended;
        }

        public boolean isNetscapeCertTypeExtended() {
            return _netscapeCertTypeExtended;
        }

        public void setNetscapeCertTypeExtended(boolean netscapeCertTypeExtended) {
            _netscapeCertTypeExtended = netscapeCertTypeExtended;
        }

        public boolean isCdpExtended() {
            return _cdpExtended;
        }

        public void setCdpExtended(boolean cdpExtended) {
            _cdpExtended = cdpExtended;
        }

        public boolean isSubjectKeyIdentifierExtended() {
            return _subjectKeyIdentifierExtended;
        }

        public void setSubjectKeyIdentifierExtended(boolean subjectKeyIdentifierExtended) {
            _subjectKeyIdentifierExtended = subjectKeyIdentifierExtended;
        }

        /**
         * True when at least one of seven presence flags is false; the authority key identifier
         * flag does not take part. A non-X509 certificate, whose flags are all false, always
         * reports a missing extension.
         */
        public boolean isMissingExtension() {
            return !isSubjectAlternativeNamesExtended()
                    || !isBasicConstraintsExtended()
                    || !isKeyUsageExtended()
                    || !isExtendedKeyUsageExtended()
                    || !isNetscapeCertTypeExtended()
                    || !isCdpExtended()
                    || !isSubjectKeyIdentifierExtended();
        }

        public UiPublicKey getUiPublicKey() {
            return _uiPublicKey;
        }

        public void setUiPublicKey(UiPublicKey uiPublicKey) {
            _uiPublicKey = uiPublicKey;
        }

        public String getPublicKeyDetails() {
            return _publicKeyDetails;
        }

        public void setPublicKeyDetails(String publicKeyDetails) {
            _publicKeyDetails = publicKeyDetails;
        }

        public String getAuthorityKeyIdentifier() {
            return _authorityKeyIdentifier;
        }

        public void setAuthorityKeyIdentifier(String authorityKeyIdentifier) {
            _authorityKeyIdentifier = authorityKeyIdentifier;
        }

        public boolean isAuthorityKeyIdentifierExtended() {
            return _authorityKeyIdentifierExtended;
        }

        public void setAuthorityKeyIdentifierExtended(boolean authorityKeyIdentifierExtended) {
            _authorityKeyIdentifierExtended = authorityKeyIdentifierExtended;
        }
    }

    /**
     * Display form of a public key; createUiPublicKey sets at most one of the RSA, DSA and EC
     * flags and fills only that family's string fields, leaving the rest null.
     */
    public static final class UiPublicKey implements Serializable {

        private static final long serialVersionUID = 1L;
        private String _publicKeySha1;
        private String _publicKeyMd5;
        private String _keyAlgorithm;
        /**
         * Zero when the size could not be determined.
         */
        private int _keySize;
        private boolean _rsa;
        private boolean _dsa;
        private boolean _ec;
        private String _rsaPublicExponent;
        private String _rsaModulus;
        private String _dsaY;
        private String _dsaG;
        private String _dsaP;
        private String _dsaQ;
        /**
         * Empty for curves without a BouncyCastle named-curve spec.
         */
        private String _ecName;
        private String _ecOrder;
        private int _ecCofactor;
        private String _ecCurveA;
        private String _ecCurveB;
        private String _ecAffineX;
        private String _ecAffineY;
        /**
         * Localized summary built from the other fields; null for key types outside RSA, DSA and
         * EC.
         */
        private String _publicKeyDetails;

        /**
         * Private, so only createUiPublicKey builds instances.
         */
        private UiPublicKey() {
            super();
        }

        public String getPublicKeySha1() {
            return _publicKeySha1;
        }

        public void setPublicKeySha1(String publicKeySha1) {
            _publicKeySha1 = publicKeySha1;
        }

        public String getPublicKeyMd5() {
            return _publicKeyMd5;
        }

        public void setPublicKeyMd5(String publicKeyMd5) {
            _publicKeyMd5 = publicKeyMd5;
        }

        public String getKeyAlgorithm() {
            return _keyAlgorithm;
        }

        public void setKeyAlgorithm(String keyAlgorithm) {
            _keyAlgorithm = keyAlgorithm;
        }

        public int getKeySize() {
            return _keySize;
        }

        public void setKeySize(int keySize) {
            _keySize = keySize;
        }

        public boolean isRsa() {
            return _rsa;
        }

        public void setRsa(boolean rsa) {
            _rsa = rsa;
        }

        public boolean isDsa() {
            return _dsa;
        }

        public void setDsa(boolean dsa) {
            _dsa = dsa;
        }

        public boolean isEc() {
            return _ec;
        }

        public void setEc(boolean ec) {
            _ec = ec;
        }

        public String getRsaPublicExponent() {
            return _rsaPublicExponent;
        }

        public void setRsaPublicExponent(String rsaPublicExponent) {
            _rsaPublicExponent = rsaPublicExponent;
        }

        public String getRsaModulus() {
            return _rsaModulus;
        }

        public void setRsaModulus(String rsaModulus) {
            _rsaModulus = rsaModulus;
        }

        public String getDsaY() {
            return _dsaY;
        }

        public void setDsaY(String dsaY) {
            _dsaY = dsaY;
        }

        public String getDsaG() {
            return _dsaG;
        }

        public void setDsaG(String dsaG) {
            _dsaG = dsaG;
        }

        public String getDsaP() {
            return _dsaP;
        }

        public void setDsaP(String dsaP) {
            _dsaP = dsaP;
        }

        public String getDsaQ() {
            return _dsaQ;
        }

        public void setDsaQ(String dsaQ) {
            _dsaQ = dsaQ;
        }

        public String getEcName() {
            return _ecName;
        }

        public void setEcName(String ecName) {
            _ecName = ecName;
        }

        public String getEcOrder() {
            return _ecOrder;
        }

        public void setEcOrder(String ecOrder) {
            _ecOrder = ecOrder;
        }

        public int getEcCofactor() {
            return _ecCofactor;
        }

        public void setEcCofactor(int ecCofactor) {
            _ecCofactor = ecCofactor;
        }

        public String getEcCurveA() {
            return _ecCurveA;
        }

        public void setEcCurveA(String ecCurveA) {
            _ecCurveA = ecCurveA;
        }

        public String getEcCurveB() {
            return _ecCurveB;
        }

        public void setEcCurveB(String ecCurveB) {
            _ecCurveB = ecCurveB;
        }

        public String getEcAffineX() {
            return _ecAffineX;
        }

        public void setEcAffineX(String ecAffineX) {
            _ecAffineX = ecAffineX;
        }

        public String getEcAffineY() {
            return _ecAffineY;
        }

        public void setEcAffineY(String ecAffineY) {
            _ecAffineY = ecAffineY;
        }

        public String getPublicKeyDetails() {
            return _publicKeyDetails;
        }

        public void setPublicKeyDetails(String publicKeyDetails) {
            _publicKeyDetails = publicKeyDetails;
        }
    }

    /**
     * Immutable pair of an extension OID and its formatted name, built by createExtensions.
     */
    public static class UiX509Extension implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String _oid;
        private final String _name;

        public UiX509Extension(String oid, String name) {
            super();
            _oid = oid;
            _name = name;
        }

        public String getOid() {
            return _oid;
        }

        public String getName() {
            return _name;
        }
    }

    /**
     * Immutable pair of an extended key usage OID and its formatted name, which is empty when the
     * OID lookup found nothing.
     */
    public static class UiExtendedKeyUsageValue implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String _oid;
        private final String _name;

        public UiExtendedKeyUsageValue(String oid, String name) {
            super();
            _oid = oid;
            _name = name;
        }

        public String getOid() {
            return _oid;
        }

        public String getName() {
            return _name;
        }
    }
}
