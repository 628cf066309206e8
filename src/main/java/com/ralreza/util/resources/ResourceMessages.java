/*
 * Locale-free counterpart of MessageSource, for callers that use the bundle's current locale.
 */
package com.ralreza.util.resources;

import com.ralreza.util.FastCaseInsensitiveProperties;

/**
 * Resolves resource keys of one bundle to strings, in the locale that the bundle's own
 * {@link LocaleProvider} gives.
 */
public interface ResourceMessages
{
  String getString(String key);

  /** The cause's message is argument <code>{0}</code>. */
  String getString(String key, Throwable cause);

  /**
   * A single Throwable argument binds to the Throwable overload and an Object[] to the varargs
   * one, because Java picks the most specific match.
   */
  String getString(String key, Object messageArg);

  String getString(String key, Object... messageArgs);

  /**
   * @return The base name of the bundle.
   */
  String getBaseName();

  /**
   * @return All string values of the bundle in the current locale.
   */
  FastCaseInsensitiveProperties getProperties();
}
