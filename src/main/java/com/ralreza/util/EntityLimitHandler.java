package com.ralreza.util;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Lexical handler that constrains the number of allowable entities in an XML document. Occurrences of {@code CDATA}, {@code comments}, and {@code DTDs} are ignored.
 * The counts kept by this class are local to the currently processed document; currently parsed counts may be reset by encountering a matching {@link #endDTD()}.
 * Numbers of entities exceeding the specified thresholds will result in a thrown {@link EntityExpansionException}.
 *
 */
public class EntityLimitHandler implements LexicalHandler
{
    // ========================================= FIELDS =========================================

    /**
     * Default maximum allowed concurrent open entities; set to 5.
     */
    public static final int DEFAULT_MAX_OPEN = 5;

    /**
     * Default maximum allowed total number of open entities; set to 25.
     */
    public static final int DEFAULT_MAX_TOTAL = 25;

    /**
     * Threshold number of allowed concurrent open entities.
     */
    private final int maxOpenEntities;

    /**
     * Threshold number of allowed total open entities.
     */
    private final int maxTotalEntities;

    /**
     * Current count of open entities.
     */
    private int openEntities;

    /**
     * Current count of total number of opened entities since the last reset.
     */
    private int totalEntities;

    // ========================================= API CONSTRUCTORS =========================================

    /**
     * Create a new {@code EntityLimitHandler} instance intended for (optional) use with a parser that exposes {@link LexicalHandler}. By default
     * {@link #DEFAULT_MAX_OPEN} (5) concurrently open and {@link #DEFAULT_MAX_TOTAL} (25) total entities are permitted.
     *
     * @see #EntityLimitHandler(int, int)
     */
    public EntityLimitHandler()
    {
        // Five concurrently open entities and 25 in total are allowed. The sixth nested or 26th
        // total entity throws.
        this(DEFAULT_MAX_OPEN, DEFAULT_MAX_TOTAL);
    }

    /**
     * Create a new {@code EntityLimitHandler} instance with the specified limits. {@code maxOpen} specifies the maximum number of concurrently open entities;
     * {@code maxTotal} specifies the maximum number of entities opened in total.
     *
     * @param maxOpen
     *            The maximum number of concurrently open entities before {@link EntityExpansionException} will be thrown.
     * @param maxTotal
     *            The maximum total number of opened entities before {@link EntityExpansionException} will be thrown.
     *
     * @see #DEFAULT_MAX_OPEN
     * @see #DEFAULT_MAX_TOTAL
     */
    public EntityLimitHandler(final int maxOpen, final int maxTotal)
    {
        // Limits are exceeded only when strictly greater, so a limit of 0 rejects the first
        // entity.
        this.maxOpenEntities = maxOpen;
        // The open count is checked first. When it throws, the total count is left unincremented
        // for that entity.
        this.maxTotalEntities = maxTotal;
    }

    // ========================= IMPLEMENTATION METHODS =========================

    /**
     * Comments are ignored.
     */
    @Override
    public final void comment(final char[] ch, final int start, final int length) throws SAXException
    {
    }

    /**
     * CDATA is ignored.
     */
    @Override
    public final void startCDATA() throws SAXException
    {
    }

    /**
     * CDATA is ignored.
     */
    @Override
    public final void endCDATA() throws SAXException
    {
    }

    /**
     * Signals that a DTD will be processed; ignored.
     */
    @Override
    public final void startDTD(final String name, final String publicId, final String systemId) throws SAXException
    {
    }

    /**
     * When a DTD ends, the current counts of open and total entities are reset.
     */
    @Override
    public final void endDTD() throws SAXException
    {
        // Entities opened while reading the DTD do not count against the document body. Counts are
        // per instance and not synchronized, so use one handler per parse.
        openEntities = 0;
        totalEntities = 0;
    }

    /**
     * An opened entity will increment the running count of open entities and the total open entities. When the number of open entities exceeds the specified
     * {@link #maxOpenEntities}, or the total number of open entities exceeds the specified {@code #maxTotalEntities}, an {@link EntityExpansionException} is
     * thrown.
     *
     * @param name
     *            The name of the entity that is being opened.
     *
     * @throws SAXException
     *             If the {@link #maxOpenEntities} or {@link #maxTotalEntities} is exceeded as described above.
     */
    @Override
    public final void startEntity(final String name) throws SAXException
    {
        // Increase the current open entities.
        if (++openEntities > maxOpenEntities)
            throw new EntityExpansionException(maxOpenEntities);

        // Increase the total current entities within the document.
        if (++totalEntities > maxTotalEntities)
            throw new EntityExpansionException(maxTotalEntities);
    }

    /**
     * Closed entities will decrement the current number of open entities.
     *
     * @param name
     *            The name of the entity to close.
     *
     * @throws SAXException
     *             Nothing is thrown here.
     */
    @Override
    public final void endEntity(final String name) throws SAXException
    {
        // Only the open count drops. The total keeps every entity ever opened, so repeated sibling
        // entities add up.
        openEntities--;
    }
}
