/*
 * Gives each network policy its enabled and auto-remove flags and one validation path. validate
 * calls the subclass's doValidate with the policy's display name as the error header.
 * checkEnableAllowed, run before the peer starts, does exactly that validation unless a subclass
 * adds more. isAclSupported asks the subclass's Protocol whether IP or host lists apply.
 * getServerPolicyInfo builds a new ListenerEndpoint, which the listener and remote subclasses
 * extend with their scheme.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of every network policy kept by the communication manager: the listener policies that
 * receive traffic and the remote policies that send it on. A policy keeps its settings, validates
 * them and makes the peer that runs them while it is enabled.
 */
@ObjectType( displayKey = "NETWORK_POLICY_TYPE" )
@ListLink( url = "/showServerList.do" )
@XmlTransient
public abstract class AbstractNetworkPolicy extends AbstractManagedObject {

    /**
     * Policy error message: the IP address is blank.
     */
    public static final String ERR_IP_BLANK = ResourceBundleWrapper.LOGGING.getString("CM_SP_IP_BLANK");
    /**
     * Policy error message: the IP address is not valid.
     */
    public static final String ERR_IP_INVALID = ResourceBundleWrapper.LOGGING.getString("CM_SP_IP_INVALID");
    /**
     * Policy error message: the port is out of range.
     */
    public static final String ERR_PORT_RANGE = ResourceBundleWrapper.LOGGING.getString("CM_SP_PORT_RANGE");
    /**
     * Policy error message: the timeout is out of range.
     */
    public static final String ERR_TIMEOUT_RANGE = ResourceBundleWrapper.LOGGING.getString("CM_SP_TIMEOUT_RANGE");

    /**
     * Whether the policy's peer runs.
     */
    private boolean _enabled;

    /**
     * Whether the policy was made for a single use and is removed once done with.
     */
    private boolean _autoRemove;

    /**
     * @return the peer that runs this policy, or null when the policy needs none
     */
    public abstract ListenerPeer getPeer();

    /**
     * @return the protocol of the policy
     */
    public abstract Protocol getNetworkProtocol();

    /**
     * @return the prefix of the names given to new policies of this type
     */
    public abstract String getDefaultNamePrefix();

    /**
     * Checks the settings of the type.
     * @param errorHeader the text put before each error
     * @throws MultiFieldValidationException holding every error found
     */
    public abstract void doValidate(String errorHeader) throws MultiFieldValidationException;

    /**
     * Checks the settings of the policy.
     * @throws MultiFieldValidationException holding every error found
     */
    public void validate() throws MultiFieldValidationException {
        // The display name becomes the header put before each error, so the messages say which
        // policy failed.
        doValidate(getDisplayName());
    }

    @ApiModelProperty
    @XmlElement
    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Returns the same field as isEnabled, under the get-style name.
     */
    public boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isAutoRemove() {
        return _autoRemove;
    }

    public void setAutoRemove(boolean autoRemove) {
        _autoRemove = autoRemove;
    }

    /**
     * Called before the policy's peer is started; the policy refuses when its settings or the
     * system state do not allow it.
     * @throws ValidationException if the policy must not be enabled
     */
    public void checkEnableAllowed() throws ValidationException {
        // The only refusal here is a failed validation; subclasses that also check system state
        // replace this body.
        validate();
    }

    /**
     * @return whether IP and host access lists apply to the policy
     */
    public boolean isAclSupported() {
        // A policy whose protocol is null never supports ACLs.
        Protocol protocol = getNetworkProtocol();
        // Supporting either kind of list, IP or host, is enough for true.
        return protocol != null && (protocol.supportIpAcl() || protocol.supportHostAcl());
    }

    /**
     * @return the endpoint the policy serves
     */
    public ListenerEndpoint getServerPolicyInfo() {
        // A new endpoint is built on every call, so the subclasses can set its protocol without
        // changing any shared object.
        ListenerEndpoint endpoint = new ListenerEndpoint();
        endpoint.setName(getReferenceName());
        endpoint.setEnabled(isEnabled());
        return endpoint;
    }

    @Override
    public AbstractNetworkPolicy clone() {
        return (AbstractNetworkPolicy) super.clone();
    }
}
