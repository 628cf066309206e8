/*
 * Names a fixed set of message bundles, each pairing a bundle base name with a locale provider,
 * and answers message lookups for them. Every lookup method first asks the constant's own provider
 * for the current locale, then hands that locale with the key and any arguments to the constant's
 * resolver. The static logging helper works through the LOGGING constant, whichever constant the
 * caller holds.
 */
package com.ralreza.util.resources;

import com.ralreza.util.FastCaseInsensitiveProperties;
import com.ralreza.util.LocaleRegistry;

import java.util.Locale;
import java.util.Properties;

public enum ResourceBundleWrapper implements ResourceMessages
{
  CLI(
    "com.ralreza.server.cli.resources.CliRB",
    CliLocaleRetriever.INSTANCE
  ),

  LISTENER(
    "com.ralreza.server.listener.resources.ListenerRB",
    ListenerLocaleRetriever.INSTANCE
  ),

  LOGGING(
    "com.ralreza.server.logging.resources.LoggingRB",
    LoggingLocaleRetriever.INSTANCE
  ),

  MANAGEMENT(
    "com.ralreza.server.management.resources.ManagementRB",
    RootLocaleProvider.INSTANCE
  ),

  WEBADMIN(
    "com.ralreza.web.resources.WebAdminRB",
    RequestLocaleProvider.INSTANCE
  );

  public static final String MISSING_RESOURCE_TAG = "[MISSING RESOURCE]";

  private final BundleStringResolver bundleStringResolver;
  private final LocaleProvider localeRetriever;

  /**
   * Runs once per constant when the enum class initializes, so each resolver exists before any
   * lookup.
   */
  ResourceBundleWrapper(final String resource, final LocaleProvider localeRetriever)
  {
    this.bundleStringResolver = new BundleStringResolver(resource);
    this.localeRetriever = localeRetriever;
  }

  /**
   * Static so callers need no constant; the locale comes from the LOGGING provider, and the
   * thread-name flag is handed unchanged to the resolver.
   */
  public static final LoggingResourceInfo getLoggingResourceValueInfo(final String key, final boolean showInThreadName)
  {
    return LOGGING.bundleStringResolver.getValueInfo(LOGGING.getLocale(), key, showInThreadName);
  }

  @Override
  public final String getString(final String key)
  {
    return bundleStringResolver.getString(getLocale(), key);
  }

  @Override
  public final String getString(final String key, final Throwable cause)
  {
    return bundleStringResolver.getString(getLocale(), key, cause);
  }

  @Override
  public final String getString(final String key, final Object messageArg)
  {
    return bundleStringResolver.getString(getLocale(), key, messageArg);
  }

  @Override
  public final String getString(final String key, final Object... messageArgs)
  {
    return bundleStringResolver.getString(getLocale(), key, messageArgs);
  }

  @Override
  public final String getBaseName()
  {
    return bundleStringResolver.getBaseName();
  }

  @Override
  public final FastCaseInsensitiveProperties getProperties()
  {
    return bundleStringResolver.getProperties(getLocale());
  }

  /** Falls back to the root locale when nothing is found for the current locale. */
  public final Properties getProperties(final String prefixKey)
  {
    final Locale locale = getLocale();
    Properties v = bundleStringResolver.getPropertiesWithPrefix(locale, prefixKey);
    // The second query is skipped when the current locale already is the root locale, since it
    // would repeat the first; an empty root result is returned as it is.
    if (v.isEmpty()
        && !locale.equals(LocaleRegistry.ROOT_LOCALE))
    {
      v = bundleStringResolver.getPropertiesWithPrefix(LocaleRegistry.ROOT_LOCALE, prefixKey);
    }
    return v;
  }

  public final Locale getLocale()
  {
    return localeRetriever.getLocale();
  }

  /**
   * Exposes the resolver itself so callers can pass their own locale instead of the one the
   * provider picks.
   */
  protected MessageSource getExplicitLocaleResourceBundleWrapper()
  {
    return bundleStringResolver;
  }
}
