package com.ralreza.util.resources;

import com.ralreza.util.FastCaseInsensitiveProperties;
import com.ralreza.util.LocaleRegistry;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves keys to strings using a {@link ResourceBundle} base name.
 */
class BundleStringResolver
 implements MessageSource
{
  /**
   * The base name of the {@link ResourceBundle} to load and retrieve strings from.
   */
  private final String baseName;

  /**
   * Cache of {@link ResourceBundle}s keyed by {@link Locale}.
   */
  private final Map<Locale, ResourceBundle> bundlesByLocale;

  /**
   * Creates a new {@link BundleStringResolver}.
   *
   * @param baseName The base name of the {@link ResourceBundle} to load and retrieve messages from.
   */
  BundleStringResolver(final String baseName)
  {
    this.baseName = baseName;
    this.bundlesByLocale = new HashMap<>();
    // Bundles are looked up eagerly here. The cache is written only during construction and only
    // read afterwards.
    loadBundles();
  }

  /**
   * Loads available {@link ResourceBundle}s for this base name.
   */
  private final void loadBundles()
  {
    // The LinkedHashSet keeps this order and drops repeats, such as a default locale that the
    // registry also lists.
    final Set<Locale> locales = new LinkedHashSet<>();
    locales.add(Locale.ROOT);
    locales.add(Locale.getDefault());
    locales.addAll(LocaleRegistry.getInstance().getAllLocales());

    for (final Locale locale : locales)
    {
      // ResourceBundle.getBundle falls back to the default and root locales, so a bundle cached
      // under one locale may hold another locale's resources.
      final ResourceBundle bundle = getBundle(locale);
      // Locales with no bundle at all are left out of the cache.
      if (bundle != null)
      {
        this.bundlesByLocale.put(locale, bundle);
      }
    }
  }

  /**
   * Gets information about the specified resource key from the {@link ResourceBundle} in the specified {@link Locale}.
   *
   * @param preferredLocale The locale in which to look up the key.
   * @param key             The key to retrieve a resource from.
   * @param isDebug         <code>true</code> to mark the key as missing if no value is found.
   *
   * @return A {@link LoggingResourceInfo} instance for the key; if not found, one holding the (possibly marked) key.
   */
  public final LoggingResourceInfo getValueInfo(final Locale preferredLocale, final String key, final boolean isDebug)
  {
    LoggingResourceInfo resourceValueInfo = findValueInfo(preferredLocale, key);
    if (resourceValueInfo == null)
    {
      // An unknown key comes back as its own text, marked only when isDebug is set, and with no
      // logging code.
      final String value = withMissingMarker(key, isDebug);
      resourceValueInfo = new LoggingResourceInfo(value, null);
    }
    return resourceValueInfo;
  }

  /**
   * Finds the raw message and localization information for the specified key and locale.
   *
   * @param locale The locale in which we are searching.
   * @param key    The key we are looking up.
   *
   * @return The localization information, or <code>null</code> if it was not found.
   */
  private final LoggingResourceInfo findValueInfo(final Locale locale, final String key)
  {
    final ResourceBundle bundle = getBundle(locale);
    // Only ExtendedResourceBundle exposes value info. For other bundle types, and when no bundle
    // exists, the key is treated as missing.
    final ExtendedResourceBundle extBundle = (bundle instanceof ExtendedResourceBundle ? (ExtendedResourceBundle)bundle : null);
    return (extBundle == null ? null : extBundle.getResourceValueInfo(key));
  }

  @Override
  public final String getString(final Locale preferredLocale, final String key)
  {
    String value = findString(preferredLocale, key);
    // Unlike getValueInfo, this always marks a missing key.
    return (value != null ? value : withMissingMarker(key, true));
  }

  /**
   * Finds the string for the specified key and locale.
   *
   * @param locale The locale in which we are searching.
   * @param key    The key we are looking up.
   *
   * @return The value, or <code>null</code> if it was not found.
   */
  private final String findString(final Locale locale, final String key)
  {
    final ResourceBundle bundle = getBundle(locale);
    // containsKey is checked first because ResourceBundle.getString throws
    // MissingResourceException for an absent key. Both also search the parent bundles.
    return (bundle == null ? null : bundle.containsKey(key) ? bundle.getString(key) : null);
  }

  /**
   * Optionally marks the specified <code>value</code> if it is missing from the bundle.
   *
   * @param value   The value to be marked.
   * @param isDebug Whether to apply the marker to this <code>value</code> if it was missing from the bundle.
   *
   * @return A (possibly) marked version of the <code>value</code>.
   */
  private final String withMissingMarker(final String value, final boolean isDebug)
  {
    final String markedValue;
    if (isDebug)
    {
      // E.g. the key "a.b" becomes "a.b [MISSING RESOURCE]".
      markedValue = value + " " + "[MISSING RESOURCE]";
    }
    else
    {
      markedValue = value;
    }
    return markedValue;
  }

  @Override
  public final String getString(final Locale preferredLocale, final String key, final Throwable cause)
  {
    // cause must be non-null; its message becomes argument {0}.
    return getString(preferredLocale, key, new Object[] { cause.getMessage() });
  }

  @Override
  public final String getString(final Locale preferredLocale, final String key, final Object arg)
  {
    // A null argument becomes "" so that {0} renders empty; MessageFormat would otherwise print
    // "null".
    final Object safeArg = ((arg == null) ? "" : arg);
    return getString(preferredLocale, key, new Object[] { safeArg });
  }

  @Override
  public final String getString(final Locale preferredLocale, final String key, final Object[] args)
  {
    String value = getString(preferredLocale, key);
    if (args != null)
    {
      // The value passes through MessageFormat only when args are given, so single quotes and
      // braces take their pattern meaning only then. A malformed pattern throws
      // IllegalArgumentException, and the missing-marker text is formatted too.
      value = new MessageFormat(value, preferredLocale).format(args);
    }
    return value;
  }

  @Override
  public final String getBaseName()
  {
    return this.baseName;
  }

  @Override
  public final FastCaseInsensitiveProperties getProperties(final Locale locale)
  {
    return getPropertiesWithPrefix(locale, null);
  }

  /**
   * Retrieves the {@link ResourceBundle} in the specified {@link Locale}, from the cache if it was loaded at
   * construction, otherwise by looking it up (without caching it).
   *
   * @param locale The {@link Locale} of the {@link ResourceBundle} to retrieve.
   *
   * @return The {@link ResourceBundle} in the specified {@link Locale}, or <code>null</code> if the {@link ResourceBundle} does not exist
   * for that {@link Locale}.
   */
  private final ResourceBundle getBundle(final Locale locale)
  {
    // Locales outside the cache are looked up on every call and never stored.
    ResourceBundle bundle = this.bundlesByLocale.get(locale);
    if (bundle == null)
    {
      try
      {
        bundle = ResourceBundle.getBundle(this.baseName, locale);
      }
      catch (final MissingResourceException e)
      {
        // A missing bundle yields null.
        bundle = null;
      }
    }
    return bundle;
  }

  /**
   * Gets the {@link Properties} for the specified {@link Locale} that begin with the specified <code>prefix</code>.
   *
   * @param locale The {@link Locale} to get properties for.
   * @param prefix The prefix that each property key begins with, or <code>null</code> to get all properties.
   *
   * @return The {@link Properties} for the specified {@link Locale} that begin with the optional <code>prefix</code>.
   */
  public FastCaseInsensitiveProperties getPropertiesWithPrefix(final Locale locale, final String prefix)
  {
    final ResourceBundle bundle = getBundle(locale);
    return (bundle == null ? new FastCaseInsensitiveProperties() : collectProperties(bundle, prefix));
  }

  /**
   * Collects the properties within the specified <code>bundle</code>, optionally filtering on the specified <code>prefix</code>.
   *
   * @param bundle The {@link ResourceBundle} from which we are collecting properties, never <code>null</code>.
   * @param prefix The prefix used to limit which property keys are used, or <code>null</code> to collect all properties.
   *
   * @return The {@link Properties} within the specified <code>bundle</code>.
   */
  private static final FastCaseInsensitiveProperties collectProperties(final ResourceBundle bundle, final String prefix)
  {
    final FastCaseInsensitiveProperties properties = new FastCaseInsensitiveProperties();
    final Iterable<String> keys;
    if (prefix == null)
    {
      keys = bundle.keySet();
    }
    else
    {
      // The range runs from prefix (inclusive) to prefix + ".~" (exclusive) in String order. For
      // prefix "mail" it holds "mail" and "mail.host", and also "mail-x" since '-' sorts before
      // '.', but not "mailer". Other bundles' keys are sorted into the same range.
      keys = (bundle instanceof ExtendedResourceBundle ? ((ExtendedResourceBundle)bundle).keySetSubSet(prefix, prefix + ".~")
          : new TreeSet<>(bundle.keySet()).subSet(prefix, prefix + ".~"));
    }
    for (String key : keys)
    {
      final Object value = bundle.getObject(key);
      // Non-String values, such as string arrays, are skipped.
      if (value instanceof String)
      {
        properties.setProperty(key, (String)value);
      }
    }
    return properties;
  }
}
