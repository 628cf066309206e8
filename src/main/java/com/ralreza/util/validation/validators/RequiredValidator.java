/*
 * Decides whether a required value is given, leaving reporting to AbstractParameterValidator. The
 * required flag is true after the no-argument constructor and can be set directly through the
 * other one. initialize sets it again from the annotation. While the flag is false, every value
 * passes. isValid keeps the default violation, so Required's own message is shown on failure.
 */
package com.ralreza.util.validation.validators;

import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.constraints.Required;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks {@link Required}: a required value must not be <code>null</code>, blank text, or an empty
 * array, collection or map. A property whose need depends on the bean
 * ({@link Required#isRequiredMethod()}) is checked with the bean (CheckDependenciesExistValidator),
 * so on its own it passes.
 */
public final class RequiredValidator extends AbstractParameterValidator implements ConstraintValidator<Required, Object>
{
  private boolean required;

  public RequiredValidator()
  {
    this(true);
  }

  /**
   * @param required <code>false</code> if the value is optional in this case, so everything passes.
   */
  public RequiredValidator(final boolean required)
  {
    super("is required");
    this.required = required;
  }

  @Override
  public void initialize(final Required annotation)
  {
    // A non-blank isRequiredMethod means the need depends on the bean, so this per-value check is
    // switched off and leaves the decision to the bean-level check.
    required = StringUtils.isBlank(annotation.isRequiredMethod());
  }

  @Override
  public boolean isValid(final Object value, final ConstraintValidatorContext context)
  {
    return validate(value, context, null, null, true);
  }

  @Override
  boolean check(final Object value)
  {
    if (!required)
    {
      return true;
    }
    if (value == null)
    {
      return false;
    }
    if (value instanceof CharSequence)
    {
      // Blank text also fails: "  " is rejected here, although Validators.REQUIRED rejects only
      // zero-length text.
      return !StringUtils.isBlank(value.toString());
    }
    if (value instanceof Collection)
    {
      return !((Collection<?>) value).isEmpty();
    }
    if (value instanceof Map)
    {
      return !((Map<?, ?>) value).isEmpty();
    }
    // Any other object, including a number or a Boolean, passes. An array, primitive or not,
    // passes only when it has at least one element.
    return !value.getClass().isArray() || Array.getLength(value) > 0;
  }
}
