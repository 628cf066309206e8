// Stand-in for the netty-icap codec (not served): the last chunk of an ICAP body or preview.
package ch.mimo.netty.handler.codec.icap;

import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The zero-length chunk that ends a body ("0"), a preview ("0"), or a preview that holds the whole
 * body ("0; ieof").
 */
public class DefaultIcapChunkTrailer extends DefaultIcapChunk {

    private final boolean earlyTerminated;

    /**
     * @param preview  whether it ends a preview
     * @param earlyTerminated  whether the preview held the whole body (the "ieof" extension)
     */
    public DefaultIcapChunkTrailer(final boolean preview, final boolean earlyTerminated) {
        super(ChannelBuffers.EMPTY_BUFFER);
        setPreviewChunk(preview);
        this.earlyTerminated = earlyTerminated;
    }

    public boolean isEarlyTerminated() {
        return earlyTerminated;
    }

    @Override
    public boolean isLast() {
        return true;
    }
}
