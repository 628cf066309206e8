package com.ralreza.util.resources;

import com.ralreza.util.LocaleRegistry;

import java.util.Locale;

/**
 * {@link LocaleProvider} that returns the {@link LocaleRegistry#ROOT_LOCALE} <code>Locale</code>.
 * <p>
 * Use the static val of {@link #INSTANCE}, no need to instantiate a new stateless <code>Object</code>.
 */
final class RootLocaleProvider
 implements LocaleProvider
{
  /**
   * Use {@link #INSTANCE} instead.
   */
  private RootLocaleProvider()
  {
  }

  /**
   * The singleton instance of {@link RootLocaleProvider}.
   */
  public static final RootLocaleProvider INSTANCE = new RootLocaleProvider();

  /**
   * Holder that resolves the root locale.
   */
  private static final class RootLocaleHolder
   implements LocaleProvider
  {
    private RootLocaleHolder()
    {
    }

    /**
     * The singleton instance of {@link RootLocaleHolder}.
     */
    public static final RootLocaleHolder INSTANCE = new RootLocaleHolder();

    @Override
    public final Locale getLocale()
    {
      // Always the same constant; nothing is looked up per call.
      return LocaleRegistry.ROOT_LOCALE;
    }
  }

  @Override
  public final Locale getLocale()
  {
    // Delegates to the nested holder, so every call returns LocaleRegistry.ROOT_LOCALE.
    return RootLocaleHolder.INSTANCE.getLocale();
  }
}
