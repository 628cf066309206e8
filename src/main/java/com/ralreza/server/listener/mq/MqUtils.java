package com.ralreza.server.listener.mq;

import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.util.NaturalOrderComparator;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;

/**
 * MQ utilities to allow us to compensate for the limitations of MQ's 
 * identifiers.
 *
 */
public final class MqUtils {

    /** Max validated length for channel name strings. */
    public static final int MAX_CHANNEL_NAME_LENGTH = 20;

    /** Max validated length for queue manager strings. */
    public static final int MAX_QUEUE_MANAGER_NAME_LENGTH = 48;

    /** Suffix appended to queue URIs for non-JMS messages. */
    public static final String TARGET_CLIENT_SUFFIX = "?targetClient=1";
    
    /** Default name for the MQ connection configurations */
    public static final String DEFAULT_NAME = "Default";
    
    /** Default port for MQ connection configurations */
    public static final int DEFAULT_PORT = 1414;
    
    /** Default channel for MQ connection configurations */
    public static final String DEFAULT_CHANNEL = "SYSTEM.DEF.SVRCONN";
    
    /** Default MQ SSL cipher suite */
    public static final String DEFAULT_CIPHER_SUITE = "TLS_RSA_WITH_AES_256_CBC_SHA5";
    public static final MqCipherSpec DEFAULT_CIPHER_SPEC = 
        MqCipherSpec.ECDHE_ECDSA_AES_256_GCM_SHA384;
    
    /** Do not instantiate this utility class */
    private MqUtils() {
    }

    /**
     * Test whether the channel name is not accepted by MQ.
     *
     * @param name The name to check.
     * @return Whether or not it is invalid.
     */
    public static boolean isInvalidChannelName(String name) {
        // The identifier check runs first and short-circuits, so the trim is reached only for
        // names it accepts. Length is measured after trimming, so surrounding spaces do not count
        // towards the 20-character limit.
        return !JmsMessageTypeFormatter.isValidIdentifier(name) || name.trim().length() > MAX_CHANNEL_NAME_LENGTH;
    }

    /**
     * Test whether the queue manager name is not accepted by MQ.
     * @param name The name to check.
     * @return Whether or not it is invalid.
     */
    public static boolean isInvalidQueueManagerName(String name) {
        // Same rule as for channels, with a 48-character limit on the trimmed name.
        return !JmsMessageTypeFormatter.isValidIdentifier(name) || name.trim().length() > MAX_QUEUE_MANAGER_NAME_LENGTH;
    }

    /**
     * Append the target client to the queue uri name if it isn't already present.
     *
     * @param queueName The name for which a ?targetClient=1 is to be appended
     * @return The name, with the ?targetClient=1 appended, if necessary.
     */
    public static String withTargetClientSuffix(String queueName) {
        StringBuilder queueUrl = new StringBuilder(queueName);
        if (! queueName.endsWith(TARGET_CLIENT_SUFFIX)) {
            queueUrl.append(TARGET_CLIENT_SUFFIX);
        }
        return queueUrl.toString();
    }

    /**
     * Compose a listing for the MQ cipher spec names.
     *
     * @return The names for the cipher specs.
     */
    public static Set<String> getCipherSpecNames() {
        // The set is ordered by the natural-order comparator rather than by enum declaration
        // order, and a new set is built on every call.
        SortedSet<String> sortedNames = new TreeSet<>(NaturalOrderComparator.NATURAL);
        for (MqCipherSpec next : MqCipherSpec.values()) {
            sortedNames.add(next.name());
        }
        return sortedNames;
    }
    
    /**
     * The policy is looked up by name on every call, so each connection gets a factory built from
     * the current policy.
     */
    public final static SSLSocketFactory createSslSocketFactory(String policyName) {

        final SslInitiationPolicy policy = SecurityPolicyManager.getInstance().getSslInitiationPolicy(policyName);
        return SslUtils.buildClientSocketFactory(policy, true);
    }

}
