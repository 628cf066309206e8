/*
 * Holds the settings for a listener that takes messages from WebLogic JMS destinations over t3,
 * and getPeer turns them into a running WebLogicListener. The connection target is one
 * comma-separated addresses string, not a host and port. The deprecated setHost and setPort fold
 * their values into that string. The shared "marked to be saved" flag records that the string or
 * the connection factory was filled in automatically. isSocketUp probes the ports the string
 * names, getNumberOfConnections counts its entries, and the display map and endpoint info expose
 * it.
 */
package com.ralreza.server.listener.weblogic;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.jms.JmsConnectionPolicy;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The web logic listener policy is a holder class for the configuration
 * parameters used to setup a listener that will listen to web logic messages.
 */
@TaskLink(url = WebLogicListenerPolicy.LINK_URL)
@ObjectType(displayKey = "WEBLOGIC_LISTENER_POLICY_TYPE")
@XmlRootElement(name = "webLogicListenerPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "webLogicListenerPolicies")
@XmlAccessorType(XmlAccessType.NONE)
public class WebLogicListenerPolicy extends AbstractJmsListenerPolicy implements JmsConnectionPolicy {

    /**
     * String.format-style template for the policy's wizard page, with one %s slot, used by the
     * TaskLink annotation.
     */
    public static final String LINK_URL = "/webadmin/webLogic/webLogicListenerWizard/%s";

    // protocol
    private WebLogicAdapter.Protocol _protocol = WebLogicAdapter.Protocol.T3;

    /**
     * Port applied by the constructor, also read by WebLogicRemotePolicy for its default port and
     * port check.
     */
    public static final int PORT = 7001;
    public static final int SSL_PORT = 7002;

    // this address is too complicate to have a separate host and port
    private String _addresses = "";
    private String _connectionFactory = "";

    public static final String DEFAULT_NAME_PREFIX = "WebLogicListenerPolicy";

    /**
     * _addresses is already "" when this body runs, so setPort either seeds "host:7001" or hands
     * 7001 to super.setPort, depending on whether the superclass already holds a host.
     */
    public WebLogicListenerPolicy() {
        setPort(PORT);
    }

    /**
     * Writes "host:port" into _addresses only when the superclass holds a host and the string is
     * empty or still marked as generated; otherwise a valid port goes to super.setPort. With host
     * "mq1" and empty addresses, setPort(7005) gives "mq1:7005" and sets the mark, and a later
     * setPort(7010) rewrites it to "mq1:7010"; after setAddresses clears the mark, ports reach
     * only the superclass. In the first branch the superclass port is left as it was, and an
     * invalid port is dropped silently.
     */
    @Override
    @Deprecated
    public void setPort(final int port) {
        if (AddressValidator.isValidPort(port) && !StringUtils.isEmpty(super.getHost())
                && (StringUtils.isEmpty(_addresses) || !StringUtils.isEmpty(_addresses) && isMarkedToBeSaved())) {
            _addresses = super.getHost() + ":" + port;
            setMarkedToBeSaved(true);
        } else if (AddressValidator.isValidPort(port)) {
            try {
                super.setPort(port);
            } catch (final ValidationException e) {
                // Ignore validation exception
            }
        }
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public int getPort() {
        return super.getPort();
    }

    /**
     * Null and excluded from XML, so the host travels only inside the addresses string; this class
     * reads the stored host through super.getHost().
     */
    @Override
    @XmlTransient
    public String getHost() {
        return null;
    }

    /**
     * A non-empty host, a valid current port and empty addresses together seed "host:port" and set
     * the mark; otherwise only a host accepted by AddressValidator is stored. Addresses that are
     * already set are never changed here, and a ValidationException is swallowed.
     */
    @Override
    @Deprecated
    public void setHost(final String host) {
        try {
            if (!StringUtils.isEmpty(host) && AddressValidator.isValidPort(getPort()) && StringUtils.isEmpty(_addresses)) {
                _addresses = host + ":" + getPort();
                super.setHost(host);
                setMarkedToBeSaved(true);
            } else if (AddressValidator.isHostOrAddress(host)) {
                super.setHost(host);
            }
        } catch (final ValidationException e) {
            // Ignore validation exception
        }
    }

    /**
     * An empty connection factory gets the adapter's default name for a topic or a queue and is
     * marked as generated, while a factory that is already set is kept. The factory is still empty
     * when setConnectionFactory runs, so that call leaves the mark alone.
     */
    @Override
    public final void setTopic(final boolean topic) {
        if (StringUtils.isEmpty(_connectionFactory)) {
            setConnectionFactory(WebLogicAdapter.getConnectionFactoryName(topic));
            setMarkedToBeSaved(true);
        }
        super.setTopic(topic);
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public final String getAddresses() {
        return _addresses;
    }

    /**
     * Clears the mark so that setPort no longer overwrites addresses supplied explicitly.
     */
    public final void setAddresses(final String addresses) {
        _addresses = addresses;
        setMarkedToBeSaved(false);
    }

    @Override
    @ApiModelProperty
    @XmlElement
    public final String getConnectionFactory() {
        return _connectionFactory;
    }

    /**
     * Replacing a non-empty factory while the mark is set clears the mark that setTopic set.
     */
    public final void setConnectionFactory(final String connectionFactory) {
        if (this.isMarkedToBeSaved() && !StringUtils.isEmpty(_connectionFactory)) {
            this.setMarkedToBeSaved(false);
        }
        _connectionFactory = connectionFactory;
    }

    public WebLogicAdapter.Protocol getProtocol() {
        return _protocol;
    }

    public void setProtocol(final WebLogicAdapter.Protocol protocol) {
        _protocol = protocol;
    }

    @Override
    public String getListenerProtocolString() {
        return "t3";
    }

    @Override
    public String getDefaultNamePrefix() {
        return DEFAULT_NAME_PREFIX;
    }

    /**
     * One per comma-separated entry, or 1 when no addresses are set: "h1:7001,h2:7002+7003" gives
     * 2. String.split drops trailing empty strings, so "h1:7001," gives 1.
     */
    @Override
    public int getNumberOfConnections() {
        int count = 1;
        if (!StringUtils.isEmpty(_addresses)) {
            count = _addresses.split(",").length;
        }
        return count;
    }

    /**
     * The type check keeps instances of other policy classes from comparing equal through the
     * superclass check.
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof WebLogicListenerPolicy && super.equals(o);
    }

    @Override
    public int hashCode() {
        return getReferenceName().hashCode();
    }

    @Override
    public ListenerPeer getPeer() {
        return new WebLogicListener(this.clone());
    }

    /**
     * Returns a map of parameter names & values to show on the policy display.
     *
     * @return A map of parameter names & values to show on the policy display.
     */
    @Override
    public Map<String, String> getDisplayParameterMap() {
        final Map<String, String> parameters = super.getDisplayParameterMap();
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_ADDRESSES"), _addresses);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_CONNECTION_FACTORY"), _connectionFactory);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_NUMBER_OF_SESSIONS"), Integer.toString(getNumberOfSessions()));
        // Choice 0 selects the topic text, 1 the queue text.
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_DESTINATION_TYPE"),
                ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_DESTINATION_TYPE_CHOICE", isTopic() ? 0 : 1));
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_DESTINATION"), getDestination());
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_MESSAGE_TYPE"),
                ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_MESSAGE_TYPE_CHOICE", getMessageType()));
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_ALLOWED_MESSAGE_TYPES"),
                JmsMessageTypeFormatter.formatMessageTypes(getAllowedMessageTypes()));
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_FIELD"), getField() == null ? "" : getField());
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_USER_ID"), getUserName());
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_PASSWORD"), "********");
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_REQUIRES_SSL"), LogUtils.yesNo(isUseSSL()));
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_SSL_INITIATION_POLICY"), getSSLPolicy() == null ? "" : getSSLPolicy());
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_AUTHENTICATE_MESSAGE"), LogUtils.yesNo(isPasswordAuth()));
        // A null or empty ACL policy name shows the allow-all text.
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_ACCESS_CONTROL"),
                getAclPolicyName() == null || getAclPolicyName().equals("") ? ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_ALLOW_ALL")
                        : getAclPolicyName());
        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_SYNCHRONOUS_POLICY"), LogUtils.yesNo(isSynchronous()));
        if (!isSynchronous()) {
            // The ignore reply to option is only shown for asynch listener
            // policies
            parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_IGNORE_REPLY_TO"), LogUtils.yesNo(isIgnoreJmsReplyTo()));
        }

        parameters.put(ResourceBundleWrapper.LOGGING.getString("WEBLOGIC_ERROR_HANDLING"), getErrorTemplateName());

        return parameters;
    }

    /**
     * Clones the web logic listener policy.
     *
     * @return A cloned web logic listener policy.
     */
    @Override
    public WebLogicListenerPolicy clone() {
        return (WebLogicListenerPolicy) super.clone();
    }

    /**
     * Entries without exactly one ':' are skipped. Single ports are probed directly and ranges
     * through isUp: "h1:7001+7005-7007,h2:7002" tries h1:7001, then h1 7005 to 7007, then h2:7002.
     * A non-numeric port throws NumberFormatException out of this method.
     */
    @Override
    protected final boolean isSocketUp() {
        boolean connected = false;
        /*
         * Iterate over comma separated host:port entries - a port may be a
         * single port, a range (begin-end) or several joined by '+' - the
         * policy is up if any of the ports accepts a connection
         */
        if (!StringUtils.isEmpty(_addresses)) {
            final String[] entries = _addresses.split(",");
            for (final String entry : entries) {
                final String[] parts = entry.split(":");
                if (parts.length == 2) {
                    final String host = parts[0];
                    final String portSpec = parts[1];
                    if (portSpec.contains("+")) {
                        final String[] splitPortSpec = portSpec.split("\\+");
                        for (final String port : splitPortSpec) {
                            if (port.contains("-")) {
                                if (isUp(host, port)) {
                                    connected = true;
                                    // This break leaves only the '+' loop, so later entries are
                                    // still probed while connected stays true.
                                    break;
                                }
                            } else {
                                if (SocketUtil.isOpenTracked(host, Integer.parseInt(port))) {
                                    connected = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (portSpec.contains("-")) {
                            if (isUp(host, portSpec)) {
                                connected = true;
                                break;
                            }
                        } else {
                            if (SocketUtil.isOpenTracked(host, Integer.parseInt(portSpec))) {
                                connected = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // An open port alone is not enough, because isPeerUp must also agree; empty addresses
        // return false without probing.
        if (connected) {
            connected = isPeerUp();
        }
        return connected;
    }

    /**
     * Probes every port from begin to end inclusive and returns at the first open one: "7005-7007"
     * tries 7005, 7006 and 7007. If begin is greater than end, nothing is probed and the result is
     * false.
     */
    private boolean isUp(final String host, final String port) {
        final String[] splitPort = port.split("-");
        final int beginPort = Integer.parseInt(splitPort[0]);
        final int endPort = Integer.parseInt(splitPort[1]);
        for (int i = beginPort; i <= endPort; ++i) {
            // check each connection for all ports
            if (SocketUtil.isOpenTracked(host, i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Protocol getNetworkProtocol() {
        return Protocol.WEBLOGIC;
    }

    /**
     * The whole addresses string becomes the endpoint's domain, since the policy keeps no separate
     * host.
     */
    @Override
    public ListenerEndpoint getServerPolicyInfo() {
        final ListenerEndpoint se = super.getServerPolicyInfo();
        se.setDomain(getAddresses());
        return se;
    }

}
