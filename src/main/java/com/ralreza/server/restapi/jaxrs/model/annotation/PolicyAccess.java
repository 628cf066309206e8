package com.ralreza.server.restapi.jaxrs.model.annotation;

import com.ralreza.server.security.access.ConnectionInterface;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so the annotation can be read by reflection; it applies only to classes.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PolicyAccess
{
	/**
	 * Name of the resource that the annotated class maps to.
	 * 
	 * @return String that maps to the associated resource
	 */
	String resourceName();

	/**
	 * Allow only privileged access.
	 * 
	 * @return true for privileged access only, otherwise false
	 */
	boolean privilegedOnly() default false;

	/**
	 * Interfaces through which the policies are accessed.
	 * 
	 * @return Array of connection interfaces through which policies are
	 *         accessed.
	 */
	ConnectionInterface[] connections() default ConnectionInterface.REST_API;

	/**
	 * Operations that are accessible via the REST interface.
	 * 
	 * @return Array of enumerated policy operations.
	 */
	PolicyOperation[] operations() default
	{
		// Operations allowed when an annotated class does not list its own; GET_OPEN_API is not
		// among them, so a class that exposes it must name it explicitly.
		PolicyOperation.GET_POLICY_LIST,
		PolicyOperation.GET_POLICY,
		PolicyOperation.CREATE_POLICY,
		PolicyOperation.UPDATE_POLICY,
		PolicyOperation.CREATE_POLICY_COPY,
		PolicyOperation.REMOVE_POLICY,
		PolicyOperation.EXPORT_FSG,
		PolicyOperation.TRANSFER_FSG
	};
}
