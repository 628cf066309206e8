package com.ralreza.util;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SAX EntityResolver that throws an exception to prevent an attempt to load an external entity.
 */
public final class ExternalEntityBlocker implements EntityResolver {
  /**
   * static instance
   */
  public static final ExternalEntityBlocker INSTANCE = new ExternalEntityBlocker();

  /**
   * Always refuses the entity by throwing an {@link ExternalEntityException}.
   *
   * @param publicId the external public id
   * @param systemId the external system id
   * @return never returns normally
   * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    // Returning null would let the parser open the system id itself. Throwing makes any external
    // entity fail the parse.
    throw new ExternalEntityException();
  }

  /**
   * Only the static instance is created.
   */
  private ExternalEntityBlocker() {
  }
}
