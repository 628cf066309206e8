// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * A management command sent to the policy server, with its data.
 */
public class ManagementContextDef {
    private final int command;
    private final String data;

    public ManagementContextDef(final int command, final String data) {
        this.command = command;
        this.data = data;
    }
}
