/*
 * Checks ports given as text. It trims surrounding blanks before parsing and reuses
 * NumberPortValidator's bounds. Empty or blank text counts as not given and passes, like null.
 */
package com.ralreza.util.validation.validators;

import com.ralreza.util.validation.constraints.Port;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks {@link Port} on text: a whole number from 1 to 65535 (surrounding blanks ignored); empty
 * text and <code>null</code> pass.
 */
public final class StringPortValidator extends AbstractParameterValidator implements ConstraintValidator<Port, CharSequence>
{
  public StringPortValidator()
  {
    super("must be a port number from 1 to 65535");
  }

  @Override
  public void initialize(final Port annotation)
  {
  }

  @Override
  public boolean isValid(final CharSequence value, final ConstraintValidatorContext context)
  {
    return validate(value, context, null, null, true);
  }

  @Override
  boolean check(final Object value)
  {
    if (value == null || value.toString().trim().isEmpty())
    {
      return true;
    }
    try
    {
      // Example: " 8080 " trims to 8080 and passes. "0" and "65536" fail on the bounds. "80.5",
      // "http" and digits beyond the int range make parseInt throw, so they fail.
      final int port = Integer.parseInt(value.toString().trim());
      return port >= NumberPortValidator.MIN_PORT && port <= NumberPortValidator.MAX_PORT;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }
}
