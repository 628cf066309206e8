/*
 * Models a group item whose byte length is the sum of its children's lengths. Children are added
 * one by one through addChild and read back through a read-only view. When another item is turned
 * into a group, its children can be taken over all at once.
 */
package com.ralreza.cobol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group item: an item made of the items below it.
 */
public class GroupItem extends CobolItem
{
    private final List<CobolItem> children;

    GroupItem(final String level, final String name, final OccursInfo occurs, final String redefines,
              final String defaultValue)
    {
        super(level, name, occurs, redefines, defaultValue);
        this.children = new ArrayList<>();
    }

    /**
     * Takes over another item; a group's children come along, an elementary item becomes a group
     * holding it as its only child.
     */
    protected GroupItem(final CobolItem other)
    {
        super(other);
        if (other instanceof GroupItem)
        {
            // The new group and the other group then share one list, so a child added to either
            // one shows in both.
            this.children = ((GroupItem) other).children;
        }
        else
        {
            this.children = new ArrayList<>();
            this.children.add(other);
        }
    }

    void addChild(final CobolItem child)
    {
        children.add(child);
    }

    public List<CobolItem> getChildren()
    {
        return Collections.unmodifiableList(children);
    }

    @Override
    public boolean isGroup()
    {
        return true;
    }

    /**
     * @return The bytes of the children that take bytes of their own, repeated ones at their
     * largest count.
     */
    @Override
    public int getLength()
    {
        int length = 0;
        for (final CobolItem child : children)
        {
            if (!child.isSkipped())
            {
                // A repeated child counts at its fixed (largest) count, so a 10-byte child with
                // OCCURS 1 TO 5 adds 50 bytes; a skipped child adds nothing.
                length += child.getLength() * (child.isRepeated() ? child.getOccurs().getFixedCount() : 1);
            }
        }
        return length;
    }
}
