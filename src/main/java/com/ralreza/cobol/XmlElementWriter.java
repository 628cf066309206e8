/*
 * Builds a DOM document for the decoder, one element per group or field, with each field's text
 * read from the byte input. begin acquires a pooled DocumentBuilder and end must release it. When
 * pretty is set, newline and space text nodes are added so the output is indented by INDENT_WIDTH
 * spaces per level; otherwise only elements and field text are written.
 */
package com.ralreza.cobol;

import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlElementWriter implements NodeWriter<Element, ParserConfigurationException> {

    private static final int INDENT_WIDTH = 2;

    private final boolean pretty;
    private DocumentBuilder builder;
    private ByteInput input;
    private CobolConverter root;

    public XmlElementWriter(boolean pretty) {
        this.pretty = pretty;
    }

    @Override
    public Element begin(final CobolConverter converter, final ByteInput input) throws ParserConfigurationException {
        builder = DocumentBuilderPool.getInstance().acquire();
        this.input = input;
        this.root = converter;
        Document doc = builder.newDocument();
        final Element root = doc.createElement(converter.getName());
        doc.appendChild(root);
        appendNewline(doc, root);
        return root;
    }

    private void appendNewline(final Document doc, final Node element) {
        if (pretty) {
            element.appendChild(doc.createTextNode("\n"));
        }
    }

    private void appendIndent(final Document doc, final Element element, final int indent) {
        if (pretty) {
            String indentText = StringUtils.repeat(indent * INDENT_WIDTH, ' ');
            element.appendChild(doc.createTextNode(indentText));
        }
    }

    @Override
    public Element openChild(final Element parent, final CobolItem node, final int line) {
        // The converter's own group reuses the document element made in begin instead of nesting a
        // second element with the same name.
        if (root.equals(node)) {
            return parent;
        }
        final Document doc = parent.getOwnerDocument();
        final Element child = createChildElement(parent, node, line, doc);
        appendNewline(doc, child);

        return child;
    }

    @Override
    public void addLeaf(Element parent, CobolItem node, int line) {
        final Document doc = parent.getOwnerDocument();
        final Element element = createChildElement(parent, node, line, doc);
        // Sets the field element's text from the byte input, then ends the line on the parent,
        // after the new element.
        XmlUtils.setNodeText(element, input.readValue(node));
        appendNewline(doc, parent);
    }

    private Element createChildElement(Element parent,
                                       CobolItem node,
                                       int line,
                                       Document doc) {
        final String name = node.getName();
        final Element child = doc.createElement(xmlName(name));
        // The indent is added to the parent before the child is appended, so at a line value of 2
        // four spaces precede the new element.
        appendIndent(doc, parent, line);
        parent.appendChild(child);
        return child;
    }

    /**
     * @return The item name if it is a valid XML name, else the name with each character that an
     * XML name cannot hold replaced by '_' (and a leading '_' if it cannot start one).
     */
    static String xmlName(final String name) {
        if (XMLChar.isValidName(name)) {
            return name;
        }
        // For example "1-A B" is not a valid name and '1' cannot start one, so the result is
        // "_1-A_B"; an empty name becomes "_".
        final StringBuilder sb = new StringBuilder(name.length() + 1);
        if (name.isEmpty() || !XMLChar.isNameStart(name.charAt(0))) {
            sb.append('_');
        }
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            sb.append(XMLChar.isName(c) ? c : '_');
        }
        return sb.toString();
    }

    @Override
    public void end() {
        DocumentBuilderPool.getInstance().release(builder);
    }

    @Override
    public void close(Element parent, int line) {
        final Document doc = parent.getOwnerDocument();
        // Checked before any indent is added: with pretty output a group opened by openChild
        // already holds a newline, so the closing newline goes to the enclosing element rather
        // than inside this one.
        boolean isSecondLast = parent.hasChildNodes();
        // A negative level, as passed when the root group closes, writes nothing.
        if (line >= 0) {
            appendIndent(doc, parent, line + 1);
            if (isSecondLast) {
                appendNewline(doc, parent.getParentNode());
            } else {
                appendNewline(doc, parent);
            }
        }
    }

    @Override
    public void onSkip(Element parent, CobolItem node) {

    }


}
