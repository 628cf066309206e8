/*
 * Holds the marker annotations read from the proxy interfaces by reflection; the class only groups
 * them.
 */
package com.ralreza.server.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations on the generic manager proxy methods (see {@link ManagedObjectMethods}).
 */
public final class ManagedTypeAnnotation
{
    /**
     * The private constructor prevents instances, because the class exists only to contain its
     * nested annotation.
     */
    private ManagedTypeAnnotation()
    {
    }

    /**
     * Marks a proxy method that a manager need not have: it is described for a managed type only
     * when the manager declares the method under the renamed name and parameters.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RequiresMatch
    {
    }
}
