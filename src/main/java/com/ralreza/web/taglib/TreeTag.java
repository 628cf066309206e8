/*
 * Renders the whole tree as one HTML table when the tag ends, after the nested tags have added
 * their nodes and any header row. The end tag lets NodeTag finish first, then finds the enclosing
 * form's bean by the form's name through pageContext.findAttribute, which searches the page,
 * request, session and application scopes. It passes the bean to render together with the root
 * node, the localized expand and collapse labels and this tag's flags. The checkbox, highlight and
 * onclick settings are exposed through the public accessors.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;

/**
 * Draws a tree of nodes as table rows. The nested node tags become the children of this tag's
 * root node; the root's own row is drawn only with showRoot. Checkboxes are checked from the form
 * bean of the enclosing form tag.
 */
public class TreeTag extends NodeTag {
    private static final long serialVersionUID = 1L;

    /**
     * These attribute fields hold raw strings; the accessors turn them into booleans through the
     * one-argument TagUtils.toBoolean.
     */
    private String _checkboxes;
    private String _disableOnclick;
    private String _highlight;
    private String _showRoot;
    private String _selectedCheckboxIcon;
    private String _headerRow;

    public void setCheckboxes(String checkboxes) {
        _checkboxes = checkboxes;
    }

    public void setDisableOnclick(String disableOnclick) {
        _disableOnclick = disableOnclick;
    }

    public void setHighlight(String highlight) {
        _highlight = highlight;
    }

    public void setShowRoot(String showRoot) {
        _showRoot = showRoot;
    }

    public void setSelectedCheckboxIcon(String selectedCheckboxIcon) {
        _selectedCheckboxIcon = selectedCheckboxIcon;
    }

    /**
     * Set by a nested tree header row tag; written before the node rows.
     */
    public void setHeaderRow(String headerRow) {
        _headerRow = headerRow;
    }

    public boolean useCheckboxes() {
        return TagUtils.toBoolean(_checkboxes);
    }

    public boolean useHighlight() {
        return TagUtils.toBoolean(_highlight);
    }

    public boolean isOnclickDisabled() {
        return TagUtils.toBoolean(_disableOnclick);
    }

    public String getSelectedCheckboxIcon() {
        return _selectedCheckboxIcon;
    }

    @Override
    public int doStartTag() throws JspException {
        // A pooled handler keeps its fields between uses, so the header row is cleared here before
        // the nested tags can set it again.
        _headerRow = null;
        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        super.doEndTag();
        FormTag form = (FormTag) findAncestorWithClass(this, FormTag.class);
        // No enclosing form, or a form without a name, gives a null bean.
        Object formBean = form == null || form.getName() == null ? null : pageContext.findAttribute(form.getName());
        // A tag without an id uses "tree" as the context id handed to render.
        String contextId = getId() == null ? "tree" : getId();
        String expand = LocaleSupport.getLocalizedMessage(pageContext, "common.tree.expand");
        String collapse = LocaleSupport.getLocalizedMessage(pageContext, "common.tree.collapse");
        StringBuilder buffer = new StringBuilder("<table class=\"tree\" cellspacing=\"0\" cellpadding=\"0\">\n");
        if (_headerRow != null) {
            buffer.append(_headerRow);
        }
        buffer.append(render(getTreeNode(), 0, contextId, TagUtils.toBoolean(_showRoot), false, this, formBean,
                expand, collapse));
        buffer.append("</table>\n");
        try {
            pageContext.getOut().print(buffer.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
