/*
 * Supplies the locale for listener resource lookups through a singleton that forwards to a private
 * nested default provider; that provider returns the registry's root locale, so the answer never
 * varies between calls.
 */
package com.ralreza.util.resources;

import com.ralreza.util.LocaleRegistry;

import java.util.Locale;

final class ListenerLocaleRetriever implements LocaleProvider
{
  public static final ListenerLocaleRetriever INSTANCE = new ListenerLocaleRetriever();

  private static final class ListenerDefaultLocale implements LocaleProvider
  {
    public static final ListenerDefaultLocale INSTANCE = new ListenerDefaultLocale();

    @Override
    public final Locale getLocale()
    {
      return LocaleRegistry.ROOT_LOCALE;
    }
  }

  private ListenerLocaleRetriever()
  {
    // singleton
  }

  @Override
  public final Locale getLocale()
  {
    return ListenerDefaultLocale.INSTANCE.getLocale();
  }
}
