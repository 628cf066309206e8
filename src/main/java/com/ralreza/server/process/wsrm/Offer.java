/*
 * Reads the Identifier and Expires children of an Offer element once, in the constructor, and
 * keeps them as immutable strings. Either one is null when the element lacks that child.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.util.XmlUtils;

import org.w3c.dom.Element;

/**
 * The wsrm:Offer of a CreateSequence request: the sequence the client offers for the responses,
 * with its identifier and optional expiry.
 */
public class Offer {
    private final String _identifier;
    private final String _expires;

    /**
     * @param offer the wsrm:Offer element
     */
    public Offer(Element offer) {
        String identifier = null;
        String expires = null;
        for (org.w3c.dom.Node child = offer.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                // getLocalName is null for nodes built without namespace support, so the plain
                // node name is used then; the namespace itself is never checked.
                String name = child.getLocalName() == null ? child.getNodeName() : child.getLocalName();
                if ("Identifier".equals(name)) {
                    // A repeated Identifier or Expires child overwrites the earlier one, so the
                    // last occurrence wins.
                    identifier = XmlUtils.getElementText((Element) child);
                } else if ("Expires".equals(name)) {
                    expires = XmlUtils.getElementText((Element) child);
                }
            }
        }
        _identifier = identifier;
        _expires = expires;
    }

    public String getIdentifier() {
        return _identifier;
    }

    /**
     * @return the xs:duration of the offered sequence, or null
     */
    public String getExpires() {
        return _expires;
    }
}
