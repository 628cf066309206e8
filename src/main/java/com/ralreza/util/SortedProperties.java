/*
 * Properties whose entries live in a CaseInsensitiveMap over a TreeMap ordered by the given
 * comparator, so iteration follows that comparator. The base class supplies the Properties
 * behaviour and receives the optional initial properties. Both single-argument and no-argument
 * constructors delegate to the two-argument one with null initial properties.
 */
package com.ralreza.util;

import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Wraps a {@link CaseInsensitiveMap} with sorted {@link Properties} semantics.
 */
public final class SortedProperties
  extends BaseMapWithFormattingProperties<CaseInsensitiveMap<String>>
{
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a new instance of SortedProperties whose keys are ordered by
   * {@link NaturalOrderComparator#NATURAL}.
   */
  public SortedProperties()
  {
    this(null, NaturalOrderComparator.NATURAL);
  }

  /**
   * Constructs a new instance of SortedProperties.
   *
   * @param keyComparator
   *          Comparator that orders the keys.
   */
  public SortedProperties(final Comparator<String> keyComparator)
  {
    this(null, keyComparator);
  }

  /**
   * Constructs a new instance of SortedProperties.
   *
   * @param initialProperties
   *          Initial properties, may be null.
   * @param keyComparator
   *          Comparator that orders the keys.
   */
  public SortedProperties(final Properties initialProperties, final Comparator<String> keyComparator)
  {
    // A null comparator makes the TreeMap use natural String order.
    super(new CaseInsensitiveMap<String>(Locale.ENGLISH, true, new TreeMap<String, String>(keyComparator)), initialProperties);
  }

  @Override
  public SortedProperties clone()
  {
    return (SortedProperties) super.clone();
  }
}
