package com.ralreza.util.validation;

/**
 * A validator that also validates the text form of its values.
 *
 * @param <T> The type of the validated values.
 */
public interface ConvertingValidator<T>
{
  /**
   * @return The validator of the text form, which converts the text and then applies this validator.
   */
  StringConvertingValidator<T> getConverter();
}
