/*
 * Adds the settings that every receiving listener shares to the network policy: an error template
 * name and an ACL policy name, both empty strings by default. Subclasses supply the protocol
 * scheme, which is written into the endpoint built by the base class. They also say whether they
 * may forward to a named remote and report their socket state, which isUp passes on unchanged.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the policies that receive traffic: a listener on a protocol, bound to virtual
 * directories through contexts.
 */
@ObjectType( displayKey = "LISTENER_POLICY_TYPE" )
@XmlTransient
public abstract class AbstractListenerPolicy extends AbstractNetworkPolicy {

    /**
     * Template used for errors when a context names none.
     */
    private String _errorTemplateName = "";

    /**
     * The ACL policy a client must pass; empty when the listener checks none.
     */
    private String _aclPolicyName = "";

    /**
     * @return the scheme of the listener, e.g. "http"
     */
    public abstract String getListenerProtocolString();

    /**
     * @param nameOfRemote the name of a remote policy
     * @return whether the listener may forward to that remote
     */
    public abstract boolean canPairWithRemote(String nameOfRemote);

    /**
     * @return true when the socket the listener binds is in use
     */
    protected abstract boolean isSocketUp();

    /**
     * @return true when the listener answers
     */
    public boolean isUp() {
        // By default, being up means only that the socket is in use; a subclass can override this
        // to add further checks.
        return isSocketUp();
    }

    @ApiModelProperty
    @XmlElement
    public String getErrorTemplateName() {
        return _errorTemplateName;
    }

    public void setErrorTemplateName(String errorTemplateName) {
        // Stored as given with no null check, unlike the empty-string default.
        _errorTemplateName = errorTemplateName;
    }

    @ApiModelProperty
    @XmlElement
    public String getAclPolicyName() {
        return _aclPolicyName;
    }

    public void setAclPolicyName(String aclPolicyName) {
        _aclPolicyName = aclPolicyName;
    }

    @Override
    public ListenerEndpoint getServerPolicyInfo() {
        // The base class fills in the name and enabled flag on a new endpoint; this step adds the
        // listener's own scheme as its protocol.
        ListenerEndpoint endpoint = super.getServerPolicyInfo();
        endpoint.setProtocol(getListenerProtocolString());
        return endpoint;
    }

    @Override
    public AbstractListenerPolicy clone() {
        // Only narrows the return type; the copy comes from the base classes.
        return (AbstractListenerPolicy) super.clone();
    }
}
