package com.ralreza.server.security.pgp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.SignedMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.provider.SignedMessageGenerator;
import cryptix.openpgp.util.ArmoredOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to handle signature operations.
 *
 */

public final class PgpSigner {

    /** The logger. */
    private static final TypedLogger log =
            LoggingManager.getInstance().getSystemLogger();

    /** Singleton statistics instance. */
    private static final PgpStatistics tracker =
            PgpStatistics.getInstance();

    /** The buffer size. */
    private static final int BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(8);

    /** The invalid input stream exception message. */
    protected static final String inputUnreadableMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_INPUT_STREAM_UNREADABLE_FOR_SIGNING");

    /** The error writing to output stream message. */
    protected static final String outputErrorMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_WRITING_TO_OUTPUTSTREAM");

    /** 0. */
    private static final int MODE_ZERO = 0;
    /** 1. */
    private static final int MODE_ONE = 1;
    /** 2. */
    private static final int MODE_TWO = 2;

    /** Private constructor. */
    private PgpSigner() {

    }

    /**
     * Generates a temporary (literal) data packet without a name,
     * Sign the data packet.
     *
     * @param sourceStream stream from which data is input.
     * @param targetStream stream to which data is output.
     * @param policy the PGP Engine Policy
     * @param ftpMode if the target stream uses FTP
     * @return the number of bytes used.
     * @throws PgpException if an error occurs
     */
    public static long sign(final InputStream sourceStream,
            final OutputStream targetStream, final PgpPolicy policy,
            final boolean ftpMode, final ProcessState state)
            throws PgpException {
        return sign(sourceStream, targetStream, policy, ftpMode, null, state);
    }

    /**
     * Generates a temporary literal data packet named with the specified name.
     * Sign the data packet.
     *
     * @param sourceStream stream from which data is input.
     * @param targetStream stream to which data is output.
     * @param policy the PGP Engine Policy
     * @param ftpMode if the target stream uses FTP
     * @param contentName content name
     * @return the number of bytes used.
     * @throws PgpException if an error occurs
     */
    public static long sign(final InputStream sourceStream, final OutputStream targetStream,
        final PgpPolicy policy, final boolean ftpMode, final String contentName,
        final ProcessState state)
        throws PgpException {

        PgpManager instance = PgpManager.getInstance();
        // Get alias from policy
        String keyAlias = policy.getFirstKeyAlias();
        String keyRingId = instance.getKeyRingIdByAlias(keyAlias);
        boolean isArmorOutput = policy.isUseAsciiArmor();

        InputStream source = sourceStream;
        OutputStream target = targetStream;
        OutputStream out = null;
        OutputStream os = null;

        SignedMessageGenerator smgen = null;
        PGPKeyBundle bundle = null;
        long bytes = 0;

        // Key usage is recorded before any validation, so it is counted even when signing then
        // fails.
        instance.updateKeyUsage(keyAlias);
        try {
            // FTP mode requires ASCII armor. This is checked first, so it wins over the
            // null-stream checks below.
            if (ftpMode && !isArmorOutput) {
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_FTP_TRANSFER_MODE"));
            }
            // These IOExceptions are thrown inside the try. They therefore reach the Throwable
            // handler, are counted as failures and are rethrown as PgpException.
            if (sourceStream == null) {
                throw new IOException(ResourceBundleWrapper.LOGGING.
                    getString("OPGP_ERR_SIGN_REASON", inputUnreadableMessage));
            }
            if (targetStream == null) {
                throw new IOException(ResourceBundleWrapper.LOGGING.
                    getString("OPGP_ERR_VERIFY", outputErrorMessage));
            }

            if (!(sourceStream instanceof BufferedInputStream)) {
                source = new BufferedInputStream(sourceStream);
            }

            if (!(targetStream instanceof BufferedOutputStream)) {
                target = new BufferedOutputStream(targetStream);
            }

            // Check that the signing key has not expired
            bundle = instance.getKeyRingStore().getPublicKeyBundle(keyRingId);

            // Expiry is checked on the key ring bundle before the private bundle is loaded, so an
            // expired key fails before the passphrase is used.
            if (new PgpKeyExpiry(bundle).isExpired()) {
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_EXPIRED_KEY_EXCEPTION"));
            }

            bundle = instance.getKeyRingStore().getPrivateKeyBundle(keyRingId);
            if (isArmorOutput) {
                // Armor wraps the buffered target, so the armored stream sits outermost over the
                // caller's stream.
                target = new ArmoredOutputStream(target);
            }

            if (log.isFineEnabled()) {
                log.fine("OPGP_SIGN_BEGIN", new Object[]{
                    "0", keyAlias});
            }

            String password = instance.getPgpKeyPolicyMap(keyAlias).getPgpPassphrase();

            boolean oneStorage = false;
            // The one-pass signature goes into the compressed stream before the literal data. The
            // finished signature is appended after it, giving the OpenPGP order: one-pass
            // signature, literal data, signature.
            os = PgpMessages.createCompressedMessage(target,
                MODE_ONE, oneStorage).setupOutputStream();
            // Sign the file
            smgen = new SignedMessageGenerator(target, bundle,
                password.toCharArray());
            os.write(smgen.getEncodedOnePassSignature());
            out = PgpMessages.createNamedLiteralMessage(os,
                oneStorage, contentName).setupOutputStream();

            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            // Each chunk is written to the literal stream and also fed to the signature. The byte
            // count is source bytes, not output bytes.
            while ((len = source.read(buf)) != -1) {
                out.write(buf, 0, len);
                smgen.update(buf, 0, len);
                bytes += len;
            }
            // The literal stream must be closed before the signature is appended, so that the
            // signature follows the complete literal packet.
            out.close();

            // Append the signature
            os.write(((SignedMessage) smgen.build()).getEncoded());
            // Success is recorded here. A failure while closing streams in the finally block can
            // still throw afterwards.
            logSignSuccess(bytes, keyAlias);
            updateSignProgress(bytes, state);

        } catch (Throwable t) {
           // Any Throwable, including Errors, is counted as a failure and wrapped in PgpException.
           handleSignError(keyAlias, t, state);
           throw new PgpException(
                ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_SIGN_EXCEPTION"),
                t);
        } finally {
            try {
                // Only streams that were actually created are closed.
                if (out != null) {
                    out.close();
                }

                if (os != null) {
                    os.close();
                }
                // Only an armored target is closed. Otherwise it is just flushed, so buffered
                // bytes reach the caller's stream, which stays open.
                if (target != null) {
                    if (target instanceof ArmoredOutputStream) {
                        target.close();
                    } else {
                        target.flush();
                    }
                }
            } catch (Exception e) {
                // An exception thrown from finally replaces any exception already propagating from
                // the catch block.
                log.severe("OPGP_ERR_SIGN_EXCEPTION", e);
                throw new PgpException(
                    ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_SIGN_EXCEPTION"),
                    e);
            }

        }

        return bytes;
    }

    /**
     * Take action in case of an error.
     *
     * @param keyAlias a key alias
     * @param t a throwable
     */

    private static void handleSignError(final String keyAlias,
        final Throwable t, final ProcessState state) {
        finishSignProgress(state);
        logSignFailure(keyAlias);
        log.warning("OPGP_ERR_SIGN_EXCEPTION", t);
    }

    /**
     * Log a sign operation success.
     *
     * @param bytes the number of sign bytes
     * @param keyAlias alias for the signing key
     */

    private static void logSignSuccess(final long bytes, final String keyAlias) {
        // Logging and early exit
        if (!log.isFineEnabled()) {
            return;
        }

        log.fine("OPGP_SIGN_OK",
                 new Object[] {0L, bytes, keyAlias});
    }

    /**
     * Log an unsuccessful sign operation.
     *
     * @param keyAlias alias for the signing key
     */
    private static void logSignFailure(final String keyAlias) {
        // Logging and early exit
        if (!log.isFineEnabled()) {
            return;
        }

        log.fine("OPGP_SIGN_FAIL",
                 new Object[] {0L, "0", keyAlias});
    }

    /**
     * Updates the ongoing process with the actual number of bytes
     * processed so far.
     *
     * <p>Also, notifies the PGP engine to keep track of the number
     * of documents processed.</p>
     *
     * @param bytes number of bytes processed.
     */
    private static void updateSignProgress(final long bytes, final ProcessState state) {
        tracker.recordDocumentProcessed(bytes, state);
        tracker.recordSignatureCreated(state);
    }

    /**
     * Finishes ongoing process due to an error during signature.
     */
    private static void finishSignProgress(final ProcessState state) {
        tracker.recordDocumentFailed(state);
        tracker.recordSignatureCreateFailed(state);
    }

}
