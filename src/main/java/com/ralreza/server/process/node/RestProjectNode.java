/*
 * JAXB maps the restPolicy XML root element to this node, which is typed REST_PROJECT_NODE and
 * holds no fields of its own; the no-argument constructor that JAXB and NodeFactory rely on gives
 * it an empty name.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A REST project: the gateway security and processing settings of a REST service reached through its virtual directories.
 */
@ObjectType(displayKey = "REST_PROJECT_NODE_DISPLAY_TYPE")
@TaskIcon(file="restPolicy.png")
@XmlRootElement(name = "restPolicy")
@XmlType(name = "")
public class RestProjectNode extends FSProjectNode {

  public RestProjectNode() {
    this("");
  }

  public RestProjectNode(final String name) {
    super(name, NodeType.REST_PROJECT_NODE);
  }

  @Override
  public RestProjectNode clone() {
    return (RestProjectNode)super.clone();
  }
}
