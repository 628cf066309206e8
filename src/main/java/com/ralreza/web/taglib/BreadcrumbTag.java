/*
 * Renders one breadcrumb entry, taking its text from a localized message key or, failing that,
 * from the buffered tag body. If an href or onclick is given, the text is wrapped in an anchor.
 * The finished builder then goes one of two ways. Inside a BreadcrumbTrailTag it is handed to the
 * trail, which prints it later. On its own it is printed at once in the same div and title-span
 * markup the trail uses for its last entry.
 */
package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Generates a breadcrumb position which may be part of a {@link BreadcrumbTrailTag}.
 */
public class BreadcrumbTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    private String _messageKey;
    private String _href;
    private String _target;
    private String _onclick;

    public void setMessageKey(String messageKey) {
        _messageKey = messageKey;
    }

    public void setHref(String action) {
        _href = action;
    }

    public void setTarget(String target) {
        _target = target;
    }

    @Override
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        StringBuilder breadcrumb = new StringBuilder();

        // The evaluated key is stored back into the field. A non-empty key takes precedence over
        // the body, and the body is used only when buffered content exists.
        _messageKey = (String) TagUtils.evaluate("messageKey", _messageKey, String.class, this, pageContext);
        if (!StringUtils.isEmpty(_messageKey)) {
            breadcrumb.append(LocaleSupport.getLocalizedMessage(pageContext, _messageKey));

        } else {
            if (getBodyContent() != null) {
                breadcrumb.append(getBodyContent().getString());
            }

        }

        String href = (String) TagUtils.evaluate("href", _href, String.class, this, pageContext);
        String onclick = (String) TagUtils.evaluate("onclick", _onclick, String.class, this, pageContext);
        boolean n_href = StringUtils.isEmpty(href);
        boolean n_onclick = StringUtils.isEmpty(onclick);

        // The anchor is added only when at least one of href or onclick is non-empty. For example,
        // an empty href with onclick "go()" yields a link whose href is "#" and whose onclick is
        // "go()".
        if (!n_href || !n_onclick) {
            if (n_href) {
                href = "#";
            }
            if (n_onclick) {
                onclick = "";
            }
            // Unlike href and onclick, target is passed through without expression evaluation.
            breadcrumb.insert(0, "<a " + TagUtils.attribute("target", _target) + TagUtils.attribute("href", href)
                    + TagUtils.attribute("onclick", onclick) + ">");
            breadcrumb.append("</a>");

        }

        // Looks up the nearest enclosing trail tag, and the result decides whether the entry is
        // deferred or printed now.
        BreadcrumbTrailTag trail = (BreadcrumbTrailTag) findAncestorWithClass(this, BreadcrumbTrailTag.class);

        if (trail == null) {
            try {
                breadcrumb.insert(0, "<div class=\"breadcrumb\"><span class=\"title\">");
                breadcrumb.append("</span></div>");
                pageContext.getOut().print(breadcrumb.toString());
            } catch (IOException e) {
                throw new JspException(e);
            }
        } else {
            // The trail keeps this builder and writes it in its own doEndTag, so nothing is
            // printed here.
            trail.addBreadcrumb(breadcrumb);

        }

        return EVAL_PAGE;
    }

    public String getOnclick() {
        return _onclick;
    }

    public void setOnclick(String string) {
        _onclick = string;
    }

}
