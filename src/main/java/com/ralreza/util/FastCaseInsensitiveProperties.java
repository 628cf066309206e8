/*
 * Properties whose own entries are kept in a CaseInsensitiveMap over a LinkedHashMap, with
 * optional defaults handed to BaseMapProperties.
 */
package com.ralreza.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

public class FastCaseInsensitiveProperties extends BaseMapProperties<CaseInsensitiveMap<String>> {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   */
  public FastCaseInsensitiveProperties() {
    this(null);
  }

  /**
   * Constructor
   */
  public FastCaseInsensitiveProperties(Properties defaults) {
    // The no-argument constructor passes null here, meaning no defaults; the map is given
    // Locale.ENGLISH rather than the JVM default.
    super(new CaseInsensitiveMap<>(Locale.ENGLISH, true, new LinkedHashMap<String, String>()), defaults);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public FastCaseInsensitiveProperties clone() {
    return (FastCaseInsensitiveProperties) super.clone();
  }

}
