package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Performs JSON/XML conversion by converting the content source to JSON or
 * XML, depending on the specified conversion mode. When the conversion mode is
 * set to {@code Json to XML}, the input source is expected to be JSON. When the
 * conversion mode is set to {@code XML to Json}, the input source is expected
 * to be XML. The task does not support streaming mode.
 * 
 */
@TaskLink(url = Json.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/json.png")
public final class Json extends AbstractTask {

	/**
	 * Which of these two tags marks a JSON array depends on _supportArrayOfTags.
	 */
	private static final String ARRAY = "array";
	private static final String BACKWARD_COMPATIBLE_ARRAY = "ArrayOf";
	private static final String JSON_TYPE_ATTRIBUTE = "@jsonType";

	/** The JSON content type constant. */
	public static final String JSON_CONTENT_TYPE = "application/json; charset=\"utf-8\"";

	/** The content tag constant. */
	private static final String CONTENT = "content";

	/** The #text tag constant. */
	private static final String TEXT = "#text";

	/** The datatype attribute. */
	public static final String DATATYPE_ATTRIBUTE = "datatype";

	/** The JSON data types a datatype attribute can name. */
	private enum DATATYPE { STRING, NUMBER, BOOLEAN, NULL }

	/** The button link. */
	public static final String LINK_URL = "/showTaskJson.do?taskListReferenceName=%s&index=%s";

	/**
	 * Flag indicating whether to convert JSON to XML (true) or XML to JSON
	 * (false).
	 */
	private boolean _jsonToXml;

	/** Flag indicating whether to set XML root element for JS to XML. */
	private boolean _useXmlRootElement;

	/** The optional XML root element name for JS to XML. */
	private String _xmlRootElementName;

	/** The optional XML root element name space for JS to XML. */
	private String _xmlRootElementNamespace;

	/**
	 * Flag indicating whether converting from XML to JSON INCLUDE attributes.
	 */
	private boolean _includeAttributes;

	/** Flag indicating whether data type attribute should be included. */
	private boolean _includeDataType;

	/** Flag indicating whether to infer data type. */
	private boolean _inferDataType;

	/** Flag indicating whether to respect <code>content</code> tags. */
	private boolean _supportContentTags = true;

	/**
	 * Flag indicating whether <code>ArrayOf</code> tags (true) or
	 * <code>array</code> tags (false) are interpreted as JSON arrays.
	 */
	private boolean _supportArrayOfTags = true;

	/**
	 * Constructor.
	 */
	public Json() {
		_includeDataType = false;
	}

	/**
	 * @return the _jsonToXml
	 */
	public boolean isJsonToXml() {
		return _jsonToXml;
	}

	/**
	 * @param jsonToXml the jsonToXml to set
	 */
	public void setJsonToXml(boolean jsonToXml) {
		_jsonToXml = jsonToXml;
	}

	/**
	 * @return the _useXmlRootElement
	 */
	public boolean isUseXmlRootElement() {
		return _useXmlRootElement;
	}

	/**
	 * @param useXmlRootElement the useXmlRootElement to set
	 */
	public void setUseXmlRootElement(boolean useXmlRootElement) {
		_useXmlRootElement = useXmlRootElement;
	}

	/**
	 * @return the _xmlRootElementName
	 */
	public String getXmlRootElementName() {
		return _xmlRootElementName;
	}

	/**
	 * @param xmlRootElementName the xmlRootElementName to set
	 */
	public void setXmlRootElementName(String xmlRootElementName) {
		_xmlRootElementName = xmlRootElementName;
	}

	/**
	 * @return the _xmlRootElementNamespace
	 */
	public String getXmlRootElementNamespace() {
		return _xmlRootElementNamespace;
	}

	/**
	 * @param xmlRootElementNamespace the xmlRootElementNamespace to set
	 */
	public void setXmlRootElementNamespace(String xmlRootElementNamespace) {
		_xmlRootElementNamespace = xmlRootElementNamespace;
	}

	/**
	 * @return the _includeAttributes
	 */
	public boolean isIncludeAttributes() {
		return _includeAttributes;
	}

	/**
	 * @param includeAttributes the includeAttributes to set
	 */
	public void setIncludeAttributes(boolean includeAttributes) {
		_includeAttributes = includeAttributes;
	}

	/**
	 * @return the includeDatatype
	 */
	public boolean isIncludeDatatype() {
		return _includeDataType;
	}

	/**
	 * @param includeDatatype the includeDatatype to set
	 */
	public void setIncludeDatatype(boolean includeDatatype) {
		_includeDataType = includeDatatype;
	}

	/**
	 * @return the _inferDataType
	 */
	public boolean isInferDataType() {
		return _inferDataType;
	}

	/**
	 * @param inferDataType the inferDataType to set
	 */
	public void setInferDataType(boolean inferDataType) {
		_inferDataType = inferDataType;
	}

	/**
	 * @return true if supporting <code>content</code> tags
	 */
	public boolean isSupportContentTags() {
		return _supportContentTags;
	}

	/**
	 * @param supportContentTags true to respect <code>content</code> tags
	 */
	public void setSupportContentTags(boolean supportContentTags) {
		_supportContentTags = supportContentTags;
	}

	/**
	 * @return true if <code>ArrayOf</code> tags rather than <code>array</code>
	 *         tags are converted to JSON arrays
	 */
	public boolean isSupportArrayOfTags() {
		return _supportArrayOfTags;
	}

	/**
	 * @param supportArrayOfTags true to use <code>ArrayOf</code> tags instead of
	 *                           <code>array</code> tags
	 */
	public void setSupportArrayOfTags(boolean supportArrayOfTags) {
		_supportArrayOfTags = supportArrayOfTags;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralreza.server.process.task.AbstractTask#getDisplayParameterMap()
	 */
	@Override
	public Map<String, String> getDisplayParameterMap() {
		Map<String, String> map = super.getDisplayParameterMap();
		// Mode index 1 is JSON to XML and 0 is XML to JSON; it also selects the root element
		// label, whose meaning differs by direction.
		int jsonMode = isJsonToXml() ? 1 : 0;
		String rootElement = "";
		String namespace = "";
		// Name and namespace are shown only when a root element is in use; otherwise they show as
		// empty.
		if(isUseXmlRootElement()) {
			rootElement = getXmlRootElementName();
			namespace = getXmlRootElementNamespace();
		}
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
				ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError())
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_MODE"),
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_MODE_CHOICE", jsonMode)
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_USE_XML_ROOT_ELEMENT", jsonMode),
				LogUtils.enabledText(isUseXmlRootElement())
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_XML_ROOT_ELEMENT_NAME"),
				rootElement
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_XML_ROOT_ELEMENT_NAMESPACE"),
				namespace
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_INCLUDE_ATTRIBUTES"),
				LogUtils.enabledText(isIncludeAttributes())
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_INCLUDE_DATA_TYPE"),
				LogUtils.enabledText(isIncludeDatatype())
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_INFER_DATA_TYPE"),
				LogUtils.enabledText(isInferDataType())
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_SUPPORT_CONTENT_TAGS"),
				LogUtils.enabledText(isSupportContentTags())
				);
		map.put(
				ResourceBundleWrapper.LOGGING.getString("TASK_JSON_SUPPORT_ARRAY_OF_TAGS"),
				LogUtils.enabledText(isSupportArrayOfTags())
				);
		return map;
	}

	@Override
	public void execute(DataFunnel source, ProcessState processState) throws ProcessException {
		// An empty source is left untouched, and its content type is not changed.
		if(!source.isEmpty()) {
			if(isJsonToXml()) {
				convertJsonToXml(source, processState);
			} else {
				convertXmlToJson(source, processState);
			}
		}
	}

	@Override
	public String getTaskName() {
		return ResourceBundleWrapper.LOGGING.getString("TL_TASK_JSON");
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	/**
	 * Converts JSON to XML.
	 * 
	 * @param source the source
	 * @param processState the current process state
	 * @throws ProcessException
	 */
	private void convertJsonToXml(DataFunnel source, ProcessState processState) throws ProcessException {
		try {
			byte [ ] bytes = source.getBytes();
			if(bytes.length > 0) {
				String jsonString = StringUtils.newStringUtf8(bytes).trim();
				Object jsonObj;
				// The first non-space character picks object or array parsing; anything else is
				// passed on as a plain string.
				switch(jsonString.charAt(0)) {
					case '{':
						jsonObj = new JSONObject(jsonString);
						break;
					case '[':
						jsonObj = new JSONArray(jsonString);
						break;
					default:
						jsonObj = jsonString;
				}
				String rootElementName = null;
				String rootElementNamespace = null;
				if(isUseXmlRootElement()) {
					String value = getXmlRootElementName();
					String ns = getXmlRootElementNamespace();
					// The namespace is used only when a root element name is also set.
					if(!StringUtils.isEmpty(value)) {
						rootElementName = value;
						if(!StringUtils.isEmpty(ns)) {
							rootElementNamespace = ns;
						}
					}
				}
				// Conversion happens before the source is overwritten, so a JSONException leaves
				// the original bytes in place.
				// The served org.json writes neither attributes nor datatypes; content tags become text.
				String xml = XML.toString(
						jsonObj,
						rootElementName,
						new XMLParserConfiguration().withcDataTagName(_supportContentTags ? CONTENT : null)
						);
				if(rootElementNamespace != null && xml.startsWith("<" + rootElementName)) {
					int at = rootElementName.length() + 1;
					xml = xml.substring(0, at) + " xmlns=\"" + XML.escape(rootElementNamespace) + "\"" + xml.substring(at);
				}
				source.setBytes(StringUtils.getUtf8Bytes(xml));
				// The content type changes only after the new bytes are stored.
				setContentType(source, processState, "text/xml; charset=\"utf-8\"");
			}
		} catch(DataFunnelExportException | JSONException | MessagingException e) {
			throw new ProcessException(e);
		}
	}

	/**
	 * Converts XML to JSON.
	 * 
	 * @param source the source
	 * @param processState the current process state
	 * @throws ProcessException
	 */
	private void convertXmlToJson(DataFunnel source, ProcessState processState) throws ProcessException {
		try {
			if(source.getSize() > 0) {
				Document document = source.getDocument();
				StringBuilder sb = new StringBuilder();
				Element rootElement = document.getDocumentElement();
				if(rootElement != null) {
					String rootName = nodeName(rootElement, _includeAttributes); 
					// Wrapping in {"rootName": ...} happens only when neither a root element is
					// configured nor the root is itself the array tag. In those two cases the
					// root's name is dropped and only its body is emitted.
					if(isUseXmlRootElement() || isArrayTag(rootName, _supportArrayOfTags)) {
						convertElementToJson(
								rootElement,
								sb,
								_includeAttributes,
								false,
								_supportContentTags,
								_includeDataType,
								_inferDataType,
								_supportArrayOfTags
								);
					} else {
						sb.append("{");
			    		sb.append(quoteJsonName(rootName));
			    		sb.append(":");
						convertElementToJson(
								rootElement,
								sb,
								_includeAttributes,
								false,
								_supportContentTags,
								_includeDataType,
								_inferDataType,
								_supportArrayOfTags
								);
			    		sb.append("}");
					}
				}
				source.setBytes(StringUtils.getUtf8Bytes(sb.toString()));
				setContentType(source, processState, JSON_CONTENT_TYPE);
			}
		} catch(DataFunnelExportException | MessagingException e) {
			throw new ProcessException(e);
		}
	}

	/**
	 * Sets the content type on the MIME part of the source if present, otherwise
	 * on the process state.
	 * 
	 * @param source the source
	 * @param processState the current process state
	 * @param mime the mime string
	 * @throws MessagingException
	 */
	static public void setContentType(DataFunnel source, ProcessState processState, String mime) throws MessagingException {
		AttachmentList mimeContent = source.getMimeContent();
		if(mimeContent != null && mimeContent.getBody() != null) {
			mimeContent.getBody().setContentType(mime);
		} else {
			processState.setContentTypeHeader(mime);
		}
	}

	private static boolean isArrayAttribute(Map<String, List<Node>> map) {
		for(String key : map.keySet()) {
			if(key.equals(JSON_TYPE_ATTRIBUTE)) {
				map.remove(key);
				return true;
			}
		}
		return false;
	}

	private static boolean isArrayTag(String name, boolean isArrayOfSupported) {
		return (isArrayOfSupported ? BACKWARD_COMPATIBLE_ARRAY : ARRAY).equals(name);
	}

	private static void convertNodeToJson(
			Node node,
			StringBuilder sb,
			boolean includeAttributes,
			boolean isArrayMember,
			boolean isContentSupport,
			boolean isDatatypeSupport,
			boolean isInferDataType,
			boolean isArrayTagSupported
			) {
		switch(node.getNodeType()) {
			case Node.ELEMENT_NODE: {
				convertElementToJson(
						(Element)node,
						sb,
						includeAttributes,
						isArrayMember,
						isContentSupport,
						isDatatypeSupport,
						isInferDataType,
						isArrayTagSupported
						);
				break;
			}
			// Attributes are written as scalar values, never as objects.
			case Node.ATTRIBUTE_NODE: {
				sb.append(quoteJsonValue(node.getNodeValue(), node, isDatatypeSupport, isInferDataType));
				break;
			}
		}
	}

	private static void convertElementToJson(
			Element element,
			StringBuilder sb,
			boolean includeAttributes,
			boolean isArrayMember,
			boolean isContentSupport,
			boolean isDatatypeSupport,
			boolean isInferDataType,
			boolean isArrayTagSupported
			) {
		// Any @jsonType marker is removed from the map before hasMap is read, so an element whose
		// only attribute is the marker counts as having no members.
		Map<String, List<Node>> map = buildMap(element, includeAttributes);
		boolean isArrayAttribute = isArrayAttribute(map);
		// Only marks an element as an array when it is not already a member of a repeated-name
		// list, so it is not wrapped in brackets a second time.
		boolean isArray = isArrayAttribute && !isArrayMember;
		boolean hasMap = !map.isEmpty();
		if(hasMap) {
			Set<String> keys = map.keySet();
			boolean first = true;
			if(isArray) {
				sb.append("[");
			}
			// True when every key is the array tag; the element then has no object braces and
			// becomes the array itself. The hasMap check keeps an empty key set from reaching
			// here.
			boolean isTagChild = isArrayTagOnlyChild(keys, isArrayTagSupported);
			if(!isTagChild) {
				sb.append("{");
			}
			for(String name : keys) {
				List<Node> list = map.get(name);
				if(first) {
					first = false;
				} else {
					sb.append(",");
				}
				boolean isArrayTag = isArrayTag(name, isArrayTagSupported);
				// An array tag directly after '[' or ':', or at the very start, stands in for its
				// parent's value, so its own name is not written. For example,
				// <root><ArrayOf><item>1</item><item>2</item></ArrayOf></root> gives
				// {"root":[{"item":["1","2"]}]}.
				boolean isParentArray = isArrayTag && (
						sb.length() == 0 || 
						sb.charAt(sb.length()- 1) == '[' ||
						sb.charAt(sb.length()- 1) == ':'
						);
				if(!isParentArray) {
					sb.append(quoteJsonName(name));
					sb.append(":");
				}
				// A name seen once is emitted as a bare value; a repeated name becomes a JSON
				// array. For example, <a><b>1</b></a> gives {"b":"1"}, and two b children give
				// {"b":["1","2"]}.
				if(list.size() == 1) {
					if(isArrayTag) {
						sb.append("[");
					}
					convertNodeToJson(
							list.get(0),
							sb,
							includeAttributes,
							false,
							isContentSupport,
							isDatatypeSupport,
							isInferDataType,
							isArrayTagSupported
							);
					if(isArrayTag) {
						sb.append("]");
					}
				} else {
					boolean isfirst = true;
					sb.append("[");
					for(Node node : list) {
						if(isfirst) {
							isfirst = false;
						} else {
							sb.append(",");
						}
						convertNodeToJson(
								node,
								sb,
								includeAttributes,
								true,
								isContentSupport,
								isDatatypeSupport,
								isInferDataType,
								isArrayTagSupported
								);
					}
					sb.append("]");
				}
			}
			// Mixed text is added after the members. Without attributes it is skipped when a child
			// named "content" exists, so that key is not written twice.
			if(includeAttributes || map.get(CONTENT) == null) {
				String content = XmlUtils.getElementText(element);
				if(!StringUtils.isBlank(content)) {
					sb.append(",");
					addText(content, sb, includeAttributes, isDatatypeSupport, isInferDataType, element);
				}
			}
			if(!isTagChild) {
				sb.append("}");
			}
			if(isArray) {
				sb.append("]");
			}
		} else {
			if(isArray) {
				sb.append("[");
				// An array element with no members yields [] when its text is empty, otherwise a
				// one-item array.
				String content = element.getTextContent();
				if(!StringUtils.isEmpty(content)) {
					sb.append(quoteJsonValue(content, element, isDatatypeSupport, isInferDataType));
				}
				sb.append("]");
			} else {
				String content = element.getTextContent();
				// Text-only element with attributes and content tags on: the value is wrapped as
				// {"#text": value} instead of a bare scalar.
				if(includeAttributes && isContentSupport && !StringUtils.isBlank(content)) {
					sb.append("{");
					addText(content, sb, includeAttributes, isDatatypeSupport, isInferDataType, element);
					sb.append("}");
				} else {
					sb.append(quoteJsonValue(content, element, isDatatypeSupport, isInferDataType));
				}
			}
		}
	}

	private static boolean isArrayTagOnlyChild(Set<String> set, boolean isArrayTagSupported) {
		for(String s : set) {
			if(!isArrayTag(s, isArrayTagSupported)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds an insertion-ordered map from key to nodes: attributes first, then child elements, so
	 * the JSON members follow document order. Same-named children share one list.
	 */
	private static Map<String, List<Node>> buildMap(Element element, boolean includeAttributes) {
		Map<String, List<Node>> map = new LinkedHashMap<String, List<Node>>();
		NamedNodeMap attributes = element.getAttributes();
		int len = attributes.getLength();
		if(includeAttributes) {
			for(int i = 0; i < len; ++i) {
				Node item = attributes.item(i);
				if(item.getNodeType() == Node.ATTRIBUTE_NODE) {
					String key = attrName(item);
					// A "datatype" attribute whose value names a DATATYPE constant is left out of
					// the map.
					if(!isDatatypeAttribute(item)) {
						List<Node> list = map.computeIfAbsent(key, s -> new ArrayList<Node>());
						list.add(item);
					}
				}
			}
		}
		for(Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				String key = nodeName(node, includeAttributes);
				List<Node> list = map.computeIfAbsent(key, s -> new ArrayList<Node>());
				list.add(node);
			}
		}
		return map;
	}

	private static boolean isDatatypeAttribute(Node item) {
		return DATATYPE_ATTRIBUTE.equals(item.getNodeName()) && getDatatype(item) != null;
	}

	/**
	 * Chooses between a bare and a quoted JSON token. With inference on, booleans, numbers and
	 * null stay bare. Otherwise, with datatype support, only a non-STRING datatype stays bare;
	 * without it, only booleans do. For example, "42" with inference off and no datatype gives
	 * "\"42\"".
	 */
	private static String quoteJsonValue(String value, Node node, boolean isDatatypeSupport, boolean isInferDataType) {
		String arg;
		if(isDatatypeSupport) {
			DATATYPE datatype = getDatatype(node);
			if(isInferDataType && isKnownDataType(value)) {
				arg = value;
			} else if(datatype == null || DATATYPE.STRING == datatype) {
				arg = quoteJsonName(value);
			} else {
				arg = value;
			}
		} else {
			if(isInferDataType && isKnownDataType(value)) {
				arg = value;
			} else if(StringUtils.isBoolean(value)) {
				arg = value;
			} else {
				arg = quoteJsonName(value);
			}
		}
		return arg;
	}

	private static boolean isKnownDataType(String value) {
		return StringUtils.isBoolean(value)
				|| (value != null && value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
				|| "null".equals(value);
	}

	private static DATATYPE getDatatype(Node node) {
		String value;
		// An attribute node is judged by its own value, an element by its "datatype" attribute.
		if(node.getNodeType() == Node.ATTRIBUTE_NODE) {
			value = node.getNodeValue();
		} else {
			Node item = node.getAttributes().getNamedItem(DATATYPE_ATTRIBUTE);
			if(item == null) {
				return null;
			}
			value = item.getNodeValue();
		}
		DATATYPE datatype;
		try {
			// Upper-casing makes the datatype name match case-insensitively; an unknown name
			// yields null instead of an exception.
			datatype = value == null ? null : DATATYPE.valueOf(value.toUpperCase());
		} catch(Exception e) {
			datatype = null;
		}
		return datatype;
	}

	private static String quoteJsonName(String name) {
        return JSONObject.quote(name);
    }

	private static String attrName(Node item) {
		// The '@' prefix keeps attribute keys apart from child element names, so an attribute
		// named jsonType becomes the "@jsonType" array marker.
		return '@' + nodeName(item, true);
	}

	private static String nodeName(Node node, boolean isIncludeNs) {
		// The local name drops the namespace prefix; the qualified name keeps it.
		return isIncludeNs ? node.getNodeName() : node.getLocalName();
	}

	private static void addText(String content, StringBuilder sb, boolean includeAttributes, boolean isDatatypeSupport, boolean isInferDataType, Node node) {
		// The text key is "#text" when attributes are included and "content" otherwise.
		String contentKey = includeAttributes ? TEXT : CONTENT;
		sb.append("\"");
		sb.append(contentKey);
		sb.append("\":");
		sb.append(quoteJsonValue(content, node, isDatatypeSupport, isInferDataType));
	}

	@Override
	public Json clone() {
		return (Json)super.clone();
	}
}
