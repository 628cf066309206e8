package com.ralreza.server.security.pgp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.CompressedMessage;
import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.SignedMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPOnePassSignatureMessage;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.algorithm.PGPAlgorithmFactory;
import cryptix.openpgp.algorithm.PGPSigner;
import cryptix.openpgp.io.PGPSignerOutputStream;
import cryptix.openpgp.packet.PGPPublicKeyPacket;
import cryptix.openpgp.provider.FsPgpMessageFactory;
import cryptix.openpgp.util.ArmoredInputStream;
import cryptix.openpgp.util.PGPUtil;
import cryptix.pki.KeyBundle;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Set;

public final class PgpVerifier {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    private static final PgpStatistics stateTracker = PgpStatistics.getInstance();
    // Read buffer size of 8KB
    private static final int bufferSize =
            (int) BinaryDataUnit.KILOBYTES.toBytes(8);

    // Protected constants
    protected static final String signedInputStreamUnavailableMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_SIGNED_INPUT_STREAM_UNAVAILABLE");

    protected static final String writeOutputErrorMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_WRITING_TO_OUTPUTSTREAM");

    protected static final String invalidSignatureFormatMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_INVALID_SIGNATURE_FORMAT");

    protected static final String invalidSignatureDataMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_INVALID_SIGNATURE_DATA");

    protected final static String invalidClearTextSignatureMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_INVALID_CLEAR_TEXT_SIGNATURE");

    protected final static String invalidOnePassSignatureMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_INVALID_ONEPASS_SIGNATURE");

    /**
     * Unreferenceable (Utility only)
     */
    private PgpVerifier() {
    }

    //~ Static methods ------------------------------------------------------------------------------------------------

    /**
     * Verifies the contents of a PGP signed stream using the supplied PGP key ring.
     * The policy selects the key by its first alias.
     *
     * @param inputStream source input stream
     * @param outputStream destination output stream
     * @param policy PGP policy
     * @param ftp true to require armored input (FTP transfer mode)
     * @param state current process state
     * @return the number of bytes of literal data written if the digital signature has successfully verified.
     * @throws PgpException if the message has failed to validate.
     */
    public static long verify(InputStream      inputStream,
                                 OutputStream     outputStream,
                                 PgpPolicy policy,
                                 boolean          ftp,
                                 ProcessState     state)
            throws PgpException
    {
        // Check whether fine logging is enabled
        final boolean loggable = logger.isFineEnabled();

        // Get the PGP manager singleton
        final PgpManager manager = PgpManager.getInstance();

        // -- ALIAS BASED key selection algorithm --

        // Get the first alias in the policy
        final String alias = policy.getFirstKeyAlias();

        // Get the key ring id by given alias
        final String keyRingId = manager.getKeyRingIdByAlias(alias);

        // Record that this key has been used
        manager.updateKeyUsage(alias);
        // -- End Key Selection Algorithm --

        // Preset state tracker variables
        InputStream  literalDataInputStream  = null;
        boolean      armored                 = false;
        // Set only in the catch block. The finally block uses it so a failure is not recorded
        // twice and a success is never recorded after a failure.
        boolean      exceptionThrown         = false;
        long         octets                  = 0;

        // Save the input and output argument in case we need to modify it
        InputStream  dataInputStream         = inputStream;
        OutputStream dataOutputStream        = outputStream;

        try {
            if (dataInputStream == null) {
                throw new IOException(
                        ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY",
                                signedInputStreamUnavailableMessage));
            }

            if (dataOutputStream == null) {
                throw new IOException(
                        ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY",
                                writeOutputErrorMessage));
            }

            if (!(dataInputStream instanceof BufferedInputStream)) {
                dataInputStream =
                        new BufferedInputStream(dataInputStream);
            }

            // The wrapper is never closed here, so the flushes before returning are what move its
            // buffered bytes to the caller's stream.
            if (!(dataOutputStream instanceof BufferedOutputStream)) {
                dataOutputStream =
                        new BufferedOutputStream(dataOutputStream);
            }

            // This lookup is inside the try, so an unknown key ring is recorded as a failed
            // verification. The alias lookup and usage update above are not, and the usage is
            // counted even when verification later fails.
            final PGPKeyBundle keyBundle =
                    manager.getKeyRingStore().getPublicKeyBundle(keyRingId);

            // Armored data is required in FTP transfer mode
            dataInputStream = PGPUtil.getDecoderStream(dataInputStream);
            if (dataInputStream instanceof ArmoredInputStream) {
                armored = true;
            }

            // Armored input is recognised only by the type of decoder stream returned. In FTP mode
            // binary input fails before any message is parsed.
            if (ftp && !armored) {
                throw new PgpException(
                        ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_FTP_TRANSFER_MODE"));
            }

            if (loggable) {
                final Object[] args = {
                        "0", alias
                };

                logger.fine("OPGP_VERIFY_BEGIN", args);
            }

            // Handle clear signed documents
            if (dataInputStream instanceof ArmoredInputStream) {
                final ArmoredInputStream armoredInputStream =
                        (ArmoredInputStream)dataInputStream;

                if (armoredInputStream.isClearText()) {
                    octets = verifyClearText(armoredInputStream,
                            dataOutputStream,
                            keyBundle);

                    // The finally block still runs on this path. It flushes the output, closes the
                    // armored stream and records the success.
                    return octets;
                }
            }

            // Flag to handle one pass signatures
            boolean       onePass  = false;
            SignedMessage message  = null;
            PGPOnePassSignatureMessage opsMessage = null;

            final FsPgpMessageFactory factory  =
                    new FsPgpMessageFactory(dataInputStream);
            Message firstMessage = factory.generateMessage();
            FsPgpMessageFactory decompressedFactory = null;

            // Only one level of compression is unwrapped. A compressed packet nested inside it is
            // then rejected as an invalid signature format.
            if (firstMessage instanceof CompressedMessage) {
                // Assume text being decompressed once is a message
                decompressedFactory =
                        new FsPgpMessageFactory(firstMessage
                                .setupInputStream());
                firstMessage = decompressedFactory.generateMessage();
            }

            if (firstMessage instanceof SignedMessage) {
                message = (SignedMessage)firstMessage;
            }
            else if (firstMessage instanceof PGPOnePassSignatureMessage) {
                onePass  = true;
                opsMessage = (PGPOnePassSignatureMessage)firstMessage;
            }
            else {
                throw new PgpException(invalidSignatureFormatMessage);
            }

            // Use the decompressed factory in case the message was compressed.
            final FsPgpMessageFactory dataFactory =
                    (decompressedFactory == null) ? factory : decompressedFactory;
            // The same factory continues past the first packet, so the literal data must come
            // right after the signature or one-pass header, inside the compressed stream when
            // there is one.
            Message dataMessage = dataFactory.generateMessage();

            // Sanity check
            if (!(dataMessage instanceof LiteralMessage)) {
                throw new PgpException(invalidSignatureDataMessage);
            }

            final LiteralMessage data = (LiteralMessage)dataMessage;

            // A plain signed message has its signature packet before the data, so the data is
            // attached to it before being read.
            if (!onePass) {
                // Set the contents of the signed message
                message.setContents(data);
            }

            // For one-pass messages the signature packet follows the literal data, so this stream
            // must be read to its end before the factory reads again.
            literalDataInputStream = data.setupInputStream();

            if (onePass) {
                octets =
                        verifyOnePassSignedStream(keyBundle,
                                opsMessage,
                                literalDataInputStream,
                                dataFactory,
                                dataOutputStream);
            }
            else {
                octets =
                        verifySignedStream(keyBundle,
                                message,
                                literalDataInputStream,
                                dataOutputStream);
            }
        }
        catch (Throwable exception) {
            exceptionThrown = true;

            handleVerifyError(alias, exception, state);

            // Every failure, including a PgpException thrown above and any Error, is wrapped again
            // under the same message, after the process state has been marked failed.
            throw new PgpException(
                    ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY_EXCEPTION"),
                    exception);
        }
        finally {
            try {
                if (literalDataInputStream != null) {
                    literalDataInputStream.close();
                }

                if (dataOutputStream != null) {
                    dataOutputStream.flush();
                }

                // Do not perform any state tracking on failed verification since
                // an exception has already been thrown prior.
                if (!exceptionThrown) {
                    // Only the armored decoder is closed. Unarmored input is left open by this
                    // method.
                    if (armored) {
                        dataInputStream.close();
                    }

                    // Success is logged and counted only after the flush has succeeded. A failed
                    // flush records the document as failed even though its bytes were already
                    // written.
                    logVerifySuccess(octets, alias);
                    updateProcessState(octets, state);
                }
            }
            catch (final Exception exception) {
                if (exceptionThrown) {
                    logger.warning("OPGP_ERR_VERIFY_EXCEPTION",
                            exception);
                }
                else {
                    handleVerifyError(alias, exception, state);
                }

                // An exception thrown here replaces any PgpException from the catch block, so the
                // earlier cause survives only in the warning log.
                throw new PgpException(
                        ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY_EXCEPTION"),
                        exception);
            }
        }

        return octets;
    }

    /**
     * Verifies the contents of a PGP clear signed stream using the supplied PGP key ring.
     *
     * @param inputStream armored clear signed input
     * @param outputStream destination of the clear text
     * @param keyBundle key bundle holding the public key
     * @return the number of bytes of clear text written if the digital signature has successfully verified.
     * @throws PgpException if the message has failed to validate.
     */
    private static long verifyClearText(ArmoredInputStream     inputStream,
                                          OutputStream           outputStream,
                                          PGPKeyBundle           keyBundle)
            throws PgpException
    {
        long                  octets  = 0;
        PGPSignerOutputStream stream  = null;

        try {
            final String        digestAlgorithmName =
                    findDigestAlgorithm(inputStream);
            final MessageDigest digest  = createDigest(digestAlgorithmName);
            // An IllegalArgumentException or an empty key bundle reaches the generic catch below
            // and becomes a PgpException carrying only its message.
            final PGPSigner     signer  = createVerifier(keyBundle, digestAlgorithmName);

            stream =
                    new PGPSignerOutputStream(outputStream,
                            digest,
                            signer,
                            1);

            // A line feed is held back and only written when more clear text
            // follows, so a trailing line feed is not written.
            boolean hasOutputLineFeed     = false;
            int     octette               = inputStream.read();

            // Reading stops at end of stream or when the armor leaves the clear-text section. The
            // octet read at that point is not written.
            while (octette >= 0 &&
                    inputStream.isClearText()) {
                // Handle hanging LF from above
                if (hasOutputLineFeed) {
                    stream.write((int)'\n');
                    octets++;

                    hasOutputLineFeed = false;
                }

                // For clear text "a\nb\n" this writes "a\nb" and counts 3 octets. Two line feeds
                // in a row are both written, because the first is released when the second
                // arrives.
                if (octette == (int)'\n') {
                    // Do not write it out yet, but remember that it was until
                    // the next clear text octet is read.
                    hasOutputLineFeed  = true;

                    octette = inputStream.read();
                }
                else {
                    stream.write((byte)octette);
                    octets++;

                    octette = inputStream.read();
                }
            }

            // What remains of the armored stream must be the signature block.
            final FsPgpMessageFactory factory =
                    new FsPgpMessageFactory(inputStream);
            final Message             message = factory.generateMessage();

            if (!(message instanceof SignedMessage)) {
                throw new PgpException(invalidClearTextSignatureMessage);
            }

            // The digest and signer were fed through the stream above, so verification covers
            // exactly the octets written, without the held-back trailing line feed.
            final boolean verified =
                    ((SignedMessage)message).verify(digest, signer);

            if (!verified) {
                throw new PgpException(
                        ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY_BAD_SIGNATURE"));
            }
        }
        catch (final PgpException pgpException) {
            // This method's own exceptions pass through unchanged. Any other exception is reduced
            // to its message and its cause is dropped.
            throw pgpException;
        }
        catch (final Exception exception) {
            throw new PgpException(exception.getMessage());
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }

                if (outputStream != null) {
                    outputStream.flush();
                }
            }
            catch (final Exception exception) {
                // An exception here replaces any exception already thrown from the try block.
                throw new PgpException(exception.getMessage());
            }
        }

        return octets;
    }

    /**
     * Sniff out the header for the digest being used to sign this message
     *
     * @param armored the armored input stream
     * @return the digest algorithm name
     * @throws PgpException if digest not supported
     */
    private static String findDigestAlgorithm(ArmoredInputStream armored) throws PgpException
    {
        final Set supportedHashes = PgpManager.getSupportedHashes();
        final String[] armorHeaders = armored.getArmorHeaders();

        // Default to MD5 when no hash header is present
        String digestAlgorithmName = "MD5";

        // Find the digest algorithm in header
        if (armorHeaders != null) {
            for (String header : armorHeaders) {
                // Only the first Hash header counts, and "Hash: SHA1 " yields "SHA1". A header
                // naming several algorithms is taken whole and must then match one supported name
                // exactly.
                if (header.startsWith("Hash: ")) {
                    final int length  = "Hash: ".length();
                    digestAlgorithmName = header.substring(length).trim();
                    break;
                }
            }
        }

        // This check also applies to the MD5 default used when no Hash header is present.
        if (!supportedHashes.contains(digestAlgorithmName)) {
            throw new PgpException(ResourceBundleWrapper.LOGGING.getString(
                    "OPGP_ERR_VERIFY_UNSUPPORTED_DIGEST_ALGORITHM", digestAlgorithmName));
        }

        return digestAlgorithmName;
    }

    /**
     * Returns a MessageDigest for the given algorithm name.
     *
     * @param digestAlgorithmName digest algorithm name
     * @return MessageDigest the digest class
     * @throws PgpException if the algorithm is not available
     */
    private static MessageDigest createDigest(String digestAlgorithmName)
            throws PgpException
    {
        try {
            // Passing the supported-hash check does not ensure that an installed provider offers
            // this name. That case surfaces as a PgpException.
            return MessageDigest.getInstance(digestAlgorithmName);
        }
        catch (final NoSuchAlgorithmException nsax) {
            throw new PgpException(nsax);
        }
    }

    /**
     * Returns a PGPSigner, ready to verify signatures with the first public key of the bundle.
     *
     * @param bundle key bundle holding the public key
     * @param digestAlgorithmName digest algorithmName
     * @return PGPSigner initialized for verification
     */
    private static PGPSigner createVerifier(KeyBundle    bundle,
                                              String digestAlgorithmName)
    {
        // Only the first public key of the bundle is used. An empty bundle makes next() throw
        // NoSuchElementException.
        final PublicKey publicKey =
                (PublicKey)bundle.getPublicKeys().next();

        if (!(publicKey instanceof PGPPublicKey)) {
            throw new IllegalArgumentException("Not instance of PGPPublicKey");
        }

        if (!(((PGPPublicKey)publicKey).getPacket() instanceof PGPPublicKeyPacket)) {
            throw new IllegalArgumentException("Not a public signing key");
        }

        final PGPSigner signer  = (PGPSigner)
                ((PGPPublicKey)publicKey).getPacket().getAlgorithm();
        final PGPAlgorithmFactory factory = PGPAlgorithmFactory.getDefaultInstance();

        // The hash is resolved from its text name, so the name must be known to
        // PGPAlgorithmFactory as well as to MessageDigest.
        signer.initVerify(factory.getHashAlgorithmIDFromTextName(digestAlgorithmName),
                factory);

        return signer;
    }

    /**
     * Verifies the contents of a signed stream.
     *
     * @param keyBundle key bundle to verify with
     * @param signedMessage the signed message
     * @param literalDataInputStream literal data input
     * @param outputStream destination output stream
     * @return long indicating the number of bytes in the signed message
     * @throws PgpException if the signature does not verify or reading or writing fails
     */
    protected static long verifySignedStream(PGPKeyBundle     keyBundle,
                                               SignedMessage    signedMessage,
                                               InputStream      literalDataInputStream,
                                               OutputStream     outputStream)
            throws PgpException
    {
        long  octets  = 0;
        final byte[] buffer = new byte[bufferSize];

        try {
            int octetsRead;

            // This must happen before the first update.
            signedMessage.initVerify(keyBundle);

            // Each chunk is fed to the signature and written out before verification. On a bad
            // signature the caller's output already holds the unverified data.
            while ((octetsRead =
                    literalDataInputStream.read(buffer))
                    != -1) {
                signedMessage.update(buffer, 0, octetsRead);

                outputStream.write(buffer, 0, octetsRead);
                octets += octetsRead;
            }
            outputStream.flush();

            if (!signedMessage.verify()) {
                throw new PgpException(
                        ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY_BAD_SIGNATURE"));
            }
        }
        catch (final PgpException pgpException) {
            throw pgpException;
        }
        catch (final Exception exception) {
            throw new PgpException(exception.getMessage());
        }

        return octets;
    }

    /**
     * Verifies the contents of a one pass signed stream.
     *
     * @param keyBundle key bundle to verify with
     * @param signedMessage the one pass signature message
     * @param literalDataInputStream literal data input
     * @param streamFactory factory that reads the trailing signature
     * @param outputStream destination output stream
     * @return long indicating the number of bytes in the signed message
     * @throws PgpException if the signature does not verify or reading or writing fails
     */
    protected static long verifyOnePassSignedStream(PGPKeyBundle                  keyBundle,
                                                      PGPOnePassSignatureMessage     signedMessage,
                                                      InputStream                    literalDataInputStream,
                                                      FsPgpMessageFactory streamFactory,
                                                      OutputStream                   outputStream)
            throws PgpException
    {
        final boolean loggable = logger.isFinerEnabled();
        long  octets  = 0;

        try {
            int octetsRead;

            signedMessage.initVerify(keyBundle);

            final byte[] buffer = new byte[bufferSize];

            // As with plain signed data, the output receives every chunk before the signature is
            // checked.
            while ((octetsRead =
                    literalDataInputStream.read(buffer))
                    != -1) {
                signedMessage.update(buffer, 0, octetsRead);

                outputStream.write(buffer, 0, octetsRead);
                octets += octetsRead;
            }
            outputStream.flush();

            // This call is valid only after the literal stream has been read to its end, because
            // the signature packet follows the literal data.
            final Message signatureMessage = streamFactory.generateMessage();

            // and now does it match?
            if (!(signatureMessage instanceof SignedMessage)) {
                throw new PgpException(invalidOnePassSignatureMessage);
            }

            final boolean verified = signedMessage.verify((SignedMessage)signatureMessage);

            if (!verified) {
                throw new PgpException(
                        ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_VERIFY_BAD_SIGNATURE"));
            }
            else if (loggable) {
                logger.finer("Signature OK");
            }
        }
        catch (final PgpException pgpException) {
            throw pgpException;
        }
        catch (final Exception exception) {
            throw new PgpException(exception.getMessage());
        }

        return octets;
    }

    /**
     * Records a failed verification in the process state and logs it.
     *
     * @param alias key alias
     * @param exception the cause of the failure
     * @param processState current process state
     */
    private static void handleVerifyError(String    alias,
                                            Throwable exception,
                                            ProcessState    processState)
    {
        // Clear the state first
        clearProcessState(processState);

        // The state is marked failed before logging, so the failure is counted even if logging
        // throws.
        logVerifyFailure(alias);

        logger.warning("OPGP_ERR_VERIFY_EXCEPTION",
                exception);
    }

    /**
     * Logs a successful verification.
     *
     * @param octets number of bytes verified
     * @param alias key alias
     */
    private static void logVerifySuccess(long    octets,
                                           String alias)
    {
        final boolean loggable = logger.isFineEnabled();

        if (!loggable) {
            return;
        }

        final Object[] args = {
                Long.valueOf(0L), Long.valueOf(octets), alias
        };

        logger.fine("OPGP_VERIFY_OK", args);
    }

    /**
     * Logs a failed verification.
     *
     * @param alias key alias
     */
    private static void logVerifyFailure(String alias)
    {
        final boolean loggable = logger.isFineEnabled();

        if (!loggable) {
            return;
        }

        final Object[] args = {
                Long.valueOf(0L), "0", alias
        };

        logger.fine("OPGP_VERIFY_FAIL", args);
    }

    /**
     * Update the process state after a successful verification.
     */
    private static void updateProcessState(long octets, ProcessState state)
    {
        // This counts the document's bytes and one verified signature. It is called only when no
        // exception was thrown.
        stateTracker.recordDocumentProcessed(octets, state);
        stateTracker.recordSignatureVerified(state);
    }

    /**
     * Update the process state after a failed verification.
     */
    private static void clearProcessState(ProcessState processState)
    {
        stateTracker.recordDocumentFailed(processState);
        stateTracker.recordSignatureVerifyFailed(processState);
    }
}
