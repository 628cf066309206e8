/*
 * Holds two shared validators built on AbstractValidator and a helper that throws on missing
 * input. REQUIRED takes any object and decides through isEmptyValue, while NOT_EMPTY looks only at
 * text. ValidationUtils.checkRequired routes through REQUIRED, so its failure carries REQUIRED's
 * "is required" fragment together with the given input name.
 */
package com.ralreza.util.validation;

import com.ralreza.server.ValidationException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Shared validators of single input values.
 */
public final class Validators
{
  /**
   * Fails for <code>null</code>, empty text, and empty arrays, collections and maps.
   */
  public static final BaseValidator<Object> REQUIRED = new AbstractValidator<Object>(Object.class, null,
      ResourceBundleWrapper.LOGGING, null, false)
  {
    @Override
    public String getMessageFor(final Object value, final Locale locale)
    {
      // Only zero-length text fails: "  " has length 2 and passes here, unlike RequiredValidator,
      // which rejects blank text.
      return isEmptyValue(value) ? "is required" : null;
    }

    @Override
    public String getMessage(final Locale locale)
    {
      // Gives null, so REQUIRED has no general rule to add to its failure text.
      return null;
    }
  };

  /**
   * Fails for <code>null</code> and empty text.
   */
  public static final BaseValidator<CharSequence> NOT_EMPTY = new AbstractValidator<CharSequence>(CharSequence.class,
      null, ResourceBundleWrapper.LOGGING, null, false)
  {
    @Override
    public String getMessageFor(final CharSequence value, final Locale locale)
    {
      return (value == null || value.length() == 0) ? "is empty" : null;
    }

    @Override
    public String getMessage(final Locale locale)
    {
      return "must not be empty";
    }
  };

  private Validators()
  {
  }

  /**
   * Checks in order for null, text, a collection, a map and an array. Any other object, such as
   * the number 0 or Boolean.FALSE, counts as given.
   */
  private static boolean isEmptyValue(final Object value)
  {
    if (value == null)
    {
      return true;
    }
    if (value instanceof CharSequence)
    {
      return ((CharSequence) value).length() == 0;
    }
    if (value instanceof Collection)
    {
      return ((Collection<?>) value).isEmpty();
    }
    if (value instanceof Map)
    {
      return ((Map<?, ?>) value).isEmpty();
    }
    // Array.getLength works on primitive arrays too, so new int[0] is empty and new int[1] is not.
    return value.getClass().isArray() && Array.getLength(value) == 0;
  }

  /**
   * Checks that throw a {@link ValidationException} naming the input.
   */
  public static final class ValidationUtils
  {
    private ValidationUtils()
    {
    }

    /**
     * @throws ValidationException If <code>value</code> fails {@link Validators#REQUIRED}.
     */
    public static void checkRequired(final Object value, final String inputName) throws ValidationException
    {
      REQUIRED.validate(value, inputName);
    }
  }
}
