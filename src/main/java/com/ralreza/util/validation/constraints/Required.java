/*
 * Declares the required constraint that RequiredValidator checks. When isRequiredMethod names a
 * getter, RequiredValidator.initialize switches the per-value check off, so whether the value is
 * needed is decided where the whole bean is checked.
 */
package com.ralreza.util.validation.constraints;

import com.ralreza.util.validation.validators.RequiredValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must be given (not null, not empty).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Constraint(validatedBy = {RequiredValidator.class})
public @interface Required
{
  String message() default "is required";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** The name of the property in messages; empty means its XML name. */
  String propertyName() default "";

  /** Name of a boolean getter of the bean that says whether the value is required; empty means always. */
  String isRequiredMethod() default "";
}
