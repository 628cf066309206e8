/*
 * Holds the settings for sending requests to WebLogic JMS destinations over t3, with reply
 * settings for synchronous use, and getPeer builds a WebLogicRemoteListener from a clone. As in
 * WebLogicListenerPolicy, the deprecated setters fold host and port into one comma-separated
 * addresses string. The "marked to be saved" flag records that the string or the request
 * connection factory was generated. The request factory also serves as the JmsConnectionPolicy
 * connection factory, and the display map and endpoint info expose the addresses.
 */
package com.ralreza.server.listener.weblogic;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.server.listener.jms.JmsConnectionPolicy;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@TaskLink(url = WebLogicRemotePolicy.LINK_URL)
@ObjectType(displayKey = "WEBLOGIC_REMOTE_TYPE")
@XmlRootElement(name = "webLogicRemotePolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "webLogicRemotePolicies")
public class WebLogicRemotePolicy extends AbstractJmsRemotePolicy implements JmsConnectionPolicy {

    public static final String DEFAULT_NAME_PREFIX = "WebLogicRemotePolicy";

    public static final String LINK_URL = "/webadmin/webLogic/webLogicRemoteWizard/%s";

    private String _addresses = "";
    /**
     * Has no initial value, and setReqTopic fills it while it is empty.
     */
    private String _reqConnectionFactory;

    /**
     * _addresses is already "" when this overridden setPort runs, so 7001 either seeds "host:7001"
     * or goes to super.setPort, depending on whether the superclass holds a host.
     */
    public WebLogicRemotePolicy() {
        super();
        this.setPort(WebLogicListenerPolicy.PORT);
    }

    @Override
    public String getRemoteProtocolString() {
        return "t3";
    }

    @Override
    public Protocol getNetworkProtocol() {
        return Protocol.WEBLOGIC;
    }

    /**
     * Follows the listener policy's rule with one more condition: a generated address string is
     * never rewritten to the default port 7001. With host "r1" and marked addresses "r1:7003",
     * setPort(7004) gives "r1:7004", while setPort(7001) keeps the string and passes 7001 to
     * super.setPort. Empty addresses are still seeded with 7001.
     */
    @Override
    @Deprecated
    public void setPort(final int port) {
        if (AddressValidator.isValidPort(port) && !StringUtils.isEmpty(super.getHost())
                && (StringUtils.isEmpty(_addresses) || !StringUtils.isEmpty(_addresses) && this.isMarkedToBeSaved()
                        && port != WebLogicListenerPolicy.PORT)) {
            _addresses = super.getHost() + ":" + port;
            this.setMarkedToBeSaved(true);
        } else if (AddressValidator.isValidPort(port)) {
            try {
                super.setPort(port);
            } catch (final ValidationException e) {
                // Ignore validation exception
            }
        }
    }

    /**
     * Null and excluded from XML, so the host is carried only in the addresses string.
     */
    @Override
    @XmlTransient
    public String getHost() {
        return null;
    }

    /**
     * Empty addresses are seeded with "host:port" from the port read once here and then marked;
     * otherwise the host is stored only if AddressValidator accepts it. Existing addresses are
     * never changed by a new host.
     */
    @Override
    @Deprecated
    public void setHost(final String host) {
        try {
            final int port = getPort();
            if (!StringUtils.isEmpty(host) && AddressValidator.isValidPort(port) && StringUtils.isEmpty(_addresses)) {
                _addresses = host + ":" + port;
                super.setHost(host);
                this.setMarkedToBeSaved(true);
            } else if (AddressValidator.isHostOrAddress(host)) {
                super.setHost(host);
            }
        } catch (final ValidationException e) {
            // Ignore validation exception
        }
    }

    /**
     * An empty request factory gets the adapter's default topic or queue name and is marked as
     * generated, and an existing one is kept.
     */
    @Override
    public final void setReqTopic(final boolean topic) {
        if (StringUtils.isEmpty(_reqConnectionFactory)) {
            setReqConnectionFactory(WebLogicAdapter.getConnectionFactoryName(topic));
            setMarkedToBeSaved(true);
        }
        super.setReqTopic(topic);
    }

    /**
     * Serves the request factory as the JmsConnectionPolicy connection factory.
     */
    @Override
    public String getConnectionFactory() {
        return getReqConnectionFactory();
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public final String getAddresses() {
        return _addresses;
    }

    /**
     * Clears the mark so setPort no longer rewrites addresses set explicitly.
     */
    public final void setAddresses(final String addresses) {
        _addresses = addresses;
        this.setMarkedToBeSaved(false);
    }

    /**
     * Serialized as "connectionFactory", the same element name the listener policy uses.
     */
    @ApiModelProperty
    @XmlElement(name = "connectionFactory")
    public final String getReqConnectionFactory() {
        return _reqConnectionFactory;
    }

    /**
     * Replacing a non-empty factory while marked clears the mark that setReqTopic set.
     */
    public final void setReqConnectionFactory(final String connectionFactory) {
        if (this.isMarkedToBeSaved() && !StringUtils.isEmpty(_reqConnectionFactory)) {
            this.setMarkedToBeSaved(false);
        }
        _reqConnectionFactory = connectionFactory;
    }

    @Override
    public String getDefaultNamePrefix() {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public ListenerPeer getPeer() {
        return new WebLogicRemoteListener(this.clone());
    }

    @Override
    public WebLogicRemotePolicy clone() {
        return (WebLogicRemotePolicy) super.clone();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        final Map<String, String> parameterMap = super.getDisplayParameterMap();

        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_ADDRESSES"), _addresses);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_CONNECTION_FACTORY"), _reqConnectionFactory);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_DESTINATION_TYPE"),
                ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_DESTINATION_TYPE_CHOICE", isReqTopic() ? 0 : 1));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_DESTINATION"), getReqDestination());
        // Persistent delivery selects choice 0, any other mode choice 1.
        final Integer deliveryChoice = getReqDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT ? 0 : 1;
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_DELIVERY_MODE"),
                ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_DELIVERY_MODE_CHOICE", deliveryChoice));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_MESSAGE_TYPE"),
                ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_MESSAGE_TYPE_CHOICE", getReqMessageType()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_FIELD"), getReqField() == null ? "" : getReqField());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_USER_ID"), getReqUserName());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_PASSWORD"), "********");
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_REQUIRES_SSL"), LogUtils.onOffText(isUseSSL()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_SSL_INITIATION_POLICY"),
                getSSLPolicy() == null ? "" : getSSLPolicy());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_SYNCHRONOUS_POLICY"), LogUtils.onOffText(isSynchronous()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_PROCESS_RESPONSE"), LogUtils.onOffText(isProcessResponse()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_SYNCHRONOUS_TIMEOUT"), getSyncTimeout());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_REPLY_QUEUE"),
                ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_REPLY_QUEUE_CHOICE", isRepQueueTemp() ? 0 : 1));
        // The reply type reuses the request destination-type choices, 0 for a topic and 1 for a
        // queue.
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_REPLY_DESTINATION_TYPE"),
                ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_DESTINATION_TYPE_CHOICE", isRepTopic() ? 0 : 1));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_REPLY_DESTINATION"), getRepDestination());

        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_REPLY_ALLOWED_MESSAGE_TYPES"),
                JmsMessageTypeFormatter.formatMessageTypes(getRepAllowedMessageTypes()));

        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_REPLY_FIELD"), getRepField());
        // Stays blank unless a time to live has been set.
        String ttl = "";
        if (isSetTimeToLive()) {
            ttl = Long.toString(getTimeToLive());
        }
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_TTL"), ttl);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_PROPAGATE_TTL"), LogUtils.onOffText(isPropagateTtl()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REMOTE_ENABLED"), LogUtils.yesNo(getEnabled()));

        return parameterMap;
    }

    /**
     * The addresses string becomes the endpoint's domain, since no separate host is kept.
     */
    @Override
    public ListenerEndpoint getServerPolicyInfo() {
        final ListenerEndpoint se = super.getServerPolicyInfo();
        se.setDomain(getAddresses());
        return se;
    }

}
