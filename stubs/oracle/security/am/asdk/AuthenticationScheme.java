// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk;

/**
 * The authentication scheme that protects a resource, as told by the Access Server.
 */
public class AuthenticationScheme {

    private final AccessClient client;
    private String name;
    private boolean form;
    private boolean basic;

    public AuthenticationScheme(final ResourceRequest request) throws AccessException {
        // Always throws in this stub; the SDK asks an Access Server for the resource's scheme.
        this.client = AccessClient.requireDefaultInstance();
    }

    public String getName() {
        return name;
    }

    public boolean isForm() throws AccessException {
        return form;
    }

    public boolean isBasic() throws AccessException {
        return basic;
    }
}
