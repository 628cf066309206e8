package com.ralreza.server.restapi.jaxrs.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property (getter, setter, field or parameter), or a class, whose value is secret and is never
 * written out by the REST API or shown in validation messages.
 */
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface SecretData
{
}
