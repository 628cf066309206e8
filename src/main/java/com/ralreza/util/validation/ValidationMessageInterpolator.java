/*
 * Interpolates in two stages: keys of the server's LOGGING bundle are resolved first, and the
 * provider's default interpolator then handles everything left. A key is an upper-case name in
 * braces that no backslash precedes. Lower-case parameters such as {min} and escaped braces are
 * therefore left to the provider.
 */
package com.ralreza.util.validation;

import com.ralreza.util.resources.MessageLookup;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.MessageInterpolator;
import javax.validation.Validation;

/**
 * Resolves the <code>{KEY}</code> parameters of constraint messages that name keys of the
 * server's message bundle, then hands the message to the provider's own interpolation (annotation
 * attributes such as <code>{min}</code>, its own keys and expressions).
 */
final class ValidationMessageInterpolator implements MessageInterpolator
{
  private static final Pattern KEY = Pattern.compile("(?<!\\\\)\\{([A-Z][A-Z0-9_]*)\\}");

  /**
   * Taken once per instance from the default provider's configuration, so provider features such
   * as annotation attributes still work after the bundle stage.
   */
  private final MessageInterpolator providerInterpolator =
      Validation.byDefaultProvider().configure().getDefaultMessageInterpolator();

  @Override
  public String interpolate(final String messageTemplate, final Context context)
  {
    // Without a locale, the LOGGING bundle's own locale is used.
    return interpolate(messageTemplate, context, ResourceBundleWrapper.LOGGING.getLocale());
  }

  @Override
  public String interpolate(final String messageTemplate, final Context context, final Locale locale)
  {
    final Matcher matcher = KEY.matcher(messageTemplate);
    final StringBuffer resolved = new StringBuffer();
    while (matcher.find())
    {
      final String text = MessageLookup.format(ResourceBundleWrapper.LOGGING, locale, matcher.group(1));
      // A key with no text, or with text marked as missing, keeps its placeholder so the provider
      // can still try to resolve it. Found text has its backslashes, braces and dollars escaped so
      // they stay literal in the provider stage.
      final String replacement = (text == null || text.contains(ResourceBundleWrapper.MISSING_RESOURCE_TAG))
          ? matcher.group()
          : text.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
      // quoteReplacement adds a second layer of escaping, because appendReplacement itself treats
      // $ and \ specially.
      matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(resolved);
    return providerInterpolator.interpolate(resolved.toString(), context, locale);
  }
}
