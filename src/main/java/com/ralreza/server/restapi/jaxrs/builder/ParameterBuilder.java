/*
 * Gathers a Swagger Parameter's fields through chained setters and assembles them in build().
 * There the optional texts are wrapped with option and the allowable values pass through orAny,
 * both from SwaggerFactory. The boolean setters take a boxed Boolean and turn null into false, so
 * callers need not check for null first.
 */
package com.ralreza.server.restapi.jaxrs.builder;

import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.option;
import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.orAny;

import com.wordnik.swagger.model.AllowableValues;
import com.wordnik.swagger.model.Parameter;

/**
 * Builds a Swagger {@link Parameter} from Java values. Unset flags are false; unset allowable
 * values allow any value; unset optional texts are absent.
 */
public final class ParameterBuilder
{
    private String name;
    private String description;
    private String defaultValue;
    private boolean required;
    private boolean allowMultiple;
    private String dataType;
    private AllowableValues allowableValues;
    private String paramType;
    private String paramAccess;

    public ParameterBuilder name(String value) { this.name = value; return this; }

    public ParameterBuilder description(String value) { this.description = value; return this; }

    public ParameterBuilder defaultValue(String value) { this.defaultValue = value; return this; }

    /**
     * A null Boolean counts as false: required(null) and required(Boolean.FALSE) both leave the
     * flag false, and only a true value sets it. allowMultiple below follows the same rule.
     */
    public ParameterBuilder required(Boolean value) { this.required = value != null && value; return this; }

    public ParameterBuilder allowMultiple(Boolean value) { this.allowMultiple = value != null && value; return this; }

    public ParameterBuilder dataType(String value) { this.dataType = value; return this; }

    public ParameterBuilder allowableValues(AllowableValues value) { this.allowableValues = value; return this; }

    public ParameterBuilder paramType(String value) { this.paramType = value; return this; }

    public ParameterBuilder paramAccess(String value) { this.paramAccess = value; return this; }

    public Parameter build()
    {
        // name, dataType and paramType are passed as stored, null included, while description,
        // defaultValue and paramAccess are wrapped by option. The order must match the Parameter
        // constructor's positional parameters.
        return new Parameter(name, option(description), option(defaultValue), required, allowMultiple, dataType,
            orAny(allowableValues), paramType, option(paramAccess));
    }
}
