package com.ralreza.web.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TreeHeaderRowTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

	public int doStartTag() throws JspException {
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * The buffered body is not written here. It is wrapped in a header row and handed to the
	 * enclosing Tree tag, which must exist.
	 */
	public int doEndTag() throws JspException {
		String headerContent = getBodyContent().getString();
		TreeTag tt = (TreeTag)findAncestorWithClass(this, TreeTag.class);
		if ( tt == null ) {
			throw new JspException( "TreeHeaderRow tag must occur within a Tree tag" );
		} else {
			tt.setHeaderRow( "<tr class=\"tableHeader\">" + headerContent + "</tr>" );
			//continue with the rest of the page, the body has already been handed to the tree
			return EVAL_PAGE;
		}
	}
}
