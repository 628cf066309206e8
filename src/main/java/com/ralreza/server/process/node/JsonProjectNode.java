package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An JSON Project is an entity that represents a JSON. It contains a XML
 * snapshot of the JSON, settings related to the addition of gateway
 * security and processing information.
 */
@ObjectType(displayKey = "JSON_PROJECT_NODE_DISPLAY_TYPE")
@TaskIcon(file="jsonPolicy.png")
@XmlRootElement(name = "jsonPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName="jsonPolicies",
          operations={
              PolicyOperation.GET_OPEN_API,
              PolicyOperation.GET_POLICY_LIST,
              PolicyOperation.GET_POLICY,
              PolicyOperation.CREATE_POLICY,
              PolicyOperation.UPDATE_POLICY,
              PolicyOperation.CREATE_POLICY_COPY,
              PolicyOperation.REMOVE_POLICY,
              PolicyOperation.EXPORT_FSG,
              PolicyOperation.TRANSFER_FSG
          })
public class JsonProjectNode extends FSProjectNode {

  // The default constructor uses an empty name.
  public JsonProjectNode() {
    this("");
  }

  public JsonProjectNode(final String name) {
    // The node type is always JSON_PROJECT_NODE. This class adds no state of its own.
    super(name, NodeType.JSON_PROJECT_NODE);
  }

  @Override
  public JsonProjectNode clone() {
    // No extra fields to copy. The cast holds as long as super.clone returns an object of this
    // runtime class.
    return (JsonProjectNode)super.clone();
  }
}
