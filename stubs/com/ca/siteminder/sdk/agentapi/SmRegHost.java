// Stand-in for the SiteMinder agent SDK tools (not served): no policy server is reachable.
package com.ca.siteminder.sdk.agentapi;

/**
 * Registers a trusted host at a policy server and writes the host configuration file. The
 * stand-in reaches no policy server: it reports so on standard error and writes no file.
 */
public final class SmRegHost {

    private SmRegHost() {
    }

    /**
     * @param args -i host:port of the policy server, -u/-p administrator, -hn host name,
     *        -hc host configuration object, -f file to write, -o overwrite
     */
    public static void main(final String[] args) throws SmAgentApiException {
        String server = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-i".equals(args[i])) {
                server = args[i + 1];
            }
        }
        if (server == null) {
            throw new SmAgentApiException("No policy server given (-i host:port)");
        }
        System.err.println("Failed to register the trusted host: policy server " + server + " cannot be reached.");
    }
}
