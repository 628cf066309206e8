package com.ralreza.web.tapestry.commons.validator;

import com.ralreza.server.GlobalVariables;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.AddressValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.tapestry5.Field;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.ioc.MessageFormatter;
import org.apache.tapestry5.services.FormSupport;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.validator.AbstractValidator;

/**
 * Tapestry validator for server URLs.
 */
public class ServerUrl extends AbstractValidator<String, String>
{
   /**
    * Constructor.
    * @param javaScriptSupport Tapestry javascript support.
    */
   public ServerUrl(final JavaScriptSupport javaScriptSupport)
   {
      // The constraint lists the allowed schemes joined by '-'; "http-https" gives [http, https].
      // The message key is empty because every message is built from the WEBADMIN bundle.
      super(String.class, String.class, "", javaScriptSupport); // we provide messages manually
   }

   /**
    * Validate methods.
    * @param field field
    * @param constraintValue constraint value
    * @param formatter the formatter
    * @param value the value
    * @throws ValidationException on error
    */
   @Override
   public void validate(final Field field,
                        final String constraintValue,
                        final MessageFormatter formatter,
                        final String value) throws ValidationException
   {
      if (StringUtils.isEmpty(value))
      {
          throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
      }

      // Variables are resolved before splitting. The '|' is escaped because split takes a regex.
      // "u1|u2" checks two URLs, and the first failure stops validation.
      String[] serverUrlsArray = GlobalVariables.resolveVariables(value).split("\\|");
      // An empty list allows any scheme, as the check in validator shows.
      List<String> validSchemes =  StringUtils.splitToList(constraintValue,"-");

      for (String serverUrl : serverUrlsArray)
      {
          try
          {
              validator(serverUrl,validSchemes);
          }
          catch (URISyntaxException urise)
          {
              // The URI parser's own message is shown to the user.
              throw new ValidationException(urise.getMessage());
          }
      }

   }

    /**
     * Tells Tapestry that this validator makes the field required.
     */
    public boolean isRequired()
    {
        // Tapestry treats the field as required because of this, and validate also rejects an
        // empty value itself.
        return true;
    }

    /**
    * Render external MarkupWriter.
    * @param field field
    * @param constraintValue constraint value
    * @param formatter formatter
    * @param writer markup writer
    * @param formSupport form support
    */
    @Override
    public void render(final Field field,
                       final String constraintValue,
                       final MessageFormatter formatter,
                       final MarkupWriter writer,
                       final FormSupport formSupport)
    {
        // do nothing
    }

    /**
     * The URI is parsed before the empty check. new URI("") is legal, so an empty segment such as
     * the middle of "a||b" reaches the required error.
     */
    void validator(final String serverUrl, final List<String> validSchemes) throws ValidationException, URISyntaxException
    {
        URI serverUrlUri = new URI(serverUrl);
        String scheme = serverUrlUri.getScheme();
        String ip = serverUrlUri.getHost();
        int port = serverUrlUri.getPort();

        // is it empty
        if(StringUtils.isEmpty(serverUrl))
        {
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.required"));
        }
        // is it a valid scheme
        if (!validSchemes.isEmpty() && ! validSchemes.contains(scheme))
        {
            // The last argument is 0 when one scheme is allowed and 1 when several are.
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.invalidSchemes", new Object[]{scheme,
                                          StringUtils.join(validSchemes),
            (validSchemes.size() == 1 ? 0 : 1)}));
        }
        // is it (or could it be) parsed by URL
        if (ip == null)
        {
            // getHost is null when the URI has no server-based authority. For example,
            // "localhost:8080" parses with scheme "localhost" and no host.
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.url.parse.error"));
        }
        // is it a valid hostname or ipv4
        if (!AddressValidator.isValidHost(ip))
        {
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.invalidHost"));
        }
        // is url port valid
        if (!AddressValidator.isValidPort(port) && port!=-1)
        {
            throw new ValidationException(ResourceBundleWrapper.WEBADMIN.getString("common.error.port"));
        }
    }

}
