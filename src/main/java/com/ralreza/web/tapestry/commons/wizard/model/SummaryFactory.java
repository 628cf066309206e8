/*
 * Turns wizard settings into `Summary` objects, each tied to a wizard `Step` and a summary message
 * key, for the listener and remote policy wizards (HTTP, JMS, AMQP, S3, SMTP, Solace, NFS, group
 * remotes and others). Each public method reads a policy object or a plain value, picks the
 * wording or formats the value, and then builds one `Summary`. Text is resolved through
 * `ResourceBundleWrapper.WEBADMIN`, `ResourceBundleWrapper.LOGGING` or `WebUtils.lookupMessage`.
 * Some methods instead pass a key with its parameters and leave resolution to `Summary`. A few
 * private helpers share the on/off, timeout, connection-limit and encryption formatting. The class
 * keeps no state, so the methods can be called in any order.
 */
package com.ralreza.web.tapestry.commons.wizard.model;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.amqp.AmqpListenerConfig;
import com.ralreza.server.listener.amqp.AmqpUtils;
import com.ralreza.server.listener.amqp.ExchangeType;
import com.ralreza.server.listener.amqp10.Amqp10RemotePolicy;
import com.ralreza.server.listener.amqp10.CredentialSource;
import com.ralreza.server.listener.amqp10.SaslMechanism;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.groupremote.Strategy;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.server.listener.jms.JmsMessageType;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.listener.solace.SolaceRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.CollectionUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.commons.wizard.core.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

final public class SummaryFactory {
    /**
     * The private constructor means the class is never instantiated; every factory method is
     * static.
     */
    private SummaryFactory() {
    }

    /**
     * Shared by every boolean step that shows on/off wording. The flag becomes the text from
     * `LogUtils.onOffText` and goes in as the summary value.
     */
    private static Summary createOnOffSummary(Step step, String keyOn, boolean targetValueOn) {
        return new Summary(step, keyOn, LogUtils.onOffText(targetValueOn));
    }

    /**
     * The value is the display name, followed by the labels in parentheses when there are any. For
     * example, a name "Orders" with labels a and b gives "Orders(" plus the joined labels plus
     * ")". A null or empty label list leaves the name bare.
     */
    public static final Summary createPolicyNameSummary(ManagedObject managedObject) {
        String policyName = managedObject.getDisplayName();

        List<String> namespaces = managedObject.getLabels();
        if (!CollectionUtils.isNullOrEmpty(namespaces)) {
            String namespacesStr = StringUtils.join((Collection) namespaces);
            policyName = policyName + "(" + namespacesStr + ")";
        }

        return new Summary(Step.POLICY_NAME, "wizard.model.summaryModel.policyName", policyName);
    }

    /**
     * The range expression is passed through as the value without any parsing or formatting.
     */
    public static Summary createIpRangesSummary(String ipRangesExpression) {
        return new Summary(Step.IP_RANGES, "wizard.model.summaryModel.ipAclPolicy", ipRangesExpression);
    }

    public static Summary createApplianceAddressSummary(AbstractTcpListenerPolicy policy, String applianceName) {
        StringBuilder sb = new StringBuilder();
        String ip = policy.getListenerIp();
        if (StringUtils.isEmpty((CharSequence) applianceName)) {
            sb.append(ip);
        } else {
            sb.append(applianceName).append("(").append(ip).append(")");
        }
        // The port is appended after either form of the host part, so the colon and port are
        // always present.
        sb.append(":").append(policy.getListenerPortStr());

        return new Summary(Step.APPLIANCE_ADDRESS, "wizard.model.summaryModel.listener", sb.toString());
    }

    /**
     * Forwards its second flag into the second slot of the four-argument overload and fixes the
     * third slot at false.
     */
    public static Summary createProtocolSummary(boolean isVersion09, boolean isVersion1, String description) {
        return createProtocolSummary(isVersion09, isVersion1, false, description);
    }

    /**
     * Each flag becomes 1 or 0 in a three-element parameter array, in the order given. For
     * example, true, false, true gives {1, 0, 1}. The description is passed as the displayed
     * value.
     */
    public static Summary createProtocolSummary(boolean isVersion09, boolean v091, boolean v1, String description) {
        return new Summary(Step.PROTOCOL, "wizard.model.summaryModel.protocol", description,
                new Object[]{isVersion09 ? 1 : 0, v091 ? 1 : 0, v1 ? 1 : 0});
    }

    /**
     * With the flag off, the value is an empty string. With it on, the value is the timeout
     * converted from milliseconds to whole seconds, via the boolean overload of `getTimeoutValue`.
     */
    public static Summary createTimeoutsSummary(boolean hasReadTimeout, int readTimeout) {
        String targetValue = getTimeoutValue(hasReadTimeout, readTimeout, "");
        return new Summary(Step.TIMEOUTS, "wizard.model.summaryModel.timeouts", targetValue);
    }

    /**
     * The headline key depends on whether password authentication is required. The enabled methods
     * are gathered as resolved text in a fixed order: basic, digest, cookie, form post, Kerberos.
     */
    public static Summary createAuthenticateMessageSummary(HttpListenerPolicy policy) {
        String summary;
        if (policy.isRequirePasswordAuthentication()) {
            summary = "wizard.model.summaryModel.requireAuthentication";
        } else {
            summary = "wizard.model.summaryModel.useAuthentication";
        }
        List<String> auths = new ArrayList<>();
        if (policy.isUseBasicAuthentication()) {
            auths.add(WebUtils.lookupMessage("wizard.model.summaryModel.basicAuthentication"));
        }

        if (policy.isUseDigestAuthentication()) {
            auths.add(WebUtils.lookupMessage("wizard.model.summaryModel.digestAuthentication"));
        }
        if (policy.isUseCookieAuthentication()) {
            auths.add(WebUtils.lookupMessage("wizard.model.summaryModel.cookieAuthentication"));
        }
        if (policy.isUseFormPostAuthentication()) {
            auths.add(WebUtils.lookupMessage("wizard.model.summaryModel.formPostAuthentication"));
        }
        if (policy.isUseKerberosAuthentication()) {
            auths.add(WebUtils.lookupMessage("wizard.model.summaryModel.kerberosAuthentication"));
        }

        // The method count selects the phrasing. For example, basic plus Kerberos gives size 2, so
        // the 2Authentications message is filled with both names.
        String methodsSummary;
        switch (auths.size()) {
            // When no method is enabled, the headline switches to "common.msg" and the method text
            // is empty, whatever the requirement flag was.
            case 0:
                methodsSummary = "";
                summary = "common.msg";
                break;
            case 1:
                methodsSummary = auths.get(0);
                break;
            case 2:
                methodsSummary = WebUtils.lookupMessage("wizard.model.summaryModel.2Authentications", auths.toArray());
                break;
            case 3:
                methodsSummary = WebUtils.lookupMessage("wizard.model.summaryModel.3Authentications", auths.toArray());
                break;
            case 4:
                methodsSummary = WebUtils.lookupMessage("wizard.model.summaryModel.4Authentications", auths.toArray());
                break;
            // Only five methods can be collected, so this branch is reached only when all five are
            // enabled; it leaves the method text empty.
            default:
                methodsSummary = "";
        }
        // The headline key, the joined method text and the realm are passed as parameters for the
        // password authentication summary.
        return new Summary(Step.PASSWORD_AUTHENTICATION, "wizard.model.summaryModel.passwordAuthentication"
                , summary, methodsSummary, policy.getPasswordAuthRealm());
    }

    /**
     * Null parameter names become empty strings, so the selection message always gets two non-null
     * parameters.
     */
    public static Summary createFormPostParametersSummary(HttpListenerPolicy policy) {
        String userName = policy.getUsernameParameter();
        String password = policy.getPasswordParameter();
        return new Summary(Step.FORM_POST_PARAMETERS, "wizard.model.summaryModel.formPostParameters"
                , "wizard.model.summaryModel.formPostSelection"
                , StringUtils.nullToEmptyString(userName)
                , StringUtils.nullToEmptyString(password));
    }

    public static Summary createSslTerminationSummary(String targetValue) {
        return new Summary(Step.SSL_TERMINATION, "wizard.model.summaryModel.sslTerminationPolicy", targetValue);
    }

    /**
     * When no ACL policy name is set, the value is the resolved "allow all" wording instead of a
     * blank name.
     */
    public static Summary createAclSummary(AbstractListenerPolicy policy) {
        String input = policy.getAclPolicyName();
        if (StringUtils.isEmpty((CharSequence) input)) {
            input = ResourceBundleWrapper.WEBADMIN.getString("common.option.acl.allowAll");
        }
        return new Summary(Step.ACL, "wizard.model.summaryModel.acl", input);
    }

    public static Summary createErrorHandlingDetailsSummary(AbstractListenerPolicy policy) {
        String input = policy.getErrorTemplateName();
        return new Summary(Step.ERROR_HANDLING_DETAILS, "wizard.model.summaryModel.errorHandling", input);
    }

    /**
     * `authType` is a small code for the lookup: basic adds 1 and digest adds 2, so both give 3.
     * AWS signature overrides either with 4. Neither gives 0.
     */
    public static Summary createRemoteAddressSummary(AbstractHttpRemotePolicy policy) {
        int authType = 0;
        if (policy.isUseBasicAuthentication()) {
            authType += 1;
        }
        if (policy.isUseDigestAuthentication()) {
            authType += 2;
        }
        if (policy.isUseAwsSignature()) {
            authType = 4;
        }
        String authenticationSummary = WebUtils.lookupMessage("wizard.model.summaryModel.authenticationType", authType);
        // The type text is wrapped in the `authenticationType1` message only when the lookup
        // returned non-blank text. Otherwise it is appended to the address as it came back.
        if (!StringUtils.isBlank(authenticationSummary)) {
            authenticationSummary = WebUtils.lookupMessage("wizard.model.summaryModel.authenticationType1", authenticationSummary);
        }
        // The value starts as "ip:port" with the authentication text appended directly, with no
        // separator added here.
        String targetValue = policy.getRemoteServerIp() + ":" + policy.getRemoteServerPortStr() + authenticationSummary;
        // The user agent phrase is added only when the override flag is set. It shows yes or no
        // for the client user agent setting.
        if (policy.isProxyClientUserAgentOverride()) {
            targetValue += " " + WebUtils.lookupMessage("wizard.model.summaryModel.proxyClientUserAgent", LogUtils.yesNo(policy.isProxyClientUserAgent()));
        }

        // These defaults apply when dynamic routing is off: the generic "common.msg" key and a
        // single-space routing text for the tooltip.
        String msgKey = "common.msg";
        String userAgentValue = " ";
        if (policy.isDynamicEndpointRouting()) {
            msgKey = "wizard.model.summaryModel.dynamicEndpointRouting";
            // Host-header routing uses fixed wording. Any other routing mode shows the attribute
            // wording filled with the routing attribute name.
            userAgentValue = policy.getRoutingMode().equals(AbstractHttpRemotePolicy.RoutingMode.HostHeader)
                    ? ResourceBundleWrapper.LOGGING.getString("HTTPRP_HOST_HEADER")
                    : ResourceBundleWrapper.LOGGING.getString("HTTPRP_ATTRIBUTE", policy.getRoutingAttribute());
        }

        // The tooltip always states yes or no for dynamic routing plus the routing text, including
        // when routing is off.
        String tooltip = ResourceBundleWrapper.LOGGING.getString("HTTPRP_ROUTING_MODE", new Object[]{LogUtils.yesNo(policy.isDynamicEndpointRouting()), userAgentValue});
        return new Summary(Step.REMOTE_ADDRESS, "wizard.model.summaryModel.remoteServer", msgKey, targetValue, tooltip);
    }

    public static Summary createRemoteAuthSummary(HttpRemotePolicy policy) {
        // The auth mode's string form is appended to a key prefix, so each mode needs its own
        // selection key in the bundle.
        return new Summary(Step.REMOTE_AUTHENTICATION, "wizard.model.summaryModel.remoteAuthentication", "wizard.model.authMode.selections." + policy.getAuthMode(), "");
    }

    public static Summary createSpecifyAuthSummary(HttpRemotePolicy policy) {
        return new Summary(Step.SPECIFY_BASIC_AUTHENTICATION, "wizard.model.summaryModel.httpAuthenticationUserPolicy", policy.getHttpAuthenticationUserPolicy());
    }

    public static Summary createSslInitiationSummary(String summary) {
        return new Summary(Step.SSL_INITIATION, "wizard.model.summaryModel.sslInitiationPolicy", summary);
    }

    /**
     * Connect and read timeouts of 0 show default/none wording. A DNS timeout of 0 shows the empty
     * key's text, and a non-zero one uses the DNS message. The connection limit comes from
     * `getConnectionLimit`.
     */
    public static Summary createTimeoutsSummary(AbstractHttpRemotePolicy policy) {
        String defaultSummary = getTimeoutValue(policy.getConnectTimeout(), "wizard.model.summaryModel.default", "common.msg");
        String noneSummary = getTimeoutValue(policy.getReadTimeout(), "wizard.model.summaryModel.none1", "common.msg");
        String threadPoolSizeSummary = getTimeoutValue(policy.getDnsTimeout(), "wizard.model.summaryModel.empty", "wizard.model.summaryModel.dns");
        String maxConnections = getConnectionLimit(policy);
        return new Summary(Step.TIMEOUTS, "wizard.model.summaryModel.tcpTimeouts", "wizard.model.summaryModel.timeoutsSelection"
                , defaultSummary, noneSummary, threadPoolSizeSummary, maxConnections);
    }

    /**
     * Shows the numeric limit only when limiting is enabled; otherwise it shows the resolved
     * "unlimited" text.
     */
    private static String getConnectionLimit(AbstractHttpRemotePolicy policy) {
        String maxConnections;
        if (policy.isLimitConnections()) {
            maxConnections = Integer.toString(policy.getConnectionLimit());
        } else {
            maxConnections = ResourceBundleWrapper.WEBADMIN.getString("wizard.model.summaryModel.unlimited");
        }
        return maxConnections;
    }

    /**
     * Zero means unset and resolves `elseKey`. Any other value fills `msgKey` with whole seconds,
     * truncated. For example, 30000 ms gives "30" and 999 ms gives "0".
     */
    private static String getTimeoutValue(int timeout, String elseKey, String msgKey) {
        String targetValue;
        if (timeout == 0) {
            targetValue = ResourceBundleWrapper.WEBADMIN.getString(elseKey);
        } else {
            targetValue = ResourceBundleWrapper.WEBADMIN.getString(msgKey, Long.toString(TimeUnit.MILLISECONDS.toSeconds(timeout)));
        }
        return targetValue;
    }

    /**
     * The response processing flag is shown as on/off text.
     */
    public static Summary createResponseProcessingSummary(boolean useResponse) {
        String summary = LogUtils.onOffText(useResponse);
        return new Summary(Step.RESPONSE_PROCESSING, "wizard.model.summaryModel.processResponse", summary);
    }

    public static Summary createAddressSummary(String address) {
        return new Summary(Step.ADDRESS, "wizard.model.summaryModel.addresses", address);
    }

    public static Summary createConnectionFactorySummary(String connectionFactory) {
        return new Summary(Step.CONNECTION_FACTORY, "wizard.model.summaryModel.connectionFactory", connectionFactory);
    }

    /**
     * Passes the topic or queue key itself as the value, unresolved, with an empty extra argument.
     * The public request and reply variants differ only in step and headline key.
     */
    private static Summary createDestinationTypeSummary(Step step, String msgKey, boolean isTopic) {
        String targetValueKey = isTopic ? "wizard.model.summaryModel.topic" : "wizard.model.summaryModel.queue";
        return new Summary(step, msgKey, targetValueKey, "");
    }

    public static Summary createDestinationTypeSummary(boolean isTopic) {
        return createDestinationTypeSummary(Step.DESTINATION_TYPE, "wizard.model.summaryModel.destinationType", isTopic);
    }

    public static Summary createReplyDestinationType(boolean isTopic) {
        return createDestinationTypeSummary(Step.REPLY_DESTINATION_TYPE, "wizard.model.summaryModel.replyDestinationType", isTopic);
    }

    public static Summary createDestinationSummary(String destination) {
        return new Summary(Step.DESTINATION, "wizard.model.summaryModel.destination", destination);
    }

    /**
     * Only MAP and BYTES ids get their own key; every other id, including unknown ones, is shown
     * as text.
     */
    public static Summary createMessageTypeSummary(int jmsMessageType) {
        String messageType;
        if (JmsMessageType.MAP.getId() == jmsMessageType) {
            messageType = "wizard.model.summaryModel.map";
        } else if (JmsMessageType.BYTES.getId() == jmsMessageType) {
            messageType = "wizard.model.summaryModel.bytes";
        } else {
            messageType = "wizard.model.summaryModel.text";
        }
        return new Summary(Step.MESSAGE_TYPE, "wizard.model.summaryModel.messageType", messageType, "");
    }

    /**
     * The allowed types come from the policy and are formatted by `JmsMessageTypeFormatter` into
     * one display string.
     */
    public static Summary createAllowedMessageTypesSummary(AbstractJmsListenerPolicy policy) {
        String target = JmsMessageTypeFormatter.formatMessageTypes(policy.getAllowedMessageTypes());
        return new Summary(Step.ALLOWED_MESSAGE_TYPES, "wizard.model.summaryModel.allowedMessageTypes", target);
    }

    public static Summary createUsernameSummary(String userId) {
        return new Summary(Step.USER_NAME, "wizard.model.summaryModel.userId", userId);
    }

    /**
     * Takes no argument and always shows a fixed mask, so no password value reaches the summary.
     */
    public static Summary createPasswordSummary() {
        return new Summary(Step.PASSWORD, "wizard.model.summaryModel.password", "*******");
    }

    public static Summary createUseSslSummary(boolean isUseSsl) {
        return createOnOffSummary(Step.USE_SSL, "wizard.model.summaryModel.requireSsl", isUseSsl);
    }

    public static Summary createSynchronousSummary(boolean isSynchronous) {
        return createOnOffSummary(Step.SYNCHRONOUS, "wizard.model.summaryModel.synchronous", isSynchronous);
    }

    /**
     * The value reflects the policy's password-authentication flag.
     */
    public static Summary createAuthenticateMessageSummary(AbstractJmsListenerPolicy policy) {
        return createOnOffSummary(Step.AUTHENTICATE_MESSAGE, "wizard.model.summaryModel.authenticateMessage", policy.isPasswordAuth());
    }

    public static Summary createIgnoreJmsReplySummary(AbstractJmsListenerPolicy policy) {
        return createOnOffSummary(Step.IGNORE_JMS_REPLY_TO, "wizard.model.summaryModel.ignoreJmsReplyTo", policy.isIgnoreJmsReplyTo());
    }

    public static Summary createRequestDeliveryModeSummary(int jmsMessageType, boolean useQueue) {
        // 2 is the persistent JMS delivery mode
        boolean persistent = 2 == jmsMessageType;

        String targetValue;
        // The queue choice is tested first, so it hides the persistence setting whenever it is
        // true.
        if (useQueue) {
            targetValue = "wizard.model.summaryModel.asQueue";
        } else if (persistent) {
            targetValue = "wizard.model.summaryModel.persistent";
        } else {
            targetValue = "wizard.model.summaryModel.nonPersistent";
        }
        return new Summary(Step.REQUEST_DELIVERY_MODE, "wizard.model.summaryModel.deliveryMode", targetValue, "");
    }

    public static Summary createFieldSummary(String field) {
        return new Summary(Step.FIELD, "wizard.model.summaryModel.field", field);
    }

    /**
     * The policy's sync timeout is passed unchanged, with no unit conversion, unlike the other
     * timeout summaries.
     */
    public static Summary createSynchronousTimeoutSummary(AbstractJmsRemotePolicy policy) {
        return new Summary(Step.SYNC_TIMEOUT, "wizard.model.summaryModel.syncTimeout", policy.getSyncTimeout());
    }

    /**
     * Uses the reply destination headline rather than the reply queue one.
     */
    public static Summary createReplyDestinationSummary(AbstractJmsRemotePolicy policy) {
        return createReplyDestinationSummary(policy, false);
    }

    public static Summary createReplyDestinationSummary(AbstractJmsRemotePolicy policy, boolean isQueue) {
        String targetValue;
        // Precedence is propagate, then temporary queue, then permanent. The destination name is
        // passed as a parameter in every case.
        if (policy.isPropagateReplyTo()) {
            targetValue = "wizard.model.summaryModel.propagate";
        } else if (policy.isRepQueueTemp()) {
            targetValue = "wizard.model.summaryModel.temporary";
        } else {
            targetValue = "wizard.model.summaryModel.permanent";
        }

        String destination = policy.getRepDestination();
        String keyName = "wizard.model.summaryModel.replyDestination";

        // The queue flag changes only the headline key, not the value.
        if (isQueue) {
            keyName = "wizard.model.summaryModel.replyQueue";
        }
        return new Summary(Step.REPLY_DESTINATION, keyName, targetValue, destination);
    }

    public static Summary createReplyAllowedMessageTypesSummary(int messageTypes) {
        String targetValue = JmsMessageTypeFormatter.formatMessageTypes(messageTypes);
        return new Summary(Step.ALLOWED_MESSAGE_TYPES, "wizard.model.summaryModel.replyAllowedMessageTypes", targetValue);
    }

    public static Summary createReplyFieldSummary(String replyField) {
        return new Summary(Step.REPLY_FIELD, "wizard.model.summaryModel.replyField", replyField);
    }

    /**
     * The value is the priority number when one is set, and empty otherwise. When propagation is
     * on, that text is wrapped in the propagate message. For example, set 4 plus propagate gives
     * the propagate wording filled with "4"; propagate alone fills it with "".
     */
    public static Summary createPrioritySummary(AbstractJmsRemotePolicy policy) {
        String priority = "";
        if (policy.isSetJmsPriority()) {
            priority = Integer.toString(policy.getJmsPriority());
        }
        if (policy.isPropagateJmsPriority()) {
            priority = ResourceBundleWrapper.WEBADMIN.getString("wizard.model.summaryModel.propagate", priority);
        }
        return new Summary(Step.PRIORITY, "wizard.model.summaryModel.priority", priority);
    }

    /**
     * Follows the same two steps as the priority summary, using the time-to-live value and the TTL
     * propagation flag.
     */
    public static Summary createTimeToLiveSummary(AbstractJmsRemotePolicy policy) {
        String timeToLive = "";
        if (policy.isSetTimeToLive()) {
            timeToLive = Long.toString(policy.getTimeToLive());
        }

        if (policy.isPropagateTtl()) {
            timeToLive = ResourceBundleWrapper.WEBADMIN.getString("wizard.model.summaryModel.propagate", timeToLive);
        }
        return new Summary(Step.TIME_TO_LIVE, "wizard.model.summaryModel.timeToLive", timeToLive);
    }

    public static Summary createDynamicDestinationSummary(SolaceRemotePolicy policy) {
        // The choice index is 0 for a dynamic destination type and 1 otherwise; the destination
        // name follows as the second parameter.
        Object[] params = new Object[]{policy.getReqDestinationType().isDynamic() ? 0 : 1, policy.getReqDestination()};

        return new Summary(Step.DESTINATION, "wizard.model.summaryModel.destination"
                , "wizard.model.summaryModel.destination.choice", params);
    }

    public static Summary createHostNameSummary(String hostName) {
        return new Summary(Step.HOST_NAME, "wizard.model.summaryModel.hostName", hostName);
    }

    public static Summary createPortSummary(int port) {
        return new Summary(Step.PORT, "wizard.model.summaryModel.port", Integer.toString(port));
    }

    /**
     * Picks the static service or broker wording and routes the port, as text, through the private
     * varargs overload.
     */
    public static Summary createPortSummary(int port, boolean isService) {
        String targetValueKey = isService ? "wizard.model.summaryModel.staticService" : "wizard.model.summaryModel.broker";
        return createPortSummary(targetValueKey, Integer.toString(port));
    }

    /**
     * Every port summary that uses a selection key shares the same step and headline key.
     */
    private static Summary createPortSummary(String targetValueKey, Object... params) {
        return new Summary(Step.PORT, "wizard.model.summaryModel.port"
                , targetValueKey, params);
    }

    /**
     * The correlation flag is checked first, so the reply then shows "same as request" whatever
     * the message type. Otherwise 2 selects persistent and anything else non-persistent.
     */
    public static Summary createRequestDeliveryModeFactory(boolean isCorrelation, int jmsMessageType) {
        boolean persistent = 2 == jmsMessageType;
        String targetValue;
        if (isCorrelation) {
            targetValue = "wizard.model.summaryModel.sameAsRequestMessage";
        } else if (persistent) {
            targetValue = "wizard.model.summaryModel.persistent";
        } else {
            targetValue = "wizard.model.summaryModel.nonPersistent";
        }
        return new Summary(Step.REPLY_DELIVERY_MODE, "wizard.model.summaryModel.replyDeliveryMode", targetValue, "");
    }

    public static Summary createServerUrlSummary(String serverUrl) {
        return new Summary(Step.SERVER_URL, "wizard.model.summaryModel.connectionUri", serverUrl);
    }

    public static Summary createChannelSummary(String channel) {
        return new Summary(Step.CHANNEL, "wizard.model.summaryModel.channel", channel);
    }

    public static Summary createQueueManagerSummary(String queueManager) {
        return new Summary(Step.QUEUE_MANAGER, "wizard.model.summaryModel.queueManager", queueManager);
    }

    /**
     * Reuses the DESTINATION step with a queue-specific headline key.
     */
    public static Summary createQueueSummary(String queue) {
        return new Summary(Step.DESTINATION, "wizard.model.summaryModel.queue", queue);
    }

    public static Summary createUseJmsMessageSummary(boolean isMqrfh2) {
        return createUseJmsMessageSummary(Step.USE_JMS_MESSAGE, isMqrfh2, false);
    }

    /**
     * The reply flag selects the headline key and the MQRFH2 flag selects the value key. The value
     * key is passed unresolved, with an empty extra argument.
     */
    private static Summary createUseJmsMessageSummary(Step step, boolean isMqrfh2, boolean isReply) {
        String summary = isReply ? "wizard.model.summaryModel.useReplyJmsMessage" : "wizard.model.summaryModel.useJmsMessage";
        String targetValueKey = isMqrfh2 ? "wizard.model.summaryModel.useMqrfh2Message" : "wizard.model.summaryModel.useMqstrMessage";
        return new Summary(step, summary, targetValueKey, "");
    }

    public static Summary createSslCipherSpecSummary(String sslCipherSpec) {
        return new Summary(Step.SSL_CIPHER_SPEC, "wizard.model.summaryModel.sslCipherSpec", sslCipherSpec);
    }

    public static Summary createReplyUseJmsMessage(boolean isMqrfh2) {
        return createUseJmsMessageSummary(Step.REPLY_USE_JMS_MESSAGE, isMqrfh2, true);
    }

    public static Summary createLocalAddressSummary(String localAddress) {
        return new Summary(Step.LOCAL_ADDRESS, "wizard.model.summaryModel.localAddress", localAddress);
    }

    /**
     * Data and metadata encryption are formatted separately into two builders, which become the
     * two parameters of the encryption policies message.
     */
    public static Summary createEncryptionSummary(S3RemotePolicy policy) {
        StringBuilder data = new StringBuilder();
        appendEncryptionSummary(data, policy.isUseDataEncryption(), policy.getDataEncryptionPolicy(), policy.getDataDecryptionPolicy());

        StringBuilder metadata = new StringBuilder();
        appendEncryptionSummary(metadata, policy.isUseMetadataEncryption(), policy.getMetadataEncryptionPolicy(), policy.getMetadataDecryptionPolicy());

        return new Summary(Step.ENCRYPTION, "wizard.model.summaryModel.encryption", "wizard.model.summaryModel.encryptionPolicies", data, metadata);
    }

    /**
     * When enabled, appends "encryption,decryption" with nulls turned into empty strings. For
     * example, "encA" and null give "encA,". When disabled, appends the resolved "none" text.
     */
    private static void appendEncryptionSummary(StringBuilder builder, boolean isUseEncryption, String data, String metadata) {
        if (isUseEncryption) {
            builder.append(StringUtils.toStringOrEmpty((Object) data)).append(",")
                    .append(StringUtils.toStringOrEmpty((Object) metadata));
        } else {//default value
            builder.append(WebUtils.lookupMessage("wizard.model.summaryModel.none2"));
        }
    }

    public static Summary createAuthenticateSummary(boolean isAuthenticate) {
        return createOnOffSummary(Step.AUTHENTICATE, "wizard.model.summaryModel.authenticate", isAuthenticate);
    }

    /**
     * A null credentials value becomes an empty string before it fills the selection message.
     */
    public static Summary createCredentialsSummary(String credentials) {
        String target = StringUtils.toStringOrEmpty((Object) credentials);
        return new Summary(Step.CREDENTIALS, "wizard.model.summaryModel.credentials", "wizard.model.summaryModel.credentialsSelection", target);
    }

    public static Summary createVirtualHostSummary(String virtualHost) {
        return new Summary(Step.VIRTUAL_HOST, "wizard.model.summaryModel.virtualHost", virtualHost);
    }

    /**
     * Shows the enum constant's name in lower case. A null exchange type fails at the `name()`
     * call.
     */
    public static Summary createExchangeTypeSummary(ExchangeType exchangeType) {
        String exchangeTypeName = exchangeType.name().toLowerCase();
        return new Summary(Step.EXCHANGE_TYPE, "wizard.model.summaryModel.exchangeType", exchangeTypeName);
    }

    public static Summary createExchangeNameSummary(String exchangeName) {
        return new Summary(Step.EXCHANGE_NAME, "wizard.model.summaryModel.exchangeName", exchangeName);
    }

    public static Summary createRoutingKeySummary(String routingKey) {
        return new Summary(Step.ROUTING_KEY, "wizard.model.summaryModel.routingKey", routingKey);
    }

    /**
     * The choice index is 0 when all headers must match and 1 otherwise. The headers are formatted
     * by `AmqpUtils` as the second parameter.
     */
    public static Summary createMatchingHeadersSummary(AmqpListenerConfig policy) {
        return new Summary ( Step.MATCHING_HEADERS, "wizard.model.summaryModel.matchingHeaders"
                , "wizard.model.summaryModel.matchingChoice", policy.isMatchAll() ? 0 : 1
                , AmqpUtils.formatHeaders( policy.getMatchingHeaders() ) );
    }

    public static Summary createQueueNameSummary(String queueName) {
        return new Summary(Step.QUEUE_NAME, "wizard.model.summaryModel.queueName", queueName);
    }

    public static Summary createQueuePersistenceSummary(boolean isQueuePersistence) {
        return createOnOffSummary(Step.QUEUE_PERSISTENCE, "wizard.model.summaryModel.queuePersistence", isQueuePersistence);
    }

    public static Summary createReplyPersistenceSummary(boolean isReplyPersistence) {
        return createOnOffSummary(Step.REPLY_PERSISTENCE, "wizard.model.summaryModel.replyQueuePersistence", isReplyPersistence);
    }

    /**
     * Kerberos wording is added only when authentication is required and Kerberos is enabled. When
     * authentication is not required, the headline stays "common.msg" with empty details.
     */
    public static Summary createPasswordAuthenticationSummary(NfsListenerPolicy model) {
        String summary = "common.msg";
        String details = "";
        if (model.isRequirePasswordAuthentication()) {
            summary = "wizard.model.summaryModel.requireAuthentication";
            if (model.isUseKerberosAuthentication()) {
                details = WebUtils.lookupMessage("wizard.model.summaryModel.kerberosAuthentication");
            }
        }
        return new Summary(Step.PASSWORD_AUTHENTICATION, "wizard.model.summaryModel.passwordAuthentication", summary, details, model.getPasswordAuthRealm());
    }

    public static Summary createCommitSummary(boolean isCommit) {
        return createOnOffSummary(Step.COMMIT, "wizard.model.summaryModel.commit", isCommit);
    }

    /**
     * The mechanism object itself is passed as the parameter of the SASL message, not a resolved
     * name.
     */
    public static Summary createSaslMechanismSummary(SaslMechanism saslMechanism) {
        return new Summary(Step.SASL_MECHANISM, "wizard.model.summaryModel.authentication"
                , "wizard.model.summaryModel.sasl", saslMechanism);
    }

    public static Summary createLoggingSummary(boolean isLogging) {
        return createOnOffSummary(Step.LOGGING, "wizard.model.summaryModel.verboseLogging", isLogging);
    }

    public static Summary createRemoteAddressSummary(String host, String port) {
        return new Summary(Step.REMOTE_ADDRESS, "wizard.model.summaryModel.remoteServer"
                , "wizard.model.summaryModel.remoteAddress", host, port);
    }

    /**
     * Uses the credential source's id as the parameter of a logging-style key rather than a wizard
     * summary key.
     */
    public static Summary createRemoteAuthentication(CredentialSource model) {
        return new Summary(Step.REMOTE_AUTHENTICATION, "wizard.model.summaryModel.remoteAuthentication"
                , "AMQP10_CREDENTIAL_SOURCE", model.getId());
    }

    /**
     * A null user policy is shown as an empty string.
     */
    public static Summary createUserPolicySummary(String userPolicy) {
        if (userPolicy == null) {
            userPolicy = "";
        }
        return new Summary(Step.USER_POLICY, "wizard.model.summaryModel.userPolicy", userPolicy);
    }

    /**
     * The default wording is resolved once and used for both timeouts. Each timeout is then either
     * its whole seconds or that default, depending on its own flag.
     */
    public static Summary createTimeoutsSummary(Amqp10RemotePolicy builder) {
        boolean isSetIdleTimeout = builder.isUseIdleTimeout();
        int idleTimeout = builder.getIdleTimeoutMillis();
        boolean isSetTransferTimeout = builder.isUseTransferTimeout();
        int transferTimeout = builder.getTransferTimeoutMillis();

        String defaultValue = ResourceBundleWrapper.WEBADMIN.getString("wizard.model.summaryModel.default");
        String idleTout = getTimeoutValue(isSetIdleTimeout, idleTimeout, defaultValue);
        String transferTout = getTimeoutValue(isSetTransferTimeout, transferTimeout, defaultValue);
        return new Summary(Step.TIMEOUTS, "wizard.model.summaryModel.timeouts"
                , "wizard.model.summaryModel.timeouts.idleTransfer", idleTout, transferTout);
    }

    /**
     * Unlike the int overload, this takes the unset state from a flag, so a timeout of 0 with the
     * flag on shows "0". The fallback is already resolved text, not a key.
     */
    private static String getTimeoutValue(boolean isSetTimeout, int timeoutMillis, String defaultValue) {
        String tout;
        if (isSetTimeout) {
            tout = Long.toString(TimeUnit.MILLISECONDS.toSeconds(timeoutMillis));
        } else {
            tout = defaultValue;
        }
        return tout;
    }

    public static Summary createProtocolSummary(Protocol model) {
        // A null protocol is shown as an empty string rather than failing.
        String protocolStr = model == null ? "" : model.getProtocolDisplayName();
        return new Summary(Step.PROTOCOLS, "wizard.model.summaryModel.protocol", protocolStr);
    }

    /**
     * The policy names are joined into one string with `StringUtils.join`.
     */
    public static Summary createListenerPoliciesSummary(List<String> policyNames) {
        String list = StringUtils.join((Collection) policyNames);
        return new Summary(Step.POLICIES, "wizard.model.summaryModel.listenerPolicies", list);
    }

    public static Summary createStrategySummary(Strategy strategy) {
        // The key suffix is the strategy's string form, so each strategy needs its own bundle
        // entry. A null strategy produces a key ending in "null".
        String strategyStr = ResourceBundleWrapper.WEBADMIN.getString("wizard.model.summaryModel.strategies." + strategy);
        return new Summary(Step.STRATEGY, "wizard.model.summaryModel.strategy", strategyStr);
    }

    public static Summary createHealthCheckSummary(GroupRemotePolicy.HealthCheckMechanism healthCheck, String healthCheckUri) {
        // The target key comes from the health-check mechanism, and the URI is passed as its
        // parameter.
        String targetValueKey = "wizard.model.summaryModel.healthCheck." + healthCheck;
        return new Summary(Step.HEALTH_CHECK, "wizard.model.summaryModel.healthCheck"
                , targetValueKey, healthCheckUri);
    }

    public static Summary createRetryDelaySummary(int retryDelay) {
        return new Summary(Step.RETRY_DELAY, "wizard.model.summaryModel.retryDelay", Integer.toString(retryDelay));
    }

    /**
     * Same choice as `getConnectionLimit`, but the unlimited text is resolved through
     * `WebUtils.lookupMessage` instead of the WEBADMIN bundle.
     */
    public static Summary createConnectionLimitSummary(boolean isConnectionLimit, int connectionLimit) {
        String targetValue;
        if (isConnectionLimit) {
            targetValue = Integer.toString(connectionLimit);
        } else {
            targetValue = WebUtils.lookupMessage("wizard.model.summaryModel.unlimited");
        }
        return new Summary(Step.CONNECTION_LIMIT, "wizard.model.summaryModel.connectionLimit", targetValue);
    }

    public static Summary createServerAffinitySummary(GroupRemotePolicy.ServerAffinity serverAffinity) {
        // Resolves wording keyed by the affinity value's string form, in the same way as the
        // strategy summary.
        String affinityType = ResourceBundleWrapper.WEBADMIN.getString("wizard.model.summaryModel.serverAffinity." + serverAffinity);
        return new Summary(Step.SERVER_AFFINITY, "wizard.model.summaryModel.serverAffinity", affinityType);
    }

    public static Summary createServerAffinityHeaderSummary(String targetValue) {
        String msgKey = "wizard.model.summaryModel.serverAffinityHeader";
        return new Summary(Step.SERVER_AFFINITY_HEADER, "wizard.model.summaryModel.serverAffinityHeader", targetValue);
    }

    public static Summary createServerAffinityCookieSummary(String targetValue) {
        String msgKey = "wizard.model.summaryModel.serverAffinityCookie";
        return new Summary(Step.SERVER_AFFINITY_COOKIE, "wizard.model.summaryModel.serverAffinityCookie", targetValue);
    }

    /**
     * Same join as the listener list, but under the remote policies headline.
     */
    public static Summary createRemotePoliciesSummary(List<String> policyNames) {
        String list = StringUtils.join((Collection) policyNames);
        return new Summary(Step.POLICIES, "wizard.model.summaryModel.remotePolicies", list);
    }

    public static Summary createSubTypeSummary(SmtpRemotePolicy.SubType subType) {
        String targetValueKey = "wizard.model.summaryModel.subTypeSelection";
        // The subtype id fills the selection message, which is resolved here, and the resolved
        // text becomes the value.
        String targetValue = ResourceBundleWrapper.WEBADMIN.getString("wizard.model.summaryModel.subTypeSelection", subType.getId());
        return new Summary(Step.SUB_TYPE, "wizard.model.summaryModel.subType", targetValue);
    }

    public static Summary createFromAddressSummary(SmtpRemotePolicy policy) {
        String msgKey;
        String summary;
        // A static sender source shows the literal from-address. Otherwise the headline switches
        // to the attribute form and shows the sender attribute name.
        if (policy.getSenderSource().isStatic()) {
            msgKey = "wizard.model.summaryModel.fromAddress";
            summary = policy.getFromAddress();
        } else {
            msgKey = "wizard.model.summaryModel.fromAddressAttribute";
            summary = policy.getSenderAttribute();
        }
        return new Summary(Step.FROM_ADDRESS, msgKey, summary);
    }

    public static Summary createToAddressSummary(SmtpRemotePolicy policy) {
        Summary result;
        // A static recipient source shows the literal to-address. Otherwise the recipient, CC and
        // BCC attribute names, with nulls turned into empty strings, fill the attribute value
        // message.
        if (policy.getRecipientSource().isStatic()) {
            result = new Summary(Step.TO_ADDRESS, "wizard.model.summaryModel.toAddress", policy.getToAddress());
        } else {
            String msg = "wizard.model.summaryModel.toAddressAttributeValue";
            result = new Summary(Step.TO_ADDRESS, "wizard.model.summaryModel.toAddressAttribute", msg
                    , StringUtils.nullToEmpty(policy.getRecipientAttribute())
                    , StringUtils.nullToEmpty(policy.getCcAttribute())
                    , StringUtils.nullToEmpty(policy.getBccAttribute())
            );
        }
        return result;
    }

    public static Summary createSubjectSummary(SmtpRemotePolicy policy) {
        String summary;
        String msgKey;
        // As with the from-address, a static subject shows its text and a dynamic one shows the
        // attribute name under a different headline key.
        if (policy.getSubjectSource().isStatic()) {
            msgKey = "wizard.model.summaryModel.subject";
            summary = policy.getSubject();
        } else {
            msgKey = "wizard.model.summaryModel.subjectAttribute";
            summary = policy.getSubjectAttribute();
        }
        return new Summary(Step.SUBJECT, msgKey, summary);
    }

    public static Summary createMessageVPNSummary(String messageVPN) {
        return new Summary(Step.MESSAGE_VPN, "wizard.model.summaryModel.messageVPN", messageVPN);
    }

    public static Summary createNumberOfSessionsSummary(int numberOfSessions) {
        // The session count is shown as a plain decimal string.
        return new Summary(Step.NUMBER_OF_SESSIONS, "wizard.model.summaryModel.sessions", Integer.toString(numberOfSessions));
    }

    /**
     * The given text is passed through as the response handling value.
     */
    public static Summary createResponseHandlingSummary(String targetValue ) {
        return new Summary( Step.RESPONSE_HANDLING , "wizard.model.summaryModel.responseHandling" , targetValue );
    }


    /**
     * The durability option index is 0 for durable and 1 otherwise.
     */
    public static Summary createDurabilitySummary(boolean durable ) {
        String paramsValue = "wizard.model.summaryModel.durability.option";
        return new Summary ( Step.DURABILITY , "wizard.model.summaryModel.durability" , paramsValue
                , durable ? 0 : 1 );
    }
}
