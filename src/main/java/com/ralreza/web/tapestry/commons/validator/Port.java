/*
 * Checks a port field both in the browser and on the server. validate accepts an empty string or
 * anything AddressValidator.isValidPortString accepts. When the form has client validation
 * enabled, render marks the field for the client-side port check.
 */
package com.ralreza.web.tapestry.commons.validator;

import com.ralreza.util.StringUtils;
import com.ralreza.util.AddressValidator;

import org.apache.tapestry5.Field;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.ioc.MessageFormatter;
import org.apache.tapestry5.services.FormSupport;
import org.apache.tapestry5.services.javascript.DataConstants;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.validator.AbstractValidator;

/**
 * Tapestry validator for port.
 */
public class Port extends AbstractValidator<Void, String>
{
    /**
    * Constructor.
    * @param javaScriptSupport Tapestry javascript support.
    */
    public Port(final JavaScriptSupport javaScriptSupport)
    {
        super(null, String.class, "common.error.invalidPort", javaScriptSupport);
    }

    /**
    * Validate methods.
    */
    @Override
    public void validate(final Field field,
                         final Void constraintValue,
                         final MessageFormatter formatter,
                         final String value) throws ValidationException
    {
        // An empty field passes, so the port is optional unless another validator requires it.
        if(!(StringUtils.isEmpty(value) || AddressValidator.isValidPortString(value)))
        {
            throw new ValidationException(formatter.toString());
        }
    }

    /**
    * Render external MarkupWriter.
    */
    @Override
    public void render(final Field field,
                       final Void constraintValue,
                       final MessageFormatter formatter,
                       final MarkupWriter writer,
                       final FormSupport formSupport)
    {
        if (formSupport.isClientValidationEnabled())
        {
            // Pulls in the client validation module so the browser can act on the attributes
            // written to the field.
            javaScriptSupport.require("fs/validation");
            // These data attributes flag the field for validation and turn on the port rule. They
            // also carry the same formatter text the server-side check throws, so both sides
            // report the same error.
            writer.attributes(DataConstants.VALIDATION_ATTRIBUTE, true,
                              "data-validate-port", true,
                              "data-port-message", formatter.toString());
        }
    }
}
