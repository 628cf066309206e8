/*
 * Defines the contract for a process-tree node: its id, name and type, its display name and
 * description, its read-only state, and whether it can have children. Setting the display name may
 * throw ValidationException.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;

@ObjectType(displayKey = "MO_DISPLAY_TYPE")
public interface Node extends ManagedObject {

  boolean canHaveChildren();

  @Override
  String getDescription();

  @Override
  void setDescription(String desc);

  @Override
  String getDisplayName();

  @Override
  void setDisplayName(String name) throws ValidationException;

  Integer getId();

  void setId(Integer id);

  String getName();

  void setName(String name);

  boolean isReadOnly();

  void setReadOnly(boolean readOnly);

  NodeType getType();
}
