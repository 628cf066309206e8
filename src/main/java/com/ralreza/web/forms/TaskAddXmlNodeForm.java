/*
 * Extends the XML chooser form so that each XPath element also carries the node to add: prefix,
 * name, namespace and node type. Indexed accessors let Struts bind these per element by casting
 * the result of getXPathElement to AddXPathElement, and createXPathElement is overridden, and made
 * final, to produce that type. getNodeTypes turns the NodeType constants into label-key and value
 * pairs for a dropdown.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.task.NodeType;
import com.ralreza.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Form for adding nodes to an XML document.
 */
public class TaskAddXmlNodeForm extends XmlChooserForm {

    private static final long serialVersionUID = 1L;

    /**
     * Builds a new list in NodeType declaration order. A constant named X yields the pair
     * ("taskAddXmlNode.nodeType.X", "X"): the first part is a message key, and the second is the
     * value sent back, which setNodeType parses with valueOf.
     */
    public List<Pair<String, String>> getNodeTypes() {
        List<Pair<String, String>> result = new ArrayList<>();
        for (NodeType e : NodeType.values()) {
            final String name = e.name();
            result.add(new Pair<>("taskAddXmlNode.nodeType." + name, name));
        }
        return result;
    }

    /**
     * This and the other indexed accessors throw ClassCastException if the element returned is not
     * an AddXPathElement.
     */
    public Object getPrefix(int i) {
        return ((AddXPathElement) getXPathElement(i)).getPrefix();
    }

    public void setPrefix(int i, Object val) {
        ((AddXPathElement) getXPathElement(i)).setPrefix((String) val);
    }

    public Object getName(int i) {
        return ((AddXPathElement) getXPathElement(i)).getName();
    }

    public void setName(int i, Object val) {
        ((AddXPathElement) getXPathElement(i)).setName((String) val);
    }

    public Object getNamespace(int i) {
        return ((AddXPathElement) getXPathElement(i)).getNamespace();
    }

    public void setNamespace(int i, Object val) {
        ((AddXPathElement) getXPathElement(i)).setNamespace((String) val);
    }

    /**
     * Returns the constant's name, the same string that getNodeTypes offers as a value; throws
     * NullPointerException if the element has no node type yet.
     */
    public Object getNodeType(int i) {
        return ((AddXPathElement) getXPathElement(i)).getNodeType().name();
    }

    /**
     * NodeType.valueOf throws IllegalArgumentException for a string that is not a constant name,
     * and NullPointerException for null.
     */
    public void setNodeType(int i, Object val) {
        ((AddXPathElement) getXPathElement(i)).setNodeType(NodeType.valueOf((String) val));
    }

    /**
     * Final, so the element type stays AddXPathElement, which every cast in the indexed accessors
     * depends on.
     */
    @Override
    public final XmlChooserForm.XPathElement createXPathElement() {
        return new AddXPathElement();
    }

    public static class AddXPathElement extends XmlChooserForm.XPathElement {

        private String _prefix;
        private String _name;
        private String _namespace;
        private NodeType _nodeType;

        /**
         * Used by createXPathElement to make empty elements that request parameters then fill in.
         */
        public AddXPathElement() {
        }

        public AddXPathElement(String xpath, Map<String, String> namespaces, String prefix, String name, String namespace, NodeType nodeType) {
            super(xpath, namespaces);
            _prefix = prefix;
            _name = name;
            _namespace = namespace;
            _nodeType = nodeType;
        }

        public final String getPrefix() {
            return _prefix;
        }

        public final void setPrefix(String prefix) {
            _prefix = prefix;
        }

        public final String getName() {
            return _name;
        }

        public final void setName(String name) {
            _name = name;
        }

        public final String getNamespace() {
            return _namespace;
        }

        public final void setNamespace(String namespace) {
            _namespace = namespace;
        }

        public NodeType getNodeType() {
            return _nodeType;
        }

        public void setNodeType(NodeType nodeType) {
            _nodeType = nodeType;
        }
    }
}
