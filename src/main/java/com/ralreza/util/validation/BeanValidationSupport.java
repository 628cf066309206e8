/*
 * Helpers for Bean Validation: static setup silences the Hibernate logger, createValidator builds
 * a validator with this package's message interpolator and parameter-name provider, and
 * isConstrainedAnnotated decides whether a violation touches SecretData. That check walks the
 * violation's property path from the root bean, resolving each node to the object, constructor,
 * method or argument it names and collecting every class and member passed, then tests whether any
 * collected element carries the annotation. Parameter markings are recorded by adding a private
 * class that itself carries SecretData. withMessage wraps a validator to replace only its
 * description.
 */
package com.ralreza.util.validation;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.restapi.jaxrs.model.annotation.SecretData;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.resources.MessageLookup;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.Configuration;
import javax.validation.ConstraintViolation;
import javax.validation.MessageInterpolator;
import javax.validation.ParameterNameProvider;
import javax.validation.Path.ConstructorNode;
import javax.validation.Path.MethodNode;
import javax.validation.Path.Node;
import javax.validation.Path.ParameterNode;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

public final class BeanValidationSupport
{
  /**
   * Runs on first use of the class, so Hibernate log output is off before any validator is built
   * here.
   */
  static
  {
    setLogLevel(Level.OFF);
  }

  private BeanValidationSupport()
  {
  }

  /**
   * The system property is set only for levels other than OFF and is not cleared afterwards; the
   * org.hibernate logger gets the level in every case.
   */
  public static final void setLogLevel(final Level level)
  {
    if (level != Level.OFF)
    {
      // Route JBoss logging (used by Hibernate) to java.util.logging.
      System.setProperty("org.jboss.logging.provider", "jdk");
    }
    final Logger logger = Logger.getLogger("org.hibernate");
    logger.setLevel(level);
  }

  public static final Validator createValidator()
  {
    // Each call bootstraps a new factory from the default provider.
    final Configuration<?> configuration = Validation.byDefaultProvider().configure();
    configuration.messageInterpolator(createMessageInterpolator());
    configuration.parameterNameProvider(createParameterNameProvider());
    final ValidatorFactory validatorFactory = configuration.buildValidatorFactory();
    return validatorFactory.getValidator();
  }

  public static final MessageInterpolator createMessageInterpolator()
  {
    return new ValidationMessageInterpolator();
  }

  public static final ParameterNameProvider createParameterNameProvider()
  {
    return new ReflectionParameterNameProvider();
  }

  /**
   * Annotated with SecretData; adding it to the collected set records that a parameter carried the
   * annotation, since parameters themselves are not collected.
   */
  @SecretData
  private static final class ConstraintMarker
  {
  }

  /** Returns true if any element along the violation's path carries {@link SecretData}. */
  public static final boolean isConstrainedAnnotated(final ConstraintViolation<?> violation)
  {
    // A linked set drops repeats; the order does not affect the result, which needs only one
    // annotated element.
    final Set<AnnotatedElement> annotated = new LinkedHashSet<>();
    final Class<?> rootBeanClass = violation.getRootBeanClass();
    if (rootBeanClass != null)
    {
      annotated.add(rootBeanClass);
    }

    final Object rootBean = violation.getRootBean();
    if (rootBean != null)
    {
      annotated.add(rootBean.getClass());
    }

    final Object leafBean = violation.getLeafBean();
    if (leafBean != null)
    {
      annotated.add(leafBean.getClass());
    }

    final Object[] parameters = violation.getExecutableParameters();
    // parent tracks the object, constructor, method or argument array reached so far; each node
    // first resolves any list, array or map index against it.
    Object parent = rootBean;
    for (final Node node : violation.getPropertyPath())
    {
      final String name = node.getName();
      final Object resolvedParent = resolveNode(node, parent);
      parent = resolvedParent;
      if (parent != null)
      {
        annotated.add(parent.getClass());
      }

      // The node kind decides how parent advances. Example: a method-argument violation has path
      // METHOD then PARAMETER; METHOD finds the Method on the current parent's class, and
      // PARAMETER reads that Method's annotations at the node's index and moves on to the argument
      // value.
      switch (node.getKind())
      {
        case BEAN:
        {
          annotated.add(parent.getClass());
          break;
        }

        case CONSTRUCTOR:
        {
          final ConstructorNode constructorNode = node.as(ConstructorNode.class);
          try
          {
            final List<Class<?>> paramterTypes = constructorNode.getParameterTypes();
            // Looked up on the root bean class with getConstructor, so only public constructors
            // resolve; a failed lookup becomes IllegalStateException.
            final Constructor<?> constructor = rootBeanClass.getConstructor(paramterTypes.toArray(new Class<?>[paramterTypes.size()]));
            annotated.add(constructor);
            parent = constructor;
          }
          catch (NoSuchMethodException|SecurityException e)
          {
            throw new IllegalStateException(e);
          }
          break;
        }

        case CROSS_PARAMETER:
        {
          // A cross-parameter constraint covers all arguments at once, so every parameter's
          // annotations and every argument's class are checked.
          final Annotation[][] annotations = getParameterAnnotations(parent);
          // check each param for @SecretData
          for (final Annotation[] paramAnnotations : annotations)
          {
            for (final Annotation paramAnnotation : paramAnnotations)
            {
              if (SecretData.class.isAssignableFrom(paramAnnotation.annotationType()))
              {
                annotated.add(ConstraintMarker.class);
                // This break leaves only the inner loop; later parameters are still scanned, and
                // adding the marker again has no effect on the set.
                break;
              }
            }
          }

          for (final Object param : parameters)
          {
            if (param != null)
            {
              annotated.add(param.getClass());
            }
          }
          // parent becomes the raw argument array, so a following indexed node goes through
          // resolveNode's array case.
          parent = parameters;
          break;
        }

        case METHOD:
        {
          final MethodNode methodNode = node.as(MethodNode.class);
          try
          {
            final List<Class<?>> paramterTypes = methodNode.getParameterTypes();
            // Looked up by name and parameter types on parent's runtime class with getMethod, so
            // only public methods resolve; a failed lookup becomes IllegalStateException.
            final Method method = parent.getClass().getMethod(name, paramterTypes.toArray(new Class<?>[paramterTypes.size()]));
            annotated.add(method);
            parent = method;
          }
          catch (NoSuchMethodException | SecurityException e)
          {
            throw new IllegalStateException(e);
          }
          break;
        }

        case PARAMETER:
        {
          final ParameterNode parameterNode = node.as(ParameterNode.class);
          // parent must be the Method or Constructor from the preceding node; otherwise
          // getParameterAnnotations throws.
          final Annotation[][] annotations = getParameterAnnotations(parent);
          final int parameterIndex = parameterNode.getParameterIndex();
          // The node's index addresses both the annotation array and the argument array, so both
          // need an entry at that index.
          for (final Annotation paramAnnotation : annotations[parameterIndex])
          {
            if (SecretData.class.isAssignableFrom(paramAnnotation.annotationType()))
            {
              annotated.add(ConstraintMarker.class);
              break;
            }
          }

          final Object param = parameters[parameterIndex];
          if (param != null)
          {
            annotated.add(param.getClass());
          }
          parent = param;
          break;
        }

        case PROPERTY:
        {
          try
          {
            // Properties are keyed by their XML name; an unknown name is only logged at fine level
            // and leaves parent as it was for the next node.
            final BeanIntrospector.BeanProperty property = BeanIntrospector.getPropertiesByXmlName(parent.getClass(), false).get(name);
            if (property == null)
            {
              LoggingManager.getInstance().getSystemLogger().fine("propertyDescriptor is null name is invalid");
            }
            else
            {
              final Method readMethod = property.getReadMethod();
              annotated.add(readMethod);
              // Calls the getter on the live object, so the walk continues with the actual runtime
              // value and its class.
              parent = readMethod.invoke(parent, (Object[]) null);
              if (parent != null)
              {
                annotated.add(parent.getClass());
              }
            }
          }
          catch (IllegalAccessException | InvocationTargetException e)
          {
            throw new IllegalStateException(e);
          }
          break;
        }

        case RETURN_VALUE:
        {
          // Taken from the violation rather than by calling the method again.
          parent = violation.getExecutableReturnValue();
          if (parent != null)
          {
            annotated.add(parent.getClass());
          }
          break;
        }

        default:
          break;
      }
    }

    // Stops at the first element carrying SecretData; when nothing carries it the result is false.
    boolean isAnnotated = false;
    for (final AnnotatedElement e : annotated)
    {
      if (e.isAnnotationPresent(SecretData.class))
      {
        isAnnotated = true;
        break;
      }
    }
    return isAnnotated;
  }

  /**
   * Accepts only a Constructor or a Method; any other parent, including null, throws
   * IllegalStateException naming its class.
   */
  public static final Annotation[][] getParameterAnnotations(final Object parent)
  {
    final Annotation[][] annotations;
    if (parent instanceof Constructor)
    {
      final Constructor<?> constructor = (Constructor<?>)parent;
      annotations = constructor.getParameterAnnotations();
    }
    else if (parent instanceof Method)
    {
      final Method method = (Method)parent;
      annotations = method.getParameterAnnotations();
    }
    else
    {
      throw new IllegalStateException("Unsupported parent type: " + (parent == null ? null : parent.getClass()));
    }
    return annotations;
  }

  /**
   * A node not inside an iterable returns parent unchanged; otherwise the element is taken by
   * index from a List or array or by key from a Map, and any other container throws. Example: for
   * items[2].name, the name node is in an iterable with index 2, so parent becomes the third
   * element of items.
   */
  private static final Object resolveNode(final Node node, final Object parent)
  {
    if (node.isInIterable())
    {
      if (parent instanceof List)
      {
        return ((List<?>)parent).get(node.getIndex());
      }
      else if (parent.getClass().isArray())
      {
        return Array.get(parent, node.getIndex());
      }
      else if (parent instanceof Map)
      {
        return ((Map<?,?>)parent).get(node.getKey());
      }
      else
      {
        throw new IllegalStateException("Unsupported Iterable: " + parent.getClass());
      }
    }
    return parent;
  }

  /**
   * Joins values with commas and no spaces in the set's iteration order; an empty set yields only
   * the prefix. Example: {1,2,3} gives "must be one of 1,2,3".
   */
  public static final <T> String describeSet(final Set<T> validValues)
  {
    final StringBuilder range = new StringBuilder("must be one of ");
    boolean first = true;
    for (final T value : validValues)
    {
      if (!first) range.append(",");
      range.append(value);
      first = false;
    }
    return range.toString();
  }

  /**
   * The wrapper formats resourceKey with values using the wrapped validator's bundle at the given
   * locale; every other call goes to the wrapped validator unchanged.
   */
  public static final <T> BaseValidator<T> withMessage(final BaseValidator<T> validator, final String resourceKey, final Object[] values)
  {
    return new DelegatingConstraintValidator<T>(validator)
    {
      @Override
      public String getDescription(final Locale locale)
      {
        return MessageLookup.format(getBundleWrapper(), locale, resourceKey, values);
      }
    };
  }

  /**
   * Passes each call straight to the wrapped validator, so a subclass overrides only the methods
   * it changes.
   */
  private static class DelegatingConstraintValidator<T> implements BaseValidator<T>
  {
    private BaseValidator<T> delegate;
    public DelegatingConstraintValidator(final BaseValidator<T> delegate)
    {
      this.delegate = delegate;
    }

    @Override
    public Class<T> getType()
    {
      return delegate.getType();
    }

    @Override
    public boolean isValid(final T value)
    {
      return delegate.isValid(value);
    }

    @Override
    public void validate(final T value, final String inputName, final Locale locale)
                  throws ValidationException
    {
      delegate.validate(value, inputName, locale);
    }

    @Override
    public void validate(final T value, final Locale locale)
                  throws ValidationException
    {
      delegate.validate(value, locale);
    }

    @Override
    public void validate(final T value, final String inputName)
                  throws ValidationException
    {
      delegate.validate(value, inputName);
    }

    @Override
    public void validate(final T value)
                  throws ValidationException
    {
      delegate.validate(value);
    }

    @Override
    public String buildMessage(final T value, final String inputName, final Locale locale)
    {
      return delegate.buildMessage(value, inputName, locale);
    }

    @Override
    public String getMessage(final T value, final String inputName)
    {
      return delegate.getMessage(value, inputName);
    }

    @Override
    public String getMessage(final T value, final Locale locale)
    {
      return delegate.getMessage(value, locale);
    }

    @Override
    public String getMessage(final T value)
    {
      return delegate.getMessage(value);
    }

    @Override
    public ResourceBundleWrapper getBundleWrapper()
    {
      return delegate.getBundleWrapper();
    }

    @Override
    public String getName()
    {
      return delegate.getName();
    }

    @Override
    public String getLocalizedName(final Locale locale)
    {
      return delegate.getLocalizedName(locale);
    }

    @Override
    public String getDefaultName()
    {
      return delegate.getDefaultName();
    }

    @Override
    public boolean isHideValue()
    {
      return delegate.isHideValue();
    }

    @Override
    public String getMessage(final Locale locale)
    {
      return delegate.getMessage(locale);
    }

    @Override
    public Map<String, ValidatedProperty<?>> getConstraints()
    {
      return delegate.getConstraints();
    }

    @Override
    public String getDescription(final Locale locale)
    {
      return delegate.getDescription(locale);
    }

    @Override
    public String getDefaultDescription()
    {
      return delegate.getDefaultDescription();
    }

    @Override
    public String getMessageFor(final T value, final Locale locale)
    {
      return delegate.getMessageFor(value, locale);
    }
  }
}
