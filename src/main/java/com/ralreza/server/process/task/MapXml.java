/*
 * Reads values out of the funnel's XML or JSON document and stores them in the process state as
 * attributes or headers, each named by a mapping element's target. For every element with a path,
 * the XML branch selects nodes and turns each into its text, its serialised subtree or the node
 * itself; the JSON branch turns each matched value into a string. setMatchedNodes then stores a
 * single value or an array through ProtocolHeaderMapper. A path with no match throws only when the
 * element is required.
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
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jaxen.JaxenException;
import org.w3c.dom.Node;

/**
 * MapXml is a task that looks for matching nodes in the XML or JSON document (funnel)
 * and sets the matched values as attributes or headers.
 */
@TaskLink(url = MapXml.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/mapXML.png")
public class MapXml extends AbstractTask
{
  /**
   * The slots take the task list reference name and the task index.
   */
  public static final String LINK_URL = "/showTaskMap.do?taskListReferenceName=%s&index=%s";

  /**
   * Static, so it is initialised before the instance field below uses it.
   */
  private static final ValueType DEFAULT_TARGET_TYPE = ValueType.ATTRIBUTE;
  private ValueType _targetType = DEFAULT_TARGET_TYPE;

  /** The map xml elements. */
  private List<MapXmlElement> _mapXmlElements;

  /** The Constant SOURCE. */
  public static final String SOURCE = ResourceBundleWrapper.LOGGING.getString("FSP_MAPPING_XML");

  /**
   * The Enum MapTo.
   */
  public enum MapTo {

    /** The HEADER. */
    HEADER,

    /** The ATTRIBUTE. */
    ATTRIBUTE,
  }

  /**
   * Default constructor.
   */
  public MapXml() {
    super();
    _mapXmlElements = new ArrayList<>();
  }

  /**
   * Gets the map xml elements.
   *
   * @return the map xml elements
   */
  public final List<MapXmlElement> getMapXmlElements() {
    return _mapXmlElements;
  }

  /**
   * Sets the map xml elements.
   *
   * @param mapXmlElements the new map xml elements
   */
  public final void setMapXmlElements(List<MapXmlElement> mapXmlElements) {
    // Copies the list; a null argument throws NullPointerException.
    _mapXmlElements = new ArrayList<>(mapXmlElements);
  }

  /**
   * Adds an XML mapping element.
   *
   * @param element the element
   */
  public final void addMapXmlElement(MapXmlElement element) {
    _mapXmlElements.add(element);
  }

  /**
   * Gets the target type.
   *
   * @return the target type
   */
  public final ValueType getTargetType() {
    return _targetType;
  }

  /**
   * Sets the target type.
   *
   * @param targetType the new target type
   */
  public final void setTargetType(ValueType targetType) {
    _targetType = targetType;
  }

  /**
   * Sets the map to.
   *
   * @param mapTo the new map to
   */
  public final void setMapTo(MapTo mapTo) {
    // A null mapTo leaves the target type unchanged, but the task is still flagged for saving.
    if (mapTo == MapTo.HEADER) {
      _targetType = ValueType.HEADER;
    }
    else if (mapTo == MapTo.ATTRIBUTE) {
      _targetType = ValueType.ATTRIBUTE;
    }
    setMarkedToBeSaved(true);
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
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAPXML_TARGET_TYPE"), getTargetType().toString());
    params.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAPXML_DOC_ELEMENTS"), "");
    for (int i = 0; i < _mapXmlElements.size(); i++) {
      final MapXmlElement element = _mapXmlElements.get(i);
      // Elements are numbered from one, such as "2. " for the second.
      final String prefix = (i + 1) + ". ";
      final ValueType valueType = getTargetType();
      params.putAll(element.getDisplayParameterMap(prefix, valueType));
    }
    return params;
  }

  @Override
  public void execute(DataFunnel funnel, ProcessState state)
    throws ProcessException {
    try {
      List<MapXmlElement> mapXmlElements = getMapXmlElements();
      ValueType targetType = getTargetType();
      // Elements are applied in list order; a required element with no match throws and leaves the
      // rest unapplied.
      for (MapXmlElement element : mapXmlElements) {
        final String target = element.getTarget();
        final XPath xpath = element.getXPath();
        if (xpath != null) {
          // Content type is checked for each element, so each one follows the funnel's current
          // form.
          if (funnel.isXmlContent()) {
            processXmlDocument(funnel, state, targetType, element, target, xpath);
          }
          else {
            processJsonDocument(funnel, state, targetType, element, target, xpath);
          }
        }
      }
    }
    catch (ProcessException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ProcessException(e);
    }
  }

  private void processJsonDocument(DataFunnel funnel, ProcessState state, ValueType targetType, MapXmlElement element, String target, XPath xpath) throws DataFunnelExportException, ProcessException {
    final String path = xpath.getXPath();
    List<Object> nodes = JsonUtil.readValues(funnel.getJson(), path);
    if (nodes.isEmpty()) {
      checkRequired(state, element, path);
    }
    else {
      List<Object> listOfStrings = new ArrayList<>(nodes.size());
      for (Object node : nodes) {
        // Every JSON match, including objects and arrays, is stored as its toString text.
        listOfStrings.add(node.toString());
      }
      setMatchedNodes(funnel, state, targetType, target, listOfStrings);
    }
  }

  private void processXmlDocument(DataFunnel funnel, ProcessState state, ValueType targetType, MapXmlElement element, String target, XPath xpath) throws JaxenException, DataFunnelExportException, ProcessException {
    final String path = xpath.getXPath();
    // The document is parsed through the process state for each element.
    List<Node> nodes = XmlUtils.selectNodes(funnel.parseDocument(state), path, xpath.getNamespaces());
    if (nodes.isEmpty()) {
      checkRequired(state, element, path);
    }
    else {
      boolean isIncludingSubtree = element.isIncludeNode();
      List<Object> listOfStrings = new ArrayList<>(nodes.size());
      for (Node node : nodes) {
        // extract node text or stringify subtree
        String nodeText = isIncludingSubtree ? XmlUtils.nodeToString(node) : XmlUtils.getNodeText(node);
        // Nodes with null text are dropped. If all are dropped, the list is empty and
        // setMatchedNodes stores nothing, without running the required check.
        if (nodeText != null) {
          // attributes get the node itself when the subtree is included
          listOfStrings.add(targetType == ValueType.ATTRIBUTE && isIncludingSubtree ? node : nodeText);
        }
      }
      setMatchedNodes(funnel, state, targetType, target, listOfStrings);
    }
  }

  private void setMatchedNodes(DataFunnel funnel, ProcessState state, ValueType targetType, String target, List<Object> nodes) throws ProcessException {
    // One match is stored as a plain value, and more than one as an array; an empty list stores
    // nothing.
    if (nodes.size() == 1) {
      ProtocolHeaderMapper.setValue(() -> SOURCE, targetType, target, nodes.get(0), funnel, state);
    }
    else if (nodes.size() > 1) {
      // The array type follows the first entry, which is safe because the choice in
      // processXmlDocument is the same for every node. For example, three matches with an
      // attribute target and subtree included give a Node[3], while JSON matches always give a
      // String[].
      Object[] mappableValue = nodes.get(0) instanceof Node ? nodes.toArray(new Node[0]) : nodes.toArray(new String[0]);
      ProtocolHeaderMapper.setValue(() -> SOURCE, targetType, target, mappableValue, funnel, state);
    }
  }

  private void checkRequired(ProcessState state, MapXmlElement element, String path) throws ProcessException {
    // A missing match on an optional element returns silently.
    if (element.isRequired()) {
      Object[] args = {path};
      // The warning is skipped for an aborted process, but the exception is still thrown.
      if (!state.isAborted()) {
        SYSTEM_LOG.warning("FSP_MAPXML_NO_NODES", args);
      }
      throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_MAPXML_NO_NODES", args));
    }
  }

  @Override
  public String getTaskName() {
    return ResourceBundleWrapper.LOGGING.getString("TL_TASK_MAP_XML");
  }

  @Override
  public boolean supportsStreaming() {
    // Both branches need the whole document parsed.
    return false;
  }

  @Override
  public MapXml clone() {
    MapXml map = (MapXml) super.clone();
    if (_mapXmlElements != null) {
      // The clone gets a new list but shares the element objects with this task.
      map._mapXmlElements = new ArrayList<>(_mapXmlElements);
    }
    return map;
  }
}
