// Stand-in for the RSA SecurID authentication agent API (not served): no Authentication Manager is reachable, no login succeeds.
package com.rsa.authagent.authapi;

import java.io.File;

/**
 * Status of the Authentication Manager servers known to the agent configuration of a directory.
 */
public class AceStatusInfo {

    private final File configDirectory;

    public AceStatusInfo(final String configDirectory) throws AuthAgentException {
        this.configDirectory = new File(configDirectory);
        if (!this.configDirectory.isDirectory()) {
            throw new AuthAgentException("Agent configuration directory not found: " + configDirectory);
        }
    }

    /**
     * @return the server status text
     * @throws AuthAgentException always: the status comes from a server, and none can be reached
     */
    public String getAceStatus() throws AuthAgentException {
        throw new AuthAgentException("No Authentication Manager can be reached with the configuration in " + configDirectory);
    }
}
