package com.ralreza.server.listener;

import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.MultiMap;

/**
 * Immutable settings class for a listener.
 */
public final class ListenerSettings {
    /**
     * Fields are final, but the referenced objects are shared with the builder's caller, not
     * copied.
     */
    private final AbstractRemotePolicy remotePolicy;
    private final String name;
    private final DataFunnel funnel;
    private final MultiMap parameters;
    private final ProcessState requestState;
    private final ProcessState responseState;
    private final PolicyLogConfig logConfig;

    /**
     * Values are read from the builder once. Later setter calls on the same builder do not change
     * settings that were already built.
     */
    private ListenerSettings(Builder builder) {
        this.remotePolicy = builder.remotePolicy;
        this.name = builder.name;
        this.funnel = builder.funnel;
        this.parameters = builder.parameters;
        this.requestState = builder.requestState;
        this.responseState = builder.responseState;
        this.logConfig = builder.logConfig;
    }

    /**
     * The remote policy used by this listener.
     *
     * @return The remote policy
     */
    public AbstractRemotePolicy getRemotePolicy() {
        return remotePolicy;
    }

    /**
     * The name of this listener.
     *
     * @return The name of this listener
     */
    public String getName() {
        return name;
    }

    /**
     * The data funnel of this listener.
     *
     * @return The data funnel
     */
    public DataFunnel getFunnel() {
        return funnel;
    }

    /**
     * Map of configured listener parameters for this listener.
     *
     * @return A map of configured parameters.
     */
    public MultiMap getParameters() {
        return parameters;
    }

    /**
     * The process state used for requests.
     *
     * @return The request process state
     */
    public ProcessState getRequestState() {
        return requestState;
    }

    /**
     * The process state used for responses.
     *
     * @return The response process state
     */
    public ProcessState getResponseState() {
        return responseState;
    }


    /**
     * The logging configuration for this listener policy.
     *
     * @return The config
     */
    public PolicyLogConfig getLogConfig() {
        return logConfig;
    }

    /**
     * ListenerSettings builder class
     */
    public static class Builder {
        /**
         * No field is checked, so anything left unset is null in the built settings.
         */
        private AbstractRemotePolicy remotePolicy;
        private String name;
        private DataFunnel funnel;
        private MultiMap parameters;
        private ProcessState requestState;
        private ProcessState responseState;
        private PolicyLogConfig logConfig;

        /**
         * Set the remote policy for this listener by policy name.
         *
         * @param name the remote policy name
         * @return This builder
         * @throws PolicyNotFoundException If the policy is not found
         */
        public Builder setRemotePolicyName(String name) throws PolicyNotFoundException {
            // Looks the policy up by name through CommunicationManager. A missing policy throws
            // PolicyNotFoundException, and the builder is left unchanged.
            return setRemotePolicy(CommunicationManager.getInstance().getPolicyOfType(name,
                    AbstractRemotePolicy.class));
        }

        /**
         * The remote policy used by this listener.
         *
         * @param remotePolicy The remote policy
         * @return This builder
         */
        public Builder setRemotePolicy(AbstractRemotePolicy remotePolicy) {
            this.remotePolicy = remotePolicy;
            return this;
        }

        /**
         * The name of this listener.
         *
         * @param name the name of this listener
         * @return This builder
         */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * The data funnel of this listener.
         *
         * @param funnel The data funnel
         * @return This builder
         */
        public Builder setFunnel(DataFunnel funnel) {
            this.funnel = funnel;
            return this;
        }

        /**
         * Map of configured listener parameters for this listener.
         *
         * @param parameters A map of configured parameters.
         * @return This builder
         */
        public Builder setParameters(MultiMap parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * The process state used for requests.
         *
         * @param requestState The request process state
         * @return This builder
         */
        public Builder setRequestState(ProcessState requestState) {
            this.requestState = requestState;
            return this;
        }

        /**
         * The process state used for responses.
         *
         * @param responseState The response process state
         * @return This builder
         */
        public Builder setResponseState(ProcessState responseState) {
            this.responseState = responseState;
            return this;
        }

        /**
         * The logging configuration for this listener policy.
         *
         * @param logConfig The config
         * @return This builder
         */
        public Builder setLogConfig(PolicyLogConfig logConfig) {
            this.logConfig = logConfig;
            return this;
        }

        /**
         * Build the described listener settings.
         *
         * @return Listener settings
         */
        public ListenerSettings build() {
            // A builder can be reused. Each call gives an independent snapshot of its current
            // values.
            return new ListenerSettings(this);
        }

    }
}
