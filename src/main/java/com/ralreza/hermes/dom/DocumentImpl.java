/*
 * Extends the Xerces DOM document with accessor names that forward to the standard XML-declaration
 * getters and setters and to the Xerces ID table.
 */
package com.ralreza.hermes.dom;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The DOM document of the hermes parser: a Xerces document with the hermes names for the XML
 * declaration and for the ID table.
 */
public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl
{
  private static final long serialVersionUID = 1L;

  /**
   * @return The encoding of the XML declaration, or <code>null</code>.
   */
  public String getEncoding()
  {
    return getXmlEncoding();
  }

  public void setEncoding(final String encoding)
  {
    setXmlEncoding(encoding);
  }

  /**
   * @return The version of the XML declaration ("1.0" unless the document says otherwise).
   */
  public String getVersion()
  {
    return getXmlVersion();
  }

  /**
   * Makes <code>element</code> the element with the ID <code>id</code>.
   */
  public void addId(final String id, final Element element)
  {
    putIdentifier(id, element);
  }

  public void removeId(final String id)
  {
    removeIdentifier(id);
  }

  /**
   * @return The registered IDs (a snapshot).
   */
  public Iterator<String> getIds()
  {
    // The IDs are copied into a new list, so later addId or removeId calls leave the iterator
    // unchanged, and the iterator's remove changes only the copy.
    final List<String> ids = new ArrayList<>();
    for (final Enumeration<?> e = getIdentifiers(); e.hasMoreElements(); )
    {
      ids.add(e.nextElement().toString());
    }
    return ids.iterator();
  }
}
