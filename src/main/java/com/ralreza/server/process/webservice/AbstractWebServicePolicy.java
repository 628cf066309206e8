/*
 * Base class for policies the gateway serves itself as web services. Each instance is bound at
 * construction to one WebServiceType, which cannot change later. Subclasses supply the
 * WebServiceDefinition that their project is imported from, and clone returns the subclass type
 * through the self-referencing type parameter.
 */
package com.ralreza.server.process.webservice;

import com.ralreza.server.AbstractManagedObject;

/**
 * A policy implemented by the gateway itself as a web service: {@link WebServiceManager} creates a
 * project for it from the WSDL of its {@link WebServiceDefinition}.
 *
 * @param <T> the policy type itself
 */
public abstract class AbstractWebServicePolicy<T extends AbstractWebServicePolicy<T>> extends AbstractManagedObject
{
    /**
     * Final and set only by the constructor, which is why getWebServiceType can promise it never
     * changes.
     */
    private final WebServiceType _webServiceType;

    protected AbstractWebServicePolicy(WebServiceType webServiceType)
    {
        _webServiceType = webServiceType;
    }

    /**
     * @return the kind of web service; it never changes for a policy
     */
    public final WebServiceType getWebServiceType()
    {
        return _webServiceType;
    }

    /**
     * @return the definition of the service, or null if the policy's project is not made from a WSDL
     */
    public abstract WebServiceDefinition<T> getConfigurator();

    @Override
    @SuppressWarnings("unchecked")
    public T clone()
    {
        // The cast is unchecked but holds as long as T is the concrete subclass, as the type bound
        // intends.
        return (T) super.clone();
    }
}
