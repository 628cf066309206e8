/*
 * Wraps the tag body in a fieldset with an optional localized legend and an inner div that can
 * scroll. doStartTag writes the opening markup and lets the body run, and during that time a
 * nested tag may call setFooter. doEndTag then closes the div, writes that footer and closes the
 * fieldset.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A titled box around part of a form. A scrollable box takes the given percent of the window's
 * height less the offset. A footer handed in by a nested footer tag is written below the content.
 */
public class ContainerTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    private String _messageKey;
    private String _width;
    private String _scrollable;
    private String _scrollPercentage;
    private int _scrollOffset;
    private String _footer;

    public void setMessageKey(String messageKey) {
        _messageKey = messageKey;
    }

    public void setWidth(String width) {
        _width = width;
    }

    public void setScrollable(String scrollable) {
        _scrollable = scrollable;
    }

    public void setScrollPercentage(String scrollPercentage) {
        _scrollPercentage = scrollPercentage;
    }

    public void setScrollOffset(int scrollOffset) {
        _scrollOffset = scrollOffset;
    }

    public void setFooter(String footer) {
        _footer = footer;
    }

    @Override
    public int doStartTag() throws JspException {
        // The footer is cleared before the body runs because the container may reuse a tag
        // instance, which keeps its fields, and a footer from an earlier use would otherwise
        // reappear.
        _footer = null;
        try {
            JspWriter out = pageContext.getOut();
            out.print("<fieldset class=\"container\" " + TagUtils.attribute("id", getId())
                    + TagUtils.attribute("style", _width == null ? null : "width:" + _width) + ">");
            if (_messageKey != null) {
                out.print("<legend>" + LocaleSupport.getLocalizedMessage(pageContext, _messageKey) + "</legend>");
            }
            String style = null;
            if (TagUtils.toBoolean(_scrollable)) {
                String percent = _scrollPercentage == null ? "100" : _scrollPercentage;
                // For example, a percentage of 80 and an offset of 120 give height:calc(80vh -
                // 120px); without a percentage the full 100vh is used, and an unset offset is 0.
                style = "overflow:auto;height:calc(" + percent + "vh - " + _scrollOffset + "px)";
            }
            // Without scrolling the style is null, so the div is written with no style attribute
            // at all.
            out.print("<div " + TagUtils.attribute("style", style) + ">");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            out.print("</div>");
            if (_footer != null) {
                out.print(_footer);
            }
            out.print("</fieldset>");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
