/*
 * Registers the configuration object, and its documentation builder when there is one, as fixed
 * instances with HK2. Injection points of either type therefore receive these exact objects.
 */
package com.ralreza.server.restapi.jaxrs.support.binding;

import com.ralreza.server.restapi.jaxrs.ApiResourceConfig;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * Makes the REST API's configuration injectable (<code>@Inject ApiResourceConfig</code>) into
 * its resources, filters and providers, so they can look up the handler and documented response
 * type of a Jersey resource. The documentation builder is bound too, once the configuration has
 * created it.
 */
public final class ApiResourceBinder extends AbstractBinder
{
    private final ApiResourceConfig config;

    public ApiResourceBinder(final ApiResourceConfig config)
    {
        this.config = config;
    }

    @Override
    protected void configure()
    {
        // The configuration is always bound, whether or not a listing exists.
        bind(config).to(ApiResourceConfig.class);
        // configure() runs when the application starts, after the configuration's constructor
        // has built the documentation.
        if (config.getListing() != null)
        {
            // When getListing() is null, nothing is bound for SwaggerApiDocsBuilder.
            bind(config.getListing()).to(com.ralreza.server.restapi.jaxrs.SwaggerApiDocsBuilder.class);
        }
    }
}
