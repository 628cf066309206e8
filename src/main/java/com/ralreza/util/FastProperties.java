package com.ralreza.util;

import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Unsynchronized {@link Properties} that keep their entries in load/insertion order.
 */
public class FastProperties
 extends BaseMapProperties<LinkedHashMap<String, String>>
{
  private static final long serialVersionUID = 1L;

  public FastProperties()
  {
    this(null);
  }

  /**
   * @param defaults The defaults, or <code>null</code>.
   */
  public FastProperties(final Properties defaults)
  {
    super(new LinkedHashMap<String, String>(), defaults);
  }

  @Override
  public FastProperties clone()
  {
    return (FastProperties)super.clone();
  }
}
