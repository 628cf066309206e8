package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Displays the action messages if they exist.  If the action messages are not empty, then the tag displays the
 * messages of the global message list.  Additionally, by nesting other tags, customized information may additionally
 * be displayed.
 */
public class IfMessagesTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    private static final String STYLE_MESSAGES_PRESENT = "messagesPresent";
    private static final String STYLE_MESSAGE = "message";

    private static final org.apache.struts.taglib.TagUtils TAG_UTILS = org.apache.struts.taglib.TagUtils.getInstance();

    private String _messageKey;

    /**
     * Set the <code>message-key</code>, which is the key within the <code>messages</code> resource bundle used to
     * display a message before all of the action messages are displayed.
     */
    public void setMessageKey(String messageKey) {
        this._messageKey = messageKey;
    }

    /**
     * Default processing for a tag.
     *
     * @return An indication of how subsequent processing should occur
     */
    @Override
    public int doStartTag() throws JspException {
        // Reads the Struts action messages rather than the errors.
        ActionMessages actionMessages = TAG_UTILS.getActionMessages(pageContext, "org.apache.struts.action.ACTION_MESSAGE");
        if (!actionMessages.isEmpty()) {
            // The size counts messages of every property, but only global ones are printed. Unlike
            // IfErrorsTag, the ul is opened up front and every message gets an item, even an empty
            // one.
            boolean multipleErrors = (actionMessages.size() > 1);
            try {
                JspWriter out = pageContext.getOut();
                String messageKey = (String) TagUtils.evaluate("messageKey", _messageKey, String.class, this, pageContext);
                if (!StringUtils.isEmpty(messageKey)) {
                    out.print("<span class=\"" + STYLE_MESSAGES_PRESENT + "\">");
                    out.print(LocaleSupport.getLocalizedMessage(pageContext, messageKey));
                    out.println("</span>");
                    out.println("<br>");
                }

                Iterator<?> iter = actionMessages.get(ActionMessages.GLOBAL_MESSAGE);

                if (multipleErrors) {
                    out.println("<ul>");
                }

                while (iter.hasNext()) {
                    ActionMessage error = (ActionMessage) iter.next();

                    Object[] values = ErrorTag.escapeValues(error.getValues());
                    String msg = LocaleSupport.getLocalizedMessage(pageContext, error.getKey(), values);

                    // JSTL returns ???key??? for a missing key. In that case the lookup is retried
                    // in the logging bundle.
                    if (msg.startsWith("???") && msg.endsWith("???")) {
                        msg = LocaleSupport.getLocalizedMessage(pageContext, error.getKey(), values, ResourceBundleWrapper.LOGGING.getBaseName());
                    }
                    // Each message sits in its own div. With several messages, the li is nested
                    // inside that div.
                    out.print("<div class=\"" + STYLE_MESSAGE + "\">");
                    if (multipleErrors) {
                        out.print("<li>");
                    }
                    out.print(msg);
                    if (multipleErrors) {
                        out.print("</li>");
                    }
                    out.print("<br />");
                    out.println("</div>");

                }
                if (multipleErrors) {
                    out.println("</ul>");
                }
                // A paragraph break is written after the messages here, and another after the body
                // in doEndTag.
                out.println("<p/>");

                return (EVAL_BODY_INCLUDE);
            } catch (IOException e) {
                e.printStackTrace();
                throw new JspException(e);
            }
        } else {
            return (SKIP_BODY);
        }
    }

    /**
     * Default end processing for a tag.
     *
     * @return An indication of how subsequent processing should occur
     */
    @Override
    public int doEndTag() throws JspException {
        // Re-checks the same condition as doStartTag, so the trailing break appears only when
        // messages were shown.
        ActionMessages errors = TAG_UTILS.getActionMessages(pageContext, "org.apache.struts.action.ACTION_MESSAGE");
        if (!errors.isEmpty()) {
            try {
                JspWriter out = pageContext.getOut();
                out.println("<p/>");
            } catch (IOException e) {
                e.printStackTrace();
                throw new JspException(e);
            }
        }
        return (EVAL_PAGE);
    }
}
