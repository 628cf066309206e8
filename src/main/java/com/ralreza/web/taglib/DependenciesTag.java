/*
 * Prints a link with a triangle image that calls NetChart.show360Map, passing the anchor's own id
 * and a dependents flag. The id is "parent/" followed by the filtered node id. The markup is built
 * by a static method, so other code can append the same link to its own builder without a tag
 * instance.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * JSP Tag for showing an icon with a triangle in it, which links to the dependency graph of a node.
 *
 * The link calls the javascript method NetChart.show360Map to display the appropriate dependency graph.
 */
public class DependenciesTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty string, so an unset node id yields the id "parent/".
     */
    private String _nodeId = "";
    private boolean _dependents;

    @Override
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        StringBuilder content = new StringBuilder();

        createDependencyTag(content, _nodeId, _dependents);

        try {
            pageContext.getOut().print(content.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }

        return EVAL_PAGE;
    }

    /**
     * Struts TagUtils.filter escapes HTML-sensitive characters, so nodeId "a<b" gives id
     * "parent/a&lt;b". The dependents flag is appended as the literal true or false in the script
     * call.
     */
    public static void createDependencyTag(final StringBuilder builder, final String nodeId, final boolean dependents) {
        builder.append("<a id=\"").append("parent/").append(org.apache.struts.taglib.TagUtils.getInstance().filter(nodeId))
            .append("\" href=\"#\" onClick=\"NetChart.show360Map(this.id,").append(dependents)
                .append(")\">")
            .append("<img style='vertical-align: middle; padding-left:5px;' ")
                .append("src='static/images/deps/graph_triangle_3.png' /></a>");
    }

    public String getNodeId() {
        return _nodeId;
    }

    public void setNodeId(String nodeId) throws JspException {
        // Both setters evaluate their expression when the attribute is set rather than in
        // doEndTag, so the stored fields already hold final values.
        _nodeId = (String) TagUtils.evaluate("nodeId", nodeId, String.class, this, pageContext);
    }

    public void setDependents(String dependents) throws JspException {
        _dependents = ((Boolean) TagUtils.evaluate("dependents", dependents, Boolean.class, this, pageContext)).booleanValue();
    }
}
