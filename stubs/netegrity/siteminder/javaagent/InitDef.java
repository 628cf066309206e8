// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

import java.util.Vector;

/**
 * The definition an agent is initialised with: its name, shared secret and policy servers.
 */
public class InitDef {
    private String agentName;
    private String sharedSecret;
    private boolean failover;

    private final Vector<ServerDef> servers = new Vector<ServerDef>();

    public InitDef() {
    }

    public InitDef(final String agentName, final String sharedSecret, final boolean failover, final ServerDef server) {
        this.agentName = agentName;
        this.sharedSecret = sharedSecret;
        this.failover = failover;
        servers.add(server);
    }

    /**
     * @return the policy servers, in the order they were added
     */
    public Vector<ServerDef> getServers() {
        return servers;
    }
}
