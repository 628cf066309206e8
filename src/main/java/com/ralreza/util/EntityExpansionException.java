package com.ralreza.util;

/**
 * Thrown while parsing XML when a document opens more entities, or nests them deeper, than allowed.
 */
public class EntityExpansionException
 extends org.xml.sax.SAXException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param limit The entity limit that was exceeded.
   */
  public EntityExpansionException(final int limit)
  {
    super("Entity expansion limit of " + limit + " exceeded");
  }
}
