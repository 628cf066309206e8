/*
 * Collects the values of one ApiListing through chained setters that each store a value and return
 * the same builder, then build passes them through SwaggerFactory's conversions into a single
 * constructor call. build reads the current state and may be called more than once.
 */
package com.ralreza.server.restapi.jaxrs.builder;

import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.option;
import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.toScalaList;
import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.toScalaMap;

import com.wordnik.swagger.model.ApiDescription;
import com.wordnik.swagger.model.ApiListing;
import com.wordnik.swagger.model.Authorization;
import com.wordnik.swagger.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a Swagger {@link ApiListing} (the documentation of one resource path) from Java values.
 * Unset lists are empty; unset models and description are absent.
 */
public final class ApiListingBuilder
{
    private String apiVersion;
    private String swaggerVersion;
    private String basePath;
    private String resourcePath;
    /**
     * Lists start empty, and toScalaList also turns a null list into an empty one, so a list is
     * never absent from the listing.
     */
    private List<String> produces = new ArrayList<>();
    private List<String> consumes = new ArrayList<>();
    private List<String> protocols = new ArrayList<>();
    private List<Authorization> authorizations = new ArrayList<>();
    private List<ApiDescription> apis = new ArrayList<>();
    /**
     * Unlike the lists, the models start null and stay absent in the listing unless set.
     */
    private Map<String, Model> models;
    private String description;
    private int position;

    public ApiListingBuilder apiVersion(String value) { this.apiVersion = value; return this; }

    public ApiListingBuilder swaggerVersion(String value) { this.swaggerVersion = value; return this; }

    public ApiListingBuilder basePath(String value) { this.basePath = value; return this; }

    public ApiListingBuilder resourcePath(String value) { this.resourcePath = value; return this; }

    /**
     * The caller's list is stored, not copied, so changes made to it before build still reach the
     * listing.
     */
    public ApiListingBuilder produces(List<String> value) { this.produces = value; return this; }

    public ApiListingBuilder consumes(List<String> value) { this.consumes = value; return this; }

    public ApiListingBuilder protocols(List<String> value) { this.protocols = value; return this; }

    public ApiListingBuilder authorizations(List<Authorization> value) { this.authorizations = value; return this; }

    public ApiListingBuilder apis(List<ApiDescription> value) { this.apis = value; return this; }

    public ApiListingBuilder models(Map<String, Model> value) { this.models = value; return this; }

    public ApiListingBuilder description(String value) { this.description = value; return this; }

    /**
     * The position defaults to 0 when never set.
     */
    public ApiListingBuilder position(int value) { this.position = value; return this; }

    public ApiListing build()
    {
        // A null models map gives None, while any non-null map, even an empty one, gives Some; for
        // example, models(new HashMap<>()) yields Some of an empty map.
        return new ApiListing(apiVersion, swaggerVersion, basePath, resourcePath, toScalaList(produces),
            toScalaList(consumes), toScalaList(protocols), toScalaList(authorizations), toScalaList(apis),
            models == null ? option(null) : option(toScalaMap(models)), option(description), position);
    }
}
