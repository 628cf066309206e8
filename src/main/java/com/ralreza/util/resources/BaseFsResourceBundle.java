package com.ralreza.util.resources;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.resources.CommonRB;
import com.ralreza.util.CaseInsensitiveMap;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.FastProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A {@link ResourceBundle} that we generally use. This is slightly different from the standard
 * <i>.properties</i> file format, in that a value may have a five-character logging code and an equals
 * sign (like <i>ABC12=</i>) prepended, which is split off from the message and kept as the code for that key.
 */
@ManagedOperation
public class BaseFsResourceBundle
 extends ResourceBundle
 implements ExtendedResourceBundle
{
  /**
   * A pattern, used to split a value into its five-character logging code and its message. DOTALL lets
   * the message span line breaks.
   */
  private static final Pattern LOGGING_CODE_VALUE_PATTERN = Pattern.compile("^([0-9A-Za-z]{5})=(.*)$", Pattern.DOTALL);

  /**
   * The map that stores the keys and the values.
   */
  private final StateHolder _stateHolder;

  /**
   * Indicates whether the {@link CommonRB} values are used as defaults for this bundle.
   */
  private final boolean _includeCommonRB;

  /**
   * Create a new Base FS Resource Bundle.
   */
  protected BaseFsResourceBundle()
  {
    // By default the CommonRB values are not used as a fallback.
    this(false);
  }

  /**
   * Create a new Base FS Resource Bundle.
   *
   * @param includeCommonRB <code>true</code> to use the {@link CommonRB} values as defaults.
   */
  protected BaseFsResourceBundle(final boolean includeCommonRB)
  {
    // Set up the state, we initialize when we need to.
    this._stateHolder = new StateHolder();
    this._includeCommonRB = includeCommonRB;
  }

  @Override
  public String getBaseName()
  {
    // The class name doubles as the resource name: in init, a class a.b.Foo loads
    // a/b/Foo.properties.
    return getClass().getName();
  }

  /**
   * Returns a new {@link Properties} instance of the values within the {@link ResourceBundle}.
   *
   * @return The new {@link FastProperties}.
   */
  @Override
  public final Properties toProperties()
  {
    final Properties props = new FastProperties();
    for (String key : keySet())
    {
      // keySet includes parent keys and getString searches the parent chain, so the result covers
      // the parents too.
      props.setProperty(key, getString(key));
    }
    return props;
  }

  /**
   * Gets additional information about the resource retrieved, if it is our implementation of
   * {@link ResourceBundle}. Note that this method will not search the <code>parent</code> for the value.
   *
   * @param key The resource key to lookup.
   *
   * @return The retrieved information, or <i>null</i> if it could not be found.
   */
  @Override
  public final LoggingResourceInfo getResourceValueInfo(final String key)
  {
    // Reads the local map only, and triggers the lazy load on first use.
    return this._stateHolder.getMap().get(key);
  }

  /**
   * Gets an object for the given key from this resource bundle.
   * Returns null if this resource bundle does not contain an
   * object for the given key.
   *
   * @param key The resource key to lookup.
   *
   * @return an object for the given key from this resource bundle.
   */
  @Override
  protected final Object handleGetObject(@Nonnull final String key)
  {
    final LoggingResourceInfo info = this._stateHolder.getMap().get(key);
    // A key not held locally gives null, which lets ResourceBundle go on to the parent.
    return (info == null ? null : info.getMessage());
  }

  /**
   * Returns an enumeration of the keys, including the keys from the <code>parent</code>.
   *
   * @return An enumeration of the keys.
   */
  @Override
  public final Enumeration<String> getKeys()
  {
    return Collections.enumeration(keySet());
  }

  /**
   * {@inheritDoc}
   * <p>
   * For this, <code>parent</code> is not included in the keys.
   */
  @Override
  protected final SortedSet<String> handleKeySet()
  {
    // An unmodifiable view of the live local set, not a copy.
    return Collections.unmodifiableSortedSet(_stateHolder.getLocalKeySet());
  }

  /**
   * {@inheritDoc}
   * <p>
   * For this class, this returns the local keys together with the keys from the <code>parent</code>.
   */
  @Override
  public final SortedSet<String> keySet()
  {
    // A fresh TreeSet on each call: it is sorted, merges parent and local duplicates, and is free
    // for the caller to change.
    SortedSet<String> set = new TreeSet<String>();
    if (this.parent != null)
    {
      set.addAll(this.parent.keySet());
    }
    set.addAll(handleKeySet());
    return set;
  }

  @Override
  public final SortedSet<String> keySetSubSet(String from, String to)
  {
    // from is inclusive and to is exclusive. The subset is a view of a fresh copy, so it never
    // reflects changes made later.
    return this.keySet().subSet(from, to);
  }

  /**
   * Determines whether the given <code>key</code> is contained in this
   * <code>ResourceBundle</code> or its parent bundles.
   *
   * @param key the resource <code>key</code>
   * @return <code>true</code> if the given <code>key</code> is
   *         contained in this <code>ResourceBundle</code> or its
   *         parent bundles; <code>false</code> otherwise.
   */
  @Override
  public boolean containsKey(final @Nonnull String key)
  {
    // This reads the local map and so triggers the lazy load; a key counts only if its value is
    // non-null.
    if(handleGetObject(key) != null)
    {
      return true;
    }
    return this.parent != null && this.parent.containsKey(key);
  }

  /**
   * Computes a hashCode from this <code>Object</code>.
   * <p>
   * Note that this <code>Object</code> is fully-resolved, and the {@link #keySet()} will be loaded, if not already.
   *
   * @return The hashCode.
   */
  @Override
  public int hashCode()
  {
    // The parent is not part of the hash; only locale, base name and local entries are.
    return DeepObjects.hashAll(getLocale(), getBaseName(), this._stateHolder);
  }

  /**
   * Determines whether another <code>Object</code> is equal to this <code>Object</code>.
   * <p>
   * Note that this <code>Object</code> is fully-resolved, and the {@link #keySet()} will be loaded, if not already.
   *
   * @param o The <code>Object</code> to compare against this <code>Object</code>.
   *
   * @return <i>true</i> if <code>o</code> is an instanceof the same type as this <code>Object</code>, and if
   *         their instance data is the same; <i>false</i>, otherwise.
   */
  @Override
  public boolean equals(final Object o)
  {
    // Bundles with different parents but the same locale, class name and local entries compare
    // equal.
    final boolean b = (o instanceof BaseFsResourceBundle) &&
                      DeepObjects.deepEquals(getLocale(), ((BaseFsResourceBundle)o).getLocale()) &&
                      DeepObjects.deepEquals(getBaseName(), ((BaseFsResourceBundle)o).getBaseName()) &&
                      DeepObjects.deepEquals(this._stateHolder, ((BaseFsResourceBundle)o)._stateHolder);
    return b;
  }

  /**
   * This internal class ensures that the underlying state is not initialized until it is first needed.
   */
  private final class StateHolder
  {
    /**
     * Create a new holder.
     */
    public StateHolder()
    {
      // Set up the state, we initialize when we need to.
    }

    /**
     * The <i>local</i> {@link Map} of <i>key/value</i>, for this bundle.
     */
    private final CaseInsensitiveMap<LoggingResourceInfo> _keyToResourceValueInfo = new CaseInsensitiveMap<LoggingResourceInfo>();

    /**
     * The <i>local</i> {@link Set} of <i>keys</i>, for this bundle. This is filled when the properties are loaded.
     */
    private final SortedSet<String> _localKeySet = new TreeSet<String>();

    /**
     * Returns the {@link Map} of <i>key/value</i> pairs for this bundle, from this bundle itself (the
     * <code>parent</code> is not considered).
     * <p>
     * Note, as a convenience, this method will trigger a lazy load of the underlying properties file for the
     * <code>locale</code>.
     *
     * @return The {@link CaseInsensitiveMap}, suitable for reading.
     */
    public final CaseInsensitiveMap<LoggingResourceInfo> getMap()
    {
      lazyLoad();
      return this._keyToResourceValueInfo;
    }

    /**
     * Returns the {@link SortedSet} of <i>keys</i> for this bundle, from this bundle itself.
     * <p>
     * Note, as a convenience, this method will trigger a lazy load of the underlying properties file for the
     * <code>locale</code>.
     *
     * @return The {@link SortedSet}, suitable for reading.
     */
    public final SortedSet<String> getLocalKeySet()
    {
      lazyLoad();
      return this._localKeySet;
    }

    /**
     * A lock guard, so the properties are only loaded once.
     */
    private volatile boolean _isLoaded;

    /**
     * Lazy-loads the {@link #_keyToResourceValueInfo} {@link Map}, upon-demand.
     */
    private final void lazyLoad()
    {
      // The volatile flag is set only after init finishes, so the unlocked fast path never sees a
      // half-filled map. If init throws, the flag stays false and the next call retries.
      if (!this._isLoaded)
      {
        synchronized(this)
        {
          if (!this._isLoaded)
          {
            init();
            this._isLoaded = true;
          }
        }
      }
    }

    /**
     * Loads the properties for this bundle, with the {@link CommonRB} values as defaults if included, and
     * extracts the logging codes.
     */
    private final void init()
    {
      // Cleared first so that a retry after a failed load starts from empty.
      this._keyToResourceValueInfo.clear();
      this._localKeySet.clear();
      final Control control = Control.getControl(Control.FORMAT_PROPERTIES);
      final String resourceName = control.toResourceName(getBaseName(), "properties");
      // Uses the loader of the concrete subclass, so the properties file is found beside that
      // class.
      final ClassLoader classLoader = BaseFsResourceBundle.this.getClass().getClassLoader();
      final Properties fallback;
      final Locale locale = BaseFsResourceBundle.this.getLocale();
      // CommonRB itself never gets a fallback, so loading it does not ask for its own instance.
      if (_includeCommonRB && !(BaseFsResourceBundle.this instanceof CommonRB))
      {
        fallback = CommonRB.getInstance(locale).toProperties();
      }
      else
      {
        fallback = null;
      }
      final FastProperties properties = new FastProperties(fallback);
      final URL url = classLoader.getResource(resourceName);
      if (url == null)
      {
        // A missing file is an error, not an empty bundle.
        throw new IllegalStateException("Could not find resource: " + resourceName);
      }
      try
      {
        // try-with-resources closes the stream even when load fails.
        try (final InputStream is = url.openStream())
        {
          properties.load(is);
        }
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Could not load resources for: " + resourceName, e);
      }

      // Now, extract the keys and values, and pull out the codes.
      loadMessagesAndLoggingCodes(properties);

      // Set the local keys.
      this._localKeySet.addAll(this._keyToResourceValueInfo.keySet());
    }

    /**
     * Load messages and logging codes.
     *
     * @param properties The properties to read.
     */
    private final void loadMessagesAndLoggingCodes(final FastProperties properties)
    {
      for (final String key : properties.stringPropertyNames())
      {
        // Now, extract the keys and values, and pull out the codes.
        final String value = properties.getProperty(key);
        // Only a value that starts with exactly five letters or digits and '=' carries a code.
        // "ABC12=Hello" gives code ABC12 and message Hello, while "ABC123=Hi" keeps the whole
        // value as the message with no code.
        final Matcher matcher = LOGGING_CODE_VALUE_PATTERN.matcher(value);
        final String code;
        final String messageFormat;
        if (matcher.matches())
        {
          code = matcher.group(1);
          messageFormat = matcher.group(2);
        }
        else
        {
          code = null;
          messageFormat = value;
        }
        final LoggingResourceInfo resourceValueInfo = new LoggingResourceInfo(messageFormat, code);
        this._keyToResourceValueInfo.put(key, resourceValueInfo);
      }
    }

    @Override
    public final int hashCode()
    {
      // The local key set is derived from this map, so the map alone decides hash and equality.
      return getMap().hashCode();
    }

    @Override
    public final boolean equals(Object o)
    {
      return (o instanceof StateHolder) && DeepObjects.deepEquals(getMap(), ((StateHolder)o).getMap());
    }

    @Override
    public final String toString()
    {
      return this._keyToResourceValueInfo.toString();
    }
  }
}
