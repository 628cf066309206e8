/*
 * Represents an elementary item. Its byte length is given to the constructor rather than worked
 * out here, and its picture feeds the PIC part of the printed clause. Condition names are attached
 * afterwards through addValue and read back through a read-only view.
 */
package com.ralreza.cobol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An elementary item with a picture ("05 NAME PIC X(20)"), or a condition name of one
 * ("88 IS-ACTIVE VALUE 'A'"), which takes no bytes.
 */
public class ValueItem extends CobolItem
{
    private final String picture;
    private final int length;
    private final List<ValueItem> values = new ArrayList<>();

    ValueItem(final String level, final String name, final String picture, final int length, final OccursInfo occurs,
              final String redefines, final String defaultValue)
    {
        super(level, name, occurs, redefines, defaultValue);
        this.picture = picture;
        this.length = length;
    }

    void addValue(final ValueItem condition)
    {
        values.add(condition);
    }

    /**
     * @return The condition names (level 88) of the item.
     */
    public List<ValueItem> getValues()
    {
        return Collections.unmodifiableList(values);
    }

    public String getPicture()
    {
        return picture;
    }

    @Override
    public boolean isGroup()
    {
        return false;
    }

    @Override
    public int getLength()
    {
        return length;
    }

    @Override
    protected String pictureClause()
    {
        // An item with no picture, such as a condition name, prints no PIC clause at all.
        return picture == null ? "" : " PIC " + picture;
    }
}
