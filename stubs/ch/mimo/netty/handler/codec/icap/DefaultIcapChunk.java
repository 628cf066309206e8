// Stand-in for the netty-icap codec (not served): a chunk of an ICAP message body.
package ch.mimo.netty.handler.codec.icap;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * A chunk with data.
 */
public class DefaultIcapChunk implements IcapChunk {

    private final ChannelBuffer content;
    private boolean preview;

    public DefaultIcapChunk(final ChannelBuffer content) {
        this.content = content;
    }

    @Override
    public ChannelBuffer getContent() {
        return content;
    }

    @Override
    public void setPreviewChunk(final boolean preview) {
        this.preview = preview;
    }

    @Override
    public boolean isPreviewChunk() {
        return preview;
    }

    /**
     * This stub always returns false, even for an empty buffer. netty-icap's DefaultIcapChunk
     * instead reports a chunk with no readable bytes as the last one.
     */
    @Override
    public boolean isLast() {
        return false;
    }
}
