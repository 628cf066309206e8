package com.ralreza.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the keys of a map that are associated with the minimum and maximum values.
 */

public final class ExtremeKeys {
  private ExtremeKeys() {
  }

  public final static String minKey(Map<String, ParamValue> map) {
    return minKeyIn(new ArrayList<String>(map.keySet()), map);
  }
  
  /**
   *
   * @param keys list of known keys
   * @param map map of all values
   * @return the last key with the minimum value, or the first key without a value
   */
  public final static String minKeyIn(List<String> keys, Map<String, ParamValue> map) {
    return findExtremeKey(keys, map, true);
  }

  public final static String maxKey(Map<String, ParamValue> map) {
    return maxKeyIn(new ArrayList<String>(map.keySet()), map);
  }
  
  /**
   *
   * @param keys list of known keys
   * @param map map of all values
   * @return the last key with the maximum value, or the first key without a value
   */
  public final static String maxKeyIn(List<String> keys, Map<String, ParamValue> map) {
    return findExtremeKey(keys, map, false);
  }

  private final static String findExtremeKey(List<String> keys, Map<String, ParamValue> map, boolean findMin) {

    // An empty map gives null even when keys is not empty.
    if (map.isEmpty()) {
      return null;
    }
    // -Double.MAX_VALUE is the lowest finite double; Double.MIN_VALUE would be the smallest
    // positive one.
    double extremeValue = findMin ? Double.MAX_VALUE : -Double.MAX_VALUE;
    // Returned as "" when keys is empty but the map is not.
    String extremeKey = "";
    for (String name : keys) {
      ParamValue value = map.get(name);
      // A key with no value ends the search and is returned at once.
      if (value == null) {
        return name;
      }
      double numVal = value.doubleValue();
      extremeValue = findMin ? Math.min(extremeValue, numVal) : Math.max(extremeValue, numVal);
      // Ties also match, so the last key holding the extreme value wins.
      if (extremeValue == numVal) {
        extremeKey = name;
      }
    }
    return extremeKey;
  }

}
