package com.ralreza.server.idp;

import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;

/**
 * A singleton class for processing requests received from the
 * PolicyListener through the IdpManager.
 *
 */
public final class IdpPolicyProcessor extends RequestProcessor {
    /**
     * Created lazily under the synchronized getInstance. Static methods are hidden, not
     * overridden, so RequestProcessor.getInstance(), as called in IdpEngine.sendRequest, does not
     * return this processor.
     */
    private static IdpPolicyProcessor instance = null;

    /**
     * Private constructor prevents direct instantiation.
     */
    private IdpPolicyProcessor() {
    }

    /**
     * Get an instance of the IdpPolicyProcessor object.
     *
     * @return An instance of the IdpPolicyProcessor.
     */
    public static synchronized RequestProcessor getInstance() {
        if (instance == null) {
            instance = new IdpPolicyProcessor();
        }

        return instance;
    }

    /**
     * Send the content of the data funnel through the IDP system for processing,
     * and store the results in the funnel.
     *
     * @param ps    The processing state.
     * @param funnel      The data funnel which contains the content to send
     *                    through the IDP system.
     * @throws ProcessException when a policy processor fails to process a node
     */
    @Override
    protected void executeProcess(ProcessState ps, DataFunnel funnel)
            throws ProcessException {
        // All work is done by IdpEngine.handleRequest, which replaces the funnel content with the
        // response XML; the process state is not used.
        IdpEngine.handleRequest(funnel);
    }

    /**
     * Passes the debug message on to the criterion sensors.
     *
     * @param category  The message category.
     * @param message   The debug message.
     */
    @Override
    protected void logDebugMessage(String category, String message) {
        // Debug output is routed to the criterion sensors instead of the default policy log.
        CriterionSensors.logDebugMessage(category, message);
    }

    /**
     * Disable debug logging for this policy.
     *
     * @param listener      Contains information about the listener + service
     *                      that received a request for this operation.
     */
    @Override
    public void enterRequest(RequestReceiver listener) {

        // Logging is switched off for IDP traffic, matching the OFF_LOGGING that
        // IdpEngine.sendRequest sets for outgoing IDP requests.
        TypedLogger.setPolicyConfig(PolicyLogConfig.OFF_LOGGING);
    }

    /**
     * Do nothing. Nothing to clean up for an IDP request.
     *
     * @param ps         The processing state.
     * @param listener      Contains information about the listener + service
     *                      that received a request for this operation.
     */
    @Override
    protected final void exitRequest(ProcessState ps, RequestReceiver listener) {
        
    }

}
