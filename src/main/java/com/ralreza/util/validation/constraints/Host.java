/*
 * Declares a constraint for methods, fields and parameters that HostValidator checks. Its default
 * message is literal English with no braces, so neither interpolation stage changes it.
 */
package com.ralreza.util.validation.constraints;

import com.ralreza.util.validation.validators.HostValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must be a host name or an IP address; empty passes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Constraint(validatedBy = {HostValidator.class})
public @interface Host
{
  String message() default "must be a host name or an IP address";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
