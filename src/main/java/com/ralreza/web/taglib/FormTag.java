/*
 * Writes an HTML form around its body. doStartTag prints the opening tag with its attributes, and
 * the body is written straight to the page. doEndTag closes the form and, unless focus is turned
 * off, appends a script that registers setFormFocus through appendOnLoad.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FormTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    private String _name;
    /**
     * The form defaults to POST when no method attribute is given.
     */
    private String _method = "POST";
    private String _onSubmit;
    private boolean _fileUpload;
    private String _target;
    private String _action;
    /**
     * The focus script is emitted by default.
     */
    private boolean _formFocus = true;
    private String _style;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setMethod(String method) {
        _method = method;
    }

    public void setOnSubmit(String onSubmit) {
        _onSubmit = onSubmit;
    }

    public void setFileUpload(String fileUpload) {
        _fileUpload = TagUtils.toBoolean(fileUpload);
    }

    public void setTarget(String target) {
        _target = target;
    }

    public void setAction(String action) {
        _action = action;
    }

    /**
     * This setter takes a boolean, unlike the string-typed setters that go through
     * TagUtils.toBoolean.
     */
    public void setFormFocus(boolean formFocus) {
        _formFocus = formFocus;
    }

    public boolean getFormFocus() {
        return _formFocus;
    }

    public void setStyle(String style) {
        _style = style;
    }

    @Override
    public int doStartTag() throws JspException {

        try {
            JspWriter out = pageContext.getOut();
            out.print("<form ");
            out.print(TagUtils.attribute("method", _method));
            // The name attribute supplies both the id and the name of the form.
            out.print(TagUtils.attribute("id", _name));
            out.print(TagUtils.attribute("name", _name));

            // onSubmit and action are expression-evaluated and stored back, while method, target
            // and style are printed exactly as set.
            _onSubmit = (String) TagUtils.evaluate("onSubmit", _onSubmit, String.class, this, pageContext);
            out.print(TagUtils.attribute("onSubmit", _onSubmit));
            out.print(TagUtils.attribute("target", _target));

            // The multipart encoding is added only for file-upload forms, because a browser sends
            // file contents only with that enctype.
            if (_fileUpload) {
                out.print(TagUtils.attribute("enctype", "multipart/form-data"));
            }

            _action = (String) TagUtils.evaluate("action", _action, String.class, this, pageContext);
            out.print(TagUtils.attribute("action", _action));

            out.print(TagUtils.attribute("style", _style));

            out.print(">");
        } catch (IOException e) {
            throw new JspException(e);
        }
        // EVAL_BODY_INCLUDE writes the body directly between the opening and closing tags without
        // buffering.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        try {
            JspWriter out = pageContext.getOut();

            out.print("</form>");

            // The script is printed after the closing tag, so the form is already in the markup
            // when the script is parsed.
            if (getFormFocus()) {
                out.print("<script ");
                out.print("type=\"text/javascript\">appendOnLoad(setFormFocus);</script>");
            }

        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
