/*
 * Enumerates the steps a wizard can be in. Each constant computes a block id from its own name
 * once, in the constructor, and getBlockId returns that stored value. The id is the constant name
 * turned into camel case.
 */
package com.ralreza.web.tapestry.commons.wizard.core;

public enum Step
{
    POLICY_NAME,
    PROTOCOL,

    APPLIANCE_ADDRESS,
    TIMEOUTS,
    PASSWORD_AUTHENTICATION,
    ERROR_HANDLING_DETAILS,
    SSL_TERMINATION,
    ACL,
    IP_RANGES,
    FORM_POST_PARAMETERS,
    FINISH,

    BAD_FLOW,

    ADDRESS,
    MESSAGE_VPN,
    CONNECTION_FACTORY,
    NUMBER_OF_SESSIONS,
    DESTINATION_TYPE,
    DESTINATION,
    MESSAGE_TYPE,
    AUTHENTICATE_MESSAGE,
    ALLOWED_MESSAGE_TYPES,
    FIELD,
    USER_NAME,
    PASSWORD,
    SYNCHRONOUS,
    IGNORE_JMS_REPLY_TO,

    SERVER_URL,
    SSL_INITIATION,
    USE_SSL,
    REPLY_DELIVERY_MODE,

    HOST_NAME,
    PORT,
    CHANNEL,
    QUEUE_MANAGER,
    USE_JMS_MESSAGE,
    SSL_CIPHER_SPEC,

    LOCAL_ADDRESS,
    REMOTE_ADDRESS,
    REMOTE_AUTHENTICATION,
    ENCRYPTION,
    RESPONSE_PROCESSING,
    LOGGING,
    CONNECTION_SETTINGS,
    AUTHENTICATE,
    CREDENTIALS,
    VIRTUAL_HOST,
    EXCHANGE_TYPE,
    EXCHANGE_NAME,
    QUEUE_NAME,
    ROUTING_KEY,
    MATCHING_HEADERS,
    QUEUE_PERSISTENCE,
    REPLY_PERSISTENCE,
    COMMIT,
    USER_POLICY,
    FROM_ADDRESS,
    TO_ADDRESS,
    SUBJECT,
    SUB_TYPE,
    REQUEST_DELIVERY_MODE,
    TIME_TO_LIVE,
    SYNC_TIMEOUT,
    REPLY_DESTINATION_TYPE,
    REPLY_DESTINATION,
    REPLY_FIELD,
    REQUEST_CHANNEL,
    REPLY_USE_JMS_MESSAGE,
    PRIORITY,
    ERROR,

    RESPONSE_HANDLING,
    SPECIFY_BASIC_AUTHENTICATION,
    PROTOCOLS,
    POLICIES,
    STRATEGY,
    HEALTH_CHECK,
    RETRY_DELAY,
    CONNECTION_LIMIT,
    SERVER_AFFINITY,
    SERVER_AFFINITY_HEADER,
    SERVER_AFFINITY_COOKIE,
    SASL_MECHANISM,
    DURABILITY,
    AWS_AUTHENTICATION,
    IMPORT_TYPE,
    VIRTUAL_DIRECTORY,

    SWAGGER_EDITOR;

    private final String _blockId;

    private Step(){
        // Runs as each constant is created, so every block id is fixed once the class is loaded.
        _blockId = generateBlockId();
    }

    public String getBlockId()
    {
        return _blockId;
    }

    /**
     * Public and recomputed on each call, returning the same string that the constructor stored.
     */
    public String generateBlockId() {
        final String inString = this.name();
        final StringBuilder builder = new StringBuilder();
        // Starts true so the first character is lowered as well. An underscore sets it false, so
        // only the next character is appended unchanged.
        boolean singleAlreadyAdded = true;
        for (final char inChar: inString.toCharArray()) {
            // Underscores never reach the output.
            if (inChar=='_'){
                singleAlreadyAdded=false;
            } else {
                // the first letter after '_' keeps its case, all others are lowered
                if (singleAlreadyAdded){
                    builder.append(Character.toLowerCase(inChar));
                } else {
                    builder.append(inChar);
                    singleAlreadyAdded=true;
                }

            }
        }
        // Example: POLICY_NAME gives "policy", then 'N' kept as is, then "ame", so "policyName".
        // SSL_TERMINATION gives "sslTermination".
        return builder.toString();
    }

}
