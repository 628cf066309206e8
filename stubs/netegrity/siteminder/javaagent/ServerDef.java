// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * Address, ports and connection pool of a policy server.
 */
public class ServerDef {
    public String serverIpAddress;
    public int accountingPort;
    public int authenticationPort;
    public int authorizationPort;
    public int connectionMin;
    public int connectionMax;
    public int connectionStep;
    public int timeout;

    public ServerDef() {
    }
}
