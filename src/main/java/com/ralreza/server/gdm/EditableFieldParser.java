/*
 * Walks exported preferences XML with SAX and turns matching entries into EditableField copies.
 * Each node element pushes a frame onto a stack, and the stack gives the slash-joined path. An
 * entry whose key is the class marker and whose value names a class in the GDM editable-field map
 * puts that frame in field scope. Later entries in the frame whose key equals a field name yield a
 * clone carrying the node name, path and value, and the frame's DisplayName entry is set on every
 * clone it collected.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.util.BaseXmlHandler;

import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * SAX handler that collects EditableField entries from exported preferences XML.
 */
public final class EditableFieldParser extends BaseXmlHandler {

	private static final String CLASS_NAME_MARKER = "**CLASSNAME**";
	private static final String VALUE_ATTR = "value";
	private static final String KEY_ATTR = "key";
	private static final String NAME_ATTR = "name";
	private static final String DISPLAY_NAME_ATTR = "DisplayName";

	private final LinkedList<EditableField> fields = new LinkedList<EditableField>();
	/**
	 * Fetched once at construction and keyed by the class name that follows the marker; its
	 * template fields are only read and cloned here.
	 */
	private final Map<String, EditableField[]> fieldsByClass = GdmManager.getInstance().getEditableFieldMap();
	private final Stack<NodeFrame> nodeStack = new Stack<NodeFrame>();

	public final LinkedList<EditableField> getFields() {
		return fields;
	}

	@Override
	public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		if ("node".equals(localName)) {
			final NodeFrame currentNode = new NodeFrame();
			currentNode.name = attributes.getValue(NAME_ATTR);
			nodeStack.push(currentNode);
			// The path is built after the push so it ends with this node; for example, nested
			// nodes a and b give a/b/.
			currentNode.path = buildPath();
		} else if ("entry".equals(localName) && !nodeStack.empty()) {
			final NodeFrame currentNode = nodeStack.peek();
			final String key = attributes.getValue(KEY_ATTR);
			final String value = attributes.getValue(VALUE_ATTR);
			if (currentNode.inFieldScope) {
				if (DISPLAY_NAME_ATTR.equals(key)) {
					currentNode.displayName = value;
				} else {
					for (EditableField field : currentNode.fields) {
						// One clone per template, so the setters below leave the shared array from
						// the map untouched.
						EditableField matchingField = field.clone();
						if (matchingField.getFieldName().equals(key) && isApplicable(field, currentNode.name)) {
							matchingField.setPolicyName(currentNode.name);
							matchingField.setAbsolutePath(currentNode.path);
							matchingField.setOriginalValue(value);
							fields.add(matchingField);
							// Kept per frame so endElement can set the display name on these
							// clones later.
							currentNode.collected.add(matchingField);
						}
					}
				}
			} else if (CLASS_NAME_MARKER.equals(key) && fieldsByClass.containsKey(value)) {
				// This is a recognized EditableFields class
				currentNode.inFieldScope = true;
				// The marker is only checked while the frame is not yet in scope; after that, a
				// later marker entry is treated as an ordinary key.
				currentNode.fields = fieldsByClass.get(value);
			}
		}
	}

	// The alternate location fields of a virtual directory node only apply when the node uses its alternate location.
	private boolean isApplicable(EditableField field, String node) {
		if (!field.getClassName().equals(FSVirtualDirectoryNode.class.getName()))
			return true;

		switch (field.getFieldName()) {
		case "AltHost":
		case "AltPort":
		case "AltProtocol":
			NamespaceManager namespaceManager = NamespaceManager.getInstance();
			try {
				// The node name is parsed as the integer id of the virtual directory node.
				FSVirtualDirectoryNode vdNode = namespaceManager.getFSVirtualDirectoryNode(Integer.parseInt(node));
				return vdNode.isUseAltLocation();
			} catch (UnboundNodeException ug) {
				return true;
			}
		}
		return true;
	}

	private final String buildPath() {
		final StringBuilder builder = new StringBuilder();
		for (NodeFrame node : nodeStack) {
			builder.append(node.name).append("/");
		}
		return builder.toString();
	}

	@Override
	public final void endElement(final String uri, final String localName, final String qName) {
		if ("node".equals(localName)) {
			nodeStack.pop();
		} else if ("entry".equals(localName) && !nodeStack.empty()) {
			final NodeFrame currentNode = nodeStack.peek();
			if (currentNode.inFieldScope) {
				// Runs at the end of every entry, so a DisplayName entry applies to clones
				// collected both before and after it; until that entry is seen the value stays
				// null.
				for (EditableField field : currentNode.collected) {
					field.setPolicyDisplayName(currentNode.displayName);
				}
			}
		}
	}

	private static final class NodeFrame {
		private String name;
		private String displayName;
		private EditableField[] fields;
		private final LinkedList<EditableField> collected = new LinkedList<EditableField>();
		private boolean inFieldScope;
		private String path;
	}
}
