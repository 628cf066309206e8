/*
 * Checks Integer values against a lower and an upper bound, each of which may be null, with shared
 * constants for common ranges, and accepts text input by parsing it to an Integer first. Bounds
 * and their include flags go to the range base class, while the resource key is kept only for
 * getDescription, which looks it up in the common bundle for the given locale.
 */
package com.ralreza.util.validation;

import com.ralreza.resources.CommonRB;
import com.ralreza.util.Converter;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Locale;

/** Scalar integer validator. */
public class IntegerRangeValidator extends RangeValidator<Integer>
                                   implements ConvertingValidator<Integer>
{
  public static final IntegerRangeValidator ANY
    = new IntegerRangeValidator("VALIDATION_SCALAR_VALIDATORS_ANY",
                                false, null, false, null);

  public static final IntegerRangeValidator POSITIVE
    = new IntegerRangeValidator("VALIDATION_SCALAR_VALIDATORS_POSITIVE",
                                false, 0, false, null);

  public static final IntegerRangeValidator NEGATIVE
    = new IntegerRangeValidator("VALIDATION_SCALAR_VALIDATORS_NEGATIVE",
                                false, null, false, 0);

  public static final IntegerRangeValidator NONNEGATIVE
    = new IntegerRangeValidator("VALIDATION_SCALAR_VALIDATORS_NONNEGATIVE",
                                true,  0, false, null);

  public static final IntegerRangeValidator NONPOSITIVE
    = new IntegerRangeValidator("VALIDATION_SCALAR_VALIDATORS_NONPOSITIVE",
                                false, null, true,  0);

  /**
   * Any parse failure, such as non-digit text or a number beyond the int range, is rethrown as "is
   * not an integer", which StringConvertingValidator puts in parentheses after "is not a valid
   * value". Example: "12x" and "2147483648" both yield "is not a valid value (is not an integer)".
   */
  private final StringConvertingValidator<Integer> converter
    = new StringConvertingValidator<Integer>(this, new Converter<String, Integer>()
    {
      @Override
      public final Integer convert(final String from)
      {
        try
        {
          return Integer.parseInt(from);
        }
        catch (final Exception e)
        {
          throw new IllegalArgumentException("is not an integer", e);
        }
      }
    });

  private final String messageKey;

  private IntegerRangeValidator(final String resourceKey,
                                final boolean includeMin, final Integer minValue,
                                final boolean includeMax, final Integer maxValue)
  {
    this(resourceKey, null, includeMin, minValue, includeMax, maxValue);
  }

  public IntegerRangeValidator(final String resourceKey,
                               final String inputName,
                               final boolean includeMin, final Integer minValue,
                               final boolean includeMax, final Integer maxValue)
  {
    // Every instance uses the LOGGING bundle and the low/high bounds description; only the key,
    // input name and bounds vary.
    super(BoundsDescription.LOW_HIGH,
          Integer.class,
          ResourceBundleWrapper.LOGGING, inputName, false,
          includeMin, minValue, includeMax, maxValue);
    this.messageKey = resourceKey;
  }

  @Override
  public StringConvertingValidator<Integer> getConverter()
  {
    return converter;
  }

  @Override
  public String getDescription(final Locale locale)
  {
    return CommonRB.getInstance(locale).getString(messageKey);
  }
}
