package com.ralreza.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * A URL stream handler factory that leaves every protocol to the JDK's own handlers. Installing it
 * takes the single factory slot of the JVM, so no library can put its own handlers in place of
 * the JDK's.
 */
public final class DefaultUrlStreamHandlerFactory implements URLStreamHandlerFactory
{
  /**
   * @return <code>null</code>, so that the JDK uses its built-in handler for the protocol.
   */
  @Override
  public URLStreamHandler createURLStreamHandler(final String protocol)
  {
    return null;
  }
}
