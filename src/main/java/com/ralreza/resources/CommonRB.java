/*
 * Supplies the common messages of the product as an enum-keyed resource bundle, obtained through
 * the standard ResourceBundle lookup so that one instance is cached per locale. getInstance asks
 * only for class-format bundles, so the lookup resolves to this class and not to a separate
 * properties-format candidate.
 */
package com.ralreza.resources;

import com.ralreza.util.resources.BaseEnumResourceBundle;
import com.ralreza.util.resources.EnumKey;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The common resource bundle: the messages that every other bundle of the product falls back on,
 * loaded from <i>CommonRB.properties</i> beside this class.
 */
public class CommonRB
 extends BaseEnumResourceBundle<EnumKey>
{
  /**
   * Only {@link ResourceBundle#getBundle} creates instances; use {@link #getInstance(Locale)}.
   */
  public CommonRB()
  {
    super(false);
  }

  /**
   * @param locale The locale wanted; <code>null</code> means the root locale.
   *
   * @return The common bundle for the locale (cached by {@link ResourceBundle}).
   */
  public static CommonRB getInstance(final Locale locale)
  {
    // FORMAT_CLASS limits the candidates to classes, so getBundle creates CommonRB through its
    // public no-argument constructor.
    final ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_CLASS);
    // getBundle rejects a null locale, so null is turned into Locale.ROOT before the call.
    return (CommonRB)ResourceBundle.getBundle(CommonRB.class.getName(),
                                              (locale == null ? Locale.ROOT : locale),
                                              CommonRB.class.getClassLoader(),
                                              control);
  }
}
