package com.ralreza.server.restapi.jaxrs.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the static String[] field that holds the values a property allows, for the API
 * documentation and the dependency validation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumValuesReference
{
	/**
	 * @return the class that declares the field
	 */
	Class<?> type();

	/**
	 * @return the name of the static field holding the allowed values
	 */
	String constant();
}
