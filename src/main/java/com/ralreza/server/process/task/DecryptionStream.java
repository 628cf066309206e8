package com.ralreza.server.process.task;

import java.io.IOException;

/**
 * Reads the header an encrypting task writes before the ciphertext: the encrypted key and the
 * initialization vector.
 */
public interface DecryptionStream
{
    /**
     * @param count the number of bytes to read
     * @return exactly that many bytes
     * @throws IOException if the data ends before them or cannot be read
     */
    byte[] readBytes(int count) throws IOException;

    /**
     * Closes the data read from; failures are ignored.
     */
    void close();
}
