// Stand-in for the netty-icap codec (not served): reads ICAP responses (a Netty 3 decoder).
package ch.mimo.netty.handler.codec.icap;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Decodes each response (status line and headers, then the encapsulated parts the Encapsulated
 * header announces, a body in chunks) into one {@link DefaultIcapResponse}, whose content holds the
 * encapsulated headers followed by the de-chunked body.
 */
public class IcapResponseDecoder extends FrameDecoder {

    private static final int MAX_HEADER = 64 * 1024;

    /**
     * This stub returns one object per response, with the body bytes collected into its content.
     * netty-icap's decoder instead passes the body on as separate IcapChunk messages, which its
     * IcapChunkAggregator can join.
     */
    @Override
    protected Object decode(final ChannelHandlerContext ctx, final Channel channel, final ChannelBuffer buffer)
            throws CorruptedFrameException {
        final int start = buffer.readerIndex();
        final int headEnd = indexOf(buffer, start, "\r\n\r\n");
        if (headEnd < 0) {
            if (buffer.readableBytes() > MAX_HEADER) {
                throw new CorruptedFrameException("ICAP response header too long");
            }
            return null;
        }
        final String head = buffer.toString(start, headEnd - start, StandardCharsets.ISO_8859_1);
        final String[] lines = head.split("\r\n");
        final String[] statusLine = lines[0].split(" ", 3);
        if (statusLine.length < 2 || !statusLine[0].startsWith("ICAP/")) {
            throw new CorruptedFrameException("Not an ICAP status line: " + lines[0]);
        }
        final int code;
        try {
            code = Integer.parseInt(statusLine[1].trim());
        } catch (NumberFormatException e) {
            throw new CorruptedFrameException("Bad ICAP status: " + lines[0]);
        }
        final DefaultIcapResponse response = new DefaultIcapResponse(IcapVersion.ICAP_1_0,
                IcapResponseStatus.valueOf(code, statusLine.length > 2 ? statusLine[2] : ""));
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            if (colon > 0) {
                response.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        int pos = headEnd + 4;
        final ChannelBuffer content = ChannelBuffers.dynamicBuffer();
        final String encapsulated = response.getHeader("Encapsulated");
        if (encapsulated != null && code != 100) {
            int bodyOffset = -1;
            for (String part : encapsulated.split(",")) {
                final String[] kv = part.split("=");
                final IcapMessageElementEnum element = kv.length == 2 ? IcapMessageElementEnum.fromValue(kv[0]) : null;
                if (element != null) {
                    final int offset = Integer.parseInt(kv[1].trim());
                    if (element == IcapMessageElementEnum.NULLBODY || element == IcapMessageElementEnum.REQBODY
                            || element == IcapMessageElementEnum.RESBODY || element == IcapMessageElementEnum.OPTBODY) {
                        bodyOffset = offset;
                        if (element == IcapMessageElementEnum.NULLBODY) {
                            bodyOffset = -offset - 1;
                        }
                    }
                }
            }
            final int headersLength = bodyOffset >= 0 ? bodyOffset : -bodyOffset - 1;
            if (buffer.writerIndex() < pos + headersLength) {
                return null;
            }
            content.writeBytes(buffer, pos, headersLength);
            pos += headersLength;
            if (bodyOffset >= 0) {
                while (true) {
                    final int lineEnd = indexOf(buffer, pos, "\r\n");
                    if (lineEnd < 0) {
                        return null;
                    }
                    final String sizeLine = buffer.toString(pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
                    final int semicolon = sizeLine.indexOf(';');
                    final int size;
                    try {
                        size = Integer.parseInt((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
                    } catch (NumberFormatException e) {
                        throw new CorruptedFrameException("Bad chunk size: " + sizeLine);
                    }
                    pos = lineEnd + 2;
                    if (size == 0) {
                        final int trailerEnd = indexOf(buffer, pos, "\r\n");
                        if (trailerEnd < 0) {
                            return null;
                        }
                        pos = trailerEnd + 2;
                        break;
                    }
                    if (buffer.writerIndex() < pos + size + 2) {
                        return null;
                    }
                    content.writeBytes(buffer, pos, size);
                    pos += size + 2;
                }
            }
        }
        response.setContent(content);
        buffer.readerIndex(pos);
        return response;
    }

    private static int indexOf(final ChannelBuffer buffer, final int from, final String text) {
        final byte[] needle = text.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = from; i <= buffer.writerIndex() - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (buffer.getByte(i + j) != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
