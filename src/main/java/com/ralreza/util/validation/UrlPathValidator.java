/*
 * Checks that text is usable as the path part of a URL. Empty text passes, text not starting with
 * a slash fails with a bundle message, and any other text is placed between a fixed base address
 * and a query suffix, then parsed as a URI whose server authority must parse and which must
 * convert to a URL. A parse error's text becomes the failure message.
 */
package com.ralreza.util.validation;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class UrlPathValidator extends AbstractValidator<CharSequence>
{
  public static final UrlPathValidator INSTANCE = new UrlPathValidator();

  private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

  /**
   * The fixed host and query suffix give the path a complete URL around it, so a parse failure
   * points at the path.
   */
  private static final String BASE_URL = "http://127.0.0.1:80";
  private static final String QUERY_SUFFIX = "?query";

  private UrlPathValidator()
  {
    super(CharSequence.class,
          null,
          ResourceBundleWrapper.LOGGING,
          "VALIDATION_URL_PATH_VALIDATOR_URL_PATH", false);
  }

  @Override
  public final String getMessage(final Locale locale)
  {
    return ResourceBundleWrapper.LOGGING.getString("VALIDATION_URL_RFC_COMPLIANT");
  }

  @Override
  public final String getMessageFor(final CharSequence value, final Locale locale)
  {
    String message = null; // success

    if (StringUtils.isEmpty(value))
    {
      return null; // success
    }
    else if (value.length() > 0
             && value.charAt(0) != '/')
    {
      return ResourceBundleWrapper.LOGGING.getString("VALIDATION_URL_PATH_LEADING_SLASH");
    }

    if (message == null)
    {
      try
      {
        final StringBuilder url = new StringBuilder().append(BASE_URL).append(value).append(QUERY_SUFFIX);
        checkUri(url.toString());
      }
      catch (URISyntaxException | MalformedURLException e)
      {
        // Logged at finer level to the audit logger; prefixing the message with empty text turns a
        // null exception message into the text "null".
        logger.finer(e.getMessage(), e);
        message = "" + e.getMessage();
      }
    }
    return message;
  }

  public void checkUri(final String uri)
  throws URISyntaxException, MalformedURLException
  {
    new URI(uri).parseServerAuthority().toURL();
  }

  public void checkPath(final String path)
  throws MalformedURLException, URISyntaxException
  {
    checkUri("http://example.org" + path);
  }
}
