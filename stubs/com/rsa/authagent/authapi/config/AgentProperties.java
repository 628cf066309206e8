// Stand-in for the RSA SecurID authentication agent API (not served): no Authentication Manager is reachable, no login succeeds.
package com.rsa.authagent.authapi.config;

/**
 * Settings and version of the agent API.
 */
public class AgentProperties {

    public AgentProperties() {
    }

    public String getAPIVersion() {
        // Fixed text, not an API version.
        return "stand-in (no Authentication Manager)";
    }
}
