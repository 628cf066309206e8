package com.ralreza.server.security.pki;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

    /**
     * Certificate signing request generator. It signs each CSR with the private key of the given key pair and
     * verifies the signature with its public key.
     */
public final class CsrGenerator {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * BEGIN ends with a newline and END starts with one, so the Base64 body sits on its own lines.
     */
    private static final String BEGIN_MARKER = "-----BEGIN CERTIFICATE REQUEST-----\n";
    private static final String END_MARKER = "\n-----END CERTIFICATE REQUEST-----\n";
    /**
     * Base64 line width. A 1000-byte DER request encodes to 1336 characters: 20 full lines plus
     * one line of 56.
     */
    private static final int LINE_LENGTH = 64;

    /**
     * Creates a CSR generator.
     */
    protected CsrGenerator() {
        LOG.fine("CSRG_INITIALIZING");
    }

    /**
     * This class performs no state checks here.
     */
    protected void validateState() throws CSRGeneratorException {

    }

    /**
     * Generates a PEM encoded certificate signing request using the provided parameters.
     *
     * @param keyPair                             key pair that includes the public and private keys.
     * @param subjectProperties the x500Principal containing the properties to be used for creating the subject name.
     * @param signatureAlgorithm the algorithm to be used for signing the CSR.
     * @param requestedExtensions extensions requested when generating a CSR. It can be {@code null}.
     * @return a PEM encoded string containing a certificate signing request.
     * @throws CSRGeneratorException     if the CSR couldn't be generated due to an unexpected error.
     */
    public String generatePem(final FSTrustedKeyPair keyPair, final X500Principal subjectProperties,
            final String signatureAlgorithm, final Extensions requestedExtensions)
            throws CSRGeneratorException {
        // Every failure, including the validation steps, reaches callers as a
        // CSRGeneratorException.
        try {
            CertificateGenerator.validateKeyPair(keyPair);
            CertificateGenerator.validateSubject(subjectProperties);

            final PKCS10CertificationRequest certRequest = buildSignedRequest(keyPair, subjectProperties,
                    signatureAlgorithm, requestedExtensions);
            return encodePem(certRequest);

        } catch (Exception e) {
            throw new CSRGeneratorException(e);
        }
    }

    /**
     * Encodes a CSR to a PEM string.
     *
     * @return a PEM encoded certificate signing request.
     */
    public static String encodePem(final PKCS10CertificationRequest certificationRequest)
            throws IOException {
        final StringBuilder csrBuilder = new StringBuilder();
        csrBuilder.append(BEGIN_MARKER);
        csrBuilder.append(Base64Codec.encodeChunked(certificationRequest.getEncoded(), LINE_LENGTH));
        csrBuilder.append(END_MARKER);
        return csrBuilder.toString();
    }


    /**
     * Generates a DER encoded certificate signing request using the provided parameters.
     *
     * @param keyPair                             key pair that includes the public and private keys.
     * @param subjectProperties the x500Principal containing the properties to be used for creating the subject name.
     * @param signatureAlgorithm the algorithm to be used for signing the CSR.
     * @param requestedExtensions extensions requested when generating a CSR. It can be {@code null}.
     * @return a DER encoded certificate signing request.
     * @throws CSRGeneratorException     if the CSR couldn't be generated due to an unexpected error.
     */
    public byte[] generateDer(final FSTrustedKeyPair keyPair, final X500Principal subjectProperties,
            final String signatureAlgorithm, final Extensions requestedExtensions)
            throws CSRGeneratorException {
        try {
            CertificateGenerator.validateKeyPair(keyPair);
            CertificateGenerator.validateSubject(subjectProperties);

            final PKCS10CertificationRequest certRequest = buildSignedRequest(keyPair, subjectProperties,
                    signatureAlgorithm, requestedExtensions);
            return certRequest.getEncoded();

        } catch (Exception e) {
            throw new CSRGeneratorException(e);
        }
    }


    private static PKCS10CertificationRequest buildSignedRequest(final FSTrustedKeyPair keyPair,
            final X500Principal subjectProperties, final String signatureAlgorithm,
            final Extensions requestedExtensions)
            throws CSRGeneratorException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException {

        try {
            final PKCS10CertificationRequestBuilder certReqBuilder =
                    new JcaPKCS10CertificationRequestBuilder(subjectProperties, keyPair.getPublicKey());

            // The extensionRequest attribute is added only when there is at least one extension;
            // null or empty adds nothing.
            if ((requestedExtensions != null) && (requestedExtensions.getExtensionOIDs().length > 0)) {
                certReqBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                        requestedExtensions);
            }

            final String signatureAlgorithmName = CryptoManager.getSignatureAlgorithm(
                    signatureAlgorithm, keyPair.getPrivateKey());

            // Signs with the private key. The check below verifies with the public key, so a pair
            // whose halves do not match fails here instead of producing an unusable CSR.
            final PKCS10CertificationRequest certRequest = certReqBuilder.build(
                    CertificateGenerator.createContentSigner(keyPair.getPrivateKey(), signatureAlgorithmName));

            // Verify request is correct before using
            if (!certRequest.isSignatureValid(CertificateGenerator
                    .createVerifierProvider(keyPair.getPublicKey()))) {
                // Signature verification failed with the pair's own public key.
                throw new CSRGeneratorException(ResourceBundleWrapper.LOGGING
                        .getString("CSRG_CSR_GENERATION_FAILED"));
            }
            return certRequest;
        } catch (OperatorCreationException | PKCSException e) {
            throw new CSRGeneratorException(e);
        }
    }
}
