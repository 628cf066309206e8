// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk;

import java.util.Hashtable;
import java.util.Map;

/**
 * The connection of the agent to the Access Servers. The stand-in reaches no Access Server, so no
 * client is ever created; the requests, schemes and sessions need one and fail without it.
 */
public class AccessClient {

    /** Protocol versions of the Access Server the client may speak. */
    public enum CompatibilityMode {
        OAM_11G
    }

    private boolean initialized;

    private AccessClient() {
    }

    /**
     * Creates the client every SDK object uses.
     *
     * @param config the configuration items
     * @param mode the protocol version of the Access Server
     * @param configLocation where the configuration came from
     * @throws AccessException always: no Access Server can be reached
     */
    public static AccessClient createDefaultInstance(final Map<String, Object> config, final CompatibilityMode mode,
            final String configLocation) throws AccessException {
        // Always throws in this stub, unlike the Oracle access SDK, which returns a client once
        // the configuration lets it reach an Access Server.
        throw new AccessException("No Access Server can be reached (" + mode + ", servers " + config.get("primary_server_list") + ")");
    }

    /**
     * @throws AccessException always: no client exists
     */
    static AccessClient requireDefaultInstance() throws AccessException {
        throw new AccessException("The access client is not initialized: no Access Server can be reached");
    }

    public static String getSDKVersion() {
        // A fixed text in this stub, not the SDK's version.
        return "stand-in";
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void shutdown() {
        initialized = false;
    }

    /**
     * @return the diagnostic information of each Access Server, by server
     */
    public Hashtable<String, Object> getClientDiagnosticInfo() throws AccessException {
        throw new AccessException("No Access Server can be reached");
    }
}
