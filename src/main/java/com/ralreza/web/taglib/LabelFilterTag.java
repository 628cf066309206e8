package com.ralreza.web.taglib;

import com.ralreza.web.WebUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Tag that generates the appropriate HTML and javascript required to create a
 * simple combobox for adding and choosing among a list of labelTags.
 *
 */
public class LabelFilterTag extends BodyTagSupport {

    /**
     * The serialization ID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * String form of a set of labels, passed to the init method inside a javascript string literal.
     */
    private String _labels;
    /**
     * The name of the form, referenced as document.name by the script.
     */
    private String _name;
    /**
     * JSON form of the label map, passed to the init method.
     */
    private String _labelMap;
    /**
     * JSON form of the initial set of items, passed to the init method.
     */
    private String _items;

    /**
     * Every field starts as an empty string, so an unset name or labels value is concatenated as
     * empty text rather than "null".
     */
    public LabelFilterTag() {
        super();

        _labels = "";
        _name = "";
        _labelMap = "";
        _items = "";
    }

    /**
     * Sets the name of the form.
     *
     * @param name The name of the form.
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Retrieves the name of the form.
     *
     * @return The name of the form.
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the optional set of labels to start with.
     *
     * @param labels Comma separated list of labelTags.
     * @throws javax.servlet.jsp.JspException
     */
    public void setLabelTags(String labels)
            throws JspException {
        // Evaluated in the setter. The container supplies the page context before it calls
        // attribute setters, so pageContext is available here.
        labels = TagUtils.evaluate("labelTags", labels, String.class, this, pageContext);
        _labels = labels;
    }

    /**
     * Retrieves the current set of comma separated labels.
     *
     * @return Comma separated list of labelTags.
     */
    public String getLabelTags() {
        return _labels;
    }

    /**
     * Sets the optional label map, evaluated as a Map and stored as JSON.
     *
     * @param map
     */
    public void setLabelMap(String map)
            throws JspException {
        Map evaluatedMap = (Map) TagUtils.evaluate("labelMap", map, Map.class, this, pageContext);
        ObjectMapper mapper = new ObjectMapper();
        try {
            // If serialization fails, the stack trace is printed and _labelMap keeps its previous
            // content, which is the empty string by default.
            _labelMap = mapper.writeValueAsString(evaluatedMap);
        } catch (IOException e) {
            e.printStackTrace();
            // TODO Implement some actual error handling here.
        }
    }

    /**
     * Retrieves the current label map.
     * @return JSON form of the label map.
     */
    public String getLabelMap() {
        return _labelMap;
    }

    /**
     * Retrieves the list of the items.
     * @return JSON form of the items.
     */
    public String getItems() {
        return _items;
    }

    /**
     * Sets the current set of items, evaluated as a List and stored as JSON.
     *
     */
    public void setItems(String srcItems)
            throws JspException {
        List items = (List) TagUtils.evaluate("items", srcItems, List.class, this, pageContext);
        ObjectMapper mapper = new ObjectMapper();
        try {
            _items = mapper.writeValueAsString(items);
        } catch (IOException e) {
            e.printStackTrace();
            // TODO Implement some actual error handling here.
        }
    }

    /**
     * Called when beginning the tag is found.
     *
     * @return EVAL_BODY_BUFFERED
     */
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Called when the end of the tag is found.
     *
     * @return EVAL_PAGE
     */
    public int doEndTag()
            throws JspException {
        StringBuilder buffer = new StringBuilder();
        // Each piece carries its own trailing comma, so the pieces can be appended in init's
        // argument order: jq, form, add text, delimiter, label map, labels, items. Example: name
        // "filter" with labels "a,b" gives LabelFilter.init(jq,document.filter,"<add
        // text>","<separator>",\n<map>,"a,b",<items>);
        String documentName = "document." + _name + ",";
        // The labels string is escaped and placed between double quotes, so it reaches the
        // script as one string literal.
        String labels = "\"" + StringEscapeUtils.escapeJavaScript(_labels) + "\",";
        String items = _items + ");\n";

        String addString = "\"" + WebUtils.lookupMessage("common.button.add") + "\",";
        String labelMap = (_labelMap.length() == 0 ? "null" : _labelMap) + ",";
        String delimiter = "\"" + WebUtils.lookupMessage("common.comboboxSeparator") + "\",\n";

        // Add the script tag referencing the javascript for the label filter.
        buffer.append("<script ");
        buffer.append("type=\"text/javascript\" src=\"static/fsWidgets/labelFilter.js\"></script>\n");

        // The isAdd hidden input below stores whether an add button was pressed
        buffer.append("<input type=\"hidden\" name=\"itemToAdd\" value=\"\" />");
        // isAdd starts as "no" and itemToAdd starts empty.
        buffer.append("<input type=\"hidden\" name=\"isAdd\" value=\"no\" />\n");
        buffer.append("<script type=\"text/javascript\">\n");
        buffer.append("var jq = jQuery.noConflict();\n");
        buffer.append("jq(document).ready(function () {\n");
        buffer.append("   LabelFilter.init(jq,");
        buffer.append(documentName);
        buffer.append(addString);
        buffer.append(delimiter);
        buffer.append(labelMap);
        buffer.append(labels);
        buffer.append(items);
        buffer.append("});\n");
        buffer.append("</script>\n");
        buffer.append("<table>\n");
        buffer.append("<tr>\n");
        buffer.append("<td style=\"padding-left:0px\"><div id=\"label_combobox\"></div></td>\n");
        buffer.append("<td style=\"padding-left:0px\"><div id=\"item_combobox\"></div></td>\n");
        buffer.append("<td><button type=\"button\" ");
        buffer.append("class=\"fs-button\" accesskey=\"A\" id=\"add_button\"></button></td>\n");
        buffer.append("</tr>\n");
        buffer.append("</table>");

        try {
            pageContext.getOut().print(buffer.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }

        return EVAL_PAGE;
    }
}
