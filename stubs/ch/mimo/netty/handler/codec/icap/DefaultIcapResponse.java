// Stand-in for the netty-icap codec (not served): an ICAP response as decoded.
package ch.mimo.netty.handler.codec.icap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * A decoded response.
 */
public class DefaultIcapResponse extends AbstractIcapMessage implements IcapResponse {

    private final IcapVersion version;
    private final IcapResponseStatus status;
    private ChannelBuffer content = ChannelBuffers.EMPTY_BUFFER;

    public DefaultIcapResponse(final IcapVersion version, final IcapResponseStatus status) {
        this.version = version;
        this.status = status;
    }

    @Override
    public IcapResponseStatus getStatus() {
        return status;
    }

    @Override
    public IcapVersion getProtocolVersion() {
        return version;
    }

    @Override
    public ChannelBuffer getContent() {
        return content;
    }

    public void setContent(final ChannelBuffer content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return version + " " + status + " " + getHeaders();
    }
}
