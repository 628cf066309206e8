/*
 * Pairs a property name with the validator of its values, in the form held by the map from
 * BaseValidator.getConstraints. Both fields are fixed at construction, and neither is checked for
 * null.
 */
package com.ralreza.util.validation;

/**
 * A property of a bean together with the validator of its values.
 *
 * @param <T> The type of the property.
 */
public final class ValidatedProperty<T>
{
  private final String propertyName;
  private final BaseValidator<T> validator;

  /**
   * @param propertyName The name the property goes by in messages.
   * @param validator    The validator of the property's values.
   */
  public ValidatedProperty(final String propertyName, final BaseValidator<T> validator)
  {
    this.propertyName = propertyName;
    this.validator = validator;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

  public BaseValidator<T> getValidator()
  {
    return validator;
  }
}
