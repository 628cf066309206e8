/*
 * A SAX handler that collects one Action per action element that has a path, pairing the path with
 * a menuId. The menuId comes from the element itself or from a nested set-property element.
 * startElement fills the pending path and menuId, and endElement turns them into an Action and
 * clears them, so the two fields carry state only between an action's opening and closing tags.
 */
package com.ralreza.web.menus;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the action mappings of struts-config.xml. The menuId of a mapping is taken from a
 * menuId attribute of the action element or from a nested set-property element whose key (Struts
 * keeps it among the mapping's properties) or property is menuId.
 */
final class StrutsConfigHandler extends DefaultHandler {
  private static final String ACTION = "action";
  private static final String SET_PROPERTY = "set-property";
  private static final String MENU_ID = "menuId";

  private final List<Action> _actions = new ArrayList<>();
  private String _path;
  private String _menuId;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Without namespace processing the parser can leave localName empty, so the qualified name is
    // used instead.
    String name = localName == null || localName.isEmpty() ? qName : localName;
    if (ACTION.equals(name)) {
      _path = attributes.getValue("path");
      _menuId = attributes.getValue(MENU_ID);
    } else if (SET_PROPERTY.equals(name) && _path != null
        && (MENU_ID.equals(attributes.getValue("key")) || MENU_ID.equals(attributes.getValue("property")))) {
      // A matching set-property met after the action's own menuId attribute replaces that value.
      _menuId = attributes.getValue("value");
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String name = localName == null || localName.isEmpty() ? qName : localName;
    if (ACTION.equals(name) && _path != null) {
      _actions.add(new Action(_path, _menuId));
      _path = null;
      _menuId = null;
    }
  }

  public List<Action> getActions() {
    return _actions;
  }
}
