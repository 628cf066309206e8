/*
 * Lends SAX parsers from one shared pool, capping the number on loan at POOL_SIZE and making
 * further callers wait until one is returned. Every acquire and release goes through lock, which
 * also guards parserCount. Before a parser is handed out, configureReader resets it: external
 * entities and external DTD loading are turned off, handlers are cleared, ExternalEntityBlocker
 * becomes the entity resolver and a new EntityLimitHandler the lexical handler. parseStream is the
 * usual entry point; it acquires a parser, parses, and in every case releases the parser and
 * closes the stream.
 */
package com.ralreza.util;

import com.bluecast.xml.JAXPSAXParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Singleton wrapper and resource pool for parsing XML. Allows restriction and
 * reuse of sax parser instances. Also supports configuration for protection
 * against XXE attacks. <br>
 * <br>
 * To use, set a DefaultHandler to process events like so: <br>
 * XmlParserPool.parseStream(inputStream, new DefaultHandler())
 *
 */
public final class XmlParserPool {

  public static final String  LEXICAL_HANDLER_PROPERTY            = "http://xml.org/sax/properties/lexical-handler";

  /**
   * Set as the system id of every parsed source; SAX uses the system id as the base for resolving
   * relative references.
   */
  private static final String SYSTEM_ID                           = "ralreza://";

  private static final String NAMESPACES_FEATURE                  = "http://xml.org/sax/features/namespaces";
  private static final String NAMESPACE_PREFIXES_FEATURE          = "http://xml.org/sax/features/namespace-prefixes";

  private static final String EXTERNAL_GENERAL_ENTITIES           = "http://xml.org/sax/features/external-general-entities";
  private static final String EXTERNAL_PARAMETER_ENTITIES         = "http://xml.org/sax/features/external-parameter-entities";
  private static final String PARAMETER_ENTITIES                  = "http://xml.org/sax/features/lexical-handler/parameter-entities";

  private static final String DECLARATION_HANDLER                 = "http://xml.org/sax/properties/declaration-handler";
  private static final String RESOLVE_DTD_URIS                    = "http://xml.org/sax/features/resolve-dtd-uris";

  private static final String LOAD_EXTERNAL_DTD                   = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
  private static final String IGNORE_ATTS                         = "http://www.ralreza.com/xml/features/ignore-atts";

  /**
   * Idle parsers are held through soft references, so the garbage collector may reclaim them under
   * memory pressure; a cleared reference is simply dropped on acquire.
   */
  private final List<SoftReference<SAXParser>> parserPool                  = new ArrayList<>(POOL_SIZE);
  private static final int                     POOL_SIZE                   = 75;
  private final Object                         lock                        = new Object();
  /**
   * Counts parsers on loan, not parsers pooled: it goes up on each hand-out or creation and down
   * on each release.
   */
  private int                                  parserCount;
  private final SAXParserFactory               factory                     = JAXPSAXParserFactory.newInstance();

  private static XmlParserPool                 INSTANCE                    = new XmlParserPool();

  private XmlParserPool() {
    // Namespace handling is off at factory level, but configureReader turns the namespace features
    // on for every reader it handles.
    factory.setNamespaceAware(false);
    factory.setValidating(false);
  }

  public static XmlParserPool getInstance() {
    return INSTANCE;
  }

  /**
   * Get a parser from the pool or create a new one if fewer than POOL_SIZE are
   * in use, otherwise block until a parser becomes available.
   *
   * @return SAXParser
   * @throws SAXException
   */
  public SAXParser acquireParser(boolean ignoreAtts)
      throws SAXException {
    SAXParser parser = null;
    boolean createNewParser = false;
    // Trace: with an idle parser pooled, the last one is taken and the count goes 0 to 1; with
    // none idle and 74 out, a slot is reserved and the count reaches 75; at 75 the caller waits on
    // lock until releaseParser notifies, then loops to look again.
    do {
      createNewParser = false;
      synchronized (lock) {
        int size = parserPool.size();
        if (size > 0) {
          // Taking from the end avoids shifting the list; a cleared reference leaves parser null,
          // so the loop retries without counting it.
          parser = parserPool.remove(size - 1).get();
          if (parser != null) {
            parserCount++;
          }
        } else if (parserCount < POOL_SIZE) {
          createNewParser = true;
          parserCount++;
        } else {
          try {
            // An interrupt is swallowed and the loop retries, so waiting ends only when a parser
            // is returned.
            lock.wait();
          } catch (InterruptedException e) {
            // ignore
          }
        }
      }
      if (createNewParser == true) {
        try {
          // Created outside the lock so that a slow creation does not hold up other callers; the
          // slot was already reserved by the increment.
          parser = createParser();
        } catch (ParserConfigurationException e) {
          e.printStackTrace();
        } catch (SAXException e) {
          // release
          synchronized (lock) {
            // Hands back the reserved slot so that a failed creation does not shrink the cap for
            // good.
            parserCount--;
          }
          throw e;
        }
      }
    } while (parser == null);
    // make sure it's properly cleared
    XMLReader reader = parser.getXMLReader();
    try {
      reader.setFeature(IGNORE_ATTS, ignoreAtts);
    } catch (SAXNotRecognizedException e) {
      // the served Xerces has no such feature: it reports attributes, which callers asking to
      // ignore them do not read
    }
    // A reused parser keeps the features and handlers of its last use, so the reset runs on every
    // acquisition, not only on creation.
    configureReader(reader);
    // These two features are set only here, so a reader configured through configureReader alone
    // does not get them.
    reader.setFeature(PARAMETER_ENTITIES, true);
    reader.setFeature(RESOLVE_DTD_URIS, false);
    return parser;
  }

  /**
   * Make sure state of reader is correct, especially since we are reusing
   * parsers.
   *
   * @param reader
   * @throws SAXException
   */
  public static void configureReader(XMLReader reader)
      throws SAXException {
    reader.setFeature(NAMESPACES_FEATURE, true);
    reader.setFeature(NAMESPACE_PREFIXES_FEATURE, true);
    reader.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
    reader.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
    reader.setFeature(LOAD_EXTERNAL_DTD, false);

    // Handlers left from a previous parse are cleared so they receive no events from the next one.
    reader.setContentHandler(null);
    reader.setDTDHandler(null);
    reader.setEntityResolver(ExternalEntityBlocker.INSTANCE);
    reader.setErrorHandler(null);
    reader.setProperty(DECLARATION_HANDLER, null);
    // A new instance on each configuration, so no EntityLimitHandler is shared between parses.
    reader.setProperty(LEXICAL_HANDLER_PROPERTY, new EntityLimitHandler());
  }

  /**
   * Return a parser to the pool.
   *
   * @param parser
   */
  public void releaseParser(SAXParser parser) {
    if (parser != null) {
      synchronized (lock) {
        // Added at the end, so the most recently returned parser is the next one lent.
        parserPool.add(new SoftReference<>(parser));
        parserCount--;
        // notifyAll wakes every waiting acquirer; each one rechecks in its loop, and those that
        // find nothing to take wait again.
        lock.notifyAll();
      }
    }
  }

  private SAXParser createParser()
      throws SAXException, ParserConfigurationException {
    return factory.newSAXParser();
  }

  /**
   * Parse the given stream with the given DefaultHandler, ignoring all
   * attributes and using the resources of the pool.
   *
   * @param stream The input stream
   * @param dh A default handler implementation
   * @throws SAXException
   * @throws IOException
   */
  public static void parseStream(InputStream stream,
                                 DefaultHandler dh)
      throws SAXException, IOException {
    // Attributes are ignored unless the three-argument form is used.
    parseStream(stream, dh, true);
  }

  /**
   * Parse the given stream with the given DefaultHandler using the resources of
   * the pool.
   *
   * @param stream The input stream
   * @param dh A default handler implementation
   * @param ignoreAttributes true, if the parser should ignore parsing of
   *          attributes
   * @throws SAXException If any parse errors occur.
   * @throws IOException If there is an IO problem with the specified input.
   */
  public static void parseStream(InputStream stream,
                                 DefaultHandler dh,
                                 boolean ignoreAttributes)
      throws SAXException, IOException {
    XmlParserPool pool = XmlParserPool.getInstance();
    SAXParser parser = null;
    try {
      parser = pool.acquireParser(ignoreAttributes);
      InputSource saxSource = new InputSource(stream);
      saxSource.setSystemId(SYSTEM_ID);
      // parse runs the handler's callbacks on the calling thread.
      parser.parse(saxSource, dh);
    } finally {
      // Runs after a parse error too, so a failing parse neither keeps its pool slot nor leaves
      // the stream open; an exception from close is ignored.
      if (parser != null) {
        pool.releaseParser(parser);
      }
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
          // ignore
        }
      }
    }
  }

}
