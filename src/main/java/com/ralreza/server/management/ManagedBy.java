/*
 * A type annotation kept at run time so ManagerRegistry can read it by reflection while the server
 * runs; one manager may list several managed types in value.
 */
package com.ralreza.server.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the managed object types a manager keeps. {@link ManagerRegistry} finds the managers
 * carrying it and makes a {@link ManagerAdapter} for each type named.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedBy
{
    Class<?>[] value();
}
