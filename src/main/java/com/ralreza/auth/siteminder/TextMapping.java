/*
 * Replacement rule for policy server response text whose regular expression is compiled lazily and
 * then cached. Setting a new filter clears the cached pattern, and getPattern compiles it again on
 * next use. An empty, null or invalid filter makes getPattern return null.
 */
package com.ralreza.auth.siteminder;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A mapping of the response text of the policy server: text that fully matches the filter
 * expression is replaced by the replacement, in which $1 and so on stand for the groups.
 */
public class TextMapping {

  private String filter;
  private String replace;
  /**
   * Transient, so it is not serialized with the filter and replacement; after deserialization it
   * is null and is rebuilt from filter on the next getPattern call.
   */
  private transient Pattern pattern;

  /**
   * Creates an empty mapping, to be filled by its setters.
   */
  public TextMapping() {
  }

  /**
   * Constructor.
   *
   * @param filter  The regular expression the text must match
   * @param replace The replacement text
   */
  public TextMapping(String filter, String replace) {
    setFilter(filter);
    this.replace = replace;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
    // Dropping the compiled pattern keeps getPattern from returning one built from the previous
    // filter.
    pattern = null;
  }

  public String getReplace() {
    return replace;
  }

  public void setReplace(String replace) {
    this.replace = replace;
  }

  /**
   * Returns the filter compiled.
   *
   * @return the pattern, or null when the filter is empty or not a valid expression
   */
  public synchronized Pattern getPattern() {
    if (pattern == null && filter != null && !filter.isEmpty()) {
      try {
        pattern = Pattern.compile(filter);
      } catch (PatternSyntaxException e) {
        // An invalid expression leaves the cache empty, so each later call tries to compile it
        // again and again returns null.
        pattern = null;
      }
    }
    return pattern;
  }
}
