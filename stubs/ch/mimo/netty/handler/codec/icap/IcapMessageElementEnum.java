// Stand-in for the netty-icap codec (not served): the parts an ICAP message encapsulates.
package ch.mimo.netty.handler.codec.icap;

/**
 * The encapsulated parts of an ICAP message, named as in the Encapsulated header.
 */
public enum IcapMessageElementEnum {
    REQHDR("req-hdr"),
    RESHDR("res-hdr"),
    REQBODY("req-body"),
    RESBODY("res-body"),
    OPTBODY("opt-body"),
    NULLBODY("null-body");

    private final String value;

    IcapMessageElementEnum(final String value) {
        this.value = value;
    }

    /**
     * @return the name in the Encapsulated header
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the element of a name in the Encapsulated header; null if unknown
     */
    public static IcapMessageElementEnum fromValue(final String value) {
        for (IcapMessageElementEnum e : values()) {
            if (e.value.equalsIgnoreCase(value.trim())) {
                return e;
            }
        }
        return null;
    }
}
