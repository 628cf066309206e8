package com.ralreza.server.listener.http.filter;

import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocumentWrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a request handler keeps a body it reads: in memory when it is small, else as a document
 * that goes on reading from the stream.
 */
public interface BodyHandler
{
    /**
     * @param input the body
     * @return the body, counted and limited to what the handler keeps
     */
    LimitedInputStream createLimited(InputStream input);

    /**
     * @return the size up to which a body is kept in memory
     */
    int getMemoryThreshold();

    /**
     * Keeps a body that was read whole.
     * @param funnel the funnel of the message
     * @param bytes the body
     * @throws IOException if the body cannot be kept
     */
    void storeBytes(DataFunnel funnel, byte[] bytes) throws IOException;

    /**
     * @return the stream a larger body is read on from, or null for the original stream
     */
    LimitedInputStream getFallbackStream();

    /**
     * Keeps a body too large for memory.
     * @param funnel the funnel of the message
     * @param document the bytes read so far and the stream of the rest
     * @throws IOException if the body cannot be kept
     */
    void storeBody(DataFunnel funnel, DocumentWrapper document) throws IOException;

    /**
     * @param input the body
     * @return the body, counted, or null when the handler reads it as it is
     */
    LimitedInputStream tryWrap(InputStream input);
}
