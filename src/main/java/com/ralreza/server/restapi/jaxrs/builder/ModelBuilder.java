/*
 * Collects the parts of one Swagger Model through chained setters that store a value and return
 * the builder, then build converts them with SwaggerFactory in one constructor call.
 */
package com.ralreza.server.restapi.jaxrs.builder;

import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.option;
import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.toScalaLinkedMap;
import static com.ralreza.server.restapi.jaxrs.SwaggerFactory.toScalaList;

import com.wordnik.swagger.model.Model;
import com.wordnik.swagger.model.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a Swagger {@link Model} (the documentation of one body type) from Java values. The
 * properties keep the order of the given map; unset optional values are absent.
 */
public final class ModelBuilder
{
    private String id;
    private String name;
    private String qualifiedType;
    /**
     * Left null, the properties still become an empty linked map rather than an absent value,
     * since toScalaLinkedMap treats null as empty.
     */
    private Map<String, ModelProperty> properties;
    private String description;
    private String baseModel;
    private String discriminator;
    private List<String> subTypes = new ArrayList<>();

    public ModelBuilder id(String value) { this.id = value; return this; }

    public ModelBuilder name(String value) { this.name = value; return this; }

    public ModelBuilder qualifiedType(String value) { this.qualifiedType = value; return this; }

    /**
     * The map is stored by reference and only read at build, so its iteration order at that moment
     * decides the property order.
     */
    public ModelBuilder properties(Map<String, ModelProperty> value) { this.properties = value; return this; }

    public ModelBuilder description(String value) { this.description = value; return this; }

    public ModelBuilder baseModel(String value) { this.baseModel = value; return this; }

    public ModelBuilder discriminator(String value) { this.discriminator = value; return this; }

    public ModelBuilder subTypes(List<String> value) { this.subTypes = value; return this; }

    public Model build()
    {
        // id, name and qualifiedType are passed as given, even when null; description, baseModel
        // and discriminator become None when null.
        return new Model(id, name, qualifiedType, toScalaLinkedMap(properties), option(description),
            option(baseModel), option(discriminator), toScalaList(subTypes));
    }
}
