// Stand-in for the netty-icap codec (not served): the status of an ICAP response.
package ch.mimo.netty.handler.codec.icap;

/**
 * A response status. The statuses with a constant are always that same object, so they can be
 * compared with ==.
 */
public final class IcapResponseStatus {

    public static final IcapResponseStatus CONTINUE = new IcapResponseStatus(100, "Continue");
    public static final IcapResponseStatus OK = new IcapResponseStatus(200, "OK");
    public static final IcapResponseStatus NO_CONTENT = new IcapResponseStatus(204, "No Content");
    public static final IcapResponseStatus BAD_REQUEST = new IcapResponseStatus(400, "Bad Request");
    public static final IcapResponseStatus SERVICE_NOT_FOUND = new IcapResponseStatus(404, "ICAP Service Not Found");
    public static final IcapResponseStatus SERVER_ERROR = new IcapResponseStatus(500, "Server Error");

    private static final IcapResponseStatus[] KNOWN = {CONTINUE, OK, NO_CONTENT, BAD_REQUEST, SERVICE_NOT_FOUND, SERVER_ERROR};

    private final int code;
    private final String reason;

    private IcapResponseStatus(final int code, final String reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * @return the constant of a code, or a new status for a code without one
     */
    public static IcapResponseStatus valueOf(final int code, final String reason) {
        for (IcapResponseStatus s : KNOWN) {
            if (s.code == code) {
                return s;
            }
        }
        return new IcapResponseStatus(code, reason);
    }

    public int getCode() {
        return code;
    }

    public String getReasonPhrase() {
        return reason;
    }

    @Override
    public String toString() {
        return code + " " + reason;
    }
}
