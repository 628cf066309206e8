package com.ralreza.web.actions;

import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.ExternalEntityBlocker;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlChooserForm;
import com.ralreza.web.taglib.TreeNode;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.struts.action.ActionErrors;
import org.jaxen.JaxenException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract class for support of different actions that involve an XML chooser
 * tree using the xmlChooserTree jsp tag.
 */
public abstract class AbstractXmlChooserAction extends AbstractTaskAction
{
  /**
   * The resolver in isValidDtd matches this exact string and substitutes the DTD under test for
   * it.
   */
  private static final String TEST_SYSTEM_ID = "http://dtd-test.example/x";

  /**
   * A one-element document whose DOCTYPE refers to TEST_SYSTEM_ID, so parsing it forces the DTD
   * under test to be read.
   */
  private static final byte[] DTD_TEST_FILE = new String("<!DOCTYPE x SYSTEM \"" + TEST_SYSTEM_ID + "\"><x/>").getBytes();

  /**
   * Populates the node list for the tree.
   */
  protected void populateNodeTask(XmlChooserForm form, byte[] xmlContent, XPath[] xpaths, ActionErrors errors) throws Exception
  {
    // Null or empty content leaves the form's node list and selection unchanged.
    if (xmlContent == null || xmlContent.length == 0)
      return;

    DataFunnel df = new DataFunnel(xmlContent, null);
    // Content that is neither XML nor JSON also leaves the form unchanged.
    if (!df.isXmlContent() && !df.isJsonContent())
      return;
    
    // Filled by createTreeNode with the ids of nodes matched by an xpath or already selected; it
    // replaces the form's selection.
    List<String> selectedIds = new ArrayList<String>();
    String[] nodesToOpen = form.getSelectedNodes();
    
    if (nodesToOpen == null)
      nodesToOpen = new String[0];
    
    // The form's previous selection is passed as ids. Ids are positions in a depth-first walk, so
    // they only point at the same nodes while the document's shape is unchanged.
    form.setNodeList(getNodeList(df, xpaths, selectedIds, Arrays.asList(nodesToOpen), errors));
    form.setSelectedNodes((String[]) selectedIds.toArray(new String[0]));
  }

  /**
   * Obtains the node list by parsing the xpaths for a document.
   */
  private List<TreeNode> getNodeList(DataFunnel df, XPath [] xpaths, List<String> outNodeIds, List<String> selectedNodeIds, ActionErrors errors)
    throws Exception
  {
    byte[] xmlBytes = df.getBytes();
    
    if (xmlBytes == null || xmlBytes.length == 0)
      return new ArrayList<TreeNode>();
    
    // Anything that is not XML is JSON here, because populateNodeTask returns early for other
    // content.
    if (df.isXmlContent())
    {
      Document doc = XmlUtils.parseXml(df.getBytes());
      List<Node> selectedNodes = getSelectedNodes(doc, df, xpaths, errors);
      return getXmlNodeList(doc, selectedNodes, outNodeIds, selectedNodeIds);
    }
    else
    {
      List<String> selectedNodes = getSelectedJsonNodes(df, xpaths, errors);
      return getJsonNodeList(df, selectedNodes, outNodeIds, selectedNodeIds);
    }
  }
  
  /**
   * Returns a node list for the JSON tree.
   * @throws DataFunnelExportException 
   */
  private List<TreeNode> getJsonNodeList(DataFunnel df, List<String> selectedNodes, List<String> outNodeIds,
      List<String> selectedNodeIds) throws DataFunnelExportException 
  {
    List<TreeNode> nodeList = new ArrayList<TreeNode>(1);
    JSONObject jsonObj = df.getJson();
    // Selection is found by string equality between these built paths and those from
    // getSelectedJsonNodes, so both must use the same "$", "['key']" and "[i]" format.
    JSONValue jsonVal = new JSONValue(jsonObj, "$");
    // The root's label "$" is also what turns off the flag in createJsonTreeNode.
    TreeNode rootNode = createTreeNode(new IntWrapper(), jsonVal, selectedNodes, outNodeIds, selectedNodeIds, "$");
    nodeList.add(rootNode);
    return nodeList;
  }

  /**
   * Returns a node list for the XML tree.
   */
  private List<TreeNode> getXmlNodeList(Document doc, List<Node> selectedNodes, List<String> outNodeIds, List<String> selectedNodeIds)
  {
    List<TreeNode> nodeList = new ArrayList<TreeNode>(1);
    Element rootElement = doc.getDocumentElement();
    // A document without a root element gives an empty list.
    if (rootElement != null)
      nodeList.add(createTreeNode(new IntWrapper(),
                                  rootElement,
                                  selectedNodes,
                                  outNodeIds,
                                  selectedNodeIds,
                                  null));
    return nodeList;
  }

  /**
   * Resolves the selected xpaths.
   */
  protected List<Node> getSelectedNodes(Document doc, DataFunnel df, XPath[] xpaths, ActionErrors errors)
  {
    List<Node> nodes = new ArrayList<Node>();
    boolean error = false;
    // A failing xpath sets the error flag, but nodes matched by the other xpaths are still
    // returned.
    for (XPath xpath : xpaths)
    {
      Map<String, String> namespaces = xpath.getNamespaces();
      try
      {
        nodes.addAll(XmlUtils.selectNodes(doc, xpath.getXPath(), namespaces));
        
        // isError receives every node gathered so far, not only the matches of this xpath.
        if (isError(nodes, df, xpath.getXPath(), namespaces))
          error = true;
      }
      catch (JaxenException jaxenEx)
      {
        error = true;
      }
    }

    // The bad-xpath message is added only when no other message is recorded, so at most one is
    // shown.
    if (error && errors.isEmpty())
      WebUtils.addMessage(errors, "task.badXpath");
        
    return normalizeNodes(nodes);
  }
  
  /**
   * Resolves the selected xpaths.
   */
  private List<String> getSelectedJsonNodes(DataFunnel df, XPath[] xpaths, ActionErrors errors)
  {
    List<String> nodes = new ArrayList<String>();
    boolean error = false;
    
    for (XPath xpath : xpaths)
    {
      try
      {
        JSONObject jsonSource = df.getJson();
        String jsonPath = xpath.getXPath();
        
        // paths and values are index-aligned; paths.opt(i) gives null where no concrete path
        // exists.
        JSONArray paths = JsonUtil.pathsOf(jsonSource, jsonPath);
        
        List<Object> values = JsonUtil.readValues(jsonSource, jsonPath);
        for (int i = 0; i < values.size(); i++)
        {
          Object value = values.get(i);
          String path = (String) paths.opt(i);
          
          // value will be a list if '*' is used
          // path will be null for the same case (or if the xpath cannot be evaluated to concrete path)
          if (value instanceof JSONArray || needsSpecialHandling(path))
          {
            // Expands a wildcard or negative-index match into one concrete path per value, so each
            // can be compared with the paths built in createJsonTreeNode.
            List<Object> nodesValues = JsonUtil.readValues(jsonSource, path != null ? path : jsonPath);
            nodesValues.forEach(e -> nodes.add(JsonUtil.pathOf(jsonSource, e)));
          }
          else
            nodes.add(path);
        }
          
        // we really want to know if isError was triggered because jsonPath had a bad value
        // as contrary to XML, JSONPath might return nothing for a possible concrete JPath
        if (isError(nodes, df, jsonPath, Collections.emptyMap()))
          error = true;
      }
      catch (JaxenException | PathNotFoundException | DataFunnelExportException jEx)
      {
        error = true;
      }
    }

    // At most one bad-xpath message, and only if nothing else is already recorded.
    if (error && errors.isEmpty())
      WebUtils.addMessage(errors, "task.badXpath");
        
    return nodes;
  }

  /**
   * Determines whether xpath evaluation resulted in an error.
   * 
   * Default implementation simply returns true if no nodes matched. Override for different
   * functionality.
   */
  protected boolean isError(List<?> selectedNodes, DataFunnel df, String xpath, Map<String, String> namespaces) throws JaxenException
  {
    // An empty list counts as an error.
    return selectedNodes.size() == 0;
  }

  /**
   * Normalizes a list of nodes.  Nodes targeted for a state provider won't always be XML elements, so convert
   * them to their ancestor elements.
   */
  protected List<Node> normalizeNodes(List<Node> nodes)
  {
    // Attributes map to their owner element, the document to its root element, and text or
    // comments to their parent. For example, //a/@href selects the a element. Nodes with no such
    // ancestor are dropped; duplicates are kept.
    List<Node> normalizedNodes = new ArrayList<Node>(nodes.size());
    for (Node node : nodes)
    {
      // Normalize the node to an ancestor node that is an element or PI
      while (node != null && node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE)
      {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE)
          node = ((Attr) node).getOwnerElement();
        else if (node.getNodeType() == Node.DOCUMENT_NODE)
          node = ((Document) node).getDocumentElement();
        else
          node = node.getParentNode();
      }
      if (node != null)
        normalizedNodes.add(node);
    }
    return normalizedNodes;
  }
  
  /**
   * Create a tree node for a JSON document.
   * @param index Used to generate unique IDs for every node.
   * @param selectedNodes List of XPaths that are to be initially selected.
   * @param outSelectedNodes Ids of all nodes matching an XPath.
   * @param selectedNodeIds Selected node ids.
   */
  private TreeNode createJsonTreeNode(JSONValue jsonVal, IntWrapper index, List<?> selectedNodes, List<String> outSelectedNodes,
      List<String> selectedNodeIds, String text, String id)
  {
    List<TreeNode> childNodes = new ArrayList<TreeNode>();
    Object obj = jsonVal.getJsonObject();
    
    if (obj instanceof JSONObject)
    {
      JSONObject jsonObj = (JSONObject) obj;
      Iterator<?> jsonKeys = jsonObj.keys();
      
      while (jsonKeys.hasNext())
      {
        String key = (String) jsonKeys.next();
        // Child paths extend the parent's, e.g. "$" then "$['items']".
        JSONValue newVal = new JSONValue(jsonObj.opt(key), jsonVal.getPath() + "['" + key + "']");
        TreeNode childTreeNode = createTreeNode(index, newVal, selectedNodes, outSelectedNodes, selectedNodeIds, key);
        
        // Array elements become direct children of the object and keep the key as their label. The
        // array's own tree node is discarded, but it has already used an id, which keeps ids
        // aligned with getSelectedJsonPath.
        if (newVal.getJsonObject() instanceof JSONArray)
        {
          @SuppressWarnings("unchecked")
          Iterator<TreeNode> arrIter = childTreeNode.children();
          while (arrIter.hasNext())
             childNodes.add(arrIter.next());
        }
        else
          childNodes.add(childTreeNode);
      }
      
    }
    else if (obj instanceof JSONArray)
    {
      JSONArray jsonArr = (JSONArray) obj;
      
      for (int i = 0, len = jsonArr.length(); i < len; ++i)
      {
        // Element path, e.g. "$['items'][0]"; the label is the array's text.
        JSONValue newVal = new JSONValue(jsonArr.opt(i),  jsonVal.getPath() + "[" + i + "]");
        childNodes.add(createTreeNode(index, newVal, selectedNodes, outSelectedNodes, selectedNodeIds, text));
      }
    }

    // false for the root and for any key literally named "$"; true for every other JSON node.
    boolean expand = !"$".equals(text);
    return new TreeNode(text,
                        childNodes,
                        false,
                        "selectedNodes",
                        id,
                        expand,
                        selectedNodes.contains(jsonVal.getPath()) ? true : false);
  }
  
  /**
   * Abstract methods determines if the XML data is selectable.
   */
  protected abstract boolean isSelectable(Object nodeOrJValue);
  
  /**
   * Creates a tree node.
   * @param index Used to generate unique IDs for every node. 
   * @param nodeOrJsonObject A DOM node or JSON value.
   * @param selectedNodes List of XPaths that are to be initially selected.
   * @param outSelectedNodes Ids of all nodes matching an XPath.
   * @param selectedNodeIds IDs of selected nodes.
   */
  private TreeNode createTreeNode(IntWrapper index, Object nodeOrJsonObject, List<?> selectedNodes, List<String> outSelectedNodes,
      List<String> selectedNodeIds, String text)
  {
    // Ids come from one shared counter starting at 0 and are taken before the children are
    // visited, so they run in pre-order: root 0, first child 1, its first child 2.
    // getSelectedXPathsHelper and getSelectedJsonPath must count the same nodes in the same order.
    String  currentId = String.valueOf(index.getId());
    boolean selected  = selectedNodeIds.contains(currentId);
    
    index.increment();
    
    if (nodeOrJsonObject instanceof Node)
    {
      Node node = (Node) nodeOrJsonObject;
      // An xpath match and a previous selection both mark the id as selected.
      if (selectedNodes.contains(node) || selected)
        outSelectedNodes.add(currentId);

      return createXmlTreeNode(node, index, selectedNodes, outSelectedNodes, selectedNodeIds, currentId);
    }
    else if (nodeOrJsonObject instanceof JSONValue)
    {
      JSONValue jsonVal = (JSONValue) nodeOrJsonObject;
      if (selectedNodes.contains(jsonVal.getPath()) || selected)
        outSelectedNodes.add(currentId);

      return createJsonTreeNode(jsonVal, index, selectedNodes, outSelectedNodes, selectedNodeIds, text, currentId);
    }
    else
      throw new IllegalArgumentException("Invalid argument type: " + nodeOrJsonObject.getClass());
  }
  
  /**
   * Creates a tree node.
   * @param node The DOM node
   * @param index Used to generate unique IDs for every node. 
   * @param selectedNodes List of XPaths that are to be initially selected.
   * @param outSelectedNodes Ids of all nodes matching an XPath.
   * @param selectedNodeIds The list of selected node IDs.
   * @return a treeNode
   */
  public TreeNode createXmlTreeNode(Node node, IntWrapper index, List<?> selectedNodes, List<String> outSelectedNodes, List<String> selectedNodeIds,
      String id)
  {
    List<TreeNode> childNodes = new ArrayList<TreeNode>();
    Node currentNode = node.getFirstChild();
    TreeNode childNode;
    // Only element and processing-instruction children get nodes and ids. getSelectedXPathsHelper
    // uses the same filter so the ids line up.
    while ((currentNode != null))
    {
      short type = currentNode.getNodeType();
      if (type == Node.ELEMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
      {
        childNode = createTreeNode(index, currentNode, selectedNodes, outSelectedNodes, selectedNodeIds, null);
        childNodes.add(childNode);
      }
      currentNode = currentNode.getNextSibling();
    }

    return new TreeNode(node.getNodeName(),
                        childNodes,
                        false,
                        "selectedNodes",
                        id,
                        isSelectable(node),
                        selectedNodes.contains(node) ? true : false);
  }
  
  /** 
   * Returns the currently selected XPaths from the form based on the selected nodes.
   * @param form The XmlChooserForm
   * @param xml The XML in the tree.
   * @return List of XPath objects representing the current selection.
   * @throws Exception If an error occurs parsing the document.
   */
  protected List<XPath> getSelectedXPaths(XmlChooserForm form, byte[] xml) throws Exception
  {
    String[] selections = form.getSelectedNodes();
    // No selection gives an empty list.
    if (selections == null)
      return new ArrayList<XPath>();
    
    List<String> selectedNodeIds = Arrays.asList(selections);
    List<XPath> xpaths = new ArrayList<XPath>();

    DataFunnel df = new DataFunnel(xml, null);
    Object root = df.isXmlContent() ? df.getDocument().getDocumentElement() : df.getJson();
    
    // A document without a root element gives no xpaths.
    if (root instanceof Element)
      getSelectedXPathsHelper(new IntWrapper(), (Element) root, xpaths, selectedNodeIds);
    else if (root != null)
      getSelectedJsonPath(new IntWrapper(), (JSONObject) root, root, xpaths, selectedNodeIds);
      
    return xpaths;
  }

  /**
   * Uses one id per JSON value, including arrays and each of their elements, in the same order
   * that createTreeNode assigns them.
   */
  private void getSelectedJsonPath(IntWrapper index, JSONObject parent, Object obj, List<XPath> xpaths, List<String> selectedNodeIds)
  {
    String id = String.valueOf(index.getId());
    index.increment();
    
    if (selectedNodeIds.contains(id))
    {
      XPath xpath = XPath.createXPath(parent, obj);
      // Duplicates are skipped by XPath equality.
      if (!xpaths.contains(xpath))
        xpaths.add(xpath);
    }
    
    if (obj instanceof JSONObject)
    {
      JSONObject jsonObj = (JSONObject) obj;
      Iterator<?> jsonKeys = jsonObj.keys();
      
      while (jsonKeys.hasNext())
      {
        String key = (String) jsonKeys.next();
        getSelectedJsonPath(index, parent, jsonObj.opt(key), xpaths, selectedNodeIds);
      }
    }
    else if (obj instanceof JSONArray)
    {
      JSONArray jsonArr = (JSONArray) obj;
      for (int i = 0, len = jsonArr.length(); i < len; ++i)
        getSelectedJsonPath(index, parent, jsonArr.opt(i), xpaths, selectedNodeIds);
    }
    
  }
  
  /**
   * Builds the selected XPaths.
   * @param index Index for building the ID of this node to compare against selectedNodeIds.
   * @param node The current root node.
   * @param xpaths An ArrayList of xpath objects which will be populated.
   * @param selectedNodeIds List of node IDs that are selected.
   */
  private void getSelectedXPathsHelper(IntWrapper index, Node node, List<XPath> xpaths, List<String> selectedNodeIds)
  {
    // Same pre-order numbering as createTreeNode, counting only element and processing-instruction
    // nodes.
    String id = String.valueOf(index.getId());
    index.increment();
    
    if (selectedNodeIds.contains(id))
    {
      XPath xpath = new XPath(node);
      if (!xpaths.contains(xpath))
        xpaths.add(xpath);
    }
    
    Node next = node.getFirstChild();
    while (next != null)
    {
      if (next.getNodeType() == Node.ELEMENT_NODE || next.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
        getSelectedXPathsHelper(index, next, xpaths, selectedNodeIds);
      next = next.getNextSibling();
    }
  }

  /**
   * Returns the root node of the XML document.
   */
  protected Node getRootNode(byte[] xmlContent) throws Exception
  {
    return XmlUtils.parseXml(xmlContent).getDocumentElement();
  }

  /**
   * Checks whether the given DTD can be used to parse a test document.
   */
  protected boolean isValidDtd(byte[] dtd, final ActionErrors errors)
  {
    // success means no exception was thrown. The handler records errors and warnings into errors
    // without throwing, so callers must check errors as well.
    InputSource inputSource = new InputSource(new ByteArrayInputStream(DTD_TEST_FILE));
    boolean success = false;
    try
    {
      // The factory uses default settings, so it does not validate: the DTD itself is checked, not
      // the test document against it.
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      UIDefaultHandler handler = new UIDefaultHandler(errors)
      {
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException
        {
          // Any other system id goes to ExternalEntityBlocker through the base handler.
          if (systemId.equals(TEST_SYSTEM_ID))
            return new InputSource(new ByteArrayInputStream(dtd));
          else
            return super.resolveEntity(publicId, systemId);
        }
      };
      builder.setErrorHandler(handler);
      builder.setEntityResolver(handler);
      builder.parse(inputSource);
      success = true;
    }
    catch (ParserConfigurationException pce)
    {
      // Parser setup failed; the DTD was not checked.
      WebUtils.addError(errors, ActionErrors.GLOBAL_MESSAGE, "task.configFailed", pce);
    }
    catch (SAXException | IOException e)
    {
      // Fatal parse errors and read failures end up here.
      WebUtils.addError(errors, ActionErrors.GLOBAL_MESSAGE, "task.parseFailed", e);
    }

    return success;
  }
  
  protected boolean isAdvancedXpath()
  {
    UserPreferencesManager upm = UserPreferencesManager.getInstance();
    
    return upm.getUserPreferences("UserPreferences").isAdvancedXpath();
  }
  
  /**
   * Records errors and warnings under "task.parseError" instead of throwing. fatalError is not
   * overridden, so fatal errors still abort the parse. External entities go to
   * ExternalEntityBlocker.
   */
  protected static class UIDefaultHandler extends DefaultHandler
  {
    private final ActionErrors _errors;

    public UIDefaultHandler(ActionErrors errors)
    {
      _errors = errors;
    }
    
    public void error(SAXParseException e)
    {
      WebUtils.addError(_errors, ActionErrors.GLOBAL_MESSAGE, "task.parseError", e);
    }

    public void warning(SAXParseException e)
    {
      WebUtils.addError(_errors, ActionErrors.GLOBAL_MESSAGE, "task.parseError", e);
    }
    
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
      return ExternalEntityBlocker.INSTANCE.resolveEntity(publicId, systemId);
    }
  }
  
  /**
   * It is not necessarily a concrete path
   */
  private boolean needsSpecialHandling(String path)
  {
    // null means no concrete path was found; "[-" marks a negative index counted from the end,
    // e.g. "$['a'][-1]".
    return path == null || path.contains("[-");
  }
  
  /**
   * A mutable counter shared through the recursion so every node gets a distinct id; it starts at
   * 0.
   */
  private static final class IntWrapper
  {
    private int _id;
    
    public void increment()
    {
      ++_id;
    }
    
    public int getId() { return _id; }
  }
  
  /**
   * Pairs a JSON value with the path string used to match selections.
   */
  private static class JSONValue
  {
    private final Object _jsonObject;
    private final String _path;
    
    public Object getJsonObject() { return _jsonObject; }
    public String getPath()       { return _path; }
    
    public JSONValue(Object jsonObject, String path)
    {
      _jsonObject = jsonObject;
      _path       = path;
    }
  }
}
