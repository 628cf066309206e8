package com.ralreza.cobol;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the clauses of one copybook entry and of the entries below it, and builds the items.
 */
public final class Builder
{
    private String level;
    private final String name;
    private String picture;
    private OccursInfo occurs;
    private String redefines;
    private String value;
    private final List<Builder> children = new ArrayList<>();

    /**
     * @param level The level number as written, e.g. "05".
     * @param name  The item name, or FILLER.
     */
    public Builder(final String level, final String name)
    {
        this.level = level;
        this.name = name;
    }

    public String getLevel()
    {
        return level;
    }

    public Builder level(final String newLevel)
    {
        this.level = newLevel;
        return this;
    }

    public Builder picture(final String pic)
    {
        this.picture = pic;
        return this;
    }

    public Builder occurs(final OccursInfo info)
    {
        this.occurs = info;
        return this;
    }

    public Builder redefines(final String redefined)
    {
        this.redefines = redefined;
        return this;
    }

    public Builder value(final String literal)
    {
        this.value = literal;
        return this;
    }

    /**
     * Adds an entry below this one (a member of a group, or a level-88 condition of an elementary item).
     */
    public Builder add(final Builder child)
    {
        children.add(child);
        return this;
    }

    boolean isCondition()
    {
        return "88".equals(level);
    }

    /**
     * Builds the item and the items below it, and adds it to <code>parent</code> when one is given.
     */
    public CobolItem build(final GroupItem parent)
    {
        final CobolItem item;
        if (picture == null && !isCondition())
        {
            final GroupItem group = new GroupItem(level, name, occurs, redefines, value);
            for (final Builder child : children)
            {
                if (!child.isCondition())
                {
                    child.build(group);
                }
            }
            item = group;
        }
        else
        {
            final ValueItem leaf = new ValueItem(level, name, picture, Pictures.length(picture), occurs, redefines, value);
            for (final Builder child : children)
            {
                if (child.isCondition())
                {
                    leaf.addValue(new ValueItem(child.level, child.name, null, 0, null, null, child.value));
                }
            }
            item = leaf;
        }
        if (parent != null)
        {
            parent.addChild(item);
        }
        return item;
    }
}
