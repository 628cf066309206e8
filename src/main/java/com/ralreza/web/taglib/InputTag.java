package com.ralreza.web.taglib;

import com.ralreza.server.ManagerBase;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;

import java.io.IOException;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.core.LoopTagSupport;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders one HTML input element at the end tag, optionally preceded by the tag-it resources and
 * setup script. Attributes that can hold expressions are evaluated in doEndTag, not in the
 * setters.
 */
public class InputTag extends TagSupport {

    private static final long serialVersionUID = 1L;
    private static final String STYLE_TEXT_INPUT = "textInput";
    /**
     * SIZE_SMALL and SIZE_LARGE are what size="small" and size="large" become; "medium" writes no
     * size attribute at all.
     */
    private static final String SIZE_SMALL = "6";
    private static final String SIZE_LARGE = "50";
    private String _type;
    private String _name;
    private String _id;
    private String _value;
    private String _disabled;
    private String _readOnly;
    private Integer _maxLength;
    private String _onClick;
    private String _onKeyUp;
    private String _onChange;
    private String _onBlur;
    private String _size;
    private boolean _indexed;
    private String _autocomplete;
    private String _src;
    private String _style;
    private String _altMessageKey;
    private String _titleMessageKey;
    private String _checked;
    private String _accept;
    private String _tagit;
    private String _placeholderMessageKey;
    private String _classAttribute;

    /**
     * Allows setting the autocomplete field of the input.
     */
    public void setAutocomplete(String autocomplete) {
        _autocomplete = autocomplete;
    }

    /**
     * Retrieves the value of the autocomplete input element.
     */
    public String getAutocomplete() {
        return _autocomplete;
    }

    /**
     * Allows for setting the type of the input element.
     */
    public void setType(String type) {
        _type = type;
    }

    /**
     * Sets the name of the input element to create.
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Retrieves the name of the input element.
     */
    public String getName() {
        return _name;
    }

    /**
     * Allows for setting the optional class attribute.
     */
    public void setClassAttribute(String classAttribute) {
        _classAttribute = classAttribute;
    }

    /**
     * Allows for setting the optional id.  If not provided, meaning either null or empty, default to be the
     * name.
     */
    @Override
    public void setId(String id) {
        _id = id;
    }

    /**
     * Allows for getting the optional id.
     */
    @Override
    public String getId() {
        return _id;
    }

    /**
     * Allows for setting the value of the input element.
     */
    public void setValue(String value) {
        _value = value;
    }

    /**
     * This sets whether the input will be disabled.
     */
    public void setDisabled(String disabled) {
        _disabled = disabled;
    }

    /**
     * This allows the user to set whether the input element is readOnly or not.
     */
    public void setReadOnly(String readOnly) {
        _readOnly = readOnly;
    }

    /**
     * Allows for setting the max length of the input field.
     */
    public void setMaxLength(Integer maxLength) {
        _maxLength = maxLength;
    }

    /**
     * Allows for setting an action to perform when clicked.
     */
    public void setOnClick(String onClick) {
        _onClick = onClick;
    }

    /**
     * Allows for setting an action to perform when key is released.
     */
    public void setOnKeyUp(String onKeyUp) {
        _onKeyUp = onKeyUp;
    }

    /**
     * Allows for setting an action to perform when input value is changed.
     */
    public void setOnChange(String onChange) {
        _onChange = onChange;
    }

    /**
     * Allows for setting an action to perform when input loses focus.
     */
    public void setOnBlur(String onBlur) {
        _onBlur = onBlur;
    }

    /**
     * Allows for setting the size preference for the input element.
     */
    public void setSize(String size) {
        this._size = size;
    }

    /**
     * Indicates whether this is an indexed tag.
     */
    public void setIndexed(String indexed) {
        // Converted once, here, without the page context that disabled and readOnly are given in
        // doEndTag.
        _indexed = TagUtils.toBoolean(indexed);
    }

    /**
     * Allows for changing the src URL.
     */
    public final void setSrc(String src) {
        _src = src;
    }

    /**
     * Allows for inserting custom style information into the html tag.
     */
    public final void setStyle(String style) {
        _style = style;
    }

    /**
     * Allows for setting the message key associated with an #alt# to the html tag.
     */
    public final void setAltMessageKey(String altMessageKey) {
        _altMessageKey = altMessageKey;
    }

    /**
     * Allows for retrieving the message key associated with an #alt# to the html tag.
     */
    public final String getAltMessageKey() {
        return _altMessageKey;
    }

    /**
     * Allows for setting the message key associated with a #title# to the html tag.
     */
    public final void setTitleMessageKey(String titleMessageKey) {
        _titleMessageKey = titleMessageKey;
    }

    /**
     * Sets the checked status of this checkbox tag.
     */
    public final void setChecked(String checked) {
        _checked = checked;
    }

    /**
     * Retrieves the checked status of this checkbox tag.
     */
    public final String getChecked() {
        return _checked;
    }

    /**
     * Retrieves the value of the accept attribute of a file tag.
     */
    public final String getAccept() {
        return _accept;
    }

    /**
     * Sets the accept of a file input type.
     */
    public final void setAccept(String accept) {
        _accept = accept;
    }

    /**
     * Usage: <inputTag type="text" tagit="true" />
     * Enables the tag-it script for this input, offering the known labels as available tags.
     */
    public void setTagIt(String tagIt) {
        _tagit = tagIt;
    }

    public final void setPlaceholderMessageKey(String placeholderMessageKey) {
        _placeholderMessageKey = placeholderMessageKey;
    }

    /**
     * Called when the end of the tag is found.
     *
     * @return EVAL_PAGE
     */
    @Override
    public int doEndTag()
            throws JspException {
        StringBuilder buffer = new StringBuilder();
        // The name is rewritten in place: evaluated, then URL-encoded for expandable tags, then
        // given the loop index. This order keeps the index brackets out of the encoding. Every
        // later use, including the tag-it selector, the default id and the form lookup, sees the
        // final name.
        _name = TagUtils.evaluate("name", _name, String.class, this, pageContext);

        // Encode the name for expandable tags.
        if (this instanceof ExpandableTag) {
            _name = UrlEncoder.encodeUtf8(_name);
        }

        _onClick = (String) TagUtils.evaluate("onClick", _onClick, String.class, this, pageContext);

        // If indexed, the index of the enclosing loop tag is appended to the name.
        if (_indexed) {
            // Indexed tags must sit inside a JSTL loop tag; without one the ancestor lookup yields
            // null and the call on it fails. Example: name "item" on the fourth iteration becomes
            // "item[3]", because the index is zero-based.
            LoopTagSupport itag = (LoopTagSupport) findAncestorWithClass(this, LoopTagSupport.class);
            int index = itag.getLoopStatus().getIndex();

            // Set the name attribute.
            _name += "[" + index + "]";
        }

        // Check if tagIt flag is true, then add the tag-it script with the known labels.
        if (TagUtils.toBoolean("tagit", _tagit, this, pageContext)) {
            // The script and resource tags go into the buffer ahead of the input element. The
            // setup runs in a document-ready handler, so the input exists by the time the script
            // looks up the name.
            addTagItScript(buffer, _name);
        }

        try {
            buffer.append("<input ");

            // Append a few optional fields.
            buffer.append(TagUtils.attribute("type", _type));
            // Password inputs always get autocomplete="new-password", whatever the case of the
            // type.
            if ("password".equalsIgnoreCase(_type)) {
                buffer.append(TagUtils.attribute("autocomplete", "new-password"));
            }
            buffer.append(TagUtils.attribute("src", _src));
            buffer.append(TagUtils.attribute("style", _style));
            buffer.append(TagUtils.attribute("name", _name));
            String id;
            // A null or empty id falls back to the final name, including any index suffix, so a
            // label's for attribute can target it.
            if (StringUtils.isEmpty(_id)) {
                id = _name;
            } else {
                id = (String) TagUtils.evaluate("id", _id, String.class, this, pageContext);
            }
            buffer.append(TagUtils.attribute("id", id));
            buffer.append(TagUtils.attribute("accept", _accept));
            buffer.append(TagUtils.attribute("maxlength", _maxLength));
            buffer.append(TagUtils.attribute("onclick", _onClick));
            buffer.append(TagUtils.attribute("onkeyup", (String) TagUtils.evaluate("onKeyUp", _onKeyUp, String.class,
                    this, pageContext)));
            buffer.append(TagUtils.attribute("onchange", _onChange));
            buffer.append(TagUtils.attribute("onblur", _onBlur));

            buffer.append(TagUtils.attribute("checked", _checked));

            // Add in the optional alt tag if attribute populated.
            if (!(StringUtils.isEmpty(_altMessageKey))) {
                addAlt(buffer);
            }
            if (!(StringUtils.isEmpty(_titleMessageKey))) {
                addTitle(buffer);
            }

            // Add in the optional size if the attribute is populated to anything except "medium", the default.
            if (!StringUtils.isEmpty(_size) && !("medium".equalsIgnoreCase(_size))) {
                if ("small".equalsIgnoreCase(_size)) {
                    buffer.append(TagUtils.attribute("size", SIZE_SMALL));
                } else if ("large".equalsIgnoreCase(_size)) {
                    buffer.append(TagUtils.attribute("size", SIZE_LARGE));
                } else {
                    buffer.append(TagUtils.attribute("size", _size));
                }
            }

            // Add in the optional disabled if the attribute is populated to true.
            if (TagUtils.toBoolean("disabled", _disabled, this, pageContext)) {
                buffer.append(TagUtils.attribute("disabled", "yes"));
            }

            // Add in the optional readonly if the attribute is populated to true.
            if (TagUtils.toBoolean("readOnly", _readOnly, this, pageContext)) {
                buffer.append(TagUtils.attribute("readonly", "yes"));
            }

            // Add in an optional autocomplete if set.
            if (!StringUtils.isEmpty(_autocomplete)) {
                buffer.append(TagUtils.attribute("autocomplete", _autocomplete));
            }

            // Add in an optional placeholder if set.
            if (!StringUtils.isEmpty(_placeholderMessageKey)) {
                addPlaceholder(buffer);
            }

            // May be null when the input is outside a form tag; it is passed as is to every
            // getInputValue lookup below.
            FormTag form = (FormTag) findAncestorWithClass(this, FormTag.class);

            // We have to adjust the way we render the input tag based on the type attribute.
            String value = (String) TagUtils.evaluate("value", _value, String.class, this, pageContext);
            if ("radio".equalsIgnoreCase(_type)) {
                buffer.append(TagUtils.attribute("value", value));

                // If form contains a matching value then make this selected.
                Object fvalue = TagUtils.getInputValue(form, _name, pageContext);
                // Compared as strings, so a form value of Integer 2 checks the radio whose value
                // is "2".
                if ((value != null) && (fvalue != null) && value.equals(fvalue.toString())) {
                    buffer.append(TagUtils.attribute("checked", "checked"));
                }
                appendClassAttribute(buffer, new StringBuilder());
            } else {
                if ("checkbox".equalsIgnoreCase(_type)) {
                    buffer.append(TagUtils.attribute("value", value));

                    // If form contains a true value then make this checked.
                    Object fvalue = TagUtils.getInputValue(form, _name, pageContext);
                    // For checkboxes the form value must be a Boolean or null; any other type
                    // fails the cast. The value attribute is written whatever the form state.
                    if ((fvalue != null) && ((Boolean) fvalue)) {
                        buffer.append(TagUtils.attribute("checked", "checked"));
                    }
                    appendClassAttribute(buffer, new StringBuilder());
                } else {
                    // Add in optional textbox class, which is only text boxes and not any other kinds of inputs.
                    StringBuilder classBuilder = new StringBuilder();
                    // Only text-like inputs get the textInput class; radio and checkbox start from
                    // an empty class buffer.
                    classBuilder.append(STYLE_TEXT_INPUT);
                    appendClassAttribute(buffer, classBuilder);

                    if (value != null) {
                        buffer.append(TagUtils.attribute("value", value));
                    } else {
                        // Check if the value is in the form.  If it is, we need to set the value.
                        if (!StringUtils.isEmpty(_name)) {
                            Object fvalue = TagUtils.getInputValue(form, _name, pageContext);
                            // Empty strings skip escaping and are written unchanged. Values that
                            // are neither a String nor a String array go to the attribute
                            // unchanged.
                            if (fvalue instanceof String && !StringUtils.isEmpty((String) fvalue)) {
                                fvalue = StringEscapeUtils.escapeHtml((String) fvalue);
                            } else if (fvalue instanceof String[]) {
                                // Each element is escaped before joining, and the escaped strings
                                // are written back into the array the lookup returned.
                                String[] strings = (String[]) fvalue;
                                for (int i = 0; i < strings.length; i++) {
                                    strings[i] = StringEscapeUtils.escapeHtml(strings[i]);
                                }
                                fvalue = StringUtils.join(strings);
                            }

                            buffer.append(TagUtils.attribute("value", fvalue));
                        }
                    }
                }
            }

            // Close the tag.
            buffer.append("/>");

            // Append the built text to the JspWriter.
            pageContext.getOut().print(buffer.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }

        // TagSupport.doEndTag returns EVAL_PAGE, so the rest of the page is processed.
        return super.doEndTag();
    }

    /**
     * Adds the className to the text input style class if it is present, adding in a space as necessary, and then adds
     * the result to the result buffer.
     *
     * @param resultBuffer Buffer to append the resulting class attribute to.
     * @param classBuffer Buffer for holding class values.
     */
    private void appendClassAttribute(
            StringBuilder resultBuffer,
            StringBuilder classBuffer) {
        // Example: base "textInput" with classAttribute "wide" gives class="textInput wide". On a
        // radio or checkbox the same attribute gives " wide", with a leading space. No class
        // attribute is written when both are empty.
        if (_classAttribute != null) {
            classBuffer.append(' ');
            classBuffer.append(_classAttribute);
        }

        if (classBuffer.length() > 0) {
            resultBuffer.append(TagUtils.attribute("class", classBuffer));
        }
    }

    /**
     * Evaluates the message key and adds it to the title attribute of the html tag.
     */
    private void addTitle(StringBuilder buffer) throws JspException {
        // The key is evaluated first. An expression that yields an empty key adds no title, rather
        // than looking up an empty message.
        String title = (String) TagUtils.evaluate("titleMessageKey", _titleMessageKey, String.class, this, pageContext);
        if (!(StringUtils.isEmpty(title))) {
            buffer.append(TagUtils.attribute("title", LocaleSupport.getLocalizedMessage(pageContext, title)));
        }
    }

    /**
     * Evaluates the message key and adds it to the alt attribute of the html tag.
     */
    private void addAlt(StringBuilder buffer)
            throws JspException {
        String alt = (String) TagUtils.evaluate("altMessageKey", _altMessageKey, String.class, this, pageContext);
        if (!(StringUtils.isEmpty(alt))) {
            buffer.append(TagUtils.attribute("alt", LocaleSupport.getLocalizedMessage(pageContext, alt)));
        }
    }

    /**
     * Evaluates the message key and adds it to the placeholder attribute of the html tag.
     */
    private void addPlaceholder(StringBuilder buffer) throws JspException {
        String alt = (String) TagUtils.evaluate("placeholderMessageKey", _placeholderMessageKey, String.class, this, pageContext);
        if (!(StringUtils.isEmpty(alt))) {
            buffer.append(TagUtils.attribute("placeholder", LocaleSupport.getLocalizedMessage(pageContext, alt)));
        }
    }

    /**
     * Adds the tag-it script and requisite files, offering the known labels as available tags.
     *
     * @param buffer StringBuilder where we add the file references and script.
     * @param name String name of the element.
     */
    private void addTagItScript(
            StringBuilder buffer,
            String name) {
        // Add the references for the required files.
        buffer.append(TagUtils.getLinkTag("/includes/jquery-ui.min.css"));
        buffer.append(TagUtils.getScriptTag("/scripts/jquery-ui.min.js"));
        buffer.append(TagUtils.getScriptTag("/includes/tag-it.js"));
        buffer.append(TagUtils.getLinkTag("/includes/jquery.tagit.css"));

        // Add in the call to setup and activate tagit
        buffer.append("<script type=\"text/javascript\">\n");
        // noConflict releases the $ name. The ready callback receives jQuery as its $ parameter,
        // so $ is usable inside it.
        buffer.append("    jQuery.noConflict();\n");
        buffer.append("    jQuery(document).ready(function($) {\n");
        buffer.append("    $('input[name=\"").append(name).append("\"]').tagit({");
        buffer.append("availableTags: [");
        appendTags(buffer);
        buffer.append("]");
        buffer.append("})\n");

        // Add in a keyup handler that removes the tooltip once no tag is longer than 40 characters.
        buffer.append("    jQuery('input.ui-widget-content').keyup(function(){\n");
        // The handler reads the field with the fixed id "labels", not this input's name, and
        // splits it on commas. The tooltip is destroyed only when no tag exceeds 40 characters; a
        // single longer tag keeps it.
        buffer.append("    var limitReached= false;\n");
        buffer.append(" var tags = jQuery('#labels').val().split(',');\n");
        buffer.append("    jQuery.each(tags,function(index,tag) {\n");
        buffer.append("if(tag.length > ").append(40).append(") {\n");
        buffer.append("limitReached = true;\n");
        buffer.append("}\n});\n");
        buffer.append("    if(!limitReached) {\n");
        buffer.append("    jq('ul.tagit').jqxTooltip('destroy');}\n");
        buffer.append("    });\n");
        buffer.append("    });\n");

        buffer.append("</script>\n");
    }

    /**
     * Adds the tags to the buffer.
     *
     * @param buffer StringBuilder where we add the tags, each enclosed in double quotes.
     */
    private void appendTags(StringBuilder buffer) {
        Set<String> labels = ManagerBase.getAllLabels();

        // The first flag keeps a separator off the front. Example: labels a and b render as "a",
        // "b"; an empty set gives availableTags: [].
        boolean first = true;
        for (String label : labels) {
            if (first) {
                first = false;
            } else {
                buffer.append(", ");
            }

            // Escape the label so it stays inside the javascript string literal.
            buffer.append("\"").append(StringEscapeUtils.escapeJavaScript(label)).append("\"");
        }
    }
}
