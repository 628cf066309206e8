/*
 * Supplies the locale for command-line resource lookups: the public singleton forwards to a
 * private nested default provider, which returns the registry's root locale, so every call yields
 * that same locale.
 */
package com.ralreza.util.resources;

import com.ralreza.util.LocaleRegistry;

import java.util.Locale;

final class CliLocaleRetriever implements LocaleProvider
{
  public static final CliLocaleRetriever INSTANCE = new CliLocaleRetriever();
  private static final class CliDefaultLocale implements LocaleProvider
  {
    public static final CliDefaultLocale INSTANCE = new CliDefaultLocale();

    @Override
    public final Locale getLocale()
    {
      return LocaleRegistry.ROOT_LOCALE;
    }
  }

  private CliLocaleRetriever()
  {
    // singleton
  }

  @Override
  public final Locale getLocale()
  {
    return CliDefaultLocale.INSTANCE.getLocale();
  }
}
