/*
 * Annotation that exposes a declaration to the management layer unless it is switched off.
 */
package com.ralreza.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type, or a member, as exposed to the management layer; a declaration that sets
 * {@link #enabled()} to <code>false</code> is not exposed.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedOperation
{
  /**
   * Defaults to true, so a bare annotation exposes the declaration.
   */
  boolean enabled() default true;
}
