package com.ralreza.cobol;

/**
 * An item of a copybook record: a group ({@link GroupItem}) or an elementary item with a picture
 * ({@link ValueItem}).
 */
public abstract class CobolItem
{
    /** The name of unnamed filler items. */
    public static final String FILLER = "FILLER";

    private final String level;
    private final String name;
    private final OccursInfo occurs;
    private final String redefines;
    private final String defaultValue;

    protected CobolItem(final String level, final String name, final OccursInfo occurs, final String redefines,
                        final String defaultValue)
    {
        this.level = level;
        this.name = name;
        this.occurs = occurs;
        this.redefines = redefines;
        this.defaultValue = defaultValue;
    }

    /**
     * Copies the common fields of another item.
     */
    protected CobolItem(final CobolItem other)
    {
        this(other.level, other.name, other.occurs, other.redefines, other.defaultValue);
    }

    public String getLevel()
    {
        return level;
    }

    public String getName()
    {
        return name;
    }

    public abstract boolean isGroup();

    /**
     * @return The number of bytes one occurrence of the item takes in a record.
     */
    public abstract int getLength();

    /**
     * @return Whether the item has an OCCURS clause.
     */
    public boolean isRepeated()
    {
        return occurs != null;
    }

    public OccursInfo getOccurs()
    {
        return occurs;
    }

    /**
     * @return Whether the item overlays another (REDEFINES); such an item takes no bytes of its own
     * and is left out of conversions.
     */
    public boolean isSkipped()
    {
        return redefines != null;
    }

    /**
     * @return Whether a document may leave the item out: fillers and items with a VALUE clause.
     */
    public boolean isOptional()
    {
        return FILLER.equalsIgnoreCase(name) || defaultValue != null;
    }

    /**
     * @return The VALUE of the item, or an empty string.
     */
    public String getDefaultValue()
    {
        return defaultValue == null ? "" : defaultValue;
    }

    /**
     * @return The PICTURE clause preceded by a space, or an empty string for items without one.
     */
    protected String pictureClause()
    {
        return "";
    }

    /**
     * @return The clauses after the level and the name, each preceded by a space.
     */
    private String clauses()
    {
        final StringBuilder sb = new StringBuilder();
        if (redefines != null)
        {
            sb.append(" REDEFINES ").append(redefines);
        }
        sb.append(pictureClause());
        if (occurs != null)
        {
            sb.append(' ').append(occurs);
        }
        return sb.toString();
    }

    /**
     * @return The item's entry as written in a copybook, without the closing period.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder().append(level).append(' ').append(name).append(clauses());
        if (defaultValue != null)
        {
            sb.append(" VALUE '").append(defaultValue.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }
}
