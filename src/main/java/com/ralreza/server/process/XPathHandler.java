/*
 * Consumes SAX events while keeping only the stack of open elements, and tests each newly opened
 * element against a path that the constructor parses once into element steps plus an optional
 * attribute step. startElement pushes the element and asks the recursive matches whether the steps
 * end on it; endElement pops, so start and end events must be balanced. On a match the handler
 * records it and throws StopParsingException, which the code running the parser must catch before
 * reading isMatched. A path with no element steps never matches.
 */
package com.ralreza.server.process;

import com.ralreza.server.logging.StopParsingException;
import com.ralreza.server.process.task.XPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Matches a location path against a document while it is parsed, without building the document.
 * The path is a sequence of name steps separated by "/" (child) or "//" (descendant); a step is
 * a name, a prefixed name or "*", and the last step may be an attribute ("@name"). Predicates are
 * not evaluated. Parsing stops at the first match.
 */
public class XPathHandler extends DefaultHandler {
    /**
     * Element steps in path order; the last one must match the element just opened.
     */
    private final List<Step> steps = new ArrayList<>();
    private final Step attributeStep;
    /**
     * The open elements from the root down, each held as {namespace URI or "", local name}.
     */
    private final List<String[]> path = new ArrayList<>();
    private boolean matched;

    private static final class Step {
        private final String uri;
        private final String localName;
        private final boolean descendant;

        private Step(String uri, String localName, boolean descendant) {
            this.uri = uri;
            this.localName = localName;
            this.descendant = descendant;
        }

        /**
         * A step name of "*" matches any name, and a null uri matches any namespace, so an
         * unprefixed step also matches namespaced elements.
         */
        private boolean matches(String elementUri, String elementName) {
            return ("*".equals(localName) || localName.equals(elementName))
                    && (uri == null || uri.equals(elementUri));
        }
    }

    /**
     * @param xpath the path to match, with the namespaces of its prefixes
     */
    public XPathHandler(XPath xpath) {
        Map<String, String> namespaces = xpath.getNamespaces();
        String expression = xpath.getXPath().trim();
        Step attribute = null;
        int i = 0;
        while (i < expression.length()) {
            boolean descendant = false;
            // Each step reads its separator first: "//" makes it a descendant step and "/" a child
            // step, and a path starting with neither treats its first step as a descendant, so
            // "a/b" finds a anywhere while "/a/b" needs a as the root element.
            if (expression.startsWith("//", i)) {
                descendant = true;
                i += 2;
            } else if (expression.charAt(i) == '/') {
                i++;
            } else if (!steps.isEmpty()) {
                break;
            } else {
                descendant = true;
            }
            int end = i;
            int brackets = 0;
            // Slashes inside a predicate are skipped by counting brackets, so "a[b/c]/d" splits
            // into "a[b/c]" and "d".
            while (end < expression.length() && (brackets > 0 || expression.charAt(end) != '/')) {
                char c = expression.charAt(end);
                brackets += c == '[' ? 1 : c == ']' ? -1 : 0;
                end++;
            }
            String step = expression.substring(i, end);
            int predicate = step.indexOf('[');
            // The predicate is cut off here, so "item[2]" matches every item element.
            if (predicate >= 0) {
                step = step.substring(0, predicate);
            }
            boolean isAttribute = step.startsWith("@");
            if (isAttribute) {
                step = step.substring(1);
            }
            String uri = null;
            int colon = step.indexOf(':');
            if (colon > 0) {
                // A prefix missing from the map, or a null map, leaves uri null, which then
                // matches any namespace.
                uri = namespaces == null ? null : namespaces.get(step.substring(0, colon));
                step = step.substring(colon + 1);
            }
            Step parsed = new Step(uri, step, descendant);
            // Only one attribute step is kept; a later one replaces an earlier one.
            if (isAttribute) {
                attribute = parsed;
            } else if (!step.isEmpty() && !".".equals(step)) {
                steps.add(parsed);
            }
            i = end;
        }
        attributeStep = attribute;
    }

    /**
     * @return true if the path matched the document parsed so far
     */
    public boolean isMatched() {
        return matched;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Without namespace processing localName can be empty, so the prefix is stripped from
        // qName; indexOf gives -1 for an unprefixed name, so the whole qName is kept.
        String name = localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
        path.add(new String[] {uri == null ? "" : uri, name});
        // The attribute step is tested against the attributes of the same element that the last
        // element step matched.
        if (!steps.isEmpty() && matches(steps.size() - 1, path.size() - 1) && attributeMatches(attributes)) {
            matched = true;
            throw new StopParsingException();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        path.remove(path.size() - 1);
    }

    private boolean attributeMatches(Attributes attributes) {
        if (attributeStep == null) {
            return true;
        }
        // An attribute name falls back to its qualified name when the parser gives no local name.
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getLocalName(i);
            if (name == null || name.isEmpty()) {
                name = attributes.getQName(i);
            }
            if (attributeStep.matches(attributes.getURI(i), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if steps 0..stepIndex match the elements 0..elementIndex, the last step on the
     * last element
     */
    private boolean matches(int stepIndex, int elementIndex) {
        // Running out of steps succeeds only when no elements remain, which anchors a leading
        // child step at the root.
        if (stepIndex < 0) {
            return elementIndex < 0;
        }
        if (elementIndex < 0) {
            return false;
        }
        Step step = steps.get(stepIndex);
        String[] element = path.get(elementIndex);
        if (!step.matches(element[0], element[1])) {
            return false;
        }
        // A child step requires the previous step to match the immediate parent.
        if (!step.descendant) {
            return matches(stepIndex - 1, elementIndex - 1);
        }
        // A descendant step tries every ancestor for the previous step, stopping at stepIndex - 1
        // because steps 0..stepIndex-1 need at least that many elements; for "//a/b" on the stack
        // [root, a, b], b matches index 2, a matches index 1, and the search for step 0 reaches
        // previous = -1, where matches(-1, -1) is true.
        for (int previous = elementIndex - 1; previous >= stepIndex - 1; previous--) {
            if (matches(stepIndex - 1, previous)) {
                return true;
            }
        }
        return stepIndex == 0;
    }
}
