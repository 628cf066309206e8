/*
 * Lets class-level validators attach violations to single properties, with ${name} substitution
 * done here rather than by the provider. VARIABLES maps each context to its own variables. Its
 * weak keys let an entry go once the context is no longer referenced elsewhere, and the
 * synchronized wrapper lets validation threads share the map. addExpressionVariable must run
 * before report, because report reads the variables at the moment it builds the message.
 */
package com.ralreza.util.validation.validators;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.validation.ConstraintValidatorContext;

/**
 * Reports violations of a class-level check against single properties. Values added with
 * {@link #addExpressionVariable} for a context are put in place of <code>${name}</code> in the
 * messages reported to that context.
 */
final class ValidationReporter
{
  private static final Map<ConstraintValidatorContext, Map<String, String>> VARIABLES =
      Collections.synchronizedMap(new WeakHashMap<>());

  private ValidationReporter()
  {
  }

  /**
   * Makes <code>value</code> available as <code>${name}</code> to the messages reported to <code>context</code>.
   */
  static void addExpressionVariable(final String name, final Object value, final ConstraintValidatorContext context)
  {
    // String.valueOf turns null into the text "null", and a later call with the same name
    // overwrites the earlier value.
    VARIABLES.computeIfAbsent(context, c -> new HashMap<>()).put(name, String.valueOf(value));
  }

  /**
   * Replaces the default violation of the constraint by one with the given message, against the
   * named property (against the bean when <code>propertyName</code> is <code>null</code>).
   */
  static void report(final String messageTemplate, final String propertyName, final ConstraintValidatorContext context)
  {
    String message = messageTemplate;
    final Map<String, String> variables = VARIABLES.get(context);
    if (variables != null)
    {
      synchronized (VARIABLES)
      {
        for (final Map.Entry<String, String> variable : variables.entrySet())
        {
          // Example: with port set to 8080, "value ${port} is taken" becomes "value 8080 is
          // taken". The value is escaped first, so any braces or dollars in it are not
          // interpolated again.
          message = message.replace("${" + variable.getKey() + "}", escape(variable.getValue()));
        }
      }
    }
    // The default violation is disabled before the custom one is added, so the bean does not also
    // get the constraint's generic message.
    context.disableDefaultConstraintViolation();
    final ConstraintValidatorContext.ConstraintViolationBuilder builder =
        context.buildConstraintViolationWithTemplate(message);
    if (propertyName == null)
    {
      builder.addConstraintViolation();
    }
    else
    {
      // Adding a property node attaches the violation to that property, not to the bean the
      // class-level constraint sits on.
      builder.addPropertyNode(propertyName).addConstraintViolation();
    }
  }

  /**
   * Keeps message parameters and expressions in a value from being interpolated.
   */
  private static String escape(final String value)
  {
    // Backslashes are doubled first, so the backslashes added before {, } and $ are not doubled
    // again. This is the same escaping ValidationMessageInterpolator applies.
    return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
  }
}
