/*
 * Gives logging messages their locale: the singleton's getLocale forwards to a private nested
 * default provider, and that provider answers with the registry's root locale on every call.
 */
package com.ralreza.util.resources;

import com.ralreza.util.LocaleRegistry;

import java.util.Locale;

final class LoggingLocaleRetriever implements LocaleProvider
{
  public static final LoggingLocaleRetriever INSTANCE = new LoggingLocaleRetriever();

  private static final class LoggingDefaultLocale implements LocaleProvider
  {
    public static final LoggingDefaultLocale INSTANCE = new LoggingDefaultLocale();

    @Override
    public final Locale getLocale()
    {
      return LocaleRegistry.ROOT_LOCALE;
    }
  }

  private LoggingLocaleRetriever()
  {
    // singleton
  }

  @Override
  public final Locale getLocale()
  {
    return LoggingDefaultLocale.INSTANCE.getLocale();
  }
}
