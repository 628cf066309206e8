package com.ralreza.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The web UI link of the page that edits a managed object. {@link #url()} is a pattern that
 * ManagedObjectUtil.formatUrl fills with the object's link parameters.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskLink
{
  /** The link pattern, read by AbstractManagedObject. */
  String url() default "";
}
