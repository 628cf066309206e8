package com.ralreza.annotation;

import com.ralreza.server.ManagedObject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean property whose value names other managed objects (by reference name), so that
 * the dependencies between managed objects can be collected (ManagedObjectUtil) and checked
 * (CheckDependenciesExistValidator).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DependsOn
{
  /** The type of the referenced objects when no {@link #accessor()} supplies one at run time. */
  Class<? extends ManagedObject> type() default ManagedObject.class;

  /** Name of a public no-argument method of the bean that returns the referenced type. */
  String accessor() default "";

  /**
   * Name of a boolean getter of the bean; the dependency applies only while it returns true.
   * Empty means always.
   */
  String methodName() default "";

  /**
   * If set, a value given while {@link #methodName()} returns false is a violation.
   */
  boolean isEnforced() default false;

  /** If set, one text value holds several references, split with {@link #getSplitRegex()}. */
  boolean isSplit() default false;

  /** The separator of several references in one text value. */
  String getSplitRegex() default ",";

  /** How strongly the owner depends on the referenced objects. */
  DependencyType dependencyType() default DependencyType.WEAK;

  /** If set, the value is walked into: each bean in it is searched for its own dependencies. */
  boolean expand() default false;
}
