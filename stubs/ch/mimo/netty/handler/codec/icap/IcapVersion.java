// Stand-in for the netty-icap codec (not served): the ICAP protocol version.
package ch.mimo.netty.handler.codec.icap;

/**
 * An ICAP version.
 */
public final class IcapVersion {

    /** ICAP/1.0 (RFC 3507). */
    public static final IcapVersion ICAP_1_0 = new IcapVersion("ICAP/1.0");

    private final String text;

    private IcapVersion(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
