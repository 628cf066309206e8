/*
 * Server-side Tapestry validator that rejects a string field unless AddressValidator accepts it as
 * a host. There is no constraint value and render writes no markup, so the check runs only when
 * the form is submitted.
 */
package com.ralreza.web.tapestry.commons.validator;

import com.ralreza.util.AddressValidator;

import org.apache.tapestry5.Field;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.ioc.MessageFormatter;
import org.apache.tapestry5.services.FormSupport;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.validator.AbstractValidator;

/**
 * Tapestry validator for host addresses.
 */
public class Host extends AbstractValidator<Void, String>
{
   /**
    * Constructor.
    * @param javaScriptSupport Tapestry javascript support.
    */
   public Host(final JavaScriptSupport javaScriptSupport)
   {
      // The constraint is Void, so no constraint type is given. The error text comes from the
      // invalid-IP message key through the formatter.
      super(null, String.class, "common.error.invalidIp", javaScriptSupport);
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
      // Whatever AddressValidator.isValidHost counts as a host passes here. The host-and-port list
      // and server URL validators use the same check.
      if(!AddressValidator.isValidHost(value))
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
      // do nothing
   }
}
