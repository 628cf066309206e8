/*
 * Builds and signs one X.509 version 3 certificate from values collected through chained
 * with-setters, then wraps it as an FSTrustedX509Certificate. The builder's fields are the only
 * state shared between the setters, build and createCertificate, so every setter has to run before
 * build. build checks the inputs, chooses the issuer name and then calls createCertificate, which
 * sets validity, serial number and extensions, signs with the signing key pair and fills in the
 * result. createCertificate reads the signing key pair on every path, so a build without one
 * fails.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ErrorContext;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;

public class CertGeneratorBuilder
{
    private final String               algorithm;
    private final X500Principal        subject;
    private       FSTrustedKeyPair     subjectKeyPair;
    private       String               referenceName;
    private       FSTrustedKeyPair     signingKeyPair;
    /**
     * Defaults to one year; build rejects zero or negative values before any certificate work
     * starts.
     */
    private       int                  validityDays = 365;
    private       Extensions           extensions;
    /**
     * build overwrites this whenever a subject key pair is set, so a value given through
     * withIssuer only survives when no subject key pair is present.
     */
    private       X500Principal        issuer;
    /**
     * Public key placed in the certificate. withSubjectKeyPair also sets it, so whichever of the
     * two setters runs last decides the key.
     */
    private       PublicKey            publicKey;

    public CertGeneratorBuilder(String algorithm, X500Principal subject) throws CertGeneratorException
    {
        this.algorithm = algorithm;
        this.subject = subject;
    }

    public CertGeneratorBuilder withSubjectKeyPair(FSTrustedKeyPair subjectKeyPair) throws CertGeneratorException
    {
        // The key pair is checked before any field changes, so a rejected pair leaves the builder
        // as it was.
        CertificateGenerator.validateKeyPair(subjectKeyPair);

        this.subjectKeyPair = subjectKeyPair;

        this.withPublicKey(subjectKeyPair.getPublicKey());

        return this;
    }

    public CertGeneratorBuilder withSigningKeyPair(FSTrustedKeyPair signingKeyPair)
    {
        this.signingKeyPair = signingKeyPair;

        return this;
    }

    public CertGeneratorBuilder withValidityDays(int validityDays)
    {
        this.validityDays = validityDays;

        return this;
    }

    public CertGeneratorBuilder withReferenceName(String referenceName)
    {
        this.referenceName = referenceName;

        return this;
    }

    public CertGeneratorBuilder withExtensions(Extensions extensions)
    {
        this.extensions = extensions;

        return this;
    }

    public CertGeneratorBuilder withIssuer(X500Principal issuer)
    {
        this.issuer = issuer;

        return this;
    }

    public CertGeneratorBuilder withPublicKey(PublicKey publicKey)
    {
        this.publicKey = publicKey;

        return this;
    }

    /**
     * Every checked exception and any RuntimeException raised while building is rethrown as a
     * CertGeneratorException, so callers only deal with that type and the declared validation
     * exception.
     */
    public FSTrustedX509Certificate build() throws CertGeneratorException, MultiFieldValidationException
    {
        try {
            ArrayList<ErrorContext> contextErrors = new ArrayList<>();

            // The alias is only checked when a name was given; otherwise createCertificate derives
            // one from the signing key pair.
            if (referenceName != null) {
                FSKeyGenerator.validateAlias(referenceName, contextErrors);
            }

            CertificateGenerator.validateSubject(subject);

            if (validityDays <= 0) {
                throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_VALIDITY_INVALID"));
            }

            // Errors gathered by the alias check are handed over here, after the subject and
            // validity checks and before any issuer lookup or signing.
            WebUtils.addContextErrors(contextErrors);

            // Determine the issuer X500Principal.
            X500Principal issuer;

            // Without a subject key pair the issuer field keeps whatever withIssuer set.
            if (subjectKeyPair != null) {
                // A signing pair that deep-equals the subject pair means the certificate signs
                // itself, so the subject name is also the issuer name.
                if (DeepObjects.deepEquals(signingKeyPair, subjectKeyPair)) {
                    // Generate the self-signed certificate with the subject's X500Principal as the issuer.
                    issuer = this.subject;
                }
                else {
                    Certificate[] signingCertificateChain = signingKeyPair.getCertificateChain();
                    X509Certificate issuerCertificate = null;

                    // Only the first entry of the signing chain is used, and only when it is an
                    // X509Certificate; an empty or missing chain leads to the exception below.
                    if (signingCertificateChain != null && signingCertificateChain.length > 0) {
                        Certificate signingCertificate = signingCertificateChain[0];
                        if (signingCertificate instanceof X509Certificate) {
                            issuerCertificate = (X509Certificate) signingCertificate;
                        }
                    }

                    if (issuerCertificate == null) {
                        throw new CertGeneratorException("Issuer certificate unavailable.");
                    }

                    // Use the subject of the signing certificate as the issuer.
                    issuer = issuerCertificate.getSubjectX500Principal();
                }

                // Set the issuer X500Principal.
                withIssuer(issuer);
            }

            FSTrustedX509Certificate fsTrustedX509Certificate = createCertificate();

            // Return the instance.
            return fsTrustedX509Certificate;
        }
        catch (NoSuchAlgorithmException
                | OperatorCreationException
                | IOException
                | NoSuchProviderException
                | InvalidKeyException
                | RuntimeException
                | CertificateException e) {
            // This also wraps the IllegalArgumentException that createCertificate throws when the
            // reference name is rejected.
            throw new CertGeneratorException(e);
        }
    }

    /**
     * Create the certificate.
     *
     * @return The {@link FSTrustedX509Certificate}.
     * @throws NoSuchAlgorithmException When the system is missing support for a specified algorithm.
     * @throws OperatorCreationException If the signer for the certificate cannot be created.
     * @throws CertificateException When there is a problem  with the certificate.
     * @throws NoSuchProviderException If a required security provider is not found.
     * @throws IOException When there is a problem  with any certificates or key materials.
     * @throws InvalidKeyException When the keys are problematic in some way.
     */
    private FSTrustedX509Certificate createCertificate() throws NoSuchAlgorithmException, OperatorCreationException, CertificateException, NoSuchProviderException, IOException, InvalidKeyException {
        // Reads the issuer field, so build must have set it before this call.
        BigInteger serialNumber = SerialNumberGenerator.RANDOM.generateX509CertificateSerialNumber(issuer);

        Date notBefore = new Date();
        // The end date is the start plus whole days in milliseconds: 365 days gives 365 ×
        // 86,400,000 = 31,536,000,000 ms after notBefore.
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(validityDays));

        // Create certificate builder using the subject's public key.
        JcaX509v3CertificateBuilder certificateBuilder =
                new JcaX509v3CertificateBuilder(
                        this.issuer,
                        serialNumber,
                        notBefore,
                        notAfter,
                        this.subject,
                        this.publicKey);

        // Self-signed here means the signing pair's public key equals the certified key, a
        // different test from the deepEquals check that build uses to pick the issuer.
        boolean isSelfSigned = Objects.equals(signingKeyPair.getPublicKey(), publicKey);

        BasicConstraints basicConstraints;
        AuthorityKeyIdentifier aki;

        if (isSelfSigned) {
            // A self-signed certificate is marked as a CA that may sign end-entity certificates
            // but no further CAs.
            basicConstraints = new BasicConstraints(0);
            aki = null; // For a self-signed certificate, we don't need an AKI.
        }
        else {
            // Any certificate signed by another key is marked as not being a CA.
            basicConstraints = new BasicConstraints(false);

            // Use the signing certificate, if any, to generate the AuthorityKeyIdentifier (AKI).
            Certificate[] signingCertificateChain = signingKeyPair.getCertificateChain();
            if (signingCertificateChain != null && signingCertificateChain.length > 0) {
                // The identifier is taken from the first certificate in the signing chain; without
                // a chain no AKI extension is written.
                aki = AuthorityKeyIds.createAuthorityKeyIdentifier((X509Certificate) signingCertificateChain[0]);
            }
            else {
                aki = null;
            }
        }

        // Add the Basic Constraints extension: a critical setting indicating whether the implementing entity is a CA (0 = CA with path length 0).
        certificateBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

        // Add the AKI extension.
        if (aki != null) {
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, aki);
        }

        // Add the additional extensions, if any.
        if (this.extensions != null) {
            Enumeration<ASN1ObjectIdentifier> oids = this.extensions.oids();
            while (oids.hasMoreElements()) {
                ASN1ObjectIdentifier extensionOid = oids.nextElement();

                // Skip basicConstraints, and AKI (if any).
                if (Extension.basicConstraints.equals(extensionOid) || Extension.authorityKeyIdentifier.equals(extensionOid)) {
                    // Caller-supplied versions of these two extensions are always dropped, even
                    // when no AKI was computed, so the values set above are the only ones in the
                    // certificate.
                    continue;
                }

                Extension extension = this.extensions.getExtension(extensionOid);
                // Each remaining extension is copied with its own criticality flag and parsed
                // value.
                certificateBuilder.addExtension(extensionOid, extension.isCritical(), extension.getParsedValue());
            }
        }

        Certificate certificate;

        // The signature algorithm depends on both the configured algorithm and the signing private
        // key.
        final String signatureAlgorithm = CryptoManager.getSignatureAlgorithm(algorithm, signingKeyPair.getPrivateKey());

        // Get SecureRandom from pool.
        final SecureRandom random = CertificateGenerator.randomPool.getSecureRandom();
        // The pooled SecureRandom is returned in the finally block, so a failed signing does not
        // keep it out of the pool.
        try {
            // Generate signed certificate.
            X509CertificateHolder x509CertificateHolder =
                    certificateBuilder.build(
                            CertificateGenerator.createContentSignerWithRandom(signingKeyPair.getPrivateKey(), signatureAlgorithm, random));
            // Extract X509Certificates.
            Certificate[] certificates = PKIKeyStoreUtils.toX509Certificates(new byte[][]{x509CertificateHolder.getEncoded()}, null);
            // The single encoded holder yields a one-element array, so index 0 is the certificate
            // just signed.
            certificate = certificates[0];
        } finally {
            // Free SecureRandom no matter what.
            CertificateGenerator.randomPool.freeSecureRandom(random);
        }

        // Instantiate FSTrustedX509Certificate and return.
        FSTrustedX509Certificate fsTrustedX509Certificate = new FSTrustedX509Certificate();

        // Without an explicit name the certificate is named after the signing pair, for example a
        // signing pair named "web" gives "web_cert".
        String certReferenceName = this.referenceName == null
                ? signingKeyPair.getReferenceName() + "_cert"
                : this.referenceName;
        try {
            fsTrustedX509Certificate.setReferenceName(certReferenceName);
            fsTrustedX509Certificate.setDisplayName(certReferenceName);
        } catch (ValidationException e) {
            // Converted to an unchecked exception, which build's catch then wraps in a
            // CertGeneratorException.
            throw new IllegalArgumentException(e.getMessage());
        }

        // The key size comes from the certified public key, not from the signing key.
        int keySize = PKIKeyStoreUtils.getKeySize(this.publicKey);
        fsTrustedX509Certificate.setKeySize(keySize);

        fsTrustedX509Certificate.setX509Certificate((X509Certificate) certificate);
        fsTrustedX509Certificate.setStatus(0);

        return fsTrustedX509Certificate;
    }
}
