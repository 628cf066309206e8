/*
 * Treats a record layout as its own level-01 root group and converts fixed-width bytes to JSON or
 * a DOM document and back, or prints the layout as COBOL-style text. Decoding walks the item tree
 * depth-first, handing each group and leaf to a NodeWriter while a NodeReader resolves repeat
 * counts from the output built so far. Encoding walks the same tree, reading each leaf's text
 * through a NodeReader and right-padding it to the item's length. Skipped items are left out of
 * both decoding and encoding.
 */
package com.ralreza.cobol;

import com.ralreza.util.StringUtils;

import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CobolConverter extends GroupItem {

    public static final String ROOT_LEVEL = "01";
    private static final String INDENT = "   ";

    /**
     * Forces the builder's level to ROOT_LEVEL before building, so the converter is the level-01
     * record group whatever level the builder held.
     */
    public CobolConverter(final Builder builder) {
        super(builder.level(ROOT_LEVEL).build(null));
    }

    public String toCobolString() {
        final StringBuilder msgsb = new StringBuilder();
        // Top-level entries start after seven spaces and each nested group adds three, so the
        // root's children start after ten; a value item's values sit one INDENT deeper than the
        // item itself.
        final String indent = "       ";
        appendNode(this, msgsb, indent);
        return msgsb.toString();
    }

    private void appendNode(CobolItem node,
                            StringBuilder message,
                            String indent) {
        message.append(indent).append(node.toString()).append(".\n");
        if (node.isGroup()) {
            GroupItem groupNode = (GroupItem) node;
            final String newIndent = indent + "   ";
            groupNode.getChildren().forEach(c -> this.appendNode(c, message, newIndent));
        } else {
            ValueItem valNode = (ValueItem) node;
            for (ValueItem v : valNode.getValues()) {
                message.append(indent).append(INDENT).append(v.toString()).append(".\n");
            }
        }
    }

    public JSONObject decodeToJson(final byte[] bytes) throws JSONException {
        return convertWith(new JsonBuilder(), new JsonNodeReader(), new ByteInput(bytes));
    }

    public Document decodeToXml(final byte[] bytes) throws XmlAdapterException {
        try {
            return convertWith(new XmlElementWriter(true), new XmlNodeReader(), new ByteInput(bytes)).getOwnerDocument();
        } catch (ParserConfigurationException e) {
            throw new XmlAdapterException(e.getMessage(), e);
        }
    }

    /**
     * The reader is given the output root so depending-on counts can be looked up in what has
     * already been written; the finally block runs writer.end even when traversal throws.
     */
    private <T, W extends Exception, R extends Exception> T convertWith(NodeWriter<T, W> writer,
                                                                   NodeReader<T, R> reader,
                                                                   ByteInput input) throws W {
        final T root = writer.begin(this, input);
        reader.setRoot(root);
        try {
            traverse(this, root, writer, reader, input, 0);
            return root;
        } finally {
            writer.end();
        }
    }

    private <T, W extends Exception, R extends Exception> void traverse(CobolItem node, T parentNode, NodeWriter<T, W> writer, NodeReader<T, R>reader, ByteInput input, int level) throws W {
        if (node.isSkipped()) {
            return;
        }
        // The root itself keeps the caller's level, so a traversal started at 0 puts the root's
        // direct children at level 1 and each deeper group one more.
        int nextLevel = (node instanceof CobolConverter) ? level : level + 1;
        if (node.isGroup()) {
            if (node.isRepeated()) {
                traverseOccurs(node, parentNode, writer, reader, input, nextLevel);
            } else {
                traverseGroup(node, parentNode, writer, reader, input, nextLevel);
            }
        } else {
            writer.addLeaf(parentNode, node, nextLevel);
        }
    }

    public String encodeFromXml(Document doc) throws XmlAdapterException {
        StringBuilder sb = new StringBuilder();
        final Element element = doc.getDocumentElement();

        appendValue(this, element, sb, new XmlNodeReader());
        return sb.toString();
    }

    public String encodeFromJson(JSONObject jsonObject) throws JSONException {
        StringBuilder sb = new StringBuilder();
        final JsonNodeReader reader = new JsonNodeReader();
        reader.setRoot(jsonObject);

        appendValue(this, jsonObject, sb, reader);
        return sb.toString();
    }

    private <T, R extends Exception> void appendValue(CobolItem node, T element, StringBuilder sb, NodeReader<T, R> reader) throws R {
        if (node.isSkipped()) {
            return;
        }
        // Fields are appended in tree order, each right-padded to its item length, so the result
        // concatenates all non-skipped fields; a repeated group whose element is null adds
        // nothing.
        if (node.isGroup()) {
            if (node.isRepeated()) {
                if (element != null) {
                    appendOccurrences(node, element, sb, reader);
                }
            } else {
                // A plain group first selects its own nested object from the current element, and
                // its children are then read from that object.
                final T child = reader.getChildObject(element, node);
                appendChildren(node, child, sb, reader);
            }
        } else {
            final String value = reader.getValue(element, node);
            sb.append(StringUtils.rightPad(value, node.getLength()));
        }
    }

    private <T, R extends Exception> void appendChildren(CobolItem node, T element, StringBuilder sb, NodeReader<T, R> reader) throws R {
        for (CobolItem nestedNode : ((GroupItem) node).getChildren()) {
            final T childObject = reader.selectObject(element, nestedNode);
            appendValue(nestedNode, childObject, sb, reader);
        }
    }

    private <T, R extends Exception> void appendOccurrences(CobolItem node, T element, StringBuilder sb, NodeReader<T, R> reader) throws R {
        final OccursInfo occurs = node.getOccurs();
        // The count is read from element only when the occurs clause is dynamic; otherwise the
        // fixed count is used and the supplier never runs.
        final int len = resolveCount(occurs, countSupplier(element, reader, occurs));
        T current = element;
        // Runs len times, with indices starting at 0.
        for (int i = 0; i < len; i++) {
            current = reader.getArrayItem(element, current, node, i);
            appendChildren(node, current, sb, reader);
        }
    }

    private <T, R extends Exception> Supplier<Integer> countSupplier(T element, NodeReader<T, R> reader, OccursInfo occurs) {
        return () -> {
            try {
                // Any exception while reading the depending-on field, such as a missing or
                // non-numeric value, yields the clause's fallback count instead of failing the
                // conversion.
                return reader.getIntValue(occurs.getDependingOn(), element);
            } catch (Exception e) {
                return occurs.getFallbackCount();
            }
        };
    }

    private <T, W extends Exception, R extends Exception> void traverseGroup(CobolItem node, T parentNode, NodeWriter<T, W> writer, NodeReader<T, R>reader, ByteInput input, int level) throws W {
        final T childNode = writer.openChild(parentNode, node, level);
        for (CobolItem subNode : ((GroupItem) node).getChildren()) {
            traverse(subNode, childNode, writer, reader, input, level);
        }
        // Closes at one level below the children's level; for the root, started at 0, this gives
        // -1, which XmlElementWriter treats as nothing to write.
        writer.close(childNode, level - 1);
    }

    private <T, W extends Exception, R extends Exception> void traverseOccurs(CobolItem node, T parentNode, NodeWriter<T, W> writer, NodeReader<T, R> reader, ByteInput input, int level) throws W {
        final OccursInfo occurs = node.getOccurs();
        // The count is resolved against the parent output node, which already holds the fields
        // written before this group; every repetition then opens its own sibling child under that
        // same parent.
        final int max = resolveCount(occurs, countSupplier(parentNode, reader, occurs));
        writer.onSkip(parentNode, node);

        for (int i = 0; i < max; i++) {
            traverseGroup(node, parentNode, writer, reader, input, level);
        }
    }

    private int resolveCount(OccursInfo occurs, Supplier<Integer> countSupplier) {
        return occurs.isDynamic() ? countSupplier.get() : occurs.getFixedCount();
    }

}
