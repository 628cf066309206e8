package com.ralreza.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the type whose rules validate a property's value, and the boolean getter of the owner that
 * must return true for the check to apply.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidatedBy
{
  /** The type whose rules validate the value. */
  Class<?> validator();

  /** Name of a boolean getter of the owner; empty means the check always applies. */
  String condition() default "";
}
