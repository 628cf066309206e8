package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag representing a node of a tree.  The body content gives the node's description, unless a tree node
 * object is set directly.  Nested node tags become the children of the enclosing node tag.
 */
public class NodeTag extends BodyTagSupport {

    /**
     * Serial identifier for this object.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The indent width is level times 20 pixels; level 3 gives a 60-pixel spacer.
     */
    private static final int PIXEL_INDENT = 20;    // Number of pixels in the indent
    private static final String IMG_SPACER = "/static/images/spacer.gif";    // Invisible spacer image
    private static final String IMG_EXPAND = "/static/images/expand.gif";    // Expand plus button
    private static final String IMG_COLLAPSE = "/static/images/collapse.gif";    // Collapse button
    private static final String IMG_BULLET = "/static/images/bullet.gif";    // Bullet image
    private static final String HIGHLIGHT_COLOR = "#E5E5E5";    // Color to highlight selected nodes
    private TreeNode _treeNode;                                                  // The tree node of this tag
    private LinkedList<TreeNode> _children;                                        // The children of this item.
    private String _collapsedString;                                                // Initially collapsed state of this node as an EL expression.
    private boolean _collapsed;                                                // Initially collapsed state of this node.
    private String _name;                                                    // The name, or null
    private String _value;                                                    // The value, or null
    private String _checkboxDisabled;                                                // Indicates if this node's checkbox should be disabled.
    private TreeNode _object;                                                // Tree node to use instead of building one from the body

    /**
     * Gets the associated TreeNode.
     *
     * @return A tree-node.
     */
    public TreeNode getTreeNode() {
        return _treeNode;
    }

    /**
     * Set initially collapsed flag for this tree node.
     *
     * @param collapsedString if nodes should be expanded or contracted (true ==> contract)
     */
    public void setCollapsed(String collapsedString) {
        _collapsedString = collapsedString;
    }

    /**
     * The name part of the name/value pair associated with the node.
     */
    public void setName(String val) {
        _name = val;
    }

    /**
     * The value part of the name/value pair associated with the node.
     */
    public void setValue(String val) {
        _value = val;
    }

    /**
     * Indicates if the checkbox associated with this node should be disabled.
     */
    public void setCheckboxDisabled(String val) {
        _checkboxDisabled = val;
    }

    /**
     * Sets an object representing rendering directly.  Will be used for nodes in the list if defined.
     */
    public void setObject(TreeNode val) {
        _object = val;
    }

    /**
     * Accepts the tableRow attribute without using it.
     *
     * @param val
     */
    public void setTableRow(String val) {
    }

    /**
     * Adds a tree node element to the list of children.
     *
     * @param vec The tree node to add to this list.
     */
    void addChild(TreeNode vec) {
        _children.add(vec);
    }

    /**
     * Buffers the body unless a tree node object is set.
     *
     * @return SKIP_BODY if an object is set, else EVAL_BODY_BUFFERED
     */
    public int doStartTag()
            throws JspException {
        // Reset on every start, so children from an earlier use of this handler are not carried
        // over. Nested node tags finish before this tag's end tag, so the list is complete by the
        // time doEndTag builds the node.
        _children = new LinkedList<TreeNode>();
        // With an object set, the body is skipped, including any nested node tags, so the object
        // supplies its own children.
        return (_object != null) ? SKIP_BODY : EVAL_BODY_BUFFERED;
    }

    /**
     * Called when the end of the tag is found.
     *
     * @return EVAL_PAGE
     */
    public int doEndTag()
            throws JspException {
        // The checkbox is enabled unless explicitly disabled.
        boolean checkboxIsEnabled = !TagUtils.toBoolean("checkboxDisabled", _checkboxDisabled, this, pageContext);

        // Check if it should be initially collapsed
        _collapsed = TagUtils.toBoolean(TagUtils.evaluate("collapsed",
                _collapsedString, String.class, this, pageContext));

        // If an object representation is not present, we will create one using node contents, etc.
        if (_object == null) {
            // Evaluate the name and value attributes.
            _name = (String) TagUtils.evaluate("name", _name, String.class, this, pageContext);
            _value = (String) TagUtils.evaluate("value", _value, String.class, this, pageContext);

            // Construct a new tree node.  Get the description from the body content, trimmed of leading and
            // trailing spaces.
            _treeNode = new TreeNode(getBodyContent().getString().trim(),
                    _children, _collapsed, _name, _value, checkboxIsEnabled);
        } else {
            // Utilize the object directly.
            _treeNode = _object;
        }

        // Get the parent NodeTag (if there is one) and add this node to it, incrementally building the tree.
        NodeTag tag = (NodeTag) findAncestorWithClass(this, NodeTag.class);
        if (tag != null) {
            // Adds to the nearest enclosing node tag only. The outermost node tag has no such
            // parent, and its node is reached through getTreeNode.
            tag.addChild(_treeNode);
        }

        return EVAL_PAGE;
    }

    /**
     * Returns the html representation of this tree node and in turn all of its descendants.
     *
     * @param treeNode The node to render recursively.
     * @param level The indention level corresponding with this item.
     * @param contextId The string id to assign to the current node's table cell id attribute.
     * @param isTopMost whether a row is rendered for this node itself; its children are always rendered
     * @param isCollapsed if this node is hidden because a parent is collapsed
     * @param tag Parent tagged object.  Defines how the rendering is being represented.
     * @param fvalue Object holding the selected items, used for setting initial states.
     * @param expandMessageStyle alt text of the expand image
     * @param collapseMessageStyle alt text of the collapse image
     * @return The rendered table rows
     */
    static StringBuilder render(
            TreeNode treeNode,
            int level,
            String contextId,
            boolean isTopMost,
            boolean isCollapsed,
            TreeTag tag,
            Object fvalue,
            String expandMessageStyle,
            String collapseMessageStyle)
            throws JspException {
        StringBuilder buffer = new StringBuilder();
        /* The children are hidden if this node is hidden, or if this node is collapsed.
         */
        boolean isChildrenCollapsed = isCollapsed;

        // When isTopMost is false, no row is written for this node, only for its children, and
        // they keep the same level. Example: a root at level 0 that is not topmost renders its
        // children at level 0 and its grandchildren at level 1, indented 20 pixels.
        if (isTopMost) {
            buffer.append("<tr");

            // Hide the row if collapsed, otherwise optionally highlight it.
            if (isCollapsed) {
                // A hidden row gets no highlight; highlighting is checked only for visible rows.
                buffer.append(" ");
                buffer.append(TagUtils.attribute("style", "display:none"));
            } else {
                // Check if we are highlighting the node, then check if the current name and value is contained in
                // form object.  In this case, we want it highlighted.
                if ((tag.useHighlight()) && (TagUtils.isChecked(treeNode.getName(), treeNode.getValue(), fvalue))) {
                    buffer.append(" ");
                    buffer.append(TagUtils.attribute("style", "background-color:" + HIGHLIGHT_COLOR));
                }
            }
            buffer.append("><td ");
            buffer.append(TagUtils.attribute("nowrap", "yes"));
            buffer.append(TagUtils.attribute("id", contextId));
            buffer.append(">");

            // Indent by the level using a spacer image.
            buffer.append("<img src=\"");
            buffer.append(IMG_SPACER);
            buffer.append("\" height=\"1\" width=\"");
            buffer.append(level * PIXEL_INDENT);
            buffer.append("\"/>");

            // Check if it is a non-terminal, then add in the expand and contract button.  The button's link
            // calls the manageTreeNode function taking the id associated with this item, the expand
            // alt tag text, and the collapse alt text.
            if (treeNode.children().hasNext()) {
                // The cell id and both alt texts are written into single-quoted script strings as
                // they are.
                buffer.append("<a href=\"javascript:manageTreeNode('");
                buffer.append(contextId).append("', '").append(expandMessageStyle).append("', '").append(collapseMessageStyle);
                buffer.append("')\"><img ");
                buffer.append(TagUtils.attribute("border", "0"));
                buffer.append(TagUtils.attribute("id", contextId + "_image"));
                buffer.append(TagUtils.attribute("width", "11"));
                buffer.append(TagUtils.attribute("height", "11"));
                // A collapsed node shows the expand icon and hides all its descendants. An
                // expanded node under a hidden parent still passes the parent's hidden state down.
                if (treeNode.isCollapsed()) {
                    buffer.append(TagUtils.attribute("src", IMG_EXPAND));
                    buffer.append(TagUtils.attribute("alt", expandMessageStyle));

                    // Inform the children if they should hide themselves when displaying.
                    isChildrenCollapsed = true;
                } else {
                    buffer.append(TagUtils.attribute("src", IMG_COLLAPSE));
                    buffer.append(TagUtils.attribute("alt", collapseMessageStyle));
                }
                buffer.append("/></a>");
                buffer.append("&nbsp;");
            } else {
                // Add in the bullet.
                buffer.append("<img ");
                buffer.append(TagUtils.attribute("src", IMG_BULLET));
                buffer.append("/>");
                buffer.append("&nbsp;");
            }

            // Check if the checkbox is to be displayed.  If so, display it.
            if (tag.useCheckboxes()) {

                // Built the onclick event handler.
                String onClick = "";
                if (!tag.isOnclickDisabled()) {
                    // Example: with both features enabled, the handler is
                    // "toggleTreeCheckbox(this);highlightNode(this);". With both off, it is empty.
                    onClick = onClick + "toggleTreeCheckbox(this);";
                }

                // Optionally add in the code to highlight elements (not to be confused with selected).
                if (tag.useHighlight()) {
                    onClick = onClick + "highlightNode(this);";
                }

                // Stays null unless the node uses an icon. Nodes that are not selectable are
                // passed as disabled, the inverse of isSelectable.
                String imageSrc = null;

                // Check if an image should be used for the checkbox.
                if (treeNode.isUseIcon()) {
                    imageSrc = tag.getSelectedCheckboxIcon();
                }

                // Append the checkbox.
                buffer.append(TagUtils.checkboxOrIcon(treeNode.getName(), treeNode.getValue(), fvalue,
                        onClick, null, contextId + "_checkbox", !treeNode.isSelectable(), imageSrc));

                buffer.append("&nbsp;");
            }

            // Append the node description.
            buffer.append(treeNode.getContents());

            // Close the table cell.  If there is table row data, add this to the buffer before closing the tr tag.
            buffer.append("</td>");

            // Extra row content goes after the cell and inside the row, and only when it is
            // non-empty.
            if (!StringUtils.isEmpty(treeNode.getTableRowContents())) {
                buffer.append(treeNode.getTableRowContents());
            }

            buffer.append("</tr>\n");
        }

        // Recurse on all children.  Increment the level indention as well as build the
        // individualized context name.
        int cnt = 0;
        // cnt is post-incremented, so the children of "tree" get ids "tree_0" and "tree_1", and
        // the first grandchild gets "tree_0_0". Ids built this way are unique within one tree.
        Iterator<TreeNode> iterator = treeNode.children();
        while (iterator.hasNext()) {
            // Get the next child and render it.
            StringBuilder next = render(iterator.next(),
                    isTopMost ? level + 1 : level, contextId + "_" + cnt++,
                    true, isChildrenCollapsed, tag, fvalue, expandMessageStyle,
                    collapseMessageStyle);
            buffer.append(next);
        }

        // Return the built up buffer.
        return buffer;
    }
}
