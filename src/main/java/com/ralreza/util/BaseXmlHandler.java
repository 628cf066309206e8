package com.ralreza.util;

import org.xml.sax.helpers.DefaultHandler;

/**
 * The base of the project's SAX handlers: a content handler that is also the parser's error
 * handler, so that a handler can be given to a parser for both.
 */
public abstract class BaseXmlHandler extends DefaultHandler
{
}
