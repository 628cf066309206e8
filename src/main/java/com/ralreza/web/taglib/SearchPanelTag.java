/*
 * Renders a search panel. The setters resolve their values through TagUtils.evaluate as they are
 * set, and doEndTag turns the stored values into hidden inputs, a script that calls
 * SearchPanel.init once the document is ready, and a table holding the input, combo box, button
 * and usage spans by id. The tag body is buffered and then dropped, so nothing inside the tag
 * reaches the page.
 */
package com.ralreza.web.taglib;

import com.ralreza.web.WebUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Script-less way to drop a HTML element in place. All content of the tag body
 * are ignored.
 */
public class SearchPanelTag extends BodyTagSupport {
    private static final long serialVersionUID = 1L;
    private String _name = "";
    private String _labels = "";
    private String _searchScope = "";
    private String _searchText=""; // search text to populate field

    /** Set name for this element */
    public void setName(String name) {
        _name = name;
    }

    /** Retrieve name, it is read on render. */
    public String getName() {
        return _name;
    }

    /** Set JS labels parameter */
    public void setLabelTags(String labels) throws JspException {
        // Evaluated at set time, so pageContext must already be set; JSP containers call
        // setPageContext before any attribute setter. The same holds for the scope and search
        // setters.
        _labels = TagUtils.evaluate("labelTags", labels, String.class, this, pageContext);
    }

    /** Retrieve JS labels parameter */
    public String getLabelTags() {
        return _labels;
    }


    /** Set Search Scope */
    public void setSearchScope(String searchScopeVal) throws JspException {
        _searchScope = TagUtils.evaluate("searchScope", searchScopeVal, String.class, this, pageContext);
    }

    /** Retrieve Search Scope */
    public String getSearchScope() {
        return _searchScope;
    }

    /** Set Search Text (autofill in text box) */
    public void setSearch(String searchVal) throws JspException {
        _searchText = TagUtils.evaluate("search", searchVal, String.class, this, pageContext);
    }

    /** Retrieve Search Text */
    public String getSearch() {
        return _searchText;
    }

    /** Buffers the body, which is never written out. */
    public int doStartTag() throws JspException {
        // Buffering keeps the body off the page, and doEndTag never reads or writes bodyContent,
        // so any body content is discarded.
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        StringBuilder buffer = new StringBuilder();
        // Each argument is wrapped in double quotes with a trailing comma so the appends below
        // join into one argument list. Only the scope and search text go through escapeJs.
        String name = "\"" + _name + "\","; // just the name of this element on the page
        String tags = "\"" + _labels + "\",";
        String searchScope = "\"" + escapeJs(_searchScope) + "\",";
        // The search label ends with a comma and newline. The usage argument joins the two usage
        // messages with a comma inside one string and also closes the init call with ");".
        String searchLabel = "\"" + WebUtils.lookupMessage("common.button.search") + "\",\n";
        String search = "\"" + escapeJs(_searchText) + "\",";
        String useage = "\"" + WebUtils.lookupMessage("searchpanel.usage.a") + "," + WebUtils.lookupMessage("searchpanel.usage.b") + "\");\n";

        buffer.append("<script type=\"text/javascript\" src=\"static/fsWidgets/searchPanel.js\"></script>");
        // The hidden fields carry the scope and search text as HTML-escaped attribute values.
        buffer.append("<input type=\"hidden\" name=\"searchScope\" value=\"");
        buffer.append(escapeHtml(_searchScope));
        buffer.append("\" />");
        buffer.append("<input type=\"hidden\" name=\"search\" value=\"");
        buffer.append(escapeHtml(_searchText));
        buffer.append("\" />");
        // Java Script funtion calls 
        buffer.append("<script type=\"text/javascript\">\n");
        // jQuery.noConflict() returns the jQuery object as jq, which is passed as the first init
        // argument.
        buffer.append("var jq = jQuery.noConflict();\n");
        buffer.append("jq(document).ready(function () {\n");
        buffer.append("   SearchPanel.init(jq,");
        // The append order fixes each value's position in the call: label, name, labels, scope,
        // search text, then usage.
        buffer.append(searchLabel);
        buffer.append(name);
        buffer.append(tags);
        buffer.append(searchScope);
        buffer.append(search);
        buffer.append(useage);
        buffer.append("});\n");
        buffer.append("</script>\n");
        buffer.append("<table>\n");
        buffer.append("<tr>\n");
        buffer.append("<td style=\"padding-right:0px\">");
        buffer.append("<input id=\"search_input\" style=\"padding-left: 5px;\" value=\"\"/></td>\n");
        buffer.append("<td style=\"padding-left:0px\"><div id=\"search_combobox\"></div></td>\n");
        buffer.append("<td><button type=\"button\" ");
        buffer.append("class=\"fs-button\" accesskey=\"S\" id=\"search_button\"></button></td>\n");
        buffer.append("</tr>\n");
        buffer.append("<tr>\n");
        buffer.append("  <td style=\"padding-top:0px\"><span id=\"usage1\"></span></td>\n");
        buffer.append("  <td style=\"padding-top:0px; ");
        buffer.append("padding-left:4px;\"><span id=\"usage2\"></span></td>\n");
        buffer.append("</tr>\n");
        buffer.append("</table>\n");
        

        // The whole markup is built before printing, so a failed message lookup happens before
        // anything is written. An IOException is wrapped in a JspException.
        try { 
            pageContext.getOut().print(buffer.toString());
        } catch (IOException ioe) {
            throw new JspException(ioe);
        }
        return EVAL_PAGE;
    }

    /** Encodes text for use inside a double-quoted HTML attribute value. */
    private static String escapeHtml(String value) {
        // String.valueOf turns null into the text "null" instead of throwing. For example, a<b"c
        // becomes a&lt;b&quot;c.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Encodes text for use inside a quoted JavaScript string literal within a script block. */
    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
