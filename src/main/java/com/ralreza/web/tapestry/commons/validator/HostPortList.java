/*
 * Validates a comma-separated list of host:port entries on the server and stops at the first bad
 * entry. Each entry is split at its first colon and both halves are trimmed. The host is checked
 * with AddressValidator.isValidHost and the port with isValidPortString. Error text is built from
 * the WEBADMIN resource bundle through getValidationException, not through the Tapestry formatter.
 */
package com.ralreza.web.tapestry.commons.validator;

import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;

import org.apache.tapestry5.Field;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.ioc.MessageFormatter;
import org.apache.tapestry5.services.FormSupport;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.validator.AbstractValidator;

/**
 * Tapestry validator for Host:Port values.
 */
public class HostPortList extends AbstractValidator<Void, String>
{
    /**
     * Constructor.
     * @param javaScriptSupport Tapestry javascript support.
     */
   public HostPortList(final JavaScriptSupport javaScriptSupport)
   {
      super(null, String.class, "", javaScriptSupport); // we provide messages manually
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
      // String.split drops trailing empty pieces, so "a:1," yields one entry, while an empty value
      // yields a single empty entry.
      for(final String hostPortList : value.split(","))
      {
          final int separatorIndex = hostPortList.indexOf(':');
          // This test runs before the blank test, so an empty or whitespace-only entry, such as
          // the middle of "a:1, ,b:2", is reported as a missing port.
          if (separatorIndex == -1)
          {
              throw getValidationException(hostPortList, "common.error.missingPort");
          }
          if (!StringUtils.isBlank(hostPortList)) // check only if set
          {
              // Example: " h1 : 8080" splits at index 4 into host "h1" and port "8080". With a
              // second colon, as in "h:1:2", the port part is "1:2".
              final String host = hostPortList.substring(0, separatorIndex).trim();
              final String port = hostPortList.substring(separatorIndex + 1).trim();
              if (!AddressValidator.isValidHost(host))
              {
                  throw getValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.invalidHost") + " " + host, "common.error.invalidHostPort");
              }
              if (!AddressValidator.isValidPortString(port))
              {
                  throw getValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.port") + " " + port, "common.error.invalidHostPort");
              }
          }
      }
   }

    public ValidationException getValidationException(String argument, String message)
    {
        // Looks up the message key in the WEBADMIN bundle and fills its placeholder with the
        // argument. The host and port failures first prefix that argument with their own bundle
        // text.
        return new ValidationException(ResourceBundleWrapper.WEBADMIN.getString(message,argument));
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
