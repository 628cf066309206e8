package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Creates a button of type "button" (which doesn't submit a form) with an onclick
 * that does the same as an input button of type "submit", with additional features:
 * <ul>
 *  <li> onSubmit support</li>
 *  <li>action URL overridden</li>
 *  <li>disable button after a click</li>
 * </ul>
 */
public class ButtonTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    private String _name;
    private String _action;
    private String _messageKey;
    private String _onSubmit;
    private String _accessKey;
    private String _disabled;
    private String _target;
    private boolean _disableOnSubmit = true;
    private boolean _needsWriteAccess = true;
    private String _classAttribute;

    private String _icon;

    public void setName(String name) {
        _name = name;
    }

    public void setAction(String action) {
        _action = action;
    }

    public void setMessageKey(String messageKey) {
        _messageKey = messageKey;
    }

    /**
     * The CSS class that should be applied to the button.
     */
    public void setClassAttribute(String classAttribute) {
        _classAttribute = classAttribute;
    }

    public void setOnSubmit(String onSubmit) {
        _onSubmit = onSubmit;
    }

    public void setAccessKey(String accessKey) {
        _accessKey = accessKey;
    }

    public void setDisableOnSubmit(String disableOnSubmit) {
        _disableOnSubmit = TagUtils.toBoolean(disableOnSubmit);
    }

    public void setDisabled(String disabled) {
        _disabled = disabled;
    }

    public void setTarget(String target) {
        _target = target;
    }

    public void setNeedsWriteAccess(String needsWriteAccess) {
        _needsWriteAccess = TagUtils.toBoolean(needsWriteAccess);
    }

    @Override
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        // Without write access the button is left out and nothing at all is printed.
        if (_needsWriteAccess) {
            if (!WebUtils.hasWriteAccess()) {
                return EVAL_PAGE;
            }
        }

        try {
            JspWriter out = pageContext.getOut();
            out.print("<button ");

            // The id falls back from the id attribute to the name, then to one derived from the
            // message key. "submit" is replaced because a control with that id would shadow
            // form.submit() for scripts on the page.
            String id = getId();
            if (id == null) {
                id = _name;
            }
            if (id == null) {
                id = TagUtils.getId(_messageKey);
                if ("submit".equals(id)) {
                    id = "submit_id";
                }
            }
            out.print(TagUtils.attribute("id", id));

            if (_name != null) {
                _name = (String) TagUtils.evaluate("name", _name, String.class, this, pageContext);
                out.print(TagUtils.attribute("name", _name));
            }
            out.print(TagUtils.attribute("type", "button"));

            Character accessKey = null;
            // The resolved key is written lower-case and reused below to emphasize it in the label
            // text.
            if ((accessKey = TagUtils.resolveAccessKey(pageContext, _accessKey)) != null) {
                out.print(TagUtils.attribute("accesskey", Character.valueOf(Character.toLowerCase(accessKey))));
            }

            // The disabled attribute is written only when the evaluated value converts to true.
            if (TagUtils.toBoolean((String) TagUtils.evaluate("disabled", _disabled, String.class, this, pageContext))) {
                out.print(TagUtils.attribute("disabled", "yes"));
            }

            if (_classAttribute != null) {
                out.print(TagUtils.attribute("class", _classAttribute));
            }

            // The steps run in order: disable, set the action, set the target, submit. The button
            // is disabled before submitting, so a second click cannot resubmit. With onSubmit
            // "check()" and action "/save", the result is "if (check()) {
            // this.disabled=true;this.form.action='/save';HTMLFormElement.prototype.submit.call(this.form) }".
            String onclick = "";
            _onSubmit = (String) TagUtils.evaluate("onSubmit", _onSubmit, String.class, this, pageContext);
            if (_onSubmit != null) {
                onclick += "if (" + _onSubmit + ") { ";
            }
            if (_disableOnSubmit) {
                onclick += "this.disabled=true;";
            }
            if (_action != null) {
                onclick += "this.form.action='" + TagUtils.evaluate("action", _action, String.class, this, pageContext) + "';";
            }
            if (!StringUtils.isEmpty(_target)) {
                onclick += "this.form.target='" + _target + "';";
            }
            // Submission is always scripted because a button of type "button" never submits on its
            // own.
            onclick += "HTMLFormElement.prototype.submit.call(this.form)";
            if (_onSubmit != null) {
                onclick += " }";
            }

            out.print(TagUtils.attribute("onclick", onclick));
            out.print(">");

            String text = "";
            _messageKey = (String) TagUtils.evaluate("messageKey", _messageKey, String.class, this, pageContext);
            if (!StringUtils.isEmpty(_messageKey)) {
                text = LocaleSupport.getLocalizedMessage(pageContext, _messageKey);
            } else if (getBodyContent() != null) {
                text = getBodyContent().getString();
            }

            // With an icon set, the text only becomes the image alt and the access key is not
            // emphasized.
            if (StringUtils.isEmpty(_icon)) {
                out.print(TagUtils.emphasizeAccessKey(text, accessKey));
            } else {
                out.print("<img src='/static/images/");
                out.print(_icon);
                out.print("' alt='");
                out.print(text);
                out.print("'/>");
            }

            out.print("</button>");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }

    public String getIcon() {
        return _icon;
    }

    public void setIcon(String icon) {
        _icon = icon;
    }
}
