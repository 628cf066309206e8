/*
 * Writes a complete HTML textarea in one print at the tag's start, filled from the input value
 * TagUtils finds for its name under the enclosing form tag. The opening tag's attributes are built
 * first, then the escaped value is added, then the closing tag; the tag's body is never evaluated.
 */
package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A text area showing the form bean's property of its name, HTML-escaped. A string array is shown
 * one element a line.
 */
public class TextareaTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    /**
     * Used as the name attribute, as the id attribute, and as the property whose value is looked
     * up.
     */
    private String _name;
    private int _rows;
    private int _columns;
    private String _disabled;
    private String _placeholderMessageKey;

    public void setName(String name) {
        _name = name;
    }

    public void setRows(int rows) {
        _rows = rows;
    }

    public void setColumns(int columns) {
        _columns = columns;
    }

    public void setDisabled(String disabled) {
        _disabled = disabled;
    }

    public void setPlaceholderMessageKey(String placeholderMessageKey) {
        _placeholderMessageKey = placeholderMessageKey;
    }

    @Override
    public int doStartTag() throws JspException {
        StringBuilder buffer = new StringBuilder("<textarea ");
        buffer.append(TagUtils.attribute("name", _name));
        buffer.append(TagUtils.attribute("id", _name));
        // Rows and columns stay at 0 unless set, and a value of 0 or below leaves the attribute
        // out, so the browser's default size applies.
        if (_rows > 0) {
            buffer.append(TagUtils.attribute("rows", _rows));
        }
        if (_columns > 0) {
            buffer.append(TagUtils.attribute("cols", _columns));
        }
        if (!StringUtils.isEmpty(_placeholderMessageKey)) {
            buffer.append(TagUtils.attribute("placeholder",
                    LocaleSupport.getLocalizedMessage(pageContext, _placeholderMessageKey)));
        }
        if (TagUtils.toBoolean("disabled", _disabled, this, pageContext)) {
            buffer.append(TagUtils.attribute("disabled", "disabled"));
        }
        buffer.append(">");
        FormTag form = (FormTag) findAncestorWithClass(this, FormTag.class);
        Object value = TagUtils.getInputValue(form, _name, pageContext);
        // An array of values becomes one line per element: {"a","b"} gives "a\nb".
        if (value instanceof String[]) {
            value = String.join("\n", (String[]) value);
        }
        // A null value leaves the textarea empty; any other value is HTML-escaped, so a value
        // holding "</textarea>" or "<" stays plain text inside the element.
        if (value != null) {
            buffer.append(StringEscapeUtils.escapeHtml(value.toString()));
        }
        buffer.append("</textarea>");
        try {
            pageContext.getOut().print(buffer.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }
}
