package com.ralreza.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The icon file that the web UI shows for a managed object type. AbstractManagedObject walks up the
 * class hierarchy to the nearest class carrying it and reads {@link #file()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskIcon
{
  /** The icon file, read by AbstractManagedObject. */
  String file() default "default.png";
}
