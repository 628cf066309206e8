/*
 * Holds the two time units of a time-valued member. It carries no Constraint meta-annotation, so
 * no validator ever runs for it. It is kept at runtime for code that reads annotations by
 * reflection.
 */
package com.ralreza.util.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Marks a property that holds a length of time: {@link #value()} is the unit of the stored number
 * and {@link #displayTimeUnit()} the unit it is shown in.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Timespan
{
  TimeUnit value();

  TimeUnit displayTimeUnit();
}
