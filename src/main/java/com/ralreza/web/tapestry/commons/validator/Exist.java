package com.ralreza.web.tapestry.commons.validator;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.management.ManagerRegistry;
import com.ralreza.util.ManagedObjectUtil;

import org.apache.tapestry5.Field;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.ioc.MessageFormatter;
import org.apache.tapestry5.services.FormSupport;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.validator.AbstractValidator;

/**
 * Tapestry Validator for references to Managed Objects.<br><br>
 *
 * The valid reference has the value of an existing Managed Object name.
 */
public class Exist extends AbstractValidator<Class, String>
{
   /**
    * Constructor.
    * @param javaScriptSupport Tapestry javascript support.
    */
   public Exist(final JavaScriptSupport javaScriptSupport)
   {
      // The constraint value is the managed-object class whose manager is searched for the entered
      // name. The message is formatted with the display label of the missing object.
      super(Class.class, String.class, "common.error.exist", javaScriptSupport);
   }

   /**
    * Validate methods.
    */
   @Override
   public void validate(final Field field,
                        final Class constraintValue,
                        final MessageFormatter formatter,
                        final String value) throws ValidationException
   {
      try
      {
         final Object existingObject = ManagerRegistry.getInstance().getManager(constraintValue).getManagedObject(value);
         if (existingObject == null)
         {
            // create stub object
            final ManagedObject newObject = (ManagedObject)constraintValue.newInstance();
            // A stub instance is built only to get a display label for the error message. It needs
            // a no-argument constructor, or the instantiation error becomes the message.
            newObject.setReferenceName(value);
            newObject.setDisplayName(value);
            // This is Tapestry's ValidationException. The catch below names the server's own
            // class, so it does not catch this one and it propagates unchanged.
            throw new ValidationException(formatter.format(ManagedObjectUtil.describe(newObject)));
         }
      }
      catch (InstantiationException | IllegalAccessException | com.ralreza.server.ValidationException e)
      {
         // Instantiation and server-side validation failures reach the user only as their
         // message text.
         throw new ValidationException(e.getMessage());
      }
   }

   /**
    * Render external MarkupWriter.
    */
   @Override
   public void render(final Field field,
                      final Class constraintValue,
                      final MessageFormatter formatter,
                      final MarkupWriter writer,
                      final FormSupport formSupport)
   {
      // do nothing
   }
}
