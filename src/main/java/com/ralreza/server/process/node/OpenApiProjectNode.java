/*
 * A project node of type OPENAPI_PROJECT_NODE that adds no fields here; JAXB maps it to the
 * openApiPolicy XML root element, and its no-argument constructor, needed by JAXB and by
 * NodeFactory's reflection, starts it with an empty name.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An OpenAPI project: the nodes built from an imported OpenAPI document (kept with its file name) and the gateway settings of its operations.
 */
@ObjectType(displayKey = "OPENAPI_PROJECT_NODE_DISPLAY_TYPE")
@TaskIcon(file="openApiPolicy.png")
@XmlRootElement(name = "openApiPolicy")
@XmlType(name = "")
public class OpenApiProjectNode extends FSProjectNode {

  public OpenApiProjectNode() {
    this("");
  }

  public OpenApiProjectNode(final String name) {
    super(name, NodeType.OPENAPI_PROJECT_NODE);
  }

  @Override
  public OpenApiProjectNode clone() {
    return (OpenApiProjectNode)super.clone();
  }
}
