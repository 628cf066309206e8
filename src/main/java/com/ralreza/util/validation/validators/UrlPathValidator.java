/*
 * Adapts the validation package's UrlPathValidator, written fully qualified because the simple
 * names clash, to the UrlPath constraint. A null from the delegate's getMessageFor, called with a
 * null locale, means the path passes.
 */
package com.ralreza.util.validation.validators;

import com.ralreza.util.validation.constraints.UrlPath;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks {@link UrlPath} with {@link com.ralreza.util.validation.UrlPathValidator}: empty passes,
 * else the value must begin with a slash and be valid URL path syntax.
 */
public final class UrlPathValidator extends AbstractParameterValidator implements ConstraintValidator<UrlPath, Object>
{
  public UrlPathValidator()
  {
    // This bundle-key message is used only when a caller reports through validate with
    // keepDefaultViolation false. isValid keeps the default violation, so UrlPath's own message
    // shows instead.
    super("{VALIDATION_URL_RFC_COMPLIANT}");
  }

  @Override
  public void initialize(final UrlPath annotation)
  {
  }

  @Override
  public boolean isValid(final Object value, final ConstraintValidatorContext context)
  {
    return validate(value, context, null, null, true);
  }

  @Override
  boolean check(final Object value)
  {
    // A non-text value is checked by its toString. null passes without the delegate being called.
    return value == null
        || com.ralreza.util.validation.UrlPathValidator.INSTANCE.getMessageFor(value.toString(), null) == null;
  }
}
