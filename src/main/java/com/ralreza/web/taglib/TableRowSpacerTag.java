/*
 * Writes one spacer table row spanning the given number of columns, holding either a horizontal
 * rule or a non-breaking space so the cell keeps its height.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * An empty row that spaces table sections apart, drawn as a rule with line set.
 */
public class TableRowSpacerTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    /**
     * One column unless the page sets colspan; the int is written as it is, with no expression
     * evaluation.
     */
    private int _colspan = 1;
    private String _line;

    public void setColspan(int colspan) {
        _colspan = colspan;
    }

    public void setLine(String line) {
        _line = line;
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            pageContext.getOut().print("<tr class=\"spacer\"><td " + TagUtils.attribute("colspan", _colspan) + ">"
                    + (TagUtils.toBoolean(_line) ? "<hr/>" : "&nbsp;") + "</td></tr>");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }
}
