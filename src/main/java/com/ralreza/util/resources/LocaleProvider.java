package com.ralreza.util.resources;

import java.util.Locale;

/**
 * Supplies the {@link Locale} in which a bundle's messages are resolved.
 */
public interface LocaleProvider
{
  /**
   * @return The locale to use now; never <code>null</code>.
   */
  Locale getLocale();
}
