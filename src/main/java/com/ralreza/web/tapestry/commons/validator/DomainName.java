/*
 * Server-side Tapestry form validator that accepts a string field only when AddressValidator
 * reports it a valid domain name. It takes no constraint value and render adds no markup, so no
 * client-side check is made.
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
 * Tapestry validator for domain names.
 */
public class DomainName extends AbstractValidator<Void, String>
{
   /**
    * Constructor.
    * @param javaScriptSupport Tapestry javascript support.
    */
   public DomainName(final JavaScriptSupport javaScriptSupport)
   {
      // There is no constraint type because the constraint is Void. The message key names the
      // error text that the framework supplies through the formatter.
      super(null, String.class, "validator.domainName.invalidDomain", javaScriptSupport);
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
      if(!AddressValidator.isValidDomainName(value))
      {
         // The exception carries the formatter's text, so the message comes from the key given in
         // the constructor.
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
