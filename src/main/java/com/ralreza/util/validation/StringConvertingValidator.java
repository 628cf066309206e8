package com.ralreza.util.validation;

import com.ralreza.util.Converter;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * String input validator, wraps a value validator and converter.
 *
 * Converts the String to the appropriate type and then delegates to
 * the wrapped value validator. Converter is pluggable so any
 * conversion can be employed.
 *
 * @param <T> Target value type
 */
public final class StringConvertingValidator<T> extends AbstractValidator<String>
{
  private final AbstractValidator<T> valueValidator;
  private final Converter<String, T> converter;

  public StringConvertingValidator(final AbstractValidator<T> valueValidator, final Converter<String, T> converter)
  {
    // Borrows the bundle, name and hide flag from the wrapped validator so its messages read the
    // same. A null valueValidator fails here.
    super(String.class,
          null,
          valueValidator.getBundleWrapper(),
          valueValidator.getName(),
          valueValidator.isHideValue());
    this.valueValidator = valueValidator;
    if (converter == null)
    {
      throw new IllegalArgumentException("Converter cannot be null");
    }
    this.converter = converter;
  }

  @Override
  public final String getMessageFor(final String value, final Locale locale)
  {
    final T convertedValue;
    try
    {
      convertedValue = converter.convert(value);
    }
    catch (final Exception e)
    {
      // A conversion failure becomes a message, not an exception. "abc" through the integer
      // converter gives "is not a valid value (is not an integer)", and a blank cause message is
      // left out.
      final String specificMessage = e.getMessage();
      return "is not a valid value" +
        (StringUtils.isBlank(specificMessage)
         ? ""
         : " ("+specificMessage+")");
    }
    // Only the wrapped validator's own check runs here. Formatting is done by this validator's
    // buildMessage.
    return valueValidator.getMessageFor(convertedValue, locale);
  }

  @Override
  public final String getMessage(final Locale locale)
  {
    return valueValidator.getMessage(locale);
  }

  public final Converter<String, T> getConverter()
  {
    return converter;
  }

  @Override
  public String getDescription(final Locale locale)
  {
    return valueValidator.getDescription(locale);
  }
}
