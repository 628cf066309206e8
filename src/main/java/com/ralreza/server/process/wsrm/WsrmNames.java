/*
 * Static helpers for building WS-ReliableMessaging messages. They prefix local names with the
 * WS-ReliableMessaging or WS-Addressing prefix, create sequence identifiers and convert an
 * xs:duration Expires value to milliseconds.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.server.process.schema.Namespace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Names and values of WS-ReliableMessaging messages: qualified element names, sequence identifiers
 * and expiry durations.
 */
public final class WsrmNames {

    private WsrmNames() {
    }

    /**
     * @return the local name qualified with the WS-ReliableMessaging prefix
     */
    public static String qualifyWsrm(String localName) {
        // "Sequence", for example, becomes the WS-ReliableMessaging prefix, a colon and
        // "Sequence".
        return WsrmConstants.NAMESPACE_PREFIX + ':' + localName;
    }

    /**
     * @return the local name qualified with the WS-Addressing prefix
     */
    static String qualifyWsa(String localName) {
        return Namespace.WSA.getPrefix() + ':' + localName;
    }

    /**
     * Creates a new, unique sequence identifier for a client.
     *
     * @param acksTo the address acknowledgements go to
     * @return the identifier, a UUID URN
     * @throws URISyntaxException if the address is not a URI
     */
    static String createIdentifier(String acksTo) throws URISyntaxException {
        // The URI is built only to reject an AcksTo address that is not a valid URI; the
        // identifier itself does not depend on the address.
        new URI(acksTo);
        return "urn:uuid:" + UUID.randomUUID();
    }

    /**
     * Reads the xs:duration of a wsrm:Expires element.
     *
     * @param expires the duration, e.g. "PT1H"; null, empty or "PT0S" for none
     * @return the duration in milliseconds, or 0 for a sequence that does not expire
     */
    static long parseExpires(String expires) {
        long millis = 0;
        if (expires != null && !expires.trim().isEmpty()) {
            try {
                // The duration is measured from the current date, so month and year lengths
                // resolve against today; "PT1H" gives 3600000.
                millis = DatatypeFactory.newInstance().newDuration(expires.trim()).getTimeInMillis(new Date());
            } catch (DatatypeConfigurationException | IllegalArgumentException e) {
                // A malformed duration, or a factory that cannot be created, is treated as a
                // sequence that does not expire.
                millis = 0;
            }
        }
        // A negative duration such as "-PT1H" is clamped to 0, which means no expiry.
        return Math.max(millis, 0);
    }
}
