// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of attributes.
 */
public class AttributeList {

    private final List<Attribute> attributes = new ArrayList<Attribute>();

    public AttributeList() {
    }

    public void addAttribute(final Attribute attribute) {
        attributes.add(attribute);
    }

    public void addAttribute(final int id, final int dataType, final int reserved, final String icToken, final byte[] value) {
        attributes.add(new Attribute(id, dataType, reserved, icToken, value));
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public Attribute getAttributeAt(final int index) {
        return attributes.get(index);
    }
}
