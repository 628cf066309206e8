/*
 * Opens a table, optionally inside a scrolling div, lets the body write its rows, and closes the
 * table in doEndTag. While the body runs, a nested tag may hand in footer markup through
 * setFooter, which doEndTag writes just before the closing table tag. After the table, a pager
 * found under its name in any scope adds a localized notice when its total exceeds the rows shown.
 */
package com.ralreza.web.taglib;

import com.ralreza.web.Pager;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A table of rows. A form table gets the form class; a scrollable one sits in a box that scrolls,
 * its height the window's less the offset. A footer handed in by a nested footer tag closes the
 * table. With a pager, found under its name, the table says when the list was cut short.
 */
public class TableTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    private String _width;
    private String _form;
    private String _classAttribute;
    private String _scrollable;
    private int _scrollOffset;
    private String _usePager;
    private String _pagerName;
    private String _defaultAction;
    private String _footer;

    public void setWidth(String width) {
        _width = width;
    }

    public void setForm(String form) {
        _form = form;
    }

    public void setClassAttribute(String classAttribute) {
        _classAttribute = classAttribute;
    }

    public void setScrollable(String scrollable) {
        _scrollable = scrollable;
    }

    public void setScrollOffset(int scrollOffset) {
        _scrollOffset = scrollOffset;
    }

    public void setUsePager(String usePager) {
        _usePager = usePager;
    }

    public void setPagerName(String pagerName) {
        _pagerName = pagerName;
    }

    /**
     * The action that the Enter key submits the enclosing form with.
     */
    public void setDefaultAction(String defaultAction) {
        _defaultAction = defaultAction;
    }

    public void setFooter(String footer) {
        _footer = footer;
    }

    @Override
    public int doStartTag() throws JspException {
        // Cleared before the body runs so that a reused tag instance does not repeat a footer from
        // its previous use.
        _footer = null;
        try {
            JspWriter out = pageContext.getOut();
            if (TagUtils.toBoolean(_scrollable)) {
                out.print("<div class=\"scrollable\" " + TagUtils.attribute("style",
                        "overflow:auto;max-height:calc(100vh - " + _scrollOffset + "px)") + ">");
            }
            String classAttribute = TagUtils.toBoolean(_form) ? "form" : null;
            if (_classAttribute != null) {
                // Joins both classes with a space, so form true and a class of wide give
                // class="form wide"; with neither, the class attribute is left out.
                classAttribute = classAttribute == null ? _classAttribute : classAttribute + " " + _classAttribute;
            }
            out.print("<table " + TagUtils.attribute("id", getId()) + TagUtils.attribute("width", _width)
                    + TagUtils.attribute("class", classAttribute) + ">");
            String defaultAction = (String) TagUtils.evaluate("defaultAction", _defaultAction, String.class, this, pageContext);
            // The action travels as a hidden input named defaultAction, written right after the
            // opening table tag; when the expression gives null, nothing is written.
            if (defaultAction != null) {
                out.print("<input type=\"hidden\" name=\"defaultAction\" " + TagUtils.attribute("value", defaultAction) + "/>");
            }
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            if (_footer != null) {
                out.print(_footer);
            }
            out.print("</table>");
            // Uses the same flag as doStartTag, so the div is closed only when it was opened
            // there.
            if (TagUtils.toBoolean(_scrollable)) {
                out.print("</div>");
            }
            if (TagUtils.toBoolean(_usePager) && _pagerName != null) {
                Object pager = pageContext.findAttribute(_pagerName);
                // A missing attribute or one of another type is ignored; a pager with a total of
                // 250 and a maximum of 100 prints common.pager.more with 100 and 250 as its
                // arguments.
                if (pager instanceof Pager && ((Pager<?>) pager).getTotal() > ((Pager<?>) pager).getMaxResults()) {
                    out.print("<div class=\"pager\">" + LocaleSupport.getLocalizedMessage(pageContext, "common.pager.more",
                            new Object[]{((Pager<?>) pager).getMaxResults(), ((Pager<?>) pager).getTotal()}) + "</div>");
                }
            }
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
