/*
 * Checks on the server that a number lies inside the bounds written in the validator's constraint;
 * nothing is added to the client-side markup.
 */
package com.ralreza.web.tapestry.commons.validator;

import org.apache.tapestry5.Field;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.ioc.MessageFormatter;
import org.apache.tapestry5.services.FormSupport;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.validator.AbstractValidator;

/**
 * Tapestry validator for a number within bounds, constraint "min-max" (for example
 * "range=1-1440"); both bounds are allowed.
 */
public class Range extends AbstractValidator<String, Number>
{
    public Range(final JavaScriptSupport javaScriptSupport)
    {
        super(String.class, Number.class, "validator.range", javaScriptSupport);
    }

    @Override
    public void validate(final Field field,
                         final String constraintValue,
                         final MessageFormatter formatter,
                         final Number value) throws ValidationException
    {
        // The dash is searched from index 1 so that a minus sign on the lower bound is not taken
        // for the separator: "-5-10" splits at index 2 into -5 and 10. A constraint with no dash
        // after its first character gives -1, and substring then throws.
        final int separator = constraintValue.indexOf('-', 1);
        final long min = Long.parseLong(constraintValue.substring(0, separator).trim());
        final long max = Long.parseLong(constraintValue.substring(separator + 1).trim());
        // Values are compared as longs, so a fractional value such as 0.5 is truncated to 0 before
        // the check.
        if (value.longValue() < min || value.longValue() > max)
        {
            throw new ValidationException(formatter.format(field.getLabel(), min, max));
        }
    }

    @Override
    public void render(final Field field,
                       final String constraintValue,
                       final MessageFormatter formatter,
                       final MarkupWriter writer,
                       final FormSupport formSupport)
    {
        // checked on the server only
    }
}
