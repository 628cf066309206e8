/*
 * Enumerates keys for per-request process state across protocols and features such as JMS, SFTP,
 * AMQP, S3, caching and WS-* extensions. prettyName turns each constant's name into a camel-case
 * label, dropping the filler word KEY so the labels stay short.
 */
package com.ralreza.server.listener;

import com.ralreza.util.StringUtils;

public enum ProcessStateKey {
    KEY_JMS_CORRELATION_ID,
    KEY_JMS_REPLY_TO,
    KEY_JMS_ERROR_TO,
    KEY_JMS_ERROR_THRESHOLD,
    KEY_JMS_BACKOUT_QUEUE,
    KEY_JMS_DLQ,
    KEY_JMS_REQUEST_MESSAGE,
    KEY_JMS_REPLY_MESSAGE,
    KEY_JMS_SESSION,
    KEY_JMS_CONSUMER,
    KEY_JMS_EXCEPTION,
    RSA_SECURE_ID_SESSION,
    RSA_SECURE_AUTH_CODE,

    SFTP_FILE_NAME,
    SFTP_ERROR_MESSAGE,
    SFTP_COMMAND,
    SFTP_COMMAND_ARGS,
    SFTP_CLIENT,
    SFTP_EXCEPTION,
    SFTP_DATA,
    SFTP_GET_DATA,
    SFTP_CONNECTION,

    KEY_AMQP_REQUEST,

    KEY_AMQP_RESPONSE,

    /**
     * The key for the current message id for the WSA header.
     */
    WSA_MESSAGE_ID_KEY,

    SFTP_DONE,

    NFS_REQUEST,
    NFS_RESPONSE,

    S3_RESOURCE,
    S3_OPERATION,
    S3_MULTIPART,

    SSH_CLIENT,
    /**
     * Stores the received encrypted key.
     */
    WSSC_RECEIVE_ENCRYPTED_KEY,

    /**
     * Stores the sent encrypted key.
     */
    WSSC_SEND_ENCRYPTED_KEY,

    /**
     * The received security context token
     */
    WSSC_RECEIVE_SCT,

    /**
     * The outgoing security context token
     */
    WSSC_SEND_SCT,

    /**
     * The client entropy generated for this secure conversation
     */
    WSSC_SEND_CLIENT_ENTROPY,

    WSI_MESSAGE_ANALYZER_REQUEST,

    WSRM_INCOMING_TO_KEY,
    WSRM_OUTGOING_TO_KEY,

    AMQP10_TRACKER_INFO_KEY,
    AMQP10_RESPONSE_KEY,
    AMQP10_TRANSFER_INFO_KEY,
    AMQP10_RESPONSE_MAP_KEY,
    AMQP10_ERROR_KEY,
    AMQP10_REQUEST_KEY,
    AMQP10_REQUEST_MAP_KEY,
    REMOTE_POLICIES,
    CACHE_ENGINE_KEY,
    CACHE_TASK_KEY,
    CACHE_POLICY,
    CACHE_TASK_LIST,

    EBMS_SENDER_INFO,
    EBMS_RECEIVER_INFO,
    CORESV_FAULT_OUT,

    RECEIVED_KERBEROS_PROPERTY,

    AS2_SENDER_INFO,
    AS2_RECEIVER_INFO,

    GROUP_PROXY_CONNECTION_RESERVED,

    PRESELECTED_REMOTE_POLICY,

    PROCESS_STATE,

    HTTP_PROXY_CONNECTION_RESERVED,

    TEST_AWS_OVERRIDE_DATE,

    CACHED_RESPONSE,

    SAMLP_DESTINATION,

    SFTP_LS_DATA,

    ASYNCHRONOUS_TASKS;

    public String prettyName() {
        String[] words = name().split("_");
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String word : words) {

            // The word KEY is dropped wherever it appears, at the start or the end, so
            // WSA_MESSAGE_ID_KEY becomes wsaMessageId.
            if ("KEY".equals(word)) {
                continue;
            }

            String lcase = word.toLowerCase();
            // The first kept word stays all lowercase, and every later word is lowercased and then
            // capitalized. For example, KEY_JMS_CORRELATION_ID gives jmsCorrelationId and
            // AMQP10_RESPONSE_KEY gives amqp10Response, because digits stay attached to their
            // word.
            if (first) {
                sb.append(lcase);
                first = false;
            } else {
                sb.append(StringUtils.capitalize(lcase));
            }
        }
        return sb.toString();
    }
}
