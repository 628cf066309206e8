// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * The agent, server, resource and action of an access request.
 */
public class ResourceContextDef {
    public String agent;
    public String server;
    public String resource;
    public String action;

    public ResourceContextDef(final String agent, final String server, final String resource, final String action) {
        this.agent = agent;
        this.server = server;
        this.resource = resource;
        this.action = action;
    }
}
