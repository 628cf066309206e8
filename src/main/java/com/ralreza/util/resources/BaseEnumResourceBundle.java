/*
 * Lets a resource bundle be looked up by typed keys and lists the keys its enum declares. Each
 * ResourceKey overload turns the key into its string with getKey() and calls the String overload
 * of the same name, so lookups behave exactly as with string keys. enumKeySet finds the key enum
 * once by reflection on the concrete class's generic superclass and caches the result.
 */
package com.ralreza.util.resources;

import com.ralreza.resources.ResourceKey;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link BaseFsResourceBundle} whose keys are declared by an enum of {@link EnumKey}s, the type
 * argument that the concrete bundle class gives (for example <code>LoggingRB extends
 * BaseFsPrimaryResourceBundle&lt;LoggingMessages&gt;</code>).
 *
 * @param <T> The key enum.
 */
public abstract class BaseEnumResourceBundle<T extends EnumKey>
 extends BaseFsResourceBundle
{
  /**
   * The keys of the key enum, in declaration order; resolved on first use.
   */
  private volatile Set<EnumKey> _enumKeys;

  /**
   * @param includeCommonRB <code>true</code> to use the CommonRB values as defaults.
   */
  protected BaseEnumResourceBundle(final boolean includeCommonRB)
  {
    super(includeCommonRB);
  }

  /**
   * A null key throws NullPointerException at key.getKey() before any lookup; the same holds for
   * the four overloads below.
   */
  public String getString(final ResourceKey key)
  {
    return getString(key.getKey());
  }

  public String[] getStringArray(final ResourceKey key)
  {
    return getStringArray(key.getKey());
  }

  public Object getObject(final ResourceKey key)
  {
    return getObject(key.getKey());
  }

  public LoggingResourceInfo getResourceValueInfo(final ResourceKey key)
  {
    return getResourceValueInfo(key.getKey());
  }

  public boolean containsKey(final ResourceKey key)
  {
    return containsKey(key.getKey());
  }

  /**
   * @return The constants of this bundle's key enum; empty when the type argument is not an enum.
   */
  public Set<EnumKey> enumKeySet()
  {
    // Reads the volatile field once into a local. Two threads may both find null and build the
    // set, but both build equal sets from the same class, so the later write only replaces an
    // equal value.
    Set<EnumKey> keys = this._enumKeys;
    if (keys == null)
    {
      final Class<?> keyType = findKeyType(getClass());
      final Set<EnumKey> found = new LinkedHashSet<EnumKey>();
      // These checks keep the cast below from failing: a class argument that is not an enum, or an
      // enum that does not implement EnumKey, leaves the set empty.
      if (keyType != null && keyType.isEnum() && EnumKey.class.isAssignableFrom(keyType))
      {
        for (Object constant : keyType.getEnumConstants())
        {
          found.add((EnumKey)constant);
        }
      }
      this._enumKeys = keys = Collections.unmodifiableSet(found);
    }
    return keys;
  }

  /**
   * Walks up from the concrete class to the first superclass that is given a class as its type
   * argument.
   */
  private static Class<?> findKeyType(final Class<?> type)
  {
    // Stops before BaseEnumResourceBundle itself, and the first class whose superclass is written
    // with a class argument wins, e.g. LoggingRB gives LoggingMessages. A type-variable argument
    // is not a Class, so the walk moves on to the next superclass.
    for (Class<?> c = type; c != null && c != BaseEnumResourceBundle.class; c = c.getSuperclass())
    {
      final Type superType = c.getGenericSuperclass();
      if (superType instanceof ParameterizedType)
      {
        final Type[] args = ((ParameterizedType)superType).getActualTypeArguments();
        if (args.length > 0 && args[0] instanceof Class)
        {
          return (Class<?>)args[0];
        }
      }
    }
    return null;
  }
}
