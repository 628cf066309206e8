// Stand-in for the netty-icap codec (not served): an ICAP request.
package ch.mimo.netty.handler.codec.icap;

import java.net.URI;
import java.net.URISyntaxException;

import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * An ICAP request to a service URI ("icap://host/service").
 */
public class DefaultIcapRequest extends AbstractIcapMessage implements IcapRequest {

    private final IcapVersion version;
    private final IcapMethod method;
    private final String uri;
    private HttpRequest httpRequest;
    private IcapMessageElementEnum body;

    /**
     * @param host  the value of the Host header
     * @throws URISyntaxException if the URI is not valid
     */
    public DefaultIcapRequest(final IcapVersion version, final IcapMethod method, final String uri, final String host)
            throws URISyntaxException {
        new URI(uri);
        this.version = version;
        this.method = method;
        this.uri = uri;
        setHeader("Host", host);
    }

    @Override
    public IcapMethod getMethod() {
        return method;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public IcapVersion getProtocolVersion() {
        return version;
    }

    @Override
    public void setHttpRequest(final HttpRequest request) {
        this.httpRequest = request;
    }

    @Override
    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    @Override
    public void setBody(final IcapMessageElementEnum body) {
        this.body = body;
    }

    @Override
    public IcapMessageElementEnum getBody() {
        return body;
    }

    @Override
    public String toString() {
        return method + " " + uri + " " + version;
    }
}
