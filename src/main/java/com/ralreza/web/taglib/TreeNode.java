/*
 * Holds one node of a tree as a mostly fixed value: each property is set once through a
 * constructor, and only the child list grows later, through addChild. The three public
 * constructors all pass to one private constructor, which fills the table row contents with null
 * and the icon flag with false where a constructor takes no value for them. Readers walk the tree
 * through children().
 */
package com.ralreza.web.taglib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * One node of a tree drawn by the tree tag: its display contents, its children, whether it starts
 * collapsed, the checkbox name and value that select it, whether it can be selected, whether an
 * icon stands in place of its checkbox, and extra cells for its table row.
 */
public class TreeNode {
    private final String _contents;
    private final List<TreeNode> _children;
    private final boolean _collapsed;
    private final String _name;
    private final String _value;
    private final boolean _selectable;
    private final boolean _useIcon;
    private final String _tableRowContents;

    private TreeNode(String contents, Collection<? extends TreeNode> children, String tableRowContents,
                     boolean collapsed, String name, String value, boolean selectable, boolean useIcon) {
        _contents = contents;
        // Children are copied into the node's own list, so later changes to the caller's
        // collection do not reach the node; null gives an empty list, which addChild can fill
        // afterwards.
        _children = children == null ? new ArrayList<>() : new ArrayList<>(children);
        _tableRowContents = tableRowContents;
        _collapsed = collapsed;
        _name = name;
        _value = value;
        _selectable = selectable;
        _useIcon = useIcon;
    }

    /**
     * Leaves tableRowContents null and useIcon false.
     */
    public TreeNode(String contents, Collection<? extends TreeNode> children, boolean collapsed, String name,
                    String value, boolean selectable) {
        this(contents, children, null, collapsed, name, value, selectable, false);
    }

    public TreeNode(String contents, Collection<? extends TreeNode> children, boolean collapsed, String name,
                    String value, boolean selectable, boolean useIcon) {
        this(contents, children, null, collapsed, name, value, selectable, useIcon);
    }

    /**
     * A node without children yet, whose row carries extra cells; children come through addChild.
     */
    public TreeNode(String contents, String tableRowContents, boolean collapsed, String name, String value,
                    boolean selectable) {
        this(contents, null, tableRowContents, collapsed, name, value, selectable, false);
    }

    public void addChild(TreeNode child) {
        _children.add(child);
    }

    /**
     * The iterator runs over the node's live list in insertion order; adding a child during
     * iteration makes the iterator fail with ConcurrentModificationException.
     */
    public Iterator<TreeNode> children() {
        return _children.iterator();
    }

    public String getContents() {
        return _contents;
    }

    public String getTableRowContents() {
        return _tableRowContents;
    }

    public boolean isCollapsed() {
        return _collapsed;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    public boolean isSelectable() {
        return _selectable;
    }

    public boolean isUseIcon() {
        return _useIcon;
    }
}
