// Stand-in for the netty-icap codec (not served): the headers of an ICAP message.
package ch.mimo.netty.handler.codec.icap;

import java.util.List;
import java.util.Map;

/**
 * An ICAP message: its headers, in order, names compared ignoring case.
 */
public interface IcapMessage {

    void addHeader(String name, Object value);

    /**
     * Replaces the values of a header.
     */
    void setHeader(String name, Object value);

    boolean containsHeader(String name);

    /**
     * @return the first value of the header; null if it is not set
     */
    String getHeader(String name);

    /**
     * @return the headers in the order they were set
     */
    List<Map.Entry<String, String>> getHeaders();
}
