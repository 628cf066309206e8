// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * How a single sign-on token is decoded.
 */
public class TokenDescriptor {
    private final int ver;
    private final boolean thirdParty;

    public TokenDescriptor(final int ver, final boolean thirdParty) {
        this.ver = ver;
        this.thirdParty = thirdParty;
    }
}
