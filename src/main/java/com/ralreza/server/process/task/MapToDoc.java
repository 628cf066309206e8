/*
 * Writes values from the process state into the funnel's XML or JSON document, one value per
 * mapping element, at the element's path. The source type decides how each element's header name
 * is resolved: as an attribute, a protocol header, an X.509 attribute or a constant. execute()
 * picks the XML or JSON branch from the funnel content and walks the elements in list order,
 * skipping any without a path. A path that matches nothing stops the task with a ProcessException,
 * so later elements are not applied. The element list belongs to the task and is copied by the
 * setter and by clone().
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.EvaluationListener;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * MapToDoc Action to fill in the Xml or Json document with data values.
 */
@TaskLink(url = MapToDoc.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/mapToDoc.png")
public class MapToDoc extends AbstractTask
{
  /**
   * The two %s slots take the task list reference name and the task index.
   */
  public static final String LINK_URL = "/showTaskMapToDoc.do?taskListReferenceName=%s&index=%s";

  /** The source type. */
  private ValueType _sourceType = DEFAULT_SOURCE_TYPE;

  /** The map to doc elements. */
  private List<MapToDocElement> _mapToDocElements;
  /**
   * Static, so it is set during class initialisation, before the instance field above reads it.
   */
  private static final ValueType DEFAULT_SOURCE_TYPE = ValueType.ATTRIBUTE;

  /** The Enum SourceType. */
  public enum SourceType {

    /** The USER_ATTRIBUTE. */
    USER_ATTRIBUTE,

    /** The PROTOCOL_HEADER. */
    PROTOCOL_HEADER,

    /** The X509_ATTRIBUTE. */
    X509_ATTRIBUTE,

    /** The CONSTANT. */
    CONSTANT,
  }

  /**
   * Instantiates a new map to doc.
   */
  public MapToDoc() {
    _mapToDocElements = new ArrayList<>();
  }

  /**
   * Gets the map to doc elements.
   *
   * @return the map to doc elements
   */
  public final List<MapToDocElement> getMapToDocElements() {
    // Returns the live list, so a caller's changes, like addMapToDocElement, change what execute()
    // maps.
    return _mapToDocElements;
  }

  /**
   * Sets the map to doc elements.
   *
   * @param mapToDocElements the new map to doc elements
   */
  public final void setMapToDocElements(List<MapToDocElement> mapToDocElements) {
    // Copies the caller's list, so later edits to that list do not reach the task; a null argument
    // throws NullPointerException.
    _mapToDocElements = new ArrayList<>(mapToDocElements);
  }

  /**
   * Gets the value type.
   *
   * @return the value type
   */
  public final ValueType getValueType() {
    return _sourceType;
  }

  /**
   * Sets the value type.
   *
   * @param sourceType the new value type
   */
  public final void setValueType(ValueType sourceType) {
    _sourceType = sourceType;
  }

  /**
   * Sets the source type.
   *
   * @param sourceTypeEnumValue the new source type
   */
  public final void setSourceType(SourceType sourceTypeEnumValue) {
    _sourceType = convertSourceType(sourceTypeEnumValue);
    // Unlike setValueType, this also flags the task for saving.
    setMarkedToBeSaved(true);
  }

  /**
   * Adds the map to doc element.
   *
   * @param mapToDocElement the map to doc element
   */
  public final void addMapToDocElement(MapToDocElement mapToDocElement) {
    _mapToDocElements.add(mapToDocElement);
  }

  /**
   * Gets the display parameter map.
   *
   * @return the display parameter map
   */
  @Override
  public final Map<String, String> getDisplayParameterMap() {
    Map<String, String> params = super.getDisplayParameterMap();
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"), ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAP_TO_DOC_SOURCE_TYPE"), getValueType().toString());
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAP_TO_DOC_DOC_ELEMENTS"), "");
    for (int i = 0; i < _mapToDocElements.size(); i++) {
      final MapToDocElement element = _mapToDocElements.get(i);
      // The numbering is one-based; the third element gets the prefix "3. ".
      final String prefix = (i + 1) + ". ";
      params.putAll(element.getDisplayParameterMap(prefix, getValueType()));
    }
    return params;
  }

  @Override
  public void execute(DataFunnel funnel, ProcessState state) throws ProcessException {
    try {
      // Any content that is not XML is treated as JSON.
      if (funnel.isXmlContent()) {
        mapToXml(funnel, state);
      }
      else {
        mapToJson(funnel, state);
      }
    }
    catch (ProcessException e) {
      throw e;
    }
    catch (Exception e) {
      // Wraps every other exception, so callers only ever see ProcessException.
      throw new ProcessException(e);
    }
  }

  private void mapToXml(DataFunnel funnel, ProcessState state) throws ProcessException, DataFunnelExportException {
    final ValueType valueType = getValueType();
    final List<MapToDocElement> mappingElements = getMapToDocElements();
    boolean changed = false;
    for (MapToDocElement e : mappingElements) {
      final XPath xpath = e.getXPath();
      if (xpath != null) {
        Object mappedValue = getMappedValue(funnel, state, valueType, e);
        // fillTextElement is called before the || check, so it runs for every element. It returns
        // true whenever it returns normally, because an empty match throws, so changed is false
        // only when no element has a path.
        if (fillTextElement(funnel, xpath, mappedValue, state) || changed) {
          changed = true;
        }
      }
    }
    if (changed) {
      // Hands the edited document back to the funnel only after at least one node was written.
      funnel.setDocument(funnel.getDocument());
    }
  }

  private static Object getMappedValue(DataFunnel funnel, ProcessState state, ValueType valueType, MapToDocElement e) throws ProcessException {
    final String headerName = e.getHeader();
    Object mappedValue = Identify.getValueObject(valueType, headerName, funnel, state);
    if (mappedValue == null) {
      // A missing value becomes an empty string, so the target node's text is cleared rather than
      // left as it was.
      mappedValue = "";
      if (SYSTEM_LOG.isFineEnabled() && !StringUtils.isEmpty(headerName)) {
        SYSTEM_LOG.fine("FSP_MAP_TO_DOC_MISSING_ATTR", new Object[] { valueType.toString(), headerName});
      }
    }
    return mappedValue;
  }

  private static boolean fillTextElement(DataFunnel funnel, XPath xpath, Object value, ProcessState state) throws ProcessException {
    boolean changed = false;
    try {
      List<Node> nodes = XmlUtils.selectNodes(funnel.getDocument(), xpath.getXPath(), xpath.getNamespaces());
      if (nodes.size() == 0) {
        fail(xpath, state);
      }
      else {
        for (Node n : nodes) {
          if (value instanceof Node) {
            // A matched node must be an Element here; any other node type throws
            // ClassCastException, which the catch below wraps in a ProcessException.
            Element targetElement = (Element) n;
            // The value node belongs to another document, and DOM allows appending only after
            // importNode; the copy is deep.
            Node sourceNode = n.getOwnerDocument().importNode((Node) value, true);
            XmlUtils.removeTextChildren(targetElement);
            targetElement.appendChild(sourceNode);
          }
          else {
            // A value that is not a node is converted to a string and set as the text of every
            // matched node.
            XmlUtils.setNodeText(n, Identify.convertObjectToString(() -> "", value));
          }
          changed = true;
        }
      }
    }
    catch (ProcessException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ProcessException(e);
    }
    return changed;
  }

  private static void fail(XPath xpath, ProcessState state) throws ProcessException {
    final Object[] args = {xpath.getXPath()};
    // The warning is skipped for an aborted process, but the exception is thrown either way.
    if (!state.isAborted()) {
      SYSTEM_LOG.warning("FSP_MAP_TO_DOC_NO_NODES", args);
    }
    throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_MAP_TO_DOC_NO_NODES", args));
  }

  private void mapToJson(DataFunnel funnel, ProcessState state) throws DataFunnelExportException, ProcessException, JSONException {
    final ValueType valueType = getValueType();
    final List<MapToDocElement> mappingElements = getMapToDocElements();
    // One listener serves every set() on this parsed document, so it must be reset before each
    // path.
    ResultFoundListener listener = new ResultFoundListener();
    DocumentContext jsonoDOM = JsonUtil.parseWithListener(listener, funnel.getJson());
    for (MapToDocElement e : mappingElements) {
      final XPath xpath = e.getXPath();
      if (xpath != null) {
        // JSON objects and arrays are reparsed from their text, so the document holds its own copy
        // instead of the instance that getValueObject returned.
        Object mappedValue = newJsonObject(getMappedValue(funnel, state, valueType, e));
        listener.reset();
        try {
          jsonoDOM.set(xpath.getXPath(), mappedValue);
        }
        catch (PathNotFoundException ex) {
          // The cause is passed through cleanUpProvider, so its message shows no provider class
          // names.
          throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_MAP_TO_JSON_ERROR", new Object[] { mappedValue, xpath.getXPath()}), cleanUpProvider(ex));
        }
        // set() on a path with no match may finish without an exception, so the listener flag is
        // what detects the miss.
        if (!listener.getFound()) {
          fail(xpath, state);
        }
      }
    }
    // The root must be a JSON object; an array root throws ClassCastException, which execute()
    // wraps.
    funnel.setJson((JSONObject) jsonoDOM.json());
  }

  /**
   * PathNotFoundException message that contains java internals.
   *
   * @param e PathNotFoundException
   *
   * @return sanitized exception (no java internals)
   */
  private Throwable cleanUpProvider(PathNotFoundException e) {
    final String message = e.getMessage();
    // Only messages containing "com." are rebuilt. The greedy regex replaces everything from the
    // first "JsonProvider: '" up to the last quote. For example, "... using JsonProvider:
    // 'com.a.B' on java.lang.String" becomes "... using Json provider", because the trailing text
    // falls inside the match.
    return e.getMessage().contains("com.") ? new PathNotFoundException(message.replaceFirst("JsonProvider: '.*'", "Json provider")
                                                                              .replaceAll("java.lang.String", "String")
                                                                       ) : e;
  }

  // JSON objects and arrays are copied; other values are passed through unchanged.
  private Object newJsonObject(Object mappedValue) throws JSONException {
    if (mappedValue instanceof String) {
      return mappedValue;
    }
    else if (mappedValue instanceof JSONObject) {
      return new JSONObject(mappedValue.toString());
    }
    else if (mappedValue instanceof JSONArray) {
      return new JSONArray(mappedValue.toString());
    }
    return mappedValue;
  }

  private static ValueType convertSourceType(SourceType sourceTypeValue) {
    ValueType valueType;
    // CONSTANT and any unlisted value fall to the default; a null argument throws
    // NullPointerException in the switch.
    switch (sourceTypeValue) {
      case USER_ATTRIBUTE:
        valueType = ValueType.ATTRIBUTE;
        break;
      case PROTOCOL_HEADER:
        valueType = ValueType.HEADER;
        break;
      case X509_ATTRIBUTE:
        valueType = ValueType.X509_ATTRIBUTE;
        break;
      default:
        valueType = ValueType.CONSTANT;
        break;
    }
    return valueType;
  }

  @Override
  public String getTaskName() {
    return ResourceBundleWrapper.LOGGING.getString("TL_TASK_MAP_TO_DOC");
  }

  @Override
  public boolean supportsStreaming() {
    // Both branches edit the fully parsed document, so the task cannot run on a stream.
    return false;
  }

  @Override
  public MapToDoc clone() {
    MapToDoc map = (MapToDoc) super.clone();
    if (_mapToDocElements != null) {
      // A shallow copy: the clone gets its own list, but the elements are shared, so editing one
      // element's header or path affects both tasks.
      map._mapToDocElements = new ArrayList<>(_mapToDocElements);
    }
    return map;
  }

  /** Records whether a JSON path evaluation found any result. */
  private static class ResultFoundListener implements EvaluationListener {

    private boolean found;

    public ResultFoundListener() {
    }

    @Override
    public EvaluationContinuation resultFound(FoundResult result) {
      // Set on any match and cleared only by reset.
      found = true;
      // Evaluation continues after the first match, so all matches of the path are set.
      return EvaluationContinuation.CONTINUE;
    }

    void reset() {
      found = false;
    }

    public boolean getFound() {
      return found;
    }
  }
}
