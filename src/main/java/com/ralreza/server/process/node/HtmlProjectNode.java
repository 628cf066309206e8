/*
 * A project node of type HTML_PROJECT_NODE with no state of its own; JAXB reads and writes it as
 * the htmlPolicy root element, and the no-argument constructor, used by JAXB and by NodeFactory,
 * gives an empty name.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An HTML project: the gateway security and processing settings of web pages served through its virtual directories.
 */
@ObjectType(displayKey = "HTML_PROJECT_NODE_DISPLAY_TYPE")
@TaskIcon(file="htmlPolicy.png")
@XmlRootElement(name = "htmlPolicy")
@XmlType(name = "")
public class HtmlProjectNode extends FSProjectNode {

  public HtmlProjectNode() {
    this("");
  }

  public HtmlProjectNode(final String name) {
    super(name, NodeType.HTML_PROJECT_NODE);
  }

  @Override
  public HtmlProjectNode clone() {
    return (HtmlProjectNode)super.clone();
  }
}
