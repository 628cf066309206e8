/*
 * Base for validators that check a value of one type and can also check chosen bean properties of
 * that value with their own validators. The constructor verifies up front that each constrained
 * property has a setter whose parameter type its validator accepts, and that a given name key
 * resolves in the bundle. buildMessage is the core: subclasses supply getMessageFor for the
 * value's own check, property validators run over a map of the bean's values, and formatMessage
 * merges all failures into one text. isValid and the validate and value-taking getMessage
 * overloads all call buildMessage, passing null for the parts they leave out.
 */
package com.ralreza.util.validation;

import com.ralreza.server.ValidationException;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.MessageLookup;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class AbstractValidator<T> implements BaseValidator<T>
{
  private final Class<T> type;
  /**
   * Keyed by bean property name and iterated in the given map's order, so property messages appear
   * in that order.
   */
  private final Map<String, ValidatedProperty<?>> constraints;

  private final ResourceBundleWrapper resourceBundle;
  private final String name;
  /**
   * When true, formatMessage leaves the tested value out of the failure text.
   */
  private final boolean hideValue;

  protected AbstractValidator(final Class<T> type,
                               final Map<String, ValidatedProperty<?>> constraints,
                               final ResourceBundleWrapper resourceBundle,
                               final String name,
                               final boolean hideValue)
  {
    // Runs before any field is set, so a bad property map fails construction; a null or empty map
    // skips the check.
    checkProperties(type, constraints);

    this.type = type;
    // Copied so later changes to the caller's map do not alter the constraints; a null map becomes
    // an empty one.
    this.constraints = (constraints == null ? Collections.<String, ValidatedProperty<?>>emptyMap()
            : new LinkedHashMap<String, ValidatedProperty<?>>(constraints));
    if (resourceBundle == null)
    {
      throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("BASE_VALIDATOR_RESOURCE_BUNDLE_NULL"));
    }
    this.resourceBundle = resourceBundle;
    // A non-null name is a resource key and must resolve to non-empty text in the chosen bundle; a
    // null or empty name ends up as the default key below.
    if (name != null
            && StringUtils.isEmpty((CharSequence) this.resourceBundle.getString(name)))
    {
      throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("BASE_VALIDATOR_INVALID_KEY", name));
    }
    this.name = StringUtils.isEmpty((CharSequence) name) ? "INPUT_VALIDATOR_DEFAULT_INPUT_NAME" : name;
    this.hideValue = hideValue;
  }

  /**
   * Maps each writable property to its setter's parameter type, then requires every constrained
   * name to be in that map and its validator's type to equal that type or be a supertype of it.
   * Example: a property set through setPort(int) maps to int, and a validator typed Integer is
   * rejected, since Integer.class is not assignable from int.class.
   */
  private static final void checkProperties(final Class<?> type, final Map<String, ValidatedProperty<?>> constraints)
  {
    if (constraints == null
            || constraints.isEmpty())
    {
      return;
    }

    final Set<BeanIntrospector.BeanProperty> properties = BeanIntrospector.getProperties(type);
    final Map<String, Class<?>> propertyTypeMap = new LinkedHashMap<>();
    for (final BeanIntrospector.BeanProperty property : properties)
    {
      final String propertyName = property.getName();
      final Method writeMethod = property.getWriteMethod();
      // Getter-only properties are left out, so constraining one fails below as not contained.
      if (writeMethod != null)
      {
        final Class<?> propertyType = writeMethod.getParameterTypes()[0];
        propertyTypeMap.put(propertyName, propertyType);
      }
    }

    for (final Map.Entry<String, ValidatedProperty<?>> entry : constraints.entrySet())
    {
      final String propertyName = entry.getKey();
      final BaseValidator<?> constraint = entry.getValue().getValidator();
      final Class<?> propertyType = propertyTypeMap.get(propertyName);
      if (propertyType == null)
      {
        throw new IllegalArgumentException(type.getSimpleName() + " does not contain property "+ propertyName);
      }
      final Class<?> validatorType = constraint.getType();
      if (!validatorType.isAssignableFrom(propertyType))
      {
        throw new IllegalArgumentException(type.getSimpleName() + "'s property '" + propertyName + "' is of type "
                + propertyType.getSimpleName() + " and is not compatible with the specified validator for type "
                + validatorType.getSimpleName());
      }
    }
  }

  @Override
  public final Class<T> getType()
  {
    return type;
  }

  @Override
  public final Map<String, ValidatedProperty<?>> getConstraints()
  {
    return Collections.unmodifiableMap(constraints);
  }

  @Override
  public final boolean isValid(final T value)
  {
    final String message = buildMessage(value, null, null);
    return message == null;
  }

  @Override
  public final void validate(final T value, final String inputName, final Locale locale) throws ValidationException
  {
    final String message = buildMessage(value, inputName, locale);
    if (message != null)
    {
      throw new ValidationException(message);
    }
  }

  @Override
  public final void validate(final T value, final String inputName) throws ValidationException
  {
    validate(value, inputName, null);
  }

  @Override
  public final void validate(final T value, final Locale locale) throws ValidationException
  {
    validate(value, null, locale);
  }

  @Override
  public final void validate(final T value) throws ValidationException
  {
    validate(value, null, null);
  }

  /**
   * An empty inputName falls back to the default name's text and a null locale to the bundle's
   * current locale. Property validators run only when constraints exist and the value is non-null;
   * each failure is stored under the property's alias, so two constraints sharing an alias keep
   * only the later message.
   */
  @Override
  public final String buildMessage(final T value, final String inputName, final Locale userLocale)
  {
    final String safeInputName = StringUtils.isEmpty((CharSequence) inputName) ? getDefaultName() : inputName;
    final Locale locale = userLocale == null ? resourceBundle.getLocale() : userLocale;
    final String specificMessage = getMessageFor(value, locale);
    final Map<String, String> propertyMessageMap = new LinkedHashMap<>();
    if (!constraints.isEmpty() && value != null)
    {
      // Values are looked up by property name, not alias; a missing entry gives null, which is
      // passed on to that property's validator.
      final Map<?, ?> values = BeanIntrospector.toMap(value);
      for (final Map.Entry<String, ValidatedProperty<?>> entry : constraints.entrySet())
      {
        final String propertyName = entry.getKey();
        final ValidatedProperty<?> property = entry.getValue();
        final BaseValidator<?> validator = property.getValidator();
        final String propertyAlias = property.getPropertyName();
        final Object propertyValue = values.get(propertyName);
        final String propertyMessage = buildPropertyMessage(validator, propertyValue, propertyAlias, locale);
        if (propertyMessage != null)
        {
          propertyMessageMap.put(propertyAlias, propertyMessage);
        }
      }
    }
    // The overall result is null, meaning valid, only when the value's own check and every
    // property constraint pass.
    if (specificMessage == null && propertyMessageMap.isEmpty())
    {
      return null;
    }
    final String generalMessage = getMessage(locale);
    return formatMessage(value, safeInputName, specificMessage, generalMessage, propertyMessageMap);
  }

  /**
   * Binds the validator's type parameter to X so the untyped property value can be cast to it; a
   * value of another type throws ClassCastException here, while null casts fine.
   */
  private static final <X> String buildPropertyMessage(final BaseValidator<X> constraint, final Object propertyValue, final String inputAlias, final Locale locale)
  {
    final Class<X> type = constraint.getType();
    final X typedPropertyValue = type.cast(propertyValue);
    return constraint.buildMessage(typedPropertyValue, inputAlias, locale);
  }

  @Override
  public final String getMessage(final T value, final String inputName)
  {
    return buildMessage(value, inputName, null);
  }

  @Override
  public final String getMessage(final T value, final Locale locale)
  {
    return buildMessage(value, null, locale);
  }

  @Override
  public final String getMessage(final T value)
  {
    return buildMessage(value, null, null);
  }

  @Override
  public final ResourceBundleWrapper getBundleWrapper()
  {
    return resourceBundle;
  }

  @Override
  public final String getName()
  {
    return name;
  }

  @Override
  public final String getLocalizedName(final Locale locale)
  {
    return MessageLookup.format(resourceBundle, locale, name);
  }

  /**
   * Resolves the name key in the bundle at its provider's locale; buildMessage uses this text when
   * no input name is given.
   */
  @Override
  public final String getDefaultName()
  {
    return resourceBundle.getString(name);
  }

  @Override
  public final boolean isHideValue()
  {
    return hideValue;
  }

  @Override
  public String getDescription(final Locale locale)
  {
    return null;
  }

  @Override
  public final String getDefaultDescription()
  {
    final Locale locale = resourceBundle.getLocale();
    return getDescription(locale);
  }

  /**
   * Example: input port, value 70000, specific "is too large", general "must be below 65536" and
   * one property message "x bad" give "Invalid port value (70000): value is too large - value must
   * be below 65536, x bad". A comma precedes a property message only when some text was already
   * written.
   */
  private final String formatMessage(final T value, final String inputName, final String specificMessage, final String generalMessage, final Map<String, String> propertyMessages)
  {
    final StringBuilder message = new StringBuilder();
    message.append("Invalid ").append(inputName).append(" value").append(isHideValue() ? "" : " (" + value + ")").append(":");
    if (specificMessage != null)
    {
      message.append(" value ").append(specificMessage);
    }
    if (!StringUtils.isEmpty((CharSequence) generalMessage))
    {
      message.append(" - value ").append(generalMessage);
    }
    boolean hadMessages = !StringUtils.isEmpty((CharSequence) specificMessage) || !StringUtils.isEmpty((CharSequence) generalMessage);
    for (final Map.Entry<String, String> propertyMessageEntry : propertyMessages.entrySet())
    {
      final String propertyMessage = propertyMessageEntry.getValue();
      if (hadMessages)
      {
        message.append(", ");
      }
      hadMessages = true;
      message.append(propertyMessage);
    }
    return message.toString();
  }

  @Override
  public abstract String getMessageFor(T value, Locale locale);

  /**
   * Produces Name(Type), followed by a dash and the description when getDefaultDescription returns
   * non-empty text.
   */
  @Override
  public final String toString()
  {
    final Class<?> cls = ClassScanner.nonAnonymousType(getClass(), true);
    final StringBuilder s = new StringBuilder();
    s.append(cls.getSimpleName());
    s.append("(");
    s.append(type == null ? null : type.getSimpleName());
    s.append(")");
    final String description = getDefaultDescription();
    if (!StringUtils.isEmpty((CharSequence) description))
    {
      s.append("-").append(description);
    }
    return s.toString();
  }
}
