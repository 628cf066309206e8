/*
 * Adds empty attributes or new child elements to the XML document held by the data funnel. For
 * each configured NodeElement, execute selects nodes with that element's XPath and namespaces and
 * works out the prefix and namespace URI to use. It then hands them to addNode, which picks
 * attribute or element by node type. Two namespace maps are shared across every element and node
 * of one run, so declarations collected earlier stay visible later, and the edited document is put
 * back into the funnel at the end.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.jaxen.JaxenException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * AddXmlNode describes a list of elements or attributes to add to the nodes selected by XPath in the data funnel's document.
 * </p>
 */
@TaskLink(url = "/showTaskAddXmlNode.do?taskListReferenceName=%s&index=%s")
@TaskIcon(file = "tasks/addXmlNode.png")
@ObjectType(displayKey = "TL_TYPE")
public class AddXmlNode extends AbstractTask {
    public static final String LINK_URL = "/showTaskAddXmlNode.do?taskListReferenceName=%s&index=%s";

    /**
     * Order matters: elements are applied one after another to the same document, so a later XPath
     * can select nodes added by an earlier one.
     */
    private List<NodeElement> _elements = new ArrayList<NodeElement>();

    /**
     * Returns the information about this task.
     * 
     * @return the information about this task
     */
    @Override
    public final Map<String, String> getDisplayParameterMap() {
        Map<String, String> map = super.getDisplayParameterMap();

        // The on-error number is passed to the TASK_ON_ERROR_CHOICE message to get its display
        // text.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", Integer.valueOf(getOnError())));
        // An empty value row stands before the numbered element rows that follow.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ADD_XML_ELEMENTS"), "");

        List<NodeElement> elements = getElements();
        for (int i = 0; i < elements.size(); i++) {
            // Each element's rows get a 1-based prefix, such as "1. " for the first and "2. " for
            // the second.
            map.putAll(elements.get(i).getDisplayParameterMap((i + 1) + ". "));
        }

        return map;
    }

    public final List<NodeElement> getElements() {
        return _elements;
    }

    public final void setElements(List<NodeElement> elementList) {
        _elements = elementList;
    }

    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_ADD_XML_NODE");
    }

    @Override
    public boolean supportsStreaming() {
        return false;
    }

    @Override
    public void execute(DataFunnel funnel, ProcessState state) throws ProcessException {
        try {
            org.w3c.dom.Document original = funnel.parseDocument(state);
            List<NodeElement> elements = getElements();

            // Create reusable collection of namespace prefix mapped to namespace URIs
            Map<String, String> addedNamespacesNClasses = new HashMap<String, String>();
            // Both maps persist across all elements and nodes of this run; the lookups below read
            // addedNamespacesNClasses by prefix to get a URI.
            Map<String, String> addedClassesNNamespaces = new HashMap<String, String>();

            for (NodeElement element : elements) {
                XPath xpath = element.getXpath();
                // The XPath is evaluated against the whole document with the element's own
                // namespace bindings.
                List<?> nodes = XmlUtils.selectNodes(original, xpath.getXPath(),
                        xpath.getNamespaces());

                String name = element.getName();
                // An element with an empty name adds nothing, though its XPath has already been
                // evaluated.
                if (!StringUtils.isEmpty(name)) {
                    String prefix = element.getPrefix();
                    String namespace = element.getNamespace();
                    //for each node matching xpath
                    for (Object o : nodes) {
                        Element targetElement;
                        // Elements are targeted directly. The document node counts only when it is
                        // the sole match, and then its root element is used. Any other match, such
                        // as a text or attribute node, is skipped.
                        if (o instanceof Element) {
                            targetElement = (Element) o;
                        } else if (o instanceof DocumentImpl && nodes.size() == 1) {
                            targetElement = ((DocumentImpl) o).getDocumentElement();
                        } else {
                            continue;
                        }

                        // The matched node, not targetElement, is scanned for declarations; for a
                        // document match that is the document node itself.
                        Node node = (Node) o;
                        // Collect the namespaces in scope that are specific to the targeted node
                        XmlUtils.collectNamespaceDeclarations(node, addedClassesNNamespaces, addedNamespacesNClasses);
                        NodeType nodeType = element.getNodeType();
                        if (StringUtils.isEmpty(namespace)) {
                            // Without a namespace URI, a prefix already collected supplies its
                            // URI: prefix "x" with xmlns:x declared in scope gives that URI. An
                            // unknown or empty prefix falls through, and the node is added with no
                            // prefix and the empty namespace value.
                            if (!StringUtils.isEmpty(prefix) && addedNamespacesNClasses.containsKey(prefix)) {
                                addNode(nodeType, targetElement, prefix, name, addedNamespacesNClasses.get(prefix));
                            } else {
                                addNode(nodeType, targetElement, null, name, namespace);
                            }
                        } else {
                            String nodePrefix = prefix;
                            // With a URI but no prefix, a prefix bound to that URI is looked up
                            // from the node and the collected maps.
                            if (StringUtils.isEmpty(prefix))
                            {
                                //look up prefix in scope
                                nodePrefix = XmlUtils.resolvePrefix(node, namespace, addedNamespacesNClasses, addedClassesNNamespaces);
                            }
                            addNode(nodeType, targetElement, nodePrefix, name, namespace);
                        }
                    }
                }

            }

            // Put the results back in the funnel
            funnel.setDocument(original);

        } catch (JaxenException | DataFunnelExportException ex) {
            // Selection or funnel failures become a ProcessException, the only checked exception
            // execute declares.
            throw new ProcessException(ex);
        }
    }

    private void addNode(NodeType nodeType, Element element, String prefix, String name, String namespace) {
        // A node type matching neither case adds nothing.
        switch (nodeType) {
        case ATTRIBUTE:
            // Attributes are created with an empty value.
            XmlUtils.setPrefixedAttribute(element, prefix, name, namespace, "");
            break;
        case ELEMENT:
            XmlUtils.appendChildElement(element, prefix, name, namespace);
            break;
        }
    }

    @Override
    public AddXmlNode clone() {
        AddXmlNode clone = (AddXmlNode) super.clone();
        if (_elements != null) {
            // The list is copied so adding or removing elements on the clone leaves this task's
            // list alone, but the NodeElement objects are shared.
            clone._elements = new ArrayList<NodeElement>(_elements);
        }
        return clone;
    }
}
