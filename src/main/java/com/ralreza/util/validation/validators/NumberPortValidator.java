/*
 * Checks numeric ports by supplying only check to AbstractParameterValidator. It keeps the
 * provider's default violation, so the Port message is what a failure shows. MIN_PORT and MAX_PORT
 * are package-visible so that StringPortValidator enforces the same range.
 */
package com.ralreza.util.validation.validators;

import com.ralreza.util.validation.constraints.Port;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks {@link Port} on numbers: from 1 to 65535; <code>null</code> passes.
 */
public final class NumberPortValidator extends AbstractParameterValidator implements ConstraintValidator<Port, Number>
{
  static final int MIN_PORT = 1;
  static final int MAX_PORT = 65535;

  public NumberPortValidator()
  {
    super("must be a port number from 1 to 65535");
  }

  /**
   * Port has no attributes to read, so nothing is set up.
   */
  @Override
  public void initialize(final Port annotation)
  {
  }

  @Override
  public boolean isValid(final Number value, final ConstraintValidatorContext context)
  {
    return validate(value, context, null, null, true);
  }

  @Override
  boolean check(final Object value)
  {
    if (value == null)
    {
      return true;
    }
    final Number number = (Number) value;
    // The first comparison rejects fractions: 80.5 gives double 80.5 but long 80, so it fails,
    // while 80.0 passes. The bounds then reject 0 and 65536.
    return number.doubleValue() == number.longValue()
        && number.longValue() >= MIN_PORT && number.longValue() <= MAX_PORT;
  }
}
