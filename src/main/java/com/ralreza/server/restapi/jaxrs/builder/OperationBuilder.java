/*
 * Collects the fields of a Swagger Operation through chained setters and turns them into the
 * Scala-based model in build(). Each setter stores its argument and returns the same builder, so
 * calls can come in any order and be repeated, with the last call winning. In build(), Java lists
 * are converted with toScalaList and the deprecation text is wrapped with option, both from
 * SwaggerFactory, while scalar fields are passed through as set. build() reads the fields without
 * changing them, so it can be called more than once.
 */
package com.ralreza.server.restapi.jaxrs.builder;

import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.option;
import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.toScalaList;

import com.wordnik.swagger.model.Authorization;
import com.wordnik.swagger.model.Operation;
import com.wordnik.swagger.model.Parameter;
import com.wordnik.swagger.model.ResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Swagger {@link Operation} (one HTTP method of a resource) from Java values. Unset
 * lists are empty; an unset deprecation is absent.
 */
public final class OperationBuilder
{
    private String method;
    private String summary;
    private String notes;
    private String responseClass;
    private String nickname;
    /**
     * Stays 0 when position() is never called and is passed to the Operation unchanged.
     */
    private int position;
    /**
     * The list fields start empty, so build() converts an empty list for any list that was never
     * set. The setters keep the caller's list object itself, so later changes the caller makes to
     * that list show up in the next build().
     */
    private List<String> produces = new ArrayList<>();
    private List<String> consumes = new ArrayList<>();
    private List<String> protocols = new ArrayList<>();
    private List<Authorization> authorizations = new ArrayList<>();
    private List<Parameter> parameters = new ArrayList<>();
    private List<ResponseMessage> responseMessages = new ArrayList<>();
    private String deprecated;

    public OperationBuilder method(String value) { this.method = value; return this; }

    public OperationBuilder summary(String value) { this.summary = value; return this; }

    public OperationBuilder notes(String value) { this.notes = value; return this; }

    public OperationBuilder responseClass(String value) { this.responseClass = value; return this; }

    public OperationBuilder nickname(String value) { this.nickname = value; return this; }

    public OperationBuilder position(int value) { this.position = value; return this; }

    public OperationBuilder produces(List<String> value) { this.produces = value; return this; }

    public OperationBuilder consumes(List<String> value) { this.consumes = value; return this; }

    public OperationBuilder protocols(List<String> value) { this.protocols = value; return this; }

    public OperationBuilder authorizations(List<Authorization> value) { this.authorizations = value; return this; }

    public OperationBuilder parameters(List<Parameter> value) { this.parameters = value; return this; }

    public OperationBuilder responseMessages(List<ResponseMessage> value) { this.responseMessages = value; return this; }

    public OperationBuilder deprecated(String value) { this.deprecated = value; return this; }

    public Operation build()
    {
        // Every argument is positional and must follow the Operation constructor's parameter
        // order. Swapping two neighbouring String fields would still compile but would put values
        // under the wrong names.
        return new Operation(method, summary, notes, responseClass, nickname, position, toScalaList(produces),
            toScalaList(consumes), toScalaList(protocols), toScalaList(authorizations), toScalaList(parameters),
            toScalaList(responseMessages), option(deprecated));
    }
}
