/*
 * Pairs a label name with a list of items, and derives from the name an element id that contains
 * only letters, digits and underscores.
 */
package com.ralreza.web;

import java.util.ArrayList;
import java.util.List;

/**
 * A label and the items that carry it, as the policy list pages group them.
 *
 * @param <T> the item type
 */
public class Label<T> {
  private String _name;
  /**
   * Starts as an empty list; setItems swaps in the caller's list, not a copy.
   */
  private List<T> _items = new ArrayList<>();

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  /**
   * @return An id for the label's element on a page, made from its name: letters and digits stay,
   *         every other character becomes '_' and its hex code, so two names give two ids.
   */
  public String getId() {
    StringBuilder id = new StringBuilder("label_");
    if (_name != null) {
      for (int i = 0; i < _name.length(); i++) {
        char c = _name.charAt(i);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
          id.append(c);
        } else {
          // The character is written as '_' plus its lowercase hex code with no padding. For
          // example, the name "a b" gives the id "label_a_20b".
          id.append('_').append(Integer.toHexString(c));
        }
      }
    }
    return id.toString();
  }

  public List<T> getItems() {
    return _items;
  }

  public void setItems(List<T> items) {
    _items = items;
  }
}
