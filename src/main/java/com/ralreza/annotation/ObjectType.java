package com.ralreza.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a managed object type: the resource key of its display type ({@link #displayKey()}, read
 * by ManagedObjectUtil) and whether one instance only exists ({@link #isSingleton()}, read by the
 * management and REST API layers).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectType
{
  /** The resource key of the display type. */
  String displayKey() default "MO_DISPLAY_TYPE";

  /** Whether the type has one instance only. */
  boolean isSingleton() default false;
}
