/*
 * Hands out Xerces SAX parsers set up for one validation task and takes them back for reuse.
 * acquire first polls the task's idle stack and builds a new parser only when that stack is empty;
 * release pushes the parser back and keeps at most four per task. A new parser gets schema
 * location hints built from the task's non-imported schemas, an entity resolver that serves every
 * schema or DTD from memory, an error handler that throws on every error, and a root-name check as
 * its content handler. Each parser serves one document at a time between acquire and release.
 */
package com.ralreza.util;

import com.ralreza.server.process.task.Schema;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.XMLParser;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validating XML parsers, kept per validation task so that a task's parsers are set up once. A
 * parser validates against the task's XML schemas (or its DTD), reads the schemas from memory
 * only (never from the network), and fails on the first validation error.
 */
public final class ValidatingParserPool
{
  private static final ValidatingParserPool INSTANCE = new ValidatingParserPool();

  /**
   * Standard SAX feature identifiers and Xerces-specific feature and property identifiers, passed
   * to setFeature and setProperty in newParser.
   */
  private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
  private static final String VALIDATION = "http://xml.org/sax/features/validation";
  private static final String SCHEMA_VALIDATION = "http://apache.org/xml/features/validation/schema";
  private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
  private static final String SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-schemaLocation";
  private static final String NO_NAMESPACE_SCHEMA_LOCATION =
      "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
  private static final String ENTITY_RESOLVER = "http://apache.org/xml/properties/internal/entity-resolver";
  private static final String ERROR_HANDLER = "http://apache.org/xml/properties/internal/error-handler";

  /**
   * Parsers kept per task; at most this many wait per task.
   */
  private static final int MAX_IDLE_PER_TASK = 4;

  /**
   * Keys are held weakly, so a task's idle parsers become collectable once the task itself is no
   * longer referenced. The synchronized wrapper guards the map, while each deque is locked on its
   * own.
   */
  private final Map<Object, Deque<XMLParser>> idle = Collections.synchronizedMap(new WeakHashMap<>());

  private ValidatingParserPool()
  {
  }

  public static ValidatingParserPool getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param task             The validation task the parser is for (the pool key).
   * @param schemas          The task's schemas (or DTD), by id.
   * @param useDtd           <code>true</code> to validate against the DTD, else against the XML schemas.
   * @param rootName         The local name the root element must have; empty or <code>null</code> for any.
   * @param stripDocTypeDecl <code>true</code> to leave the document's own DOCTYPE out of validation.
   * @return A parser for one document; give it back with {@link #release(Object, XMLParser)}.
   */
  public XMLParser acquire(final Object task, final Map<String, Schema> schemas, final boolean useDtd,
                           final String rootName, final boolean stripDocTypeDecl)
  {
    // Pooled parsers keep the settings of the call that built them; when one is reused, the
    // schemas, useDtd, rootName and stripDocTypeDecl of this call are ignored.
    final Deque<XMLParser> parsers = idle.get(task);
    if (parsers != null)
    {
      synchronized (parsers)
      {
        final XMLParser parser = parsers.poll();
        if (parser != null)
        {
          return parser;
        }
      }
    }
    // No idle parser is waiting, so a fresh one is built; the pool records it only once it is
    // released.
    return newParser(schemas, useDtd, rootName, stripDocTypeDecl);
  }

  /**
   * Gives a parser back for the next document of the same task.
   */
  public void release(final Object task, final XMLParser parser)
  {
    // computeIfAbsent runs under the synchronized map's lock, so two concurrent releases for a new
    // task share one deque.
    final Deque<XMLParser> parsers = idle.computeIfAbsent(task, t -> new ArrayDeque<>());
    synchronized (parsers)
    {
      // When four parsers already wait, the returned one is dropped and left to the garbage
      // collector.
      if (parsers.size() < MAX_IDLE_PER_TASK)
      {
        // push and poll both work at the head, so the most recently released parser is the next
        // one handed out.
        parsers.push(parser);
      }
    }
  }

  private static XMLParser newParser(final Map<String, Schema> schemas, final boolean useDtd, final String rootName,
                                     final boolean stripDocTypeDecl)
  {
    final SAXParser parser = new SAXParser();
    try
    {
      parser.setFeature(NAMESPACES, true);
      parser.setFeature(VALIDATION, true);
      // Exactly one grammar kind is active: XML schema validation without a DTD, or DTD validation
      // with schema validation off.
      parser.setFeature(SCHEMA_VALIDATION, !useDtd);
      // The external DTD is loaded only in DTD mode and only when the document's DOCTYPE is kept.
      parser.setFeature(LOAD_EXTERNAL_DTD, useDtd && !stripDocTypeDecl);
      if (!useDtd)
      {
        final StringBuilder locations = new StringBuilder();
        String noNamespaceLocation = null;
        for (final Schema schema : schemas.values())
        {
          // Imported schemas get no location hint; the resolver serves them when another schema
          // refers to them.
          if (schema.isImported())
          {
            continue;
          }
          // Only the first schema without a namespace becomes the no-namespace location; later
          // ones are skipped, and which one comes first follows the map's iteration order.
          if (StringUtils.isEmpty(schema.getNamespace()))
          {
            if (noNamespaceLocation == null)
            {
              noNamespaceLocation = schema.getName();
            }
          }
          else
          {
            // Builds space-separated namespace and name pairs: schemas "urn:a"/"a.xsd" and
            // "urn:b"/"b.xsd" give "urn:a a.xsd urn:b b.xsd".
            locations.append(locations.length() == 0 ? "" : " ")
                .append(schema.getNamespace()).append(' ').append(schema.getName());
          }
        }
        if (locations.length() > 0)
        {
          parser.setProperty(SCHEMA_LOCATION, locations.toString());
        }
        if (noNamespaceLocation != null)
        {
          parser.setProperty(NO_NAMESPACE_SCHEMA_LOCATION, noNamespaceLocation);
        }
      }
      parser.setProperty(ENTITY_RESOLVER, new SchemaResolver(schemas, useDtd));
      parser.setProperty(ERROR_HANDLER, FailingErrorHandler.INSTANCE);
    }
    catch (SAXException e)
    {
      // A rejected feature or property is rethrown as an unchecked exception, so callers of
      // acquire need not handle SAXException.
      throw new IllegalStateException(e.getMessage(), e);
    }
    // The checker stays with the parser for its whole pooled life and resets itself at the start
    // of each document.
    parser.setContentHandler(new RootChecker(rootName));
    return parser;
  }

  /**
   * Resolves schema and DTD references to the task's schemas only.
   */
  private static final class SchemaResolver implements XMLEntityResolver
  {
    private final Map<String, Schema> schemas;
    private final boolean useDtd;

    SchemaResolver(final Map<String, Schema> schemas, final boolean useDtd)
    {
      this.schemas = schemas;
      this.useDtd = useDtd;
    }

    @Override
    public XMLInputSource resolveEntity(final XMLResourceIdentifier id) throws XNIException
    {
      // Matching tries three steps in order: by system id, then by namespace when there is no
      // system id, and in DTD mode the first schema as a last resort.
      Schema match = null;
      final String literal = id.getLiteralSystemId();
      for (final Schema schema : schemas.values())
      {
        // A literal matches a schema whose name equals it or ends it after a slash, so
        // "../types/a.xsd" finds the schema named "a.xsd" but "xa.xsd" does not.
        if (literal != null && schema.getName() != null
            && (literal.equals(schema.getName()) || literal.endsWith("/" + schema.getName())))
        {
          match = schema;
          break;
        }
      }
      // Only references that carry a namespace but no location, such as an import without
      // schemaLocation, are matched by namespace.
      if (match == null && literal == null && id.getNamespace() != null)
      {
        for (final Schema schema : schemas.values())
        {
          if (id.getNamespace().equals(schema.getNamespace()))
          {
            match = schema;
            break;
          }
        }
      }
      // In DTD mode any otherwise unmatched reference, including the document's DOCTYPE system id,
      // is served from the first schema of the map.
      if (match == null && useDtd && !schemas.isEmpty())
      {
        match = schemas.values().iterator().next();
      }
      if (match == null)
      {
        // An unknown reference fails the parse, so nothing outside the task's schemas is ever
        // read.
        throw new XNIException("Reference to an unknown schema: " + (literal != null ? literal : id.getNamespace()));
      }
      // The schema's name becomes the system id, so relative references inside the schema resolve
      // against it and come back through this resolver.
      return new XMLInputSource(id.getPublicId(), match.getName(), id.getBaseSystemId(),
          new ByteArrayInputStream(match.getBytes()), null);
    }
  }

  /**
   * Turns every validation error into a failure of the parse; warnings are ignored.
   */
  private static final class FailingErrorHandler implements XMLErrorHandler
  {
    /**
     * Holds no state, so one instance is shared by all parsers.
     */
    static final FailingErrorHandler INSTANCE = new FailingErrorHandler();

    @Override
    public void warning(final String domain, final String key, final XMLParseException exception)
    {
    }

    @Override
    public void error(final String domain, final String key, final XMLParseException exception)
    {
      // XMLParseException is unchecked, so throwing it from the callback aborts the parse at the
      // first error instead of collecting errors.
      throw exception;
    }

    @Override
    public void fatalError(final String domain, final String key, final XMLParseException exception)
    {
      // Well-formedness errors end the parse the same way.
      throw exception;
    }
  }

  /**
   * Checks the local name of the root element.
   */
  private static final class RootChecker extends DefaultHandler
  {
    private final String rootName;
    /**
     * Set by the first element of each document, so that only the root is checked.
     */
    private boolean rootSeen;

    RootChecker(final String rootName)
    {
      this.rootName = rootName;
    }

    @Override
    public void startDocument()
    {
      // The reset is needed because the same checker serves every document the pooled parser
      // reads.
      rootSeen = false;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes atts)
      throws SAXException
    {
      if (!rootSeen)
      {
        rootSeen = true;
        // Either the local name or the qualified name may match: rootName "Order" accepts <Order>
        // and <ns:Order>, and an empty or null rootName accepts any root.
        if (!StringUtils.isEmpty(rootName) && !rootName.equals(localName) && !rootName.equals(qName))
        {
          throw new SAXException("Root element " + qName + " is not " + rootName);
        }
      }
    }
  }
}
