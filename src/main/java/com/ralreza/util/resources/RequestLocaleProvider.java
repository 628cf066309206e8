package com.ralreza.util.resources;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.LocaleRegistry;

import java.util.Locale;

/**
 * {@link LocaleProvider} that returns the {@link SessionContext#getLocale()} {@link Locale} for the current
 * {@link SessionContext}, or the root locale if there is none.
 * <p>
 * Use the static val of {@link #INSTANCE}, no need to instantiate a new stateless {@link Object}.
 */
public final class RequestLocaleProvider
 implements LocaleProvider
{
  /**
   * Use {@link #INSTANCE} instead.
   */
  private RequestLocaleProvider()
  {
  }

  /**
   * The singleton instance of {@link RequestLocaleProvider}.
   */
  public static final RequestLocaleProvider INSTANCE = new RequestLocaleProvider();

  /**
   * Holder that resolves the locale of the current session.
   */
  private static final class RequestLocaleHolder
   implements LocaleProvider
  {
    private RequestLocaleHolder()
    {
    }

    /**
     * The singleton instance of {@link RequestLocaleHolder}.
     */
    public static final RequestLocaleHolder INSTANCE = new RequestLocaleHolder();

    @Override
    public final Locale getLocale()
    {
      SessionContext sessionContext = AccessManager.getInstance().getCurrentSession();
      // Neither a missing session nor a session without a locale yields null; both fall back to
      // the root locale.
      Locale locale = (sessionContext == null ? null : sessionContext.getLocale());
      return (locale == null ? LocaleRegistry.ROOT_LOCALE : locale);
    }
  }


  @Override
  public final Locale getLocale()
  {
    // Resolved on every call and not cached, so the result follows whichever session is current at
    // the time of the call.
    return RequestLocaleHolder.INSTANCE.getLocale();
  }
}
