/*
 * Adapts a RegexFilter to jar entries: an entry is accepted when RegexFilter accepts its name,
 * such as a/b/C.class.
 */
package com.ralreza.util;

import java.util.jar.JarEntry;
import java.util.regex.Pattern;

/**
 * Entry filter which matches against a pattern.
 *
 */
public class PatternEntryFilter
  implements Filter<JarEntry>
{

  private final RegexFilter matcher;

  public PatternEntryFilter(Pattern pattern)
  {
    this.matcher = new RegexFilter(pattern);
  }

  public PatternEntryFilter(String pattern)
  {
    this.matcher = new RegexFilter(pattern);
  }

  @Override
  public boolean accept(JarEntry entry)
  {
    return this.matcher.accept(entry.getName());
  }

}
