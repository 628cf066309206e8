/*
 * Wraps another DocumentBuilder. Parsing goes to it first, and the finished tree is then replayed
 * as SAX events to an optional content handler; every other method simply forwards. The standard
 * DocumentBuilder parse overloads for streams, files and URIs build an InputSource and call
 * parse(InputSource), so they get the replay too.
 */
package com.ralreza.hermes.jaxp;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A hermes document builder: parses with the wrapped Xerces builder and then hands the document,
 * as SAX events, to its content handler (if any), which can gather figures about it.
 */
public class DocumentBuilderImpl extends DocumentBuilder
{
  private final DocumentBuilder parser;
  private final ContentHandler contentHandler;

  DocumentBuilderImpl(final DocumentBuilder parser, final ContentHandler contentHandler)
  {
    this.parser = parser;
    this.contentHandler = contentHandler;
  }

  /**
   * @return The handler that receives each parsed document, or <code>null</code>.
   */
  public ContentHandler getContentHandler()
  {
    return contentHandler;
  }

  @Override
  public Document parse(final InputSource is) throws SAXException, IOException
  {
    // The whole document is built before any event is sent, so a parse error reaches the caller
    // before the handler sees anything.
    final Document document = parser.parse(is);
    if (contentHandler != null)
    {
      try
      {
        // An identity transformer from a new factory walks the DOM and emits the matching SAX
        // calls; the input's system id is passed along with the source.
        TransformerFactory.newInstance().newTransformer()
          .transform(new DOMSource(document, is.getSystemId()), new SAXResult(contentHandler));
      }
      catch (TransformerException e)
      {
        // Transformation errors are rethrown as SAXException so that parse keeps the exceptions
        // DocumentBuilder declares.
        throw new SAXException(e.getMessage(), e);
      }
    }
    return document;
  }

  @Override
  public boolean isNamespaceAware()
  {
    return parser.isNamespaceAware();
  }

  @Override
  public boolean isValidating()
  {
    return parser.isValidating();
  }

  @Override
  public void setEntityResolver(final EntityResolver er)
  {
    parser.setEntityResolver(er);
  }

  @Override
  public void setErrorHandler(final ErrorHandler eh)
  {
    parser.setErrorHandler(eh);
  }

  @Override
  public Document newDocument()
  {
    return parser.newDocument();
  }

  @Override
  public DOMImplementation getDOMImplementation()
  {
    return parser.getDOMImplementation();
  }

  @Override
  public void reset()
  {
    parser.reset();
  }
}
