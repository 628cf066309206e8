package com.ralreza.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * Custom SAX ErrorHandler that logs to default logger.
 */
public final class LoggingErrorHandler implements ErrorHandler {
  /**
   * static instance
   */
  public static final LoggingErrorHandler INSTANCE = new LoggingErrorHandler();
  /**
   * Fetched during class initialisation, so LoggingManager must be usable when this class loads.
   */
  private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  /**
   * @param exception the fatal error.
   * @throws SAXException throws the SAX exception if fatal error exists.
   * @see ErrorHandler#fatalError(SAXParseException)
   */
  @Override
  public final void fatalError(SAXParseException exception) throws SAXException {
    // A fatal error stops the parse by rethrowing.
    throw exception;
  }

  /**
   * @param exception the error.
   * @throws SAXException never thrown.
   * @see ErrorHandler#error(SAXParseException)
   */
  @Override
  public final void error(SAXParseException exception) throws SAXException {
    // Recoverable errors are only logged at FINER, so parsing goes on past them.
    if (LOG.isFinerEnabled()) {
      LOG.finer("Error parsing", exception);
    }
  }

  /**
   * @param exception the warning.
   * @throws SAXException never thrown.
   * @see ErrorHandler#warning(SAXParseException)
   */
  @Override
  public final void warning(SAXParseException exception) throws SAXException {
    // Warnings are only logged at FINER and never stop the parse.
    if (LOG.isFinerEnabled()) {
      LOG.finer("Warning parsing", exception);
    }
  }

  /**
   * Only the static instance is created.
   */
  private LoggingErrorHandler() {
  }
}
