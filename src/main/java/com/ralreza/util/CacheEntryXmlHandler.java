package com.ralreza.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Abstract XML handler for cache entry objects.
 * 
 * @param <V> cache entry class.
 */
public abstract class CacheEntryXmlHandler<V> extends BaseXmlHandler
{
    // ========================================= FIELDS =========================================

    private String key;

    private String value;

    private long expirationTime;

    private final ExpiringCache<String, V> cache;

    /**
     * Text accumulates across characters calls because a parser may split one text node into
     * several calls.
     */
    private final StringBuilder text;

    // ========================================= API CONSTRUCTORS =========================================

    /**
     * Constructor.
     * 
     * @param cache
     *            The cache to which entries will be added.
     */
    public CacheEntryXmlHandler(final ExpiringCache<String, V> cache)
    {
        this.cache = cache;
        this.text = new StringBuilder();
    }

    // ========================================= API METHODS =========================================

    /**
     * Sub-classes should implement this method to parse a string represetation of a cache entry object.
     * 
     * @param valueAsString
     *            The string representation of the value.
     * @return The parsed object.
     */
    public abstract V parseValue(final String valueAsString);

    // ========================= IMPLEMENTATION METHODS =========================

    /**
     * Start tags need no handling.
     */
    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts)
    {
    }

    /**
     * Collects character data.
     */
    @Override
    public void characters(final char[] ch, final int start, final int length)
    {
        // Start tags do not clear the buffer, so whitespace before a child element joins its text.
        // It is removed by the trim.
        text.append(ch, start, length);
    }

    /**
     * Closing element tags are processed here.
     */
    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException
    {
        // At the cacheEntry end tag, key, value and expirationTime come from the child elements
        // already closed.
        final String currentText = text.toString().trim();
        if ("cacheEntry".equals(localName))
        {
            // Cache entry ended - add to cache.
            final ExpiringCache.CacheEntry<String, V> entry = new ExpiringCache.CacheEntry<String, V>(key, parseValue(value), expirationTime);
            // Entries already expired when read are dropped without notice.
            if (!entry.isExpired())
            {
                try
                {
                    cache.addEntry(entry);
                }
                catch (final LowMemoryException e)
                {
                    // Wrapped so the memory failure stops the parse.
                    throw new SAXException(e);
                }
            }
        }
        else if (!StringUtils.isEmpty(currentText))
        {
            // Collect the fields of the current entry.
            if ("key".equals(localName))
            {
                // Fields are never cleared between entries, and blank text leaves them unchanged.
                // An entry missing a child therefore reuses the previous entry's value.
                key = currentText;
            }
            else if ("value".equals(localName))
            {
                value = currentText;
            }
            else if ("expirationTime".equals(localName))
            {
                // Non-numeric text throws NumberFormatException out of the parse.
                expirationTime = Long.parseLong(currentText);
            }
        }

        // Clear text buffer.
        text.delete(0, text.length());
    }
}
