// Stand-in for the SiteMinder agent SDK tools (not served): no policy server is reachable.
package com.ca.siteminder.sdk.agentapi;

/**
 * Failure of an agent SDK tool.
 */
public class SmAgentApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public SmAgentApiException(final String message) {
        super(message);
    }
}
