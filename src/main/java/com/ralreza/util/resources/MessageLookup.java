/*
 * Formats a wrapper's message in a caller-chosen locale without changing the wrapper's own locale,
 * by going through the wrapper's explicit-locale view.
 */
package com.ralreza.util.resources;

import java.util.Locale;

/**
 * Resolves a key of a {@link ResourceBundleWrapper} in an explicit locale, for callers (the
 * validators) that format messages for a user's locale rather than the wrapper's own.
 */
public final class MessageLookup
{
  /**
   * Only static methods; the private constructor keeps the class from being instantiated.
   */
  private MessageLookup()
  {
  }

  /**
   * @param bundle The bundle to look in.
   * @param locale The locale, or <code>null</code> for the bundle's current locale.
   * @param key    The resource key.
   *
   * @return The message, marked as missing when the key is unknown.
   */
  public static String format(final ResourceBundleWrapper bundle, final Locale locale, final String key)
  {
    return format(bundle, locale, key, null);
  }

  /**
   * @param bundle The bundle to look in.
   * @param locale The locale, or <code>null</code> for the bundle's current locale.
   * @param key    The resource key.
   * @param args   The message arguments, or <code>null</code> to use the text as it is.
   *
   * @return The formatted message, marked as missing when the key is unknown.
   */
  public static String format(final ResourceBundleWrapper bundle, final Locale locale, final String key, final Object[] args)
  {
    // The bundle's locale is read at call time, so a null locale follows later changes to it; a
    // null bundle throws NullPointerException here or on the next line.
    final Locale effective = (locale == null ? bundle.getLocale() : locale);
    return bundle.getExplicitLocaleResourceBundleWrapper().getString(effective, key, args);
  }
}
