package com.ralreza.server.listener.solace;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.jms.JmsConnectionPolicy;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Solace Protocol Listener Policy for Wizard-built.
 *
 */

@TaskLink(url = SolaceListenerPolicy.LINK_URL)
@ObjectType(displayKey = "SOLACE_LISTENER_POLICY_TYPE")
@XmlRootElement(name = "solaceListenerPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "solaceListenerPolicies")
@XmlAccessorType(XmlAccessType.NONE)
public class SolaceListenerPolicy extends AbstractJmsListenerPolicy
        implements JmsConnectionPolicy {

    /**
     * The %s placeholder in the link is filled in by the task link handling.
     */
    public static final String LINK_URL = "/webadmin/solace/solaceListenerWizard/%s";

    // Default name of the policy.
    public static final String DEFAULT_NAME_PREFIX = "SolaceListenerPolicy";

    /**
     * Used only by isSocketUp for addresses that give no port.
     */
    private static final int DEFAULT_PORT = 55555;

    // Connection properties to be added to JNDI configuration.
    private String _addresses;

    /**
     * Defaults apply until the setters or deserialisation replace them.
     */
    private String _messageVPN = "vpn";
    private String _connectionFactory = "cf/default";

    /**
     * Ignored; the Solace server is given by the addresses.
     *
     * @param host domain name or IP address of host.
     */
    @Override
    public void setHost(final String host) {
        // Listener Wizard uses "Addresses" instead.
    }

    /**
     * Get the host for the Solace server.
     *
     * @return domain name or IP address of host.
     */
    @Override
    @XmlTransient
    public String getHost() {
        // Marked transient because the server location comes from the addresses element.
        return super.getHost();
    }

    /**
     * Ignored; the ports are given by the addresses.
     *
     * @param port new port.
     */
    @Override
    public void setPort(final int port) {
        // Listener Wizard uses "Addresses" instead.
    }

    /**
     * Is SSL used.
     * @return true if SSL is used.
     */
    @Override
    @XmlTransient
    public boolean isUseSSL() {
        return super.isUseSSL();
    }

    /**
     * Get Metadata for Jms.Field. Not serialized for Solace.
     * @return the field
     */
    @Override
    @XmlTransient
    public String getField() {
        return super.getField();
    }

    /**
     * Get Metadata for Jms.SSLPolicy. Not serialized for Solace.
     * @return the SSL policy
     */
    @Override
    @XmlTransient
    public String getSSLPolicy() {
        return super.getSSLPolicy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getListenerProtocolString() {
        return SolaceAdapter.Protocol.SMF.name();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultNamePrefix() {
        return DEFAULT_NAME_PREFIX;
    }

    /**
     * @return a copy of this object.
     */
    @Override
    public SolaceListenerPolicy clone() {
        return ((SolaceListenerPolicy) super.clone());
    }

    /**
     * Generate the Solace specific data and add it to the display parameter map.
     * @return the map of parameters for display
     */
    @Override
    public Map<String, String> getDisplayParameterMap() {
        // The Solace entries are added on top of the map built by the superclass.
        final Map<String, String> displayParameterMap = super.getDisplayParameterMap();
        displayParameterMap.put(LOGGING.getString("SOLACE_ADDRESSES"), _addresses);
        displayParameterMap.put(LOGGING.getString("SOLACE_MESSAGE_VPN"), _messageVPN);
        displayParameterMap.put(LOGGING.getString("SOLACE_CONNECTION_FACTORY"), _connectionFactory);
        displayParameterMap.put(LOGGING.getString("SOLACE_LISTENER_NUMBER_OF_SESSIONS"), Integer.toString(getNumberOfSessions()));
        displayParameterMap.put(LOGGING.getString("SOLACE_DESTINATION_TYPE"),
            LOGGING.getString("SOLACE_DESTINATION_TYPE_CHOICE", isTopic() ? 0 : 1));

        displayParameterMap.put(LOGGING.getString("SOLACE_DESTINATION"), getDestination());
        displayParameterMap.put(LOGGING.getString("SOLACE_MESSAGE_TYPE"), LOGGING.getString("SOLACE_MESSAGE_TYPE_CHOICE", getMessageType()));
        displayParameterMap.put(LOGGING.getString("SOLACE_ALLOWED_MESSAGE_TYPES"), JmsMessageTypeFormatter.formatMessageTypes(getAllowedMessageTypes()));
        final String field = getField();
        // A null field is shown as an empty string.
        displayParameterMap.put(LOGGING.getString("SOLACE_FIELD"), field == null ? "" : field);
        displayParameterMap.put(LOGGING.getString("SOLACE_USER"), getUserName());
        // The password is always masked.
        displayParameterMap.put(LOGGING.getString("SOLACE_PASSWORD"), "********");
        displayParameterMap.put(LOGGING.getString("SOLACE_AUTHENTICATE_MESSAGE"), LogUtils.yesNo(isPasswordAuth()));

        String aclPolicyName = getAclPolicyName();
        // A null or empty ACL policy name is shown as the allow-all text.
        aclPolicyName = aclPolicyName == null || "".equals(aclPolicyName)
                        ? LOGGING.getString("SOLACE_ALLOW_ALL") : aclPolicyName;
        displayParameterMap.put(LOGGING.getString("SOLACE_ACCESS_CONTROL"), aclPolicyName);
        displayParameterMap.put(LOGGING.getString("SOLACE_SYNCHRONOUS_POLICY"), LogUtils.yesNo(isSynchronous()));


        // The ignore reply-to setting is listed only for asynchronous policies.
        if (!isSynchronous()) {
            displayParameterMap.put(LOGGING.getString("SOLACE_IGNORE_REPLY_TO"), LogUtils.yesNo(isIgnoreJmsReplyTo()));
        }
        displayParameterMap.put(LOGGING.getString("SOLACE_ERROR_HANDLING"), getErrorTemplateName());

        return displayParameterMap;
    }

    /**
     * @return a new proxy for this listener.
     */
    @Override
    public ListenerPeer getPeer() {
        // The peer gets a clone rather than this instance.
        return new SolaceListenerPeer(clone());
    }

    /**
     * Get the addresses for the Solace server.
     *
     * @return the addresses.
     */
    @ApiModelProperty
    @XmlElement
    @Override
    public String getAddresses() {
        return _addresses;
    }

    /**
     * Sets the addresses.
     *
     * @param addresses the addresses.
     */
    public final void setAddresses(final String addresses) {
        _addresses = addresses;
    }

    /**
     * Gets the policy's connection factory.
     *
     * @return the connection factory.
     */
    @ApiModelProperty
    @XmlElement
    @Override
    public String getConnectionFactory() {
        return _connectionFactory;
    }

    /**
     * Sets the connection factory.
     *
     * @param connectionFactory the connection factory
     */
    public void setConnectionFactory(final String connectionFactory) {
        _connectionFactory = connectionFactory;
    }

    /**
     * Gets the message vpn.
     *
     * @return the message vpn
     */
    @ApiModelProperty
    @XmlElement
    public String getMessageVPN() {
        return _messageVPN;
    }

    /**
     * Sets the message vpn.
     *
     * @param messageVPN the message vpn
     */
    public void setMessageVPN(final String messageVPN) {
        _messageVPN = messageVPN;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public ListenerEndpoint getServerPolicyInfo() {
        final ListenerEndpoint result = super.getServerPolicyInfo();
        // The domain is the whole comma-separated address string, not a single host.
        result.setDomain(getAddresses());
        return result;
    }

    /**
     * The socket is up if a socket can be opened to any of the comma-separated
     * host[:port] addresses; the port defaults to {@link #DEFAULT_PORT}.
     *
     * @return true if socket status is up, false otherwise
     */
    @Override
    protected final boolean isSocketUp() {
        boolean result = false;

        // A null or empty address list reports the socket as down without trying any host.
        if (!StringUtils.isEmpty(_addresses)) {
            // For example, "a:1234,b" tries a on port 1234, then b on port 55555.
            final String[] hosts = _addresses.split(",");
            for (String address : hosts) {
                // Only an entry with exactly one colon supplies its own port; any other entry uses
                // the default port.
                String[] parts = address.split(":");
                String host = parts[0];
                int port;
                if (parts.length == 2) {
                    port = Integer.parseInt(parts[1]);
                } else {
                    port = DEFAULT_PORT;
                }
                // The loop stops at the first reachable address, so the result is true when any
                // address is open.
                result = SocketUtil.isOpenTracked(host, port);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Gets the network protocol.
     *
     * @return the network protocol.
     */
    @Override
    public Protocol getNetworkProtocol() {
        return Protocol.SOLACE;
    }
}
