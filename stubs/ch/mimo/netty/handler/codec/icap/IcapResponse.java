// Stand-in for the netty-icap codec (not served): an ICAP response.
package ch.mimo.netty.handler.codec.icap;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * An ICAP response with its status, headers and the encapsulated content that came with it.
 */
public interface IcapResponse extends IcapMessage {

    IcapResponseStatus getStatus();

    IcapVersion getProtocolVersion();

    /**
     * @return the encapsulated data (HTTP headers and de-chunked body) as received; empty if none
     */
    ChannelBuffer getContent();
}
