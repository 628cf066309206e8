// Stand-in for the netty-icap codec (not served): writes ICAP requests and body chunks (a Netty 3 encoder).
package ch.mimo.netty.handler.codec.icap;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Encodes an {@link IcapRequest} (request line, headers, Encapsulated header and the encapsulated
 * HTTP request header) and {@link IcapChunk}s (chunked body; a {@link DefaultIcapChunkTrailer}
 * writes the closing "0" chunk, with "ieof" when it ends a preview that held the whole body).
 */
public class IcapRequestEncoder extends OneToOneEncoder {

    private static final String CRLF = "\r\n";

    @Override
    protected Object encode(final ChannelHandlerContext ctx, final Channel channel, final Object msg) {
        if (msg instanceof IcapRequest) {
            return encodeRequest((IcapRequest) msg);
        }
        if (msg instanceof IcapChunk) {
            return encodeChunk((IcapChunk) msg);
        }
        return msg;
    }

    private static ChannelBuffer encodeRequest(final IcapRequest request) {
        final StringBuilder http = new StringBuilder();
        final HttpRequest httpRequest = request.getHttpRequest();
        if (httpRequest != null) {
            http.append(httpRequest.getMethod().getName()).append(' ').append(httpRequest.getUri()).append(' ')
                    .append(httpRequest.getProtocolVersion().getText()).append(CRLF);
            for (Map.Entry<String, String> h : httpRequest.headers()) {
                http.append(h.getKey()).append(": ").append(h.getValue()).append(CRLF);
            }
            http.append(CRLF);
        }
        final byte[] httpBytes = http.toString().getBytes(StandardCharsets.ISO_8859_1);
        final StringBuilder encapsulated = new StringBuilder();
        if (httpRequest != null) {
            encapsulated.append(IcapMessageElementEnum.REQHDR.getValue()).append("=0, ");
        }
        final IcapMessageElementEnum body = request.getBody();
        encapsulated.append(body == null ? IcapMessageElementEnum.NULLBODY.getValue() : body.getValue())
                .append('=').append(httpBytes.length);

        final StringBuilder head = new StringBuilder();
        head.append(request.getMethod().name()).append(' ').append(request.getUri()).append(' ')
                .append(request.getProtocolVersion()).append(CRLF);
        for (Map.Entry<String, String> h : request.getHeaders()) {
            if (!"Encapsulated".equalsIgnoreCase(h.getKey())) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append(CRLF);
            }
        }
        head.append("Encapsulated: ").append(encapsulated).append(CRLF).append(CRLF);
        return ChannelBuffers.wrappedBuffer(head.toString().getBytes(StandardCharsets.ISO_8859_1), httpBytes);
    }

    private static ChannelBuffer encodeChunk(final IcapChunk chunk) {
        if (chunk.isLast()) {
            final boolean ieof = chunk instanceof DefaultIcapChunkTrailer && chunk.isPreviewChunk()
                    && ((DefaultIcapChunkTrailer) chunk).isEarlyTerminated();
            return ChannelBuffers.copiedBuffer(ieof ? "0; ieof" + CRLF + CRLF : "0" + CRLF + CRLF, StandardCharsets.ISO_8859_1);
        }
        final ChannelBuffer content = chunk.getContent();
        final int length = content.readableBytes();
        if (length == 0) {
            return ChannelBuffers.EMPTY_BUFFER;
        }
        return ChannelBuffers.wrappedBuffer(
                ChannelBuffers.copiedBuffer(Integer.toHexString(length) + CRLF, StandardCharsets.ISO_8859_1),
                content,
                ChannelBuffers.copiedBuffer(CRLF, StandardCharsets.ISO_8859_1));
    }
}
