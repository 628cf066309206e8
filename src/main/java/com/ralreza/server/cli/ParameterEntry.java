/*
 * Holds one selectable CLI argument: a display name, a reference name, a description, an optional
 * value and optional nested CommandParameters, which CommandParameters marshals recursively.
 */
package com.ralreza.server.cli;

import com.ralreza.util.DeepObjects;

/**
 * Instances of this class represent a command-line argument.
 */
public class ParameterEntry implements Comparable<Object> {

  private String name;
  private String referenceName;
  private String description;
  private Object value;
  private CommandParameters children;

  public ParameterEntry(String name, String referenceName, String description, Object value, CommandParameters children) {
    this.name = name;
    this.referenceName = referenceName;
    this.description = description;
    this.children = children;
    this.value = value;
  }

  public void setName(String p_Name) {
    this.name = p_Name;
  }

  public String getName() {
    return this.name;
  }

  public final String getReferenceName() {
    return this.referenceName;
  }

  public final void setReferenceName(String name) {
    this.referenceName = name;
  }

  public void setDescription(String str) {
    // A null description is ignored and the current one is kept.
    if (str == null)
      return;
    this.description = str;
  }

  public String getDescription() {
    return description;
  }

  public CommandParameters getChildren() {
    return children;
  }

  public void setChildren(CommandParameters child) {
    children = child;
  }

  public Object getValue() {
    return this.value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public int compareTo(Object anotherObject) {
    if (anotherObject instanceof ParameterEntry) {
      final ParameterEntry anotherEntry = (ParameterEntry) anotherObject;
      return this.getName().compareTo(anotherEntry.getName());
    }
    // A String is compared to the name directly; any other type that is not an entry makes the
    // cast throw ClassCastException.
    return getName().compareTo((String) anotherObject);
  }

  @Override
  public boolean equals(Object p_Object) {
    if (!(p_Object instanceof ParameterEntry))
      return false;
    ParameterEntry two = (ParameterEntry) p_Object;

    // Equality and hashing use only name, reference name and description; value and children are
    // ignored, so entries differing only there count as equal.
    return DeepObjects.deepEquals(two.name, name) && DeepObjects.deepEquals(two.referenceName, referenceName)
        && DeepObjects.deepEquals(two.description, description);
  }

  @Override
  public int hashCode() {
    return DeepObjects.hashAll(name, referenceName, description);
  }
}
