/*
 * Lets listener and remote policies be named in URLs by their reference name, with the inherited
 * naming used as the fallback.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.listener.AbstractNetworkPolicy;

/**
 * REST handler for listener and remote (network) policies. They are named by reference name in
 * URLs and are stored through the communication manager's store like any other policy.
 */
@ManagedOperation
public class NetworkPolicyHandler<T extends AbstractNetworkPolicy> extends PolicyHandler<T>
{
    public NetworkPolicyHandler(Class<T> policyClass)
    {
        super(policyClass);
    }

    @Override
    protected String getNameForUrl(T policy)
    {
        String name = policy.getReferenceName();
        // Only a null reference name defers to the inherited getNameForUrl; an empty one is used
        // as it is.
        return name != null ? name : super.getNameForUrl(policy);
    }
}
