package com.ralreza.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type, or a member, as exposed to the management layer. Each flag is on by default and
 * is switched off where a declaration sets it to <code>false</code>.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedOperation
{
  boolean value() default true;

  boolean enabled() default true;

  boolean exposed() default true;

  boolean exposeAll() default true;

  boolean allMethods() default true;

  boolean includeMembers() default true;

  boolean hidden() default true;

  boolean readOnly() default true;

  boolean persistent() default true;

  boolean transactional() default true;

  boolean audited() default true;
}
