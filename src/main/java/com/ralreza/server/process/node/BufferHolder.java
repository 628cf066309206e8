/*
 * Exposes a node's document bytes together with a flag saying how to read them; the two are set
 * separately, so callers must keep them consistent.
 */
package com.ralreza.server.process.node;

/**
 * A node that keeps a document in a byte buffer, which {@link NodeTypes} may store compressed.
 */
public interface BufferHolder
{
    byte[] getBuffer();

    void setBuffer(byte[] buffer);

    /**
     * @return true if the buffer holds deflated bytes
     */
    boolean isCompressed();

    void setCompressed(boolean compressed);
}
