/*
 * Lookups that take the locale on every call, so one instance can serve users of different
 * locales.
 */
package com.ralreza.util.resources;

import com.ralreza.util.FastCaseInsensitiveProperties;

import java.util.Locale;

/**
 * Resolves resource keys of one bundle to strings, in a locale that the caller names.
 */
public interface MessageSource
{
  String getString(Locale locale, String key);

  /** The cause's message is argument <code>{0}</code>. */
  String getString(Locale locale, String key, Throwable cause);

  String getString(Locale locale, String key, Object arg);

  /**
   * With an Object[] argument Java picks this overload over the single-Object one, so the array's
   * elements become the message arguments.
   */
  String getString(Locale locale, String key, Object[] args);

  /**
   * @return The base name of the bundle.
   */
  String getBaseName();

  /**
   * @return All string values of the bundle in the locale.
   */
  FastCaseInsensitiveProperties getProperties(Locale locale);
}
