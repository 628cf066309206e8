/*
 * Composes the standard Pattern constraint into an annotation with no validator of its own. The
 * regex needs at least one non-whitespace character anywhere, and (?s) lets "." match line breaks,
 * so " \n x" passes while "" and " \t" fail. Pattern passes null, and ReportAsSingleViolation
 * replaces Pattern's violation with this message.
 */
package com.ralreza.util.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;
import javax.validation.ReportAsSingleViolation;
import javax.validation.constraints.Pattern;

/**
 * The value may be absent (<code>null</code>), but text that is given must hold a character other
 * than white space.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Pattern(regexp = "(?s).*\\S.*")
@ReportAsSingleViolation
@Constraint(validatedBy = {})
public @interface NullOrNotBlank
{
  String message() default "must not be blank";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
