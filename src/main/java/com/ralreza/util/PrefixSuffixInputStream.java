package com.ralreza.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class will read an input stream and return the specified prefix bytes first
 * followed by all of the bytes from the input and ending with the specified suffix bytes.
 */
public class PrefixSuffixInputStream extends InputStream {
    /**
     * markSupported is not overridden and so stays false; ContentTypeUtils.detectContentType
     * returns null for this stream.
     */
    private final byte[] prefix;
    private final byte[] suffix;
    private final BufferedInputStream input;
    private int prefixPos = 0;
    private int suffixPos = 0;


    /**
     * Create a Prefix Suffix InputStream with the specified prefix, body of the stream and suffix.
     * The input stream is always wrapped in a new BufferedInputStream of the default buffer size.
     *
     * @param prefix A prefix to prepend to the body of the inputStream.
     * @param suffix A suffix to append to the body of the inputStream.
     * @param input  The input stream to read after it return the prefix and before it returns the suffix.
     */
    public PrefixSuffixInputStream(final String prefix, final String suffix, final InputStream input) {
        // Closing this stream also closes the given input, through the buffer.
        this.input = new BufferedInputStream(input);
        this.prefix = StringUtils.getUtf8Bytes(prefix);
        this.suffix = StringUtils.getUtf8Bytes(suffix);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        int result = -1;
        if (prefixPos < prefix.length) {
            // The mask keeps values in 0 to 255, so a 0xFF byte is not taken for end of stream.
            result = prefix[prefixPos] & 0xFF;
            ++prefixPos;
        } else {
            // The suffix starts only after the body reports end of stream.
            result = input.read();

            if ((-1 == result) && (suffixPos < suffix.length)) {
                result = suffix[suffixPos] & 0xFF;
                ++suffixPos;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        int amountRead;
        int bufferRemaining;
        // One call returns prefix bytes, body bytes or suffix bytes, never a mix, so it can return
        // fewer than length before the end. For example, a 3-byte prefix with length 10 returns 3,
        // and the next call reads the body.
        if (prefixPos < prefix.length) {
            bufferRemaining = prefix.length - prefixPos;
            if (length >= bufferRemaining) {
                System.arraycopy(prefix, prefixPos, buffer, offset, bufferRemaining);
                amountRead = bufferRemaining;
                prefixPos += bufferRemaining;
            } else {
                System.arraycopy(prefix, prefixPos, buffer, offset, length);
                amountRead = length;
                prefixPos += length;
            }
        } else {
            // -1 is passed on only once the whole suffix has been delivered.
            amountRead = input.read(buffer, offset, length);

            if ((-1 == amountRead) && (suffixPos < suffix.length)) {
                bufferRemaining = suffix.length - suffixPos;

                if (length >= bufferRemaining) {
                    System.arraycopy(suffix, suffixPos, buffer, offset, bufferRemaining);
                    amountRead = bufferRemaining;
                    suffixPos += bufferRemaining;
                } else {
                    System.arraycopy(suffix, suffixPos, buffer, offset, length);
                    amountRead = length;
                    suffixPos += length;
                }

            }
        }
        return amountRead;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        int result;
        // Remaining prefix bytes plus what the body can supply without blocking.
        if (prefixPos < prefix.length) {
            result = (prefix.length - prefixPos) + input.available();
        } else {
            result = input.available();

            if ((-1 == result) && (suffixPos < suffix.length)) {
                result = suffix.length - suffixPos;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        this.input.close();
    }
}
