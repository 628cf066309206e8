/*
 * Declares a class-level constraint, checked by VirtualHostValidator, that looks at a node bean as
 * a whole. Whether the virtual host is read as a regular expression depends on how the node treats
 * it, not on the value alone.
 */
package com.ralreza.util.validation.constraints;

import com.ralreza.util.validation.validators.VirtualHostValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The virtual host of a port or virtual directory node must be a host name or address, or a valid regular expression when the node treats it as one.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Constraint(validatedBy = {VirtualHostValidator.class})
public @interface VirtualHost
{
  String message() default "virtual host must be a host name or address, or a valid regular expression";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
