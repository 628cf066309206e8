/*
 * Decrypts a slice of an encrypted source as a stream that can be reopened. The raw source is
 * skipped by a byte offset and decrypted with a cipher built from CipherSettings. A prefix may be
 * placed in front, and the result is advanced to a start position by reading and discarding bytes.
 * Positions count over the prefix bytes plus the decrypted bytes. Each subStream call rebuilds
 * this whole chain from a source that is either opened afresh or reset.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.listener.mime.LazyInputStream;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public final class DecryptedRangeStream extends LazyInputStream<DecryptedRangeStream> {

    /**
     * Kept for subStream: a LazyInputStream source is opened again, and any other source is reset
     * in place.
     */
    private final InputStream source;
    private final long offset;
    private final long length;
    private final CipherSettings cipherConfig;
    /**
     * Bytes placed ahead of the decrypted data; null or empty adds none.
     */
    private final byte[] prefix;

    /**
     * Constructs a new stream over the whole decrypted range.
     */
    public DecryptedRangeStream(InputStream source, long offset, long length, CipherSettings cipherConfig, byte[] prefix)
            throws IOException {
        this(source, offset, length, cipherConfig, prefix, 0L, length);
    }

    /**
     * Constructs a new stream starting at the given position of the decrypted range.
     */
    private DecryptedRangeStream(InputStream source, long offset, long length, CipherSettings cipherConfig, byte[] prefix,
                                 long position, long rangeLength)
            throws IOException {
        // The stream is already positioned at position when it is handed up. rangeLength is checked
        // only after the source has been skipped and read.
        super(createStream(source, offset, position, cipherConfig, prefix), 0L, rangeLength);

        // Only the sub-range length is compared with the full length: a rangeLength of 1200 over a
        // length of 1000 fails, and 1000 passes.
        if (rangeLength > length) {
            throw new IllegalArgumentException( );
        }

        this.source = source;
        this.offset = offset;
        this.length = length;
        this.cipherConfig = cipherConfig;
        this.prefix = prefix;
    }

    /**
     * Creates the decrypting input stream, positioned at the requested position.
     */
    private static final InputStream createStream(InputStream source, long offset, long length,
                                                  CipherSettings cipherConfig, byte[] prefix)
            throws IOException {
        // The parameter named length carries the start position; a negative value is rejected
        // before the source is touched.
        if (length < 0L) {
            throw new IllegalArgumentException( );
        }

        try {
            // Skip to the offset in the source
            long skipped = 0L;
            // skip may move fewer bytes than asked, so it loops; a zero or negative result counts
            // as the source ending early.
            while (skipped < offset) {
                long skippedCurrent = (source.skip(offset - skipped));
                if (skippedCurrent <= 0L) {
                    throw new IOException( );
                }

                skipped += skippedCurrent;
            }

            // Create a new cipher
            final Cipher cipher = cipherConfig.createCipher( );
            cipherConfig.initCipher(cipher);

            InputStream result = new CipherInputStream(source, cipher);

            // Prefix bytes come first, so with a 16-byte prefix and a position of 4 the next 12
            // bytes read still come from the prefix.
            if ((prefix != null) && (prefix.length > 0)) {
                final ByteArrayInputStream prefixStream = new ByteArrayInputStream(prefix);
                result = new SequenceInputStream(prefixStream, result);
            }

            // Add buffer to improve performance
            result = new BufferedInputStream(result);

            // Skip to the requested position
            if (length > 0L) {
                // Discards position bytes in chunks of at most BUFFER_SIZE; reaching the end
                // before the position (read returns -1) raises the localized IOException.
                final byte[] buffer = new byte[ConvertXmlNode.BUFFER_SIZE];

                skipped = 0L;
                while (skipped < length) {
                    long read = result.read(buffer, 0,
                        ((int) (Math.min(buffer.length, (length - skipped)))));
                    if (read <= 0L) {
                        throw new IOException(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_INPUT_STREAM_FAILED"));
                    }

                    skipped += read;
                }
            }

            return result;
        } catch (Exception e) {
            // Every exception from the skip, the cipher setup or the reads is rethrown wrapped in
            // a new IOException, and that includes IOExceptions.
            throw new IOException(e);
        }
    }

    /**
     * The parameters shadow the fields: offset and length here are the start and size within the
     * decrypted range, not the raw offset or the full length.
     */
    @Override
    protected final DecryptedRangeStream subStream(long offset, long length) throws IOException {
        InputStream source;
        if (this.source instanceof LazyInputStream) {
            source = ((LazyInputStream) (this.source)).open( );
        } else {
            source = this.source;
            // Reuses the same source, so this depends on reset() returning it to where the
            // original raw skip began.
            source.reset( );
        }

        return new DecryptedRangeStream(source, this.offset, this.length, cipherConfig, this.prefix, offset, length);
    }
}
