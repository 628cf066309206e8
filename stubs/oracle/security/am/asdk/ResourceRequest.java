// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk;

/**
 * A request for a resource, checked against the policies of the Access Server.
 */
public class ResourceRequest {

    private final AccessClient client;
    private final String protocol;
    private final String resource;
    private final String operation;

    public ResourceRequest(final String protocol, final String resource, final String operation) throws AccessException {
        this.client = AccessClient.requireDefaultInstance();
        this.protocol = protocol;
        this.resource = resource;
        this.operation = operation;
    }

    public boolean isProtected() throws AccessException {
        // Always throws in this stub; the SDK asks the Access Server whether the resource is
        // protected.
        throw new AccessException("No Access Server can be reached to check " + operation + " " + protocol + ":" + resource);
    }
}
