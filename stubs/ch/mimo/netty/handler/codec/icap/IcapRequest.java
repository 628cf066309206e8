// Stand-in for the netty-icap codec (not served): an ICAP request.
package ch.mimo.netty.handler.codec.icap;

import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * An ICAP request, possibly encapsulating an HTTP request header and announcing a body that
 * follows in chunks.
 */
public interface IcapRequest extends IcapMessage {

    IcapMethod getMethod();

    String getUri();

    IcapVersion getProtocolVersion();

    /**
     * Sets the HTTP request whose header the request encapsulates.
     */
    void setHttpRequest(HttpRequest request);

    HttpRequest getHttpRequest();

    /**
     * Announces the body that follows the request in chunks; null for none.
     */
    void setBody(IcapMessageElementEnum body);

    IcapMessageElementEnum getBody();
}
