/*
 * Decrypts a PGP message read from a stream with the recipient's private key and writes its
 * literal payload to an output stream, optionally verifying a signature carried inside. decrypt
 * checks for armor, opens the outer encrypted message through openEncryptedMessage and
 * openPayloadStream, then MessageParser unwraps one compression layer and classifies the inner
 * message through a MessageInfo as plain, signed or one-pass signed. Signed payloads go to
 * PgpVerifier; otherwise the literal data is copied in chunks. Afterwards an integrity-protected
 * message has its MDC checked, and the outcome is logged and recorded in the shared PgpStatistics
 * singleton.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.CompressedMessage;
import cryptix.message.EncryptedMessage;
import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.SignedMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPOnePassSignatureMessage;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.provider.FsPgpMessageFactory;
import cryptix.openpgp.util.ArmoredInputStream;
import cryptix.openpgp.util.PGPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Decrypts PGP messages and optionally verifies their signatures.
 */
public final class PgpDecryptor {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Collects decryption statistics.
     */
    private static final PgpStatistics stateReporter = PgpStatistics.getInstance();

    /**
     * Chunk size for the unverified copy loop in decrypt: eight kilobytes, as converted by
     * BinaryDataUnit.
     */
    private static final int bufferSize = (int)BinaryDataUnit.KILOBYTES.toBytes(8L);

    /**
     * These messages are looked up once, when the class loads; some of them are wrapped inside the
     * OPGP_ERR_DECRYPT message rather than used on their own.
     */
    protected final static String cleartextUnreadableMsg =
            ResourceBundleWrapper.LOGGING.getString("OPGP_CLEARTEXT_STREAM_UNREADABLE");

    protected final static String writeErrorMsg =
            ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_WRITING_TO_OUTPUTSTREAM");

    protected final static String notInitializedMsg =
            ResourceBundleWrapper.LOGGING.getString("OPGP_DECRYPTION_STREAM_NOT_INITIALIZED");

    protected final static String encryptedNotFoundMsg =
            ResourceBundleWrapper.LOGGING.getString("OPGP_ENCRYPTED_MSG_NOT_FOUND");

    protected final static String mdcFailedMsg =
            ResourceBundleWrapper.LOGGING.getString("OPGP_MDC_CHECK_FAILED");

    protected final static String signedNotFoundMsg =
            ResourceBundleWrapper.LOGGING.getString("OPGP_SIGNED_MSG_NOT_FOUND_AFTER_ONEPASS");

    /**
     * Only static methods are used, so no instances are created.
     */
    private PgpDecryptor() {}

    /**
     * @param input      Input stream to bytes that should be decrypted
     * @param output     Output stream to write the decrypted data to
     * @param pgpProcess properties for pgp process. must be initialized and valid.
     * @param state      process state used for statistics
     * @return Number of bytes decrypted
     */
    @SuppressWarnings({"OverlyComplexMethod", "ConstantConditions", "ObjectEquality", "ObjectEquality", "ObjectEquality"})
    public static long decrypt(final InputStream input, final OutputStream output, final PgpPolicy pgpProcess, final boolean ftpTransferMode,
                               final boolean signaturePolicy, final ProcessState state) throws PgpException {

        final PgpManager pgpManager = PgpManager.getInstance();

        // The first key alias of the policy names the recipient; its key ring ID is later used to
        // load the private key bundle.
        final String recipientAlias = pgpProcess.getFirstKeyAlias();
        final String recipientId = pgpManager.getKeyRingIdByAlias(recipientAlias);

        // Update key usage.
        pgpManager.updateKeyUsage(recipientAlias);

        // total counts the bytes written to output and is what gets logged, recorded and returned;
        // failed tells the finally block to skip success reporting.
        long total = 0;
        boolean failed = false;
        // Only armored input is closed in the finally block, so a binary input stream is left open
        // for the caller.
        boolean ascii = false;
        InputStream inL = null;
        InputStream inS = null;
        InputStream inDecrypt = null;
        OutputStream outL = output;
        boolean checkSignature = signaturePolicy;

        try {
            // These IOExceptions are caught by the catch (Throwable) below, so callers still
            // receive a PgpException and failure statistics are recorded.
            if (input == null) {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_DECRYPT", cleartextUnreadableMsg));
            }
            if (outL == null) {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_DECRYPT", writeErrorMsg));
            }

            inL = input;

            inL = PGPUtil.getDecoderStream(inL);
            // Armor is detected by whether the decoder stream came back as an ArmoredInputStream;
            // FTP transfer mode accepts armored input only.
            ascii = inL instanceof ArmoredInputStream;
            if (ftpTransferMode && !ascii) {
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_FTP_TRANSFER_MODE"));
            }

            // Streams that are already buffered are reused as they are, not wrapped a second time.
            inL = toBufferedInput(inL);
            outL = toBufferedOutput(outL);

            EncryptedMessage e = openEncryptedMessage(pgpManager, recipientAlias, recipientId, inL);

            inS = openPayloadStream(e);

            final MessageInfo<? extends Message> messageInfo = MessageParser.parseMessage(inS);
            Message m = messageInfo.getMessage();
            final FsPgpMessageFactory mf = messageInfo.getFactory();
            PGPKeyBundle signKb = null;

            // A required signature with a message that is neither signed nor one-pass signed fails
            // here, before any payload is read or written.
            if ((!messageInfo.isOnePassSignature() && !messageInfo.needsContents()) && checkSignature) {
                // throw 'no signature found' error if there is no signature found
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_NO_SIGNATURE_FOUND"));
            }

            // checkSignatureSave may be cleared below when the signer key is missing, while
            // checkSignature keeps the caller's requirement that decides whether that is an error.
            boolean checkSignatureSave = checkSignature;
            if (messageInfo.isOnePassSignature() || messageInfo.needsContents()) {

                // The signer key ID comes from the signature packet and serves as the lookup ID
                // unless the policy names a signer key.
                String signerKeyId = PgpKeyUtils.formatHexId(messageInfo.getSignerKeyId());

                // Reads the packet that follows the signature header from the same factory;
                // extractLiteralMessage requires it to be the literal data.
                m = mf.generateMessage();

                if (logger.isFinerEnabled()) {
                    logger.finer("signature signed by key ID: " + signerKeyId + " found inside encrypted message.");
                }


                try {
                    //get signer key
                    String signKeyId = signerKeyId;
                    // When the policy specifies a signer key, its alias overrides the key ID found
                    // in the message.
                    if (pgpProcess.isSpecifySignerKey()) {
                        String signKeyAlias = pgpProcess.getSignKeyAlias();

                        //update key usage
                        pgpManager.updateKeyUsage(recipientAlias);

                        signKeyId = pgpManager.getKeyRingIdByAlias(signKeyAlias);
                    }

                    signKb = pgpManager.getKeyRingStore().getPublicKeyBundle(signKeyId);

                } catch (Exception ex) {
                    if (logger.isFinerEnabled()) {
                        logger.finer("searching for signer key" + ex);
                    }

                    // Only a missing key is tolerated, and only when no signature is required;
                    // verification is then skipped and the payload is copied unchecked. Any other
                    // exception is rethrown to the outer catch.
                    if (ex instanceof PgpKeyNotFoundException) { // allow no sign key if sign is not required
                        if (checkSignature) {
                            throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_CANNOT_CHECK_SIGNATURE"), ex);
                        } else {
                            signKb = null;
                            checkSignatureSave = false;
                        }
                    } else {
                        throw ex;
                    }

                }
            }

            LiteralMessage  lm = extractLiteralMessage(m, messageInfo);
            inDecrypt       = lm.setupInputStream();


            if (checkSignatureSave) {
                if (messageInfo.isOnePassSignature()) {
                    // The one-pass verifier also receives the factory so it can read the signature
                    // packet that trails the literal data; both verifiers return the byte count
                    // written.
                    total = PgpVerifier.verifyOnePassSignedStream(signKb, (PGPOnePassSignatureMessage) messageInfo.getMessage(), inDecrypt, mf, outL);
                } else {
                    total = PgpVerifier.verifySignedStream(signKb, (SignedMessage) messageInfo.getMessage(), inDecrypt, outL);
                }
            } else {

                int bytesRead;
                byte[] inputBuffer = new byte[bufferSize];
                // read may return fewer bytes than the buffer holds, so only bytesRead bytes are
                // written and counted; for example, reads of 8192 and 1808 bytes give a total of
                // 10000.
                while ((bytesRead = inDecrypt.read(inputBuffer)) != -1) {
                    outL.write(inputBuffer, 0, bytesRead);
                    total += bytesRead;
                }
            }

            // Only on the unverified one-pass path; on the verified path the factory was handed to
            // PgpVerifier instead.
            if (messageInfo.isOnePassSignature() && !checkSignatureSave) {
                // read past the message that follows the literal data
                mf.generateMessage();
            }

            // Messages without integrity protection skip this check entirely; an MDC mismatch
            // becomes a failure even though the payload has already been written to output.
            if (e.isIntegrityProtected() && !e.verifyMDC()) {
                throw new PgpException(mdcFailedMsg);
            }

        } catch (Throwable ex) {
            // Every Throwable, including the PgpExceptions thrown above, is wrapped in a new
            // PgpException after the failure has been recorded once.
            failed = true;

            reportDecryptFailure(recipientAlias, ex, state);

            throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_DECRYPT_EXCEPTION"), ex);

        } finally {
            // The output is flushed, never closed, so it stays owned by the caller. Success is
            // logged and recorded here, only when the try block completed.
            try {
                if (inS != null) {
                    inS.close();
                }
                if (inDecrypt != null) {
                    inDecrypt.close();
                }
                if (outL != null) {
                    outL.flush();
                }

                if (!failed) { // was OK

                    if (ascii && (inL != null)) {
                        inL.close();
                    }

                    logDecryptSuccess(total, recipientAlias);

                    recordOutcome(total, state);
                }
            } catch (Exception e) {
                // On the failure path the catch block already recorded failure statistics, so this
                // only logs; otherwise an error while closing or flushing is reported as a
                // failure. The PgpException thrown here replaces any exception in flight.
                if (failed) {
                    logger.warning("OPGP_ERR_DECRYPT_EXCEPTION", e);
                } else {
                    reportDecryptFailure(recipientAlias, e, state);
                }
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_DECRYPT_EXCEPTION"), e);
            }
        }

        return total;
    }

    /**
     * Returns the stream unchanged when it is already a BufferedOutputStream.
     */
    @NotNull private static OutputStream toBufferedOutput(OutputStream outL) {
        if (!(outL instanceof BufferedOutputStream)) {
            outL = new BufferedOutputStream(outL);
        }
        return outL;
    }

    /**
     * Returns the stream unchanged when it is already a BufferedInputStream.
     */
    @NotNull private static InputStream toBufferedInput(InputStream inL) {
        if (!(inL instanceof BufferedInputStream)) {
            inL = new BufferedInputStream(inL);
        }
        return inL;
    }

    /**
     * Loads the recipient's private key bundle and passphrase, reads the first packet, which must
     * be an encrypted message, and attaches the key and passphrase to it; the payload stream is
     * opened later by openPayloadStream.
     */
    @NotNull private static EncryptedMessage openEncryptedMessage(final PgpManager pgpManager, final String recipientAlias, final String recipientId,
                                                                  final InputStream inL)
            throws PgpKeyRingException, PgpException, ValidationException, MessageException, IOException {
        final PGPKeyBundle kb = pgpManager.getKeyRingStore().getPrivateKeyBundle(recipientId);

        // Looking up the subkey ID happens only when finest logging is enabled.
        if (logger.isFinestEnabled()) {
            logSubKeyId(kb);
        }
        final String keyPwd = pgpManager.getPgpKeyPolicyMap(recipientAlias).getPgpPassphrase();


        if (logger.isFineEnabled()) {
            logger.fine("OPGP_DECRYPT_BEGIN", new Object[]{"0", recipientAlias});
        }

        final FsPgpMessageFactory f = new FsPgpMessageFactory(inL);
        final Message m = f.generateMessage();
        if (!(m instanceof EncryptedMessage)) {
            throw new PgpException(encryptedNotFoundMsg);
        }

        EncryptedMessage e = (EncryptedMessage)m;
        e.setKeyBundle(kb);
        e.setPassphrase(keyPwd.toCharArray());
        return e;
    }

    private static InputStream openPayloadStream(final EncryptedMessage e) throws MessageException, IOException {
        InputStream inS = e.setupInputStream();

        // A null payload stream is turned into an IOException, which decrypt wraps like any other
        // failure.
        if (inS == null) {
            throw new IOException(notInitializedMsg);
        }
        return inS;
    }

    /**
     * Accepts only a literal message. For a signed message, the literal data is attached to it
     * through setContents before decrypt passes it to the verifier; any other packet type fails
     * with a PgpException.
     */
    private static LiteralMessage extractLiteralMessage(final Message m, final MessageInfo<? extends Message> messageInfo) throws MessageException, PgpException {
        LiteralMessage  lm = null;
        if (m instanceof LiteralMessage) {
            lm = (LiteralMessage)m;

            if (messageInfo.needsContents()) {
                messageInfo.setContents(lm);
            }
        }
        if (lm == null) {
            throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_LITERAL_MSG_NOT_FOUND"));
        }
        return lm;
    }

    /**
     * Logs the ID of the last public subkey of the bundle and logs nothing when there is none.
     */
    private static void logSubKeyId(final PGPKeyBundle kb) throws PgpException {

        PGPPublicKey key = PgpKeyUtils.getLastPublicSubKey(kb);
        if (key != null) {
            PgpKeyUtils.KeyInfo    ki   = PgpKeyUtils.describeKey(key);
            logger.finest("sub keyId = " + ki.getKeyId());
        }
    }


    /**
     * Records failure statistics, logs the fine-level failure message, then logs the exception as
     * a warning.
     */
    private static void reportDecryptFailure(final String keyAlias, final Throwable e, final ProcessState state) {
        releaseState(state);

        logDecryptFailure(keyAlias);

        logger.warning("OPGP_ERR_DECRYPT_EXCEPTION", e);
    }


    /**
     * Nothing is logged unless fine logging is enabled.
     */
    private static void logDecryptSuccess(final long total, final String keyAlias) {

        if (!logger.isFineEnabled()) {
            return;
        }

        logger.fine("OPGP_DECRYPT_OK", new Object[]{0L, total, keyAlias});
    }

    private static void logDecryptFailure(final String keyAlias) {

        if (!logger.isFineEnabled()) {
            return;
        }

        logger.fine("OPGP_DECRYPT_FAIL", new Object[]{0L, "0", keyAlias});
    }

    private static void recordOutcome(final long total, final ProcessState state) {
        stateReporter.recordDocumentProcessed(total, state);
        stateReporter.recordElementDecrypted(state);
    }

    /**
     * Despite its name, this records one failed document and one failed decryption in the
     * statistics.
     */
    private static void releaseState(final ProcessState state) {
        stateReporter.recordDocumentFailed(state);
        stateReporter.recordElementDecryptFailed(state);
    }

    /**
     * Describes a message with no signature: empty signer ID, no contents needed and a null
     * factory, which decrypt reads only on its signature paths.
     */
    public static class PlainMessageInfo implements MessageInfo<Message> {
        private final Message message;

        public PlainMessageInfo(final Message message) {
            this.message = message;
        }

        @Override public byte[] getSignerKeyId() {
            return new byte[0];
        }

        @Override public boolean needsContents() {
            return false;
        }

        @Override public void setContents(final LiteralMessage message) {
        }

        @Override public boolean isOnePassSignature() {
            return false;
        }

        @Override public Message getMessage() {
            return message;
        }

        @Override public FsPgpMessageFactory getFactory() {
            return null;
        }
    }

    /**
     * needsContents returning true is what routes a signed message into the signer-key lookup and
     * PgpVerifier.verifySignedStream in decrypt.
     */
    public static class SignedMessageInfo implements MessageInfo<SignedMessage> {
        private final SignedMessage message;
        private final FsPgpMessageFactory factory;

        public SignedMessageInfo(final SignedMessage message, final FsPgpMessageFactory factory) {
            this.message = message;
            this.factory = factory;
        }

        @Override public byte[] getSignerKeyId() {
            return message.getSignerKeyId();
        }

        @Override public boolean needsContents() {
            return true;
        }

        @Override public void setContents(final LiteralMessage message) throws MessageException {
            this.message.setContents(message);
        }

        @Override public boolean isOnePassSignature() {
            return false;
        }

        @Override public SignedMessage getMessage() {
            return message;
        }

        @Override public FsPgpMessageFactory getFactory() {
            return factory;
        }
    }

    /**
     * Unwraps at most one compression layer; a nested compressed message ends up in a
     * PlainMessageInfo and is then rejected by extractLiteralMessage.
     */
    private static class MessageParser {
        public static MessageInfo<?> parseMessage(final InputStream inS) throws MessageException, IOException {
            FsPgpMessageFactory mf = new FsPgpMessageFactory(inS);
            Message m = mf.generateMessage();
            if (m instanceof CompressedMessage) {
                // The returned info carries this new factory, so the packets that follow are read
                // from the decompressed data.
                mf = new FsPgpMessageFactory(m.setupInputStream());
                m = mf.generateMessage();
            }
            if (m instanceof SignedMessage) {
                return new SignedMessageInfo((SignedMessage)m, mf);
            }
            if (m instanceof PGPOnePassSignatureMessage) {
                return new OnePassSignatureInfo((PGPOnePassSignatureMessage)m, mf);
            } else {
                return new PlainMessageInfo(m);
            }
        }

        /**
         * Marks a one-pass signed message; decrypt uses its factory to read the literal data and,
         * later, the trailing signature packet.
         */
        private static class OnePassSignatureInfo implements MessageInfo<PGPOnePassSignatureMessage> {
            private final PGPOnePassSignatureMessage message;
            private final FsPgpMessageFactory factory;

            public OnePassSignatureInfo(final PGPOnePassSignatureMessage message, final FsPgpMessageFactory factory) {
                this.message = message;
                this.factory = factory;
            }

            @Override public byte[] getSignerKeyId() {
                return message.getSignerKeyId();
            }

            @Override public boolean needsContents() {
                return false;
            }

            @Override public void setContents(final LiteralMessage message) {
            }

            @Override public boolean isOnePassSignature() {
                return true;
            }

            @Override public PGPOnePassSignatureMessage getMessage() {
                return message;
            }

            @Override public FsPgpMessageFactory getFactory() {
                return factory;
            }
        }
    }

    /**
     * Lets decrypt treat the plain, signed and one-pass signed cases alike, driving its branches
     * by needsContents and isOnePassSignature.
     */
    private interface MessageInfo<T extends Message> {
        byte[] getSignerKeyId();

        boolean needsContents();

        void setContents(LiteralMessage message) throws MessageException;

        boolean isOnePassSignature();

        T getMessage();

        FsPgpMessageFactory getFactory();
    }
}
