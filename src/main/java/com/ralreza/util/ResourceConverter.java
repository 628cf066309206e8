/*
 * Enum converter that maps a resource path to the first capture group of its pattern, and for
 * CLASS turns slashes into dots. Input that does not match is returned unchanged.
 */
package com.ralreza.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ResourceConverter implements Converter<String,String>
{
  CLASS(ClasspathRoot.CLASS_PATTERN);

  private final RegexFilter _regexStringFilter;

  private ResourceConverter(final Pattern pattern) {
    _regexStringFilter = new RegexFilter(pattern);
  }

  @Override
  public final String convert(final String in)
  {
    String result = in;
    final Matcher matcher = _regexStringFilter.getPattern().matcher(in);
    if (matcher.matches())
    {
      final String innerResult = matcher.group(1);
      // For example, if group 1 captures com/a/B, CLASS returns com.a.B.
      result = (this == CLASS) ? innerResult.replace("/", ".") : innerResult;
    }
    return result;
  }

  public final Pattern getPattern()
  {
    return _regexStringFilter.getPattern();
  }
}
