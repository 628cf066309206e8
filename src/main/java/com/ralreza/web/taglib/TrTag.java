/*
 * Opens a table row at the start of the tag, lets the container write the body straight into the
 * output, and closes the row at the end tag.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A table row. A header row gets the tableHeader class; otherwise the given class, if any. The
 * body is written as it is between the row's tags.
 */
public class TrTag extends TagSupport {
    private static final long serialVersionUID = 1L;
    private static final String STYLE_HEADER = "tableHeader";

    private String _header;
    private String _classAttribute;

    public void setHeader(String header) {
        _header = header;
    }

    public void setClassAttribute(String classAttribute) {
        _classAttribute = classAttribute;
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            // A true header attribute wins, and classAttribute is then not evaluated at all;
            // otherwise classAttribute is evaluated as a String through TagUtils.evaluate for this
            // tag.
            String classAttribute = TagUtils.toBoolean(_header) ? STYLE_HEADER
                    : (String) TagUtils.evaluate("classAttribute", _classAttribute, String.class, this, pageContext);
            pageContext.getOut().print("<tr " + TagUtils.attribute("id", getId())
                    + TagUtils.attribute("class", classAttribute) + ">");
        } catch (IOException e) {
            throw new JspException(e);
        }
        // EVAL_BODY_INCLUDE writes the body unbuffered between the two prints, so doEndTag must
        // close the row.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            pageContext.getOut().print("</tr>");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
