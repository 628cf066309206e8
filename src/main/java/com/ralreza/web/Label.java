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
  private List<T> _items = new ArrayList<>();

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public List<T> getItems() {
    return _items;
  }

  public void setItems(List<T> items) {
    _items = items;
  }
}
