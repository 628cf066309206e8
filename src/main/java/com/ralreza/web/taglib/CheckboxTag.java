/*
 * Renders one checkbox input straight to the page and skips any body. The name, id, onClick and
 * value attributes are evaluated as expressions, and disabled goes through the boolean evaluator,
 * while master and highlight are read as literal flags. The click handler is built in order: the
 * master toggle or the row highlight call first, then any onClick expression, so page script runs
 * after the built-in call.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A checkbox of a list. It is checked when the form bean's property of the same name holds its
 * value. A master checkbox has no value and checks or clears all checkboxes of its name; with
 * highlight the row of a checked box is highlighted.
 */
public class CheckboxTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    private String _name;
    private String _value;
    private String _onClick;
    private String _disabled;
    private String _highlight;
    private String _master;
    private String _idExpression;

    public void setName(String name) {
        _name = name;
    }

    public void setValue(String value) {
        _value = value;
    }

    public void setOnClick(String onClick) {
        _onClick = onClick;
    }

    public void setDisabled(String disabled) {
        _disabled = disabled;
    }

    public void setHighlight(String highlight) {
        _highlight = highlight;
    }

    public void setMaster(String master) {
        _master = master;
    }

    @Override
    public void setId(String id) {
        _idExpression = id;
    }

    @Override
    public int doStartTag() throws JspException {
        String name = (String) TagUtils.evaluate("name", _name, String.class, this, pageContext);
        String id = (String) TagUtils.evaluate("id", _idExpression, String.class, this, pageContext);
        String onClick = (String) TagUtils.evaluate("onClick", _onClick, String.class, this, pageContext);
        StringBuilder click = new StringBuilder();
        StringBuilder buffer = new StringBuilder("<input type=\"checkbox\" ");
        buffer.append(TagUtils.attribute("id", id));
        // A master box gets no name or value, so it is never submitted and never starts checked;
        // its handler is passed the name of the boxes it controls.
        if (TagUtils.toBoolean(_master)) {
            click.append("toggleCheckboxes(this, '").append(name).append("');");
        } else {
            String value = (String) TagUtils.evaluate("value", _value, String.class, this, pageContext);
            buffer.append(TagUtils.attribute("name", name));
            buffer.append(TagUtils.attribute("value", value));
            FormTag form = (FormTag) findAncestorWithClass(this, FormTag.class);
            // The form bean is looked up under the enclosing form's name in any scope; without a
            // form tag or a bean, isChecked gets null and the box starts unchecked.
            Object formBean = form == null || form.getName() == null ? null : pageContext.findAttribute(form.getName());
            if (TagUtils.isChecked(name, value, formBean)) {
                buffer.append(TagUtils.attribute("checked", "checked"));
            }
            if (TagUtils.toBoolean(_highlight)) {
                click.append("highlightRow(this);");
            }
        }
        if (onClick != null) {
            click.append(onClick);
        }
        // The onclick attribute is written only when some handler was added; for example, a plain
        // box with neither highlight nor onClick gets none.
        if (click.length() > 0) {
            buffer.append(TagUtils.attribute("onclick", click));
        }
        if (TagUtils.toBoolean("disabled", _disabled, this, pageContext)) {
            buffer.append(TagUtils.attribute("disabled", "disabled"));
        }
        buffer.append("/>");
        try {
            pageContext.getOut().print(buffer.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }
}
