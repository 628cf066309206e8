/*
 * Takes its buffered body as a footer and hands it to the nearest enclosing TableTag, or else the
 * nearest ContainerTag. It prints nothing itself.
 */
package com.ralreza.web.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FooterTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    @Override
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {

        String footer = getBodyContent().getString();

        TableTag tableTag = (TableTag) findAncestorWithClass(this, TableTag.class);

        // A table ancestor wins even when a container sits closer, and with neither ancestor the
        // footer is discarded.
        if (tableTag != null) {
            tableTag.setFooter(footer);
        } else {
            ContainerTag containerTag = (ContainerTag) findAncestorWithClass(this, ContainerTag.class);

            if (containerTag != null) {
                containerTag.setFooter(footer);
            }
        }

        return EVAL_PAGE;
    }

}
