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
 * <p>
 * The readers use {@link #type()}, {@link #value()}, {@link #defaultType()}, {@link #accessor()},
 * {@link #name()}, {@link #methodName()}, {@link #dependencyType()}, {@link #expand()},
 * {@link #isEnforced()}, {@link #isSplit()} and {@link #getSplitRegex()}; the other members are set
 * by policies under their own names.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DependsOn
{
  /** The type of the referenced managed objects. */
  Class<? extends ManagedObject> type() default ManagedObject.class;

  /** The type of the referenced managed objects. */
  Class<? extends ManagedObject> value() default ManagedObject.class;

  /** The type of the referenced objects when no {@link #accessor()} supplies one at run time. */
  Class<? extends ManagedObject> defaultType() default ManagedObject.class;

  Class<? extends ManagedObject> policy() default ManagedObject.class;

  Class<? extends ManagedObject> target() default ManagedObject.class;

  Class<? extends ManagedObject> targetClass() default ManagedObject.class;

  Class<? extends ManagedObject> policyClass() default ManagedObject.class;

  Class<? extends ManagedObject> log() default ManagedObject.class;

  Class<? extends ManagedObject> entity() default ManagedObject.class;

  /** Name of a public no-argument method of the bean that returns the referenced type. */
  String accessor() default "";

  String typeGetter() default "";

  String getter() default "";

  String typeMethod() default "";

  String classMethod() default "";

  /** Name of a boolean getter of the bean; the dependency applies only while it returns true. */
  String name() default "";

  String method() default "";

  String property() default "";

  String flagGetter() default "";

  String condition() default "";

  String history() default "";

  String enabledMethod() default "";

  String conditionMethod() default "";

  String controlMethod() default "";

  /** Name of a boolean getter that must return true for the property to hold a value. */
  String methodName() default "";

  /** Whether the {@link #methodName()} rule is checked. */
  boolean isEnforced() default true;

  /** Whether one string value holds several references, split by {@link #getSplitRegex()}. */
  boolean isSplit() default false;

  /** The regular expression that splits a value when {@link #isSplit()} is set. */
  String getSplitRegex() default ",";

  /** The strength of the dependency. */
  DependencyType dependencyType() default DependencyType.WEAK;

  DependencyType strength() default DependencyType.WEAK;

  /** Whether the property's value is itself searched for dependencies, instead of naming them. */
  boolean expand() default false;

  boolean nested() default false;

  boolean expected() default false;

  boolean inverted() default false;
}
