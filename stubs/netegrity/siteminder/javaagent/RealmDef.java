// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * A protection realm: its name, object id and the credentials it asks for.
 */
public class RealmDef {
    public String name;
    public String oid;
    public int credentials;

    public RealmDef() {
    }
}
