/*
 * Gathers breadcrumb entries added by nested BreadcrumbTag children while its body is evaluated.
 * When the tag ends, it prints them in the order they were added inside a breadcrumb div. Entries
 * are separated by "&nbsp;>&nbsp;", and the final entry is wrapped in a title span. The buffered
 * body itself is never written, so only the collected entries appear.
 */
package com.ralreza.web.taglib;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Groups Breadcrumb positions properly.
 */
public class BreadcrumbTrailTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    public static final String STYLE_BREADCRUMB = "breadcrumb";
    public static final String STYLE_TITLE = "title";

    /**
     * Insertion order is output order, and each element is the builder a child tag passed in.
     */
    private final LinkedList<StringBuilder> _breadcrumbs = new LinkedList<StringBuilder>();

    /**
     * Called by {@link BreadcrumbTag} objects.
     *
     * @param breadcrumb a StringBuilder object representing a breadcrumb position.
     */
    void addBreadcrumb(StringBuilder breadcrumb) {
        _breadcrumbs.add(breadcrumb);

    }

    @Override
    public int doStartTag() throws JspException {
        // Tag handler instances may be reused, so clearing here keeps entries from an earlier use
        // from being printed again.
        _breadcrumbs.clear();
        return EVAL_BODY_BUFFERED;

    }

    @Override
    public int doEndTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            out.print("<div class=\"" + STYLE_BREADCRUMB + "\">");

            for (Iterator<StringBuilder> iter = _breadcrumbs.iterator(); iter.hasNext();) {
                StringBuilder breadcrumb = iter.next();
                // Entries A, B, C print as A, separator, B, separator, then C inside the title
                // span. An empty list prints only the empty div.
                boolean last = !iter.hasNext();

                if (last) {
                    out.print("<span class=\"" + STYLE_TITLE + "\">");
                }
                out.print(breadcrumb);
                if (last) {
                    out.println("</span>");
                }

                if (!last) {
                    out.print("&nbsp;>&nbsp;");
                }
            }
            out.print("</div>");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
