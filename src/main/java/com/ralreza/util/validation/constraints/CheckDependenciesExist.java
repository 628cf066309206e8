/*
 * Declares a class-level Bean Validation constraint that CheckDependenciesExistValidator checks on
 * whole beans. Its default message is a bundle key in braces, which ValidationMessageInterpolator
 * replaces with the server bundle's text before the provider interpolates the rest.
 */
package com.ralreza.util.validation.constraints;

import com.ralreza.util.validation.validators.CheckDependenciesExistValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Every managed object that the bean refers to (DependsOn) must exist, and its required, URL path and port properties must be valid.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Constraint(validatedBy = {CheckDependenciesExistValidator.class})
public @interface CheckDependenciesExist
{
  String message() default "{VALIDATION_CONSTRAINT_CHECK_DEPENDENCIES_EXIST}";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
