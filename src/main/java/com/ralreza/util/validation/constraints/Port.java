/*
 * Declares the port constraint. The provider picks StringPortValidator for CharSequence targets
 * and NumberPortValidator for Number targets. Both pass null and keep the default violation, so a
 * failure shows the message declared here.
 */
package com.ralreza.util.validation.constraints;

import com.ralreza.util.validation.validators.NumberPortValidator;
import com.ralreza.util.validation.validators.StringPortValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must be a TCP/UDP port number (1 to 65535), as a number or as text.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Constraint(validatedBy = {StringPortValidator.class, NumberPortValidator.class})
public @interface Port
{
  String message() default "must be a port number from 1 to 65535";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
