package com.ralreza.util.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property whose value is a constant of an enum type: the REST API lists the allowed
 * values in its documentation and reads and writes the values by their localized names.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface EnumValue
{
  /** The enum type of the values. */
  @SuppressWarnings("rawtypes")
  Class<? extends Enum> value();

  /**
   * The names of the allowed constants; the single entry <code>#!EnumValue.ALL_VALUES!#</code>
   * allows them all.
   */
  String[] legalValues() default {"#!EnumValue.ALL_VALUES!#"};

  /** Whether given names must match the constants' case. */
  boolean caseSensitive() default true;

  /**
   * Name of a method of the enum that gives the text shown for a constant; empty means the
   * constant is shown and read by its localized name.
   */
  String displayMethodName() default "";
}
