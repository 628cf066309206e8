/*
 * Lists the node kinds, each with a fixed integer id and, for some, a licensing feature. The
 * getById method maps an id back to its constant through EnumUtils.
 */
package com.ralreza.server.process.node;

import com.ralreza.license.Feature;
import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;

/**
 * Note: NegativeIDs are used by projects that don't have a node. 
 *
 */
public enum NodeType implements IdentifiableEnum<NodeType> {
  // Negative IDs
  OKTA_DUMMY_NODE(-7),
  PORTAL_API_DUMMY_NODE(-6),
  MONITORING_DUMMY_NODE(-5),
  IDP_DUMMY_NODE(-4),
  WSDL_API_DUMMY_NODE(-3),
  REST_API_DUMMY_NODE(-2),

  FS_FOLDER_NODE (5),
  FS_PROJECT_NODE (6, Feature.XML),
  FS_CONTENT_NODE (8),

  BASE_NODE (7),

  FS_DOCUMENT_NODE (10),
  FS_OPERATION_NODE (13),
  FS_WSDL_PROJECT_NODE (14, Feature.WSDL),
  FS_VIRTUAL_DIRECTORY_NODE (15),
  /**
   * Ids need not follow declaration order; this one is 1 although it is declared after 15, so
   * ordinal and id differ.
   */
  FS_PORT_NODE(1),
  FS_MESSAGE_NODE (16),
  FS_WSDL_SERVICES_NODE (17),
  FS_AGGREGATE_WSDL_NODE (18, Feature.WSDL),
  FS_WEB_SERVICE_PROJECT_NODE (19),
  FS_STS_PROJECT_NODE (20, Feature.STS),
  HTML_PROJECT_NODE (21, Feature.XML),
  JSON_PROJECT_NODE (22, Feature.XML),
  REST_PROJECT_NODE (23, Feature.XML),
  OAUTH_PROJECT_NODE (25, Feature.OAUTH),
  OPENAPI_PROJECT_NODE (26, Feature.OPEN_API);

  private final int _id;
  /**
   * Stays null for constants built with the one-argument constructor, such as FS_FOLDER_NODE.
   */
  private Feature _feature;

  NodeType(int id) {
    _id = id;
  }

  NodeType(int id, Feature feature) {
    _id = id;
    _feature = feature;
  }

  @Override
  public final int getId() {
    return _id;
  }

  /**
   * <p>Returns the feature associated with the node type, or null
   * if none was given.</p>
   */  
  public Feature getFeature() {
    return _feature;
  }
  
  /**
   * Looks up by id, not by ordinal; for example, getById(14) gives FS_WSDL_PROJECT_NODE.
   */
  public static final  NodeType getById(final int id) {
    return EnumUtils.findById(NodeType.class, id);
  }
}
