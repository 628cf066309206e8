package com.ralreza.server.process.task;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.Pair;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * XPath managed object holds xpaths for Transforms and for Verification.
 */
@ManagedOperation
public class XPath {

    /**
     * Shared result for paths that do not compile, so _compiledXPath is never null after
     * compileXPath.
     */
    private static final String[][] EMPTY_COMPILED_QUERY = {};
    private static final String VALID_TOKEN = "[\\w-_]";
    /**
     * Only absolute child steps with at most one prefix each qualify, such as "/a:Envelope/Body".
     * Predicates, wildcards, attributes, "//" and a bare "/" do not match.
     */
    public static final String SIMPLE_XPATH_REGEXP = "^(/(" + VALID_TOKEN + "+\\:)?" + VALID_TOKEN + "+)+";
    public static final String JSON_ROOT_MEMBER = "$";
    private String _xpath;
    private Map<String, String> _namespaces;
    private String[][] _compiledXPath;

    /**
     * Empty XPath constructor (for Javabean instantiation).
     */
    public XPath() {
        // With no path set, this compiles to the empty array.
        compileXPath();
    }

    /**
     * Creates XPath using supplied values.
     * @param xpath xpath string
     * @param namespaces namespace map
     */
    public XPath(String xpath, Map<String, String> namespaces) {
        _xpath = xpath;
        _namespaces = namespaces;
        compileXPath();
    }

    /**
     * Creates an XPath for a DOM node, or for a value within a JSON document.
     * @param doc the DOM node, or the JSON document.
     * @param node the target value within the JSON document.
     * @return XPath structure to match node.
     */
    public static final XPath createXPath(Object doc, Object node) {

        // For DOM input, node is ignored and doc itself is the node located.
        if (doc instanceof Node) {
            return new XPath((Node) doc);
        }
        else if (doc instanceof JSONObject) {
            return new XPath((JSONObject) doc, node);
        }
        else {
            throw new IllegalArgumentException("Only supports DOM and JSON");
        }

    }

    /**
     * Constructor.
     * @param node the node to find
     */
    public XPath(Node node) {
        StringBuilder xpathStringBuilder = new StringBuilder();
        Node currentNode = node;
        _namespaces = new HashMap<String, String>();
        Map<String, String> overriddenPrefixes = new HashMap<String, String>();

        // Walks up to the root and inserts each step at the front, so the path is built right to
        // left. Only element and processing-instruction nodes contribute a step.
        while (currentNode != null) {

            short nodeType = currentNode.getNodeType();

            if (nodeType == Node.PROCESSING_INSTRUCTION_NODE) {
                xpathStringBuilder.insert(0, "processing-instruction(\"" + currentNode.getNodeName() + "\")");
                xpathStringBuilder.insert(0, "/");
            } else if (nodeType == Node.ELEMENT_NODE) {

                XmlUtils.collectNodeNamespaces(currentNode, overriddenPrefixes, _namespaces);
                xpathStringBuilder.insert(0, currentNode.getLocalName());

                // in case the element belongs to a namespace, resolve the namespace prefix
                String namespaceURI = currentNode.getNamespaceURI();

                if (namespaceURI != null) {

                    String namespacePrefix =
                        XmlUtils.resolvePrefix(
                            currentNode,
                            namespaceURI,
                            _namespaces,
                            overriddenPrefixes);

                    // The prefix comes from the collected namespace map, so it can differ from the
                    // prefix written in the document where one was overridden.
                    xpathStringBuilder.insert(0, namespacePrefix + ":");
                }

                xpathStringBuilder.insert(0, "/");
            }

            currentNode = currentNode.getParentNode();
        }

        // Reached when no element or processing instruction lies on the way up, as for a document
        // node.
        if (xpathStringBuilder.length() == 0) {
            xpathStringBuilder.append("/");
        }

        _xpath = xpathStringBuilder.toString();
        // A path containing a processing-instruction step fails SIMPLE_XPATH_REGEXP and compiles
        // to the empty array.
        compileXPath();
    }

    /**
     * Constructor.
     * @param object the JSON document to search
     * @param target the value to find
     */
    public XPath(JSONObject object, Object target) {

        // The pairs run from the root member down to the target, and Stack iterates in insertion
        // order.
        Stack<Pair<String,Object>> s = new Stack<Pair<String,Object>>();

        this.findJsonPath(object, target, s);

        _xpath = this.convertToJsonPath(s);

    }

    private String convertToJsonPath(Stack<Pair<String, Object>> s) {
        // Array indices are not recorded, so {"order":[{"id":…}]} yields "$.order[*].id" and
        // matches every array element. If the target is not found, the stack is empty and the
        // result is "$".
        StringBuilder sb = new StringBuilder(JSON_ROOT_MEMBER);

        s.forEach(e -> {
            sb.append(".").append(e.getFirst());
            if (e.getSecond() instanceof JSONArray) {
                sb.append("[*]");
            }
        });

            return sb.toString();
    }

    private boolean findJsonPath(Object parent, Object target, Stack<Pair<String,Object>> s) {

        Object child;

        if (parent instanceof JSONObject) {
            JSONObject json = (JSONObject) parent;

            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();

                child = json.opt(key);
                s.push(new Pair<String, Object>(key, child));

                // Matching is by identity, not equals, so the target must be the very object held
                // in the document.
                if (child == target
                        || this.findJsonPath(child, target, s)) {
                    return true;
                }
                // Removes a key whose subtree did not contain the target, so only the successful
                // chain stays on the stack.
                s.pop();
            }
        } else if (parent instanceof JSONArray) {
            JSONArray array = (JSONArray) parent;

            for (int i = 0, n = array.length(); i < n; i++) {
                child = array.opt(i);

                // Array elements add no entry of their own; only keys inside them are pushed.
                if (this.findJsonPath(child, target, s)) {
                    return true;
                }
            }
        }

        // And in case we are the node to find
        return parent == target;
    }

    /**
     * gets the XPath.
     * @return the XPath.
     */
    public String getXPath() {
        return _xpath;
    }

    /**
     * sets the XPath
     * @param xpath The XPath
     */
    public void setXPath(String xpath) {
        // Recompiles so that getCompiledXPath always reflects the current path text.
        _xpath = xpath;
        compileXPath();
    }

    /**
     * Gets the namespaces for XPath.
     * @return the Namespaces
     */
    public Map<String, String> getNamespaces() {
        return _namespaces;
    }

    /**
     * sets the namespaces.
     * @param namespaces map of namespaces keyed by prefix.
     */
    public void setNamespaces(final Map<String, String> namespaces) {
        // No recompile is needed, since the compiled form depends only on the path text.
        _namespaces = namespaces;
    }

    /**
     * returns true if the both xpaths are equal.
     * @param o object to be tested for equality
     * @return true if the Object is equal to this XPath
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XPath)) {
            return false;
        }
        XPath that = (XPath) o;
        // The compiled form is not compared because it is derived from _xpath.
        return Objects.equals(that._xpath, this._xpath) &&
               Objects.equals(this._namespaces, that._namespaces);
    }

    /**
     * returns hashCode for xpath.
     * @return hashCode returns the hashcode for this object.
     */
    @Override
    public final int hashCode() {
        int namespacesHashCode = (_namespaces == null ? 0 : _namespaces.hashCode());
        // Uses the same two fields as equals, so equal objects hash alike.
        return DeepObjects.hashAll(Objects.hashCode(_xpath), namespacesHashCode);
    }

    /**
     * Adds xpath display parameters to a map.
     * @param map the display parameter map to update
     * @param xpaths the XPaths
     * @param prefix a prefix to add before each XPath bean
     */
    public static void addDisplayParameters(
        final Map<String, String> map,
        final XPath[] xpaths,
        final String prefix) {

        for (int i = 0; i < xpaths.length; i++) {
            // Numbered from 1, so with prefix "Signature" the second path's keys start "2.
            // Signature".
            Map<String, String> m = xpaths[i].getDisplayParameterMap((i + 1) + ". " + prefix);
            map.putAll(m);
        }
    }

    /**
     * Returns XPath display parameters as a map keyed by label.
     * @param prefix the prefix to place before all XPath parameters.
     * The prefix is trimmed and a single space is added after it,
     * so it is not required to manually add one.
     * @return the map of XPath parameters.
     */
    public Map<String, String> getDisplayParameterMap(final String prefix) {

            Map<String, String> map = new LinkedHashMap<String, String>();
            // Because of the trim, "1. " and "1." give the same keys.
            String p = prefix.trim();

            map.put(p + " " + ResourceBundleWrapper.LOGGING.getString("XPATH_PATH"), _xpath);
            if (_namespaces != null) {
                int i=1;
                // Namespace entries are numbered from 1 in the map's iteration order, which a
                // HashMap does not fix.
                for (String key : _namespaces.keySet()) {
                    String value = _namespaces.get(key);
                    map.put(p + " " + i + ". " + ResourceBundleWrapper.LOGGING.getString("XPATH_PREFIX"), key);
                    map.put(p + " " + i + ". " + ResourceBundleWrapper.LOGGING.getString("XPATH_NAMESPACE"), value);
                    i++;
                }
            }
            return map;
    }

    /**
     * Compiles and stores the XPath expression.
     */
    private void compileXPath() {

        // don't compile invalid xpath expressions
        if (_xpath == null || !_xpath.matches(SIMPLE_XPATH_REGEXP)) {
            _compiledXPath = EMPTY_COMPILED_QUERY;
            return;
        }

        // compile
        StringTokenizer tokenizer = new StringTokenizer(_xpath, "/");
        // The leading "/" produces no empty token, so the count equals the number of steps. For
        // example, "/a:Env/Body" gives {"a","Env"} and {"","Body"}.
        _compiledXPath = new String[tokenizer.countTokens()][];

        int nodeIndex = 0;
        while (tokenizer.hasMoreTokens()) {

            String token = tokenizer.nextToken();
            // The regex allows at most one colon per step, so a single split yields the prefix and
            // the name.
            int colonPos = token.indexOf(":");

            if (colonPos < 0) {
                // element is not namesSpaced
                _compiledXPath[nodeIndex++] = new String[] {"", token};
            } else {
                // element is namesSpaced
                String nsPrefix = token.substring(0, colonPos);
                String nsName = token.substring(colonPos+1);
                _compiledXPath[nodeIndex++] = new String[] {nsPrefix, nsName};
            }
        }

    }

    /**
     * Gets the compiled XPath, as compiled when the XPath was last set.
     * @return compiled XPath tokens. Each element of the array is array itself:
     *         {namespacePrefix, nodeName}. Namespace prefix is empty for elements
     *         with no namespace prefix
     */
    public String[][] getCompiledXPath() {
        // Returns the internal array, so changes to it alter this object.
        return _compiledXPath;
    }

    /**
     * Indicates whether the expression is REST JSONPath
     * @return true if the expression is JSONPath
     */
    public boolean isJsonPath() {
        // JSON paths built by convertToJsonPath always start with "$".
        return this._xpath.startsWith(JSON_ROOT_MEMBER);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return _xpath;
    }
}
