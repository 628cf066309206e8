package com.ralreza.util;

import org.w3c.dom.Attr;

/**
 * Thrown when a document refers to an external entity or resource, which is refused.
 */
public class ExternalEntityException
 extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ExternalEntityException()
  {
    super("External entities are not allowed");
  }

  public ExternalEntityException(final String message)
  {
    super(message);
  }

  /**
   * @param uri     The attribute holding the refused reference.
   * @param baseUri The base URI of the reference.
   */
  public ExternalEntityException(final Attr uri, final String baseUri)
  {
    super("External reference not allowed: " + (uri == null ? null : uri.getValue()) + (baseUri == null ? "" : " (base " + baseUri + ")"));
  }
}
