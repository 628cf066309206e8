package com.ralreza.util.resources;

import com.ralreza.resources.CommonRB;
import com.ralreza.resources.ResourceKey;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An enum resource bundle that delegates its lookups to the {@link CommonRB} for its locale, and whose
 * {@link #enumKeySet()} is the merged {@link Set} of the local keys and the keys from the {@link CommonRB}.
 */
public class BaseFsPrimaryResourceBundle<T extends EnumKey>
 extends BaseEnumResourceBundle<T>
 implements EnumResourceBundleDelegate<T>
{
  protected BaseFsPrimaryResourceBundle()
  {
    super(true);
  }

  /**
   * Lazily-loaded holder of the {@link CommonRB} to which lookups are delegated.
   */
  private final CommonRBHolder _stateHolder = new CommonRBHolder();

  /**
   * This internal class ensures that the {@link CommonRB} is not loaded until it is first needed.
   */
  private final class CommonRBHolder
  {
    public CommonRBHolder()
    {
      // Set up the state, we initialize when we need to.
    }

    private volatile CommonRB commonRB;

    public final CommonRB getCommonBundle()
    {
      // Double-checked lazy init: the volatile field is read once into a local, and the lock is
      // taken only while it is still null.
      CommonRB map = this.commonRB;
      if (map == null)
      {
        synchronized(this)
        {
          map = this.commonRB;
          if (map == null)
          {
            // The locale is read on first use, and the bundle it yields is kept for the life of
            // this instance.
            this.commonRB = map = CommonRB.getInstance(getLocale());
          }
        }
      }
      return map;
    }
  }

  @Override
  public final String getString(ResourceKey key)
  {
    // Lookups go to the CommonRB only; local keys show up in enumKeySet but are not consulted
    // here.
    return this._stateHolder.getCommonBundle().getString(key);
  }

  @Override
  public final String[] getStringArray(ResourceKey key)
  {
    return this._stateHolder.getCommonBundle().getStringArray(key);
  }

  @Override
  public final Object getObject(ResourceKey key)
  {
    return this._stateHolder.getCommonBundle().getObject(key);
  }

  @Override
  public final LoggingResourceInfo getResourceValueInfo(final ResourceKey key)
  {
    return this._stateHolder.getCommonBundle().getResourceValueInfo(key);
  }

  @Override
  public final boolean containsKey(final ResourceKey key)
  {
    return this._stateHolder.getCommonBundle().containsKey(key);
  }

  /**
   * {@inheritDoc}.
   * <p>
   * For this class, this will be the merged union of keys from the {@link BaseEnumResourceBundle} local keys,
   * and the keys from the {@link CommonRB}.
   */
  @Override
  public final Set<EnumKey> enumKeySet()
  {
    Set<EnumKey> set = new LinkedHashSet<EnumKey>();
    // Local keys come first, and the LinkedHashSet keeps that order while dropping CommonRB keys
    // already present.
    set.addAll(super.enumKeySet());
    set.addAll(this._stateHolder.getCommonBundle().enumKeySet());
    return set;
  }
}
