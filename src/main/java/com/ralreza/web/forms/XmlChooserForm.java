/*
 * Backs a page that picks tree nodes and edits a list of XPath expressions, each with its own
 * namespace map. The indexed accessors getXpath/setXpath and getNamespaces/setNamespaces address
 * one expression by index. They grow the list on demand, so request values for any index can be
 * applied in any order. Namespaces travel as a single string of key=value entries separated by
 * commas, converted by namespacesToString and stringToNamespace.
 */
package com.ralreza.web.forms;

import com.ralreza.web.taglib.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class XmlChooserForm extends TaskForm
{
  private static final long serialVersionUID = 1L;

  private static final String ENTRY_SEPARATOR = ",";
  private static final String VALUE_SEPARATOR = "=";

  private List<TreeNode> _nodeList;
  private String[] _selectedNodes;

  private List<XPathElement> _expressionList = new ArrayList<XPathElement>();
  private String[] _selectedExpressions;

  public static class Policy
  {
    public Policy(String name_, String displayName_)
    {
      _name = name_;
      _displayName = displayName_;
    }

    public String getName()
    {
      return _name;
    }

    public void setName(String name_)
    {
      this._name = name_;
    }

    public String getDisplayName()
    {
      return _displayName;
    }

    public void setDisplayName(String displayName_)
    {
      this._displayName = displayName_;
    }

    private String _name;
    private String _displayName;
  }

  public List<TreeNode> getNodeList()
  {
    return _nodeList;
  }

  public void setNodeList(List<TreeNode> nodeList_)
  {
    this._nodeList = nodeList_;
  }

  public String[] getSelectedNodes()
  {
    return _selectedNodes;
  }

  public void setSelectedNodes(String[] selectedNodes_)
  {
    this._selectedNodes = selectedNodes_;
  }

  public List<XPathElement> getExpressionList()
  {
    return _expressionList;
  }

  public void setExpressionList(List<XPathElement> expressionList_)
  {
    this._expressionList = expressionList_;
  }

  public String[] getSelectedExpressions()
  {
    return _selectedExpressions;
  }

  public void setSelectedExpressions(String[] selectedExpressions_)
  {
    this._selectedExpressions = selectedExpressions_;
  }

  /**
   * Reading an index past the end creates blank elements, so an index not seen before returns null
   * rather than throwing.
   */
  public Object getXpath(int i_)
  {
    return getXPathElement(i_).getXPath();
  }

  public void setXpath(int i_, Object xpath_)
  {
    // The cast means a value that is not a String throws ClassCastException.
    getXPathElement(i_).setXPath((String) xpath_);
  }

  public Object getNamespaces(int i_)
  {
    return namespacesToString(getXPathElement(i_).getNamespaces());
  }

  public void setNamespaces(int i_, Object namespaces_)
  {
    getXPathElement(i_).setNamespaces(stringToNamespace((String) namespaces_));
  }

  /**
   * Example: a map holding a=urn:x and b=urn:y gives "a=urn:x,b=urn:y", with no trailing comma.
   * Entry order follows the map's key iteration, which is unspecified for the HashMap that
   * stringToNamespace builds. A null map gives the empty string.
   */
  protected String namespacesToString(Map<String, String> namespaces_)
  {
    StringBuilder s = new StringBuilder();
    if (namespaces_ != null)
    {
      for (Iterator i = namespaces_.keySet().iterator(); i.hasNext();)
      {
        String key = (String) i.next();
        String value = (String) namespaces_.get(key);

        s.append(key).append(VALUE_SEPARATOR).append(value);

        if (i.hasNext())
        {
          s.append(ENTRY_SEPARATOR);
        }
      }
    }

    return s.toString();
  }

  protected Map<String, String> stringToNamespace(String namespaces_)
  {
    Map<String, String> namespaces = new HashMap<String, String>();

    // namespaces_ must not be null, because StringTokenizer rejects null. Empty entries, such as
    // those between ",,", are skipped by the tokenizer.
    StringTokenizer st = new StringTokenizer(namespaces_, ENTRY_SEPARATOR);

    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      // Splits at the first '=', so "b=urn:y=z" gives key b and value "urn:y=z". An entry without
      // '=' is dropped, and a repeated key keeps its last value. No key or value may contain ','
      // and no key may contain '=', or the round trip breaks.
      int split = token.indexOf(VALUE_SEPARATOR);
      if (split < 0)
      {
        continue;
      }
      namespaces.put(token.substring(0, split), token.substring(split + 1));
    }

    return namespaces;
  }

  protected XPathElement getXPathElement(int i_)
  {
    if (_expressionList == null)
    {
      _expressionList = new ArrayList<XPathElement>();
    }

    // Pads with fresh elements up to index i_; for example, i_ = 2 on an empty list adds three. A
    // negative i_ still reaches get and throws.
    if (_expressionList.size() <= i_)
    {
      for (int i = _expressionList.size(); i < i_ + 1; ++i)
      {
        _expressionList.add(createXPathElement());
      }
    }

    return (XPathElement) _expressionList.get(i_);
  }

  protected XPathElement createXPathElement()
  {
    // Subclasses can override this to supply the elements that getXPathElement pads the list with.
    return new XPathElement();
  }

  public static class XPathElement
  {
    public XPathElement()
    {
      super();
    }

    public XPathElement(String xpath_, Map<String, String> namespaces_)
    {
      _xpath = xpath_;
      _namespaces = namespaces_;
    }

    public String getXPath()
    {
      return _xpath;
    }

    public void setXPath(String xpath_)
    {
      this._xpath = xpath_;
    }

    public void setNamespaces(Map<String, String> namespaces_)
    {
      this._namespaces = namespaces_;
    }

    public Map<String, String> getNamespaces()
    {
      return _namespaces;
    }

    private String _xpath;
    private Map<String, String> _namespaces;
  }
}
