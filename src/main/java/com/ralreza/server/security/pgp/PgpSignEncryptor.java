package com.ralreza.server.security.pgp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.MessageException;
import cryptix.openpgp.util.ArmoredOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to handle sign-then-encrypt operations in a single read.
 *
 */
public final class PgpSignEncryptor {

    /** The logger. */
    private static final TypedLogger log =
            LoggingManager.getInstance().getSystemLogger();

    /** Singleton statistics instance. */
    private static PgpStatistics tracker =
            PgpStatistics.getInstance();

    /** The buffer size. */
    private static final int BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(8);

    /** The invalid input stream exception message. */
    protected static final String unreadableMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_CLEARTEXT_STREAM_UNREADABLE");

    /** The error writing to output stream message. */
    protected static final String writeErrorMessage =
            ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_WRITING_TO_OUTPUTSTREAM");

    /**
     * Private constructor.
     */
    private PgpSignEncryptor() {

    }

    /**
     * Given a source stream and a destination stream, read, sign and
     * encrypt a message in a single step.
     * <p>
     * The output stream passed to this method will be flushed automatically.
     * <p>
     * @param sourceStream the unencoded data input stream
     * @param targetStream the encoded data output stream
     * @param policy the PGP Engine Policy
     * @param ftpMode if the target stream uses FTP
     * @throws PgpException if an error occurs
     * @return the number of bytes read from sourceStream.
     */
    public static long signEncrypt(final InputStream sourceStream,
            final OutputStream targetStream,
            final PgpPolicy policy, final boolean ftpMode,
            final ProcessState state)
            throws PgpException {
        return signEncrypt(sourceStream, targetStream, policy, ftpMode, null, state);
    }

    /**
     * Given a source stream and a destination stream, read, sign then
     * encrypt a message in a single step.
     * <p>
     * The output stream passed to this method will be flushed automatically.
     * <p>
     * @param sourceStream the unencoded data input stream
     * @param targetStream the encoded data output stream
     * @param policy the PGP Engine Policy
     * @param ftpMode if the target stream uses FTP
     * @param fileName the name of the original file
     * @throws PgpException if an error occurs
     */
    public static long signEncrypt(final InputStream sourceStream,
            final OutputStream targetStream,
            final PgpPolicy policy, final boolean ftpMode,
            final String fileName, final ProcessState state)
            throws PgpException {

        // alias of encryption and sign keys
        String keyAlias = policy.getKeyAliases();
        // keyAlias is used only for logging and statistics here. The streams read the aliases from
        // the policy themselves.
        String signKeyAlias = policy.getSignKeyAlias();

        boolean isArmorOutput = policy.isUseAsciiArmor();

        OutputStream target = null;
        PgpEncryptingStream encrypt = null;
        PgpSigningOutputStream signEncrypt = null;

        // Initialize byte counter
        long bytes = 0L;

        target = targetStream;
        try {
            // FTP mode requires ASCII armor. This is checked before the null-stream checks.
            if (ftpMode && !isArmorOutput) {
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_FTP_TRANSFER_MODE"));
            }
            // Null check on sourceStream and targetStream
            if (sourceStream == null) {
                // These IOExceptions are thrown inside the try, so they are counted as failures
                // and rethrown as PgpException.
                throw new IOException(ResourceBundleWrapper.LOGGING.
                    getString("OPGP_ERR_SIGN_ENCRYPT", unreadableMessage));
            }
            if (target == null) {
                throw new IOException(ResourceBundleWrapper.LOGGING.
                    getString("OPGP_ERR_SIGN_ENCRYPT", writeErrorMessage));
            }

            //Wrap the output of the sign stream with an output armor stream if requested.
            if (isArmorOutput) {
                // Unlike the signer, no buffering is added. Armor wraps the caller's stream
                // directly.
                target = new ArmoredOutputStream(target);
            }

            // Data flows from the signing stream to the encrypting stream to the optional armor
            // and then to the target, so the data is signed first and the signed result is
            // encrypted.
            encrypt = new PgpEncryptingStream(policy, target);
            signEncrypt = new PgpSigningOutputStream(policy, encrypt, fileName);

            int len = 0;
            byte[] buf = new byte[BUFFER_SIZE];
            // The byte count is plaintext read from the source, not encoded output.
            while ((len = sourceStream.read(buf)) != -1) {
                signEncrypt.write(buf, 0, len);
                bytes += len;
            }
            // Success and failure logs always report 0 elements and FTP mode false, whatever
            // ftpMode was.
            logSignEncryptSuccess(0L, bytes,
                keyAlias, signKeyAlias, false);
            updateSignEncryptProgress(bytes, state);
        } catch (PgpException e) {
            // Every catch clause below handles the exception the same way: it records the failure,
            // logs it and wraps it with the same message.
            handleSignEncryptError(keyAlias, signKeyAlias, e, false, state);
            throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_SIGN_ENCRYPT_EXCEPTION"), e);
        } catch (PgpKeyRingException e) {
            handleSignEncryptError(keyAlias, signKeyAlias, e, false, state);
            throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_SIGN_ENCRYPT_EXCEPTION"), e);
        } catch (IOException e) {
            handleSignEncryptError(keyAlias, signKeyAlias, e, false, state);
            throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_SIGN_ENCRYPT_EXCEPTION"), e);
        } catch (MessageException e) {
            handleSignEncryptError(keyAlias, signKeyAlias, e, false, state);
            throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_SIGN_ENCRYPT_EXCEPTION"), e);
        } catch (Throwable t) {
            handleSignEncryptError(keyAlias, signKeyAlias, t, false, state);
            throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_SIGN_ENCRYPT_EXCEPTION"), t);
        } finally {
            try {
                // Only streams that were actually created are closed.
                if (signEncrypt != null) {
                    signEncrypt.close();
                }
                if (encrypt != null) {
                    encrypt.close();
                }

                if (target != null) {
                    // An armored target is closed, which also closes the caller's stream beneath
                    // it. Otherwise the stream is only flushed and stays open.
                    if (isArmorOutput) {
                        target.close();
                    } else {
                        target.flush();
                    }
                }

            } catch (Exception e) {
                // An exception thrown here replaces any exception already propagating from a catch
                // clause.
                log.warning("OPGP_SIGN_ENCRYPT_EXCEPTION", e);
                throw new PgpException(ResourceBundleWrapper.LOGGING
                    .getString("OPGP_SIGN_ENCRYPT_EXCEPTION"), e);
            }
        }
        return bytes;
    }

    /**
     * Take action in case of an error.
     * @param keyAlias a key alias
     * @param t a throwable
     */
    private static void handleSignEncryptError(final String keyAlias,
        final String signKeyAlias, final Throwable t, final boolean ftpMode,
        final ProcessState state) {
        finishSignEncryptProgress(state);
        logSignEncryptFailure(0L, keyAlias,
            signKeyAlias, ftpMode);
        log.warning("OPGP_SIGN_ENCRYPT_EXCEPTION", t);
    }

    /**
     * Log a successful process.
     * @param elements number of elements
     * @param bytes number of bytes
     * @param key key alias
     * @param signKey signing key alias
     * @param ftpMode if the FTP mode is active
     */
    private static void logSignEncryptSuccess(final long elements,
        final long bytes, final String key, final String signKey,
        final boolean ftpMode) {

        // Logging and early exit
        if (!log.isFineEnabled()) {
            return;
        }

        log.fine("OPGP_SIGN_ENCRYPT_OK",
            new Object[] {elements, bytes, key, signKey,
            PgpPolicy.boolToString(ftpMode)});
    }

    /**
     * Log an unsuccessful process.
     * @param elements number of elements
     * @param key alias of the encryption key
     * @param signKey alias of the sign key
     * @param ftpMode if the FTP is active
     */
    private static void logSignEncryptFailure(
        final long elements, final String key, final String signKey,
        final boolean ftpMode) {

        // Logging and early exit
        if (!log.isFineEnabled()) {
            return;
        }

        log.fine("OPGP_SIGN_ENCRYPT_FAIL",
            new Object[] {elements, "0", key, signKey,
            PgpPolicy.boolToString(ftpMode)});

    }

    /**
     * Updates the ongoing process with the actual number of bytes processed
     * so far.
     * <p>
     * Also, notifies the PGP engine to keep track of the number of documents
     * processed.
     * @param bytes number of bytes processed.
     */
    private static void updateSignEncryptProgress(final long bytes,
        final ProcessState state) {
        tracker.recordDocumentProcessed(bytes, state);
        // Statistics record an encrypted element. No separate signature count is kept for this
        // operation.
        tracker.recordElementEncrypted(state);
    }

    /**
     * Finishes ongoing process due to an error during sign-encrypt
     * operation.
     */
    private static void finishSignEncryptProgress(final ProcessState state) {

        tracker.recordDocumentFailed(state);
        tracker.recordElementEncryptFailed(state);

    }

}
