package com.ralreza.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The web UI link of the list page for a managed object type. {@link #url()} is a
 * {@link String#format} pattern that may take the list parameter.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ListLink
{
  /** The link pattern, read by AbstractManagedObject. */
  String url() default "";
}
