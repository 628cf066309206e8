package com.ralreza.server.security.pgp;

import com.ralreza.server.security.PgpPolicy;

import cryptix.message.MessageException;
import cryptix.openpgp.PGPKeyBundle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that performs encryption and optional compression of plain text.
 */
public class PgpEncryptingStream extends OutputStream
{
    /**
     * This is the stream callers write into. It is either encryptionStream itself or a literal
     * layer writing to a compressed layer writing to encryptionStream.
     */
    private OutputStream encryptionStreamChain;
    /**
     * Stays null when compression is skipped, which is why close() checks it.
     */
    private OutputStream intermediateStream;
    private final OutputStream encryptionStream;
    /**
     * Counts plaintext bytes, before compression and encryption.
     */
    private long bytesWritten;

    /**
     * Creates an encrypting stream that will encrypt data and compress it if necessary based on the policy.
     * 
     * @param pgpPolicy
     * @param encryptedOutStream
     * @throws PgpException
     * @throws PgpKeyRingException
     * @throws PgpKeyExpirationException
     * @throws MessageException
     */
    public PgpEncryptingStream(PgpPolicy pgpPolicy, OutputStream encryptedOutStream) throws PgpException,
            PgpKeyRingException, PgpKeyExpirationException, MessageException
    {
        this(pgpPolicy, encryptedOutStream, null);
    }

    /**
     * Creates an encrypting stream that will encrypt data and compress it if necessary based on the policy.
     *  
     * @param pgpPolicy
     * @param encryptedOutStream
     * @param propertiesFileName optional input.
     * @throws PgpException
     * @throws PgpKeyRingException 
     * @throws PgpKeyExpirationException
     * @throws MessageException
     */
    public PgpEncryptingStream(PgpPolicy pgpPolicy, OutputStream encryptedOutStream, String propertiesFileName)
            throws PgpException, PgpKeyRingException, PgpKeyExpirationException, MessageException
    {
        // Both arguments are checked before any key lookup, so bad arguments record no key usage.
        if (encryptedOutStream == null)
        {
            throw new NullPointerException("OutputStream");
        }
        if (pgpPolicy == null)
        {
            throw new NullPointerException("PgpPolicy");
        }

        PgpManager pgpManager = PgpManager.getInstance();
        String[] keyAliasArray = pgpPolicy.getKeyAliasArray();
        String[] keyRingIds = pgpManager.getKeyRingIds(keyAliasArray);
        boolean compatibilityEnabled = pgpPolicy.getGenerateCompatibleFormat();

        PgpKeyRingStore keyRingStore = pgpManager.getKeyRingStore();
        PGPKeyBundle[] publicKeyBundles = keyRingStore.getPublicKeyBundles(keyRingIds);

        // check the expiration of the recipients' keys
        PgpKeyUtils.checkNotExpired(publicKeyBundles);

        // Usage is recorded only after the expiry check passes, so an expired recipient key is
        // never counted.
        pgpManager.updateKeysUsage(keyAliasArray);

        encryptionStream = PgpMessages.createEncryptedMessageForBundles(encryptedOutStream, publicKeyBundles,
            compatibilityEnabled).setupOutputStream();

        // Policy type 4 writes straight into the encryption stream, with no compression and no
        // literal-data layer.
        if (pgpPolicy.getPolicyType() == 4)
        {
            // Do not compress the data
            encryptionStreamChain = encryptionStream;
        }
        else
        {
            // Written data passes through the literal layer, then compression, then encryption.
            intermediateStream = PgpMessages.createCompressedMessage(encryptionStream,
                1, compatibilityEnabled).setupOutputStream();

            // Wrap the compressed stream in a literal data message.
            encryptionStreamChain = PgpMessages.createNamedLiteralMessage(intermediateStream,
                compatibilityEnabled, propertiesFileName).setupOutputStream();
        }
    }

    @Override
    public void write(int bite) throws IOException
    {
        write(new byte[] { (byte) bite }, 0, 1);
    }

    @Override
    public void write(byte[] buf) throws IOException
    {
        write(buf, 0, buf.length);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException
    {
        if (buf == null)
        {
            throw new NullPointerException("input buffer");
        }
        // The off + len < 0 test catches int overflow, e.g. off = 10 with len = Integer.MAX_VALUE
        // wraps negative.
        if (off < 0 || off > buf.length || len < 0 || off + len > buf.length || off + len < 0)
        {
            throw new IndexOutOfBoundsException("buf.length = " + buf.length + ", off = " + off + ", len = " + len);
        }
        if (len == 0)
        {
            return;
        }

        encryptionStreamChain.write(buf, off, len);
        // Bytes are counted only after the chained write returns.
        bytesWritten += len;
    }


    /**
     * Get the number of bytes written to the underlying stream <b>before</b>
     * encryption.
     * 
     * @return The number of bytes written
     * @throws IOException
     */
    public long getBytesWritten() throws IOException
    {
        return bytesWritten;
    }

    @Override
    public void flush() throws IOException
    {
        // intentionally empty
    }

    @Override
    public void close() throws IOException
    {
        // Layers close from outermost to innermost, so each can push its trailing data into the
        // next before that one closes.
        if (encryptionStreamChain != null)
        {
            encryptionStreamChain.close();
        }
        if (intermediateStream != null)
        {
            intermediateStream.close();
        }
        if (encryptionStream != null)
        {
            encryptionStream.close();
        }
    }
}
