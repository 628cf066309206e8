// Stand-in for the SiteMinder Java agent API (not served): no policy server is reachable, no login succeeds.
package netegrity.siteminder.javaagent;

/**
 * The agent's interface to the policy server. Every call that needs the policy server answers
 * -3 (no connection): the stand-in reaches no policy server, so no agent is initialised, no
 * resource is found protected, no login, authorisation or token succeeds.
 */
public class AgentAPI {

    /** Result of a call that could not reach a policy server. */
    private static final int NO_CONNECTION = -3;

    /** Result of a call that succeeded. */
    private static final int SUCCESS = 0;

    public AgentAPI() {
    }

    public int init(final InitDef def) {
        return NO_CONNECTION;
    }

    /**
     * Reads the agent configuration of the named agent from the policy servers of the host
     * configuration file into the definition.
     */
    public int getConfig(final InitDef def, final String agentName, final String hostConfigFile) {
        // Nothing is read here and the definition stays as it was passed; the real call fills it
        // from the host configuration file.
        return NO_CONNECTION;
    }

    public int doManagement(final ManagementContextDef def, final AttributeList attributes) {
        return NO_CONNECTION;
    }

    public int isProtected(final String clientIp, final ResourceContextDef resource, final RealmDef realm) {
        return NO_CONNECTION;
    }

    public int login(final String clientIp, final ResourceContextDef resource, final RealmDef realm,
            final UserCredentials credentials, final SessionDef session, final AttributeList attributes) {
        return NO_CONNECTION;
    }

    public int authorize(final String clientIp, final String transactionId, final ResourceContextDef resource,
            final RealmDef realm, final SessionDef session, final AttributeList attributes) {
        return NO_CONNECTION;
    }

    public int logout(final String clientIp, final SessionDef session) {
        return NO_CONNECTION;
    }

    public int createSSOToken(final SessionDef session, final AttributeList attributes, final StringBuffer token) {
        // The token buffer is left untouched here, whereas the real call writes the new token into
        // it.
        return NO_CONNECTION;
    }

    public int decodeSSOToken(final String token, final TokenDescriptor descriptor, final AttributeList attributes,
            final boolean updateToken, final StringBuffer updatedToken) {
        return NO_CONNECTION;
    }

    /**
     * Releases the agent's connections; an agent that never connected has none.
     */
    public int unInit() {
        return SUCCESS;
    }
}
