// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * An attribute returned by the policy server.
 */
public class Attribute {
    public int id;
    private final int dataType;
    private final int reserved;
    private final String icToken;
    public byte[] value;

    public Attribute(final int id, final int dataType, final int reserved, final String icToken, final byte[] value) {
        this.id = id;
        this.dataType = dataType;
        this.reserved = reserved;
        this.icToken = icToken;
        this.value = value;
    }
}
