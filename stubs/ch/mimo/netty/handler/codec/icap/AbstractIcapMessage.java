// Stand-in for the netty-icap codec (not served): the header store of ICAP messages.
package ch.mimo.netty.handler.codec.icap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Headers in order, names compared ignoring case.
 */
public abstract class AbstractIcapMessage implements IcapMessage {

    private final List<Map.Entry<String, String>> headers = new ArrayList<>();

    @Override
    public void addHeader(final String name, final Object value) {
        headers.add(new AbstractMap.SimpleImmutableEntry<>(name, String.valueOf(value)));
    }

    @Override
    public void setHeader(final String name, final Object value) {
        headers.removeIf(h -> h.getKey().equalsIgnoreCase(name));
        addHeader(name, value);
    }

    @Override
    public boolean containsHeader(final String name) {
        return getHeader(name) != null;
    }

    @Override
    public String getHeader(final String name) {
        for (Map.Entry<String, String> h : headers) {
            if (h.getKey().equalsIgnoreCase(name)) {
                return h.getValue();
            }
        }
        return null;
    }

    @Override
    public List<Map.Entry<String, String>> getHeaders() {
        return Collections.unmodifiableList(headers);
    }
}
