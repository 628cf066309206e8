/*
 * Configures Xerces to build hermes documents and adds one extra attribute, a SAX content handler,
 * which the factory keeps itself instead of passing it to Xerces. Every builder made afterwards
 * wraps a plain Xerces builder together with the handler current at that moment.
 */
package com.ralreza.hermes.jaxp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ContentHandler;

/**
 * Makes hermes document builders: Xerces builders whose documents are
 * {@link com.ralreza.hermes.dom.DocumentImpl}s and which hand every parsed document, as SAX
 * events, to the content handler set under {@link #CONTENT_HANDLER}.
 */
public class DocumentBuilderFactoryImpl extends org.apache.xerces.jaxp.DocumentBuilderFactoryImpl
{
  /**
   * Attribute naming the {@link ContentHandler} that receives each parsed document.
   */
  public static final String CONTENT_HANDLER = "http://www.ralreza.com/features/content-handler";

  private static final String DOCUMENT_CLASS_NAME = "http://apache.org/xml/properties/dom/document-class-name";

  private ContentHandler contentHandler;

  public DocumentBuilderFactoryImpl()
  {
    // Setting the document class at construction makes every document created by this factory's
    // builders a hermes DocumentImpl.
    super.setAttribute(DOCUMENT_CLASS_NAME, com.ralreza.hermes.dom.DocumentImpl.class.getName());
  }

  @Override
  public void setAttribute(final String name, final Object value)
  {
    if (CONTENT_HANDLER.equals(name))
    {
      // Null is accepted and clears the handler; any other value must be a ContentHandler, or an
      // IllegalArgumentException is thrown.
      if (value != null && !(value instanceof ContentHandler))
      {
        throw new IllegalArgumentException(CONTENT_HANDLER + " needs a " + ContentHandler.class.getName());
      }
      contentHandler = (ContentHandler) value;
    }
    else
    {
      super.setAttribute(name, value);
    }
  }

  @Override
  public Object getAttribute(final String name)
  {
    return CONTENT_HANDLER.equals(name) ? contentHandler : super.getAttribute(name);
  }

  @Override
  public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
  {
    // The handler is captured here, so changing the attribute later does not reach builders
    // already made.
    return new DocumentBuilderImpl(super.newDocumentBuilder(), contentHandler);
  }
}
