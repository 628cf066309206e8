package com.ralreza.util.validation.validators;

import javax.validation.ConstraintValidatorContext;

/**
 * A check of one property value that reports its own violation against a named property.
 */
interface ParameterValidator
{
  /**
   * @param value                The value to check.
   * @param context              The context that collects the violations.
   * @param messageTemplate      The message of a violation, or <code>null</code> for the check's own.
   * @param propertyName         The property the violation is reported against.
   * @param keepDefaultViolation <code>true</code> to leave reporting to the constraint's default
   *                             violation, <code>false</code> to report here.
   * @return <code>true</code> if the value passes.
   */
  boolean validate(Object value, ConstraintValidatorContext context, String messageTemplate,
                   String propertyName, boolean keepDefaultViolation);
}
