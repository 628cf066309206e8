/*
 * Declares the URL path constraint that validators.UrlPathValidator checks. That validator
 * delegates the syntax test to the same-named class in the validation package and passes null.
 * Because it keeps the default violation, a failure shows the literal message declared here.
 */
package com.ralreza.util.validation.constraints;

import com.ralreza.util.validation.validators.UrlPathValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must be an absolute URL path (leading slash, valid URL syntax).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Constraint(validatedBy = {UrlPathValidator.class})
public @interface UrlPath
{
  String message() default "must be a valid URL path beginning with /";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
