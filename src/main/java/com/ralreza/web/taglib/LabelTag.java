package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Label tag is used to handle the output of the fmt tags and provide
 * a simple and uniform way to provide labels to form inputs.
 *
 */
public class LabelTag extends BodyTagSupport {
    private static final long serialVersionUID = 1L;
    private static final String STYLE = "required";
    private String _required;
    private String _inputName;
    private String _messageKey;
    private String _accessKey;
    private String _titleKey;
    private boolean _withColon;
    private boolean _wrap;
    private String _classAttribute;
    
    /**
     * Whether clicking the label focuses the jqx combobox of the input.  Defaults to false.
     */
    private boolean _useJqx;

    /**
     * The colon is on by default. wrap and useJqx default to false, so labels get the nowrap class
     * unless wrap is set.
     */
    public LabelTag() {
        _withColon = true;
    }

    public void setRequired(String required) {
        _required = required;
    }

    public void setInputName(String inputName) {
        _inputName = inputName;
    }

    public void setMessageKey(String messageKey) {
        _messageKey = messageKey;
    }

    public void setTitleKey(String titleKey) {
        _titleKey = titleKey;
    }

    public void setAccessKey(String accessKey) {
        _accessKey = accessKey;
    }

    public void setClassAttribute(String classAttribute) {
        _classAttribute = classAttribute;
    }

    public void setWithColon(boolean withColon) {
        _withColon = withColon;
    }

    public void setWrap(String wrap) {
        _wrap = TagUtils.toBoolean(wrap);
    }
    
    public void setUseJqx(boolean useJqx) {
        _useJqx = useJqx;
    }

    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    /**
     * The label element is opened and closed only when inputName is non-empty; otherwise the
     * content, required marker and colon are written bare. The access key is resolved before that
     * check because emphasizeAccessKey uses it either way.
     */
    public int doEndTag() throws JspException {
        try {
            /*
             * The long and the short of which is that this will set the
             * "for" attribute if the inputName is populated, appending to the buffer
             * <label for="name">
             */
            StringBuilder buffer = new StringBuilder();

            // Resolve the accesskey regardless it's needed later.
            Character accessKey = TagUtils.resolveAccessKey(pageContext,
                    _accessKey);
            
            // Create a label tag and add optional attributes.
            if (!StringUtils.isEmpty(_inputName)) {

                _inputName = (String) TagUtils.evaluate("inputName", _inputName, String.class,
                        this, pageContext);

                buffer.append("<label ");
                
                if( _useJqx ) {
                    // Stores the id in the id field inherited from TagSupport. Example: input
                    // "city" gives label id "label-city", which the click script below refers to.
                    id = "label-" + _inputName;
                    buffer.append(TagUtils.attribute("id", id));
                }
                
                buffer.append(TagUtils.attribute("for", _inputName));
                buffer.append(TagUtils.attribute("class", _classAttribute));
                buffer.append(TagUtils.attribute("accesskey", accessKey));

                String titleKey = (String) TagUtils.evaluate("titleKey", _titleKey, String.class, this, pageContext);
                if (!StringUtils.isEmpty(titleKey)) {
                    buffer.append(TagUtils.attribute("title", LocaleSupport.getLocalizedMessage(pageContext, titleKey)));
                }

                if (!_wrap) {
                    buffer.append(TagUtils.attribute("class", "nowrap"));
                }
                buffer.append(">");
            }

            // Append the content.
            String content = "";

            // First check if we have a message key, then use the body content.
            String messageKey = (String) TagUtils.evaluate("messageKey", _messageKey, String.class, this, pageContext);
            // A non-empty message key wins. The body, trimmed, is used only when no key is given.
            if (!StringUtils.isEmpty(messageKey)) {
                // Lookup the message.
                content = LocaleSupport.getLocalizedMessage(this.pageContext,
                        messageKey);
            } else {
                if (getBodyContent() != null) {
                    content = getBodyContent().getString().trim();
                }
            }

            // Check if we have an access key to drop in.
            content = TagUtils.emphasizeAccessKey(content, accessKey);
            buffer.append(content);

            // Check if should be required.
            boolean required = TagUtils.toBoolean("required", _required, this, pageContext);
            // The marker span is always written and only hidden when not required, so it is in the
            // page either way under its id. Example: input "email" gives requiredSpan_email.
            buffer.append("<span id='requiredSpan_");
            buffer.append(_inputName);
            buffer.append("' class='");
            buffer.append(STYLE).append("'");
            if (!required) {
                buffer.append(" style='display:none'");
            }
            buffer.append(">*</span>");

            // The colon follows the marker, inside the label when there is one.
            if (_withColon) {
                buffer.append(":");
            }
            if (!StringUtils.isEmpty(_inputName)) {
                buffer.append("</label>");
            }
            
            if( _useJqx ) {
                buffer.append("<script>");
                buffer.append("jQuery('#").append(id).append("').on('click', function() {\n");
                // Focuses the jqx combobox whose id equals the input name.
                buffer.append("    jQuery(\"#").append(_inputName).append("\").jqxComboBox('focus');\n");
                buffer.append("});");
                buffer.append("</script>");
            }
            
            pageContext.getOut().write(buffer.toString());
            return EVAL_PAGE;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }
}
