/*
 * Adds the sending side's settings to the network policy. One is a flag that runs the remote's
 * response through the response task lists, on by default. The other is the remote scheme, which
 * getServerPolicyInfo writes into the endpoint the base class builds, just as the listener base
 * writes its own scheme.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the policies that send traffic on to a remote server.
 */
@ObjectType( displayKey = "REMOTE_POLICY_TYPE" )
@XmlTransient
public abstract class AbstractRemotePolicy extends AbstractNetworkPolicy {

    /**
     * Whether the response of the remote is run through the response task lists.
     */
    private boolean _processResponse = true;

    /**
     * @return the scheme of the remote, e.g. "http"
     */
    public abstract String getRemoteProtocolString();

    @ApiModelProperty
    @XmlElement
    public boolean isProcessResponse() {
        return _processResponse;
    }

    public void setProcessResponse(boolean processResponse) {
        _processResponse = processResponse;
    }

    @Override
    public ListenerEndpoint getServerPolicyInfo() {
        // The base class fills in the name and enabled flag. The protocol set here is the scheme
        // string, such as "http", not the value of getNetworkProtocol.
        ListenerEndpoint endpoint = super.getServerPolicyInfo();
        endpoint.setProtocol(getRemoteProtocolString());
        return endpoint;
    }

    @Override
    public AbstractRemotePolicy clone() {
        return (AbstractRemotePolicy) super.clone();
    }
}
