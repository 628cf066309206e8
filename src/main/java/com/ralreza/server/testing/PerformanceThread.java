/*
 * Drives one virtual client of a load test: each iteration sends the prepared document through
 * RequestProcessor using the policy's named network policy and records the timing and error status
 * in the shared Results. An ITERATIONS policy bounds the loop; otherwise it runs until cancel sets
 * the stop flag or the network policy is found disabled. A capture run ends after its single
 * request.
 */
package com.ralreza.server.testing;

import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.MultiMap;

public class PerformanceThread extends Thread {
    private final Results results;
    private final PerformancePolicy policy;
    private final byte[] document;
    private final MultiMap headers;
    private final ProcessState state;
    /**
     * Stop flag, set from the network policy's enabled state and by cancel; checked after each
     * request.
     */
    private boolean policyDisabled;
    private boolean captureResponse;

    /**
     * Each thread gets its own ProcessState from state.clone(), so setting its original URI does
     * not touch other threads, while the document array and header map are the caller's
     * references.
     */
    public PerformanceThread(PerformancePolicy policy, byte[] document, ProcessState state, Results results) {
        super("Performance Thread");
        // Daemon, so a client still running does not keep the JVM alive.
        this.setDaemon(true);
        this.policy = policy;
        this.state = state.clone();
        this.document = document;
        this.headers = state.getRequestHeaders();
        this.results = results;
    }

    public void setCaptureResponse(boolean capture) {
        this.captureResponse = capture;
    }

    @Override
    public void run() {
        try {
            if (this.captureResponse) {
                DocIdentificationManager.getInstance().ensureContext();
            }

            this.execute();
        } finally {
            DocIdentificationManager.clearContext();
        }

    }

    private void execute() {
        AbstractRemotePolicy networkPolicy = null;

        try {
            // If the named network policy is not found, networkPolicy stays null and the stop flag
            // stays false.
            networkPolicy = (AbstractRemotePolicy)CommunicationManager.getInstance().getNetworkPolicy(this.policy.getRemotePolicy());
            this.policyDisabled = !networkPolicy.isEnabled();
        } catch (PolicyNotFoundException e) {
        }

        // The request's Host header value becomes the original URI.
        this.state.setOriginalUri(this.headers.get("Host"));
        // The Integer.MAX_VALUE bound lets time-based runs loop until stopped.
        int iterations = Integer.MAX_VALUE;
        PerformancePolicy.RunMode mode = this.policy.getRunMode();
        if (PerformancePolicy.RunMode.ITERATIONS == mode) {
            iterations = this.policy.getIterations();
        }

        for(int i = 0; i < iterations; ++i) {
            long elapsed = 0L;
            // Fresh funnel and response state each iteration, so nothing carries over between
            // requests.
            DataFunnel funnel = new DataFunnel(this.document, null);
            ProcessState responseState = new ProcessState();
            boolean error = false;
            Exception e = null;

            try {
                // Load runs switch logging off; a capture run passes a null log config.
                RequestProcessor.getInstance().processRequest((new ListenerSettings.Builder()).setRemotePolicy(networkPolicy).setName(this.policy.getRemotePath()).setFunnel(funnel).setParameters(this.headers).setRequestState(this.state).setResponseState(responseState).setLogConfig(this.captureResponse ? null : PolicyLogConfig.OFF_LOGGING).build());
                error = responseState.isErrorPhase();
                if (!error) {
                    // Time is recorded only for a successful response; failures, including thrown
                    // exceptions, are recorded with 0.
                    elapsed = responseState.getQueueTime() - responseState.getElapsed();
                }
            } catch (Exception ex) {
                e = ex;
                error = true;
            }

            this.results.update(elapsed, error);
            // A captured response needs only a single request
            if (this.captureResponse) {
                // Sets the response body to the sent document before handing the funnel, state and
                // any caught exception to the results.
                responseState.setBodyBytes(this.document);
                this.results.setResponse(funnel, responseState, e);
                break;
            }

            // A disabled policy or a cancel ends the loop after the current request.
            if (this.policyDisabled) {
                break;
            }
        }

    }

    /**
     * Called by the runner from its own thread after gathering has stopped.
     */
    public void cancel() {
        this.policyDisabled = true;
    }
}
