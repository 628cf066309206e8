// Stand-in for the netty-icap codec (not served): a chunk of an ICAP message body.
package ch.mimo.netty.handler.codec.icap;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * A chunk of a body sent after a request.
 */
public interface IcapChunk {

    ChannelBuffer getContent();

    /**
     * Marks the chunk as part of the preview.
     */
    void setPreviewChunk(boolean preview);

    boolean isPreviewChunk();

    /**
     * @return whether this chunk ends the body (or the preview)
     */
    boolean isLast();
}
