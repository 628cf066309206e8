// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * A user session of the policy server; times are in seconds.
 */
public class SessionDef {
    public String id;
    public String spec;
    public int reason;
    public int idleTimeout;
    public int maxTimeout;
    public int sessionStartTime;
    public int sessionLastTime;

    public SessionDef() {
    }
}
