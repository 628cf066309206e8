package com.ralreza.util.validation;

import com.ralreza.server.ValidationException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Map;

/**
 * A validator of values of one type. A value is valid when {@link #getMessageFor(Object, Locale)}
 * gives <code>null</code> and every property constraint in {@link #getConstraints()} passes;
 * otherwise the validate methods throw a {@link ValidationException} with the message that
 * {@link #buildMessage(Object, String, Locale)} builds from the input name, the value, the
 * specific and the general message.
 *
 * @param <T> The type of the validated values.
 */
public interface BaseValidator<T>
{
  /**
   * @return The type of the validated values.
   */
  Class<T> getType();

  /**
   * @return <code>true</code> if <code>value</code> passes.
   */
  boolean isValid(T value);

  void validate(T value, String inputName, Locale locale) throws ValidationException;

  void validate(T value, Locale locale) throws ValidationException;

  void validate(T value, String inputName) throws ValidationException;

  void validate(T value) throws ValidationException;

  /**
   * @param inputName The name of the input in the message, or <code>null</code> for the default name.
   * @param locale    The locale of the message, or <code>null</code> for the bundle's locale.
   * @return The full failure message, or <code>null</code> if <code>value</code> passes.
   */
  String buildMessage(T value, String inputName, Locale locale);

  String getMessage(T value, String inputName);

  String getMessage(T value, Locale locale);

  String getMessage(T value);

  /**
   * @return The bundle the names and messages come from.
   */
  ResourceBundleWrapper getBundleWrapper();

  /**
   * @return The resource key of the input name.
   */
  String getName();

  String getLocalizedName(Locale locale);

  /**
   * @return The input name in the bundle's locale.
   */
  String getDefaultName();

  /**
   * @return <code>true</code> if failure messages leave the value out (secrets).
   */
  boolean isHideValue();

  /**
   * @return The general rule every value must follow (e.g. "must be greater than 0"), or <code>null</code>.
   */
  String getMessage(Locale locale);

  /**
   * @return The validators of the properties of a value, keyed by property name.
   */
  Map<String, ValidatedProperty<?>> getConstraints();

  /**
   * @return A description of the accepted values, or <code>null</code>.
   */
  String getDescription(Locale locale);

  String getDefaultDescription();

  /**
   * @return What is wrong with <code>value</code> (e.g. "is too low"), or <code>null</code> if it passes.
   */
  String getMessageFor(T value, Locale locale);
}
