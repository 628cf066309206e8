/*
 * Adds to its parent only a name prefix, the wizard link, the HTTP protocol and a typed clone, and
 * builds a new HttpRemoteListener over a fresh clone on each getPeer call, so no two peers share
 * one policy object.
 */
package com.ralreza.server.listener.http;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Remote policy that forwards requests to an HTTP or HTTPS server. Its settings are those of
 * AbstractHttpRemotePolicy; the peer it runs is an HttpRemoteListener.
 */
@TaskLink(url = HttpRemotePolicy.LINK_URL)
@ObjectType(displayKey = "HTTP_REMOTE_TYPE")
@XmlRootElement(name = "httpRemotePolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "httpRemotePolicies")
public class HttpRemotePolicy extends AbstractHttpRemotePolicy
{
    public static final String DEFAULT_NAME_PREFIX = "HttpRemotePolicy";

    /**
     * Url for the http remote edit wizard
     */
    public static final String LINK_URL = "/webadmin/http/httpRemoteWizard/%s";

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public ListenerPeer getPeer()
    {
        // The peer gets a copy, so later edits of this policy do not reach a running peer.
        return new HttpRemoteListener(clone());
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return Protocol.HTTP;
    }

    @Override
    public HttpRemotePolicy clone()
    {
        // The cast needs the parent's clone to return an object of this runtime class.
        return (HttpRemotePolicy) super.clone();
    }
}
