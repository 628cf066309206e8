/*
 * Splits each parameter check into a decision, check, and shared reporting in validate. Subclasses
 * supply only check. validate calls check once. On failure it either leaves the provider's default
 * violation in place or, when keepDefaultViolation is false, hands ValidationReporter the given
 * template or else the default message fixed at construction.
 */
package com.ralreza.util.validation.validators;

import javax.validation.ConstraintValidatorContext;

/**
 * The reporting part of the {@link ParameterValidator}s; subclasses only decide on a value.
 */
abstract class AbstractParameterValidator implements ParameterValidator
{
  private final String defaultMessage;

  AbstractParameterValidator(final String defaultMessage)
  {
    this.defaultMessage = defaultMessage;
  }

  /**
   * @return <code>true</code> if <code>value</code> passes.
   */
  abstract boolean check(Object value);

  @Override
  public final boolean validate(final Object value, final ConstraintValidatorContext context,
                                final String messageTemplate, final String propertyName,
                                final boolean keepDefaultViolation)
  {
    final boolean valid = check(value);
    if (!valid && !keepDefaultViolation)
    {
      // Reporting here disables the default violation, so a single message, tied to propertyName,
      // reaches the caller.
      ValidationReporter.report(messageTemplate == null ? defaultMessage : messageTemplate, propertyName, context);
    }
    return valid;
  }
}
