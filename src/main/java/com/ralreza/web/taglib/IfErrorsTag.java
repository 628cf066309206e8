/*
 * Shows the Struts error messages stored under the standard key "org.apache.struts.action.ERROR"
 * when any exist. doStartTag opens a div and may print a localized heading from the message key.
 * It then prints each global message, using a bullet list when there is more than one error, and
 * includes the tag body. doEndTag repeats the same emptiness check to decide whether to close the
 * div. With no errors, the body is skipped and nothing is printed.
 */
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

public class IfErrorsTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    private static final String STYLE_ERRORS_PRESENT = "errorsPresent";

    /**
     * A single Struts TagUtils instance is shared by every handler for reading messages from the
     * page context.
     */
    private static final org.apache.struts.taglib.TagUtils TAG_UTILS = org.apache.struts.taglib.TagUtils.getInstance();

    private String _messageKey;

    public void setMessageKey(String messageKey) {
        _messageKey = messageKey;
    }

    @Override
    public int doStartTag() throws JspException {

        ActionMessages errors = TAG_UTILS.getActionMessages(pageContext, "org.apache.struts.action.ERROR");

        if (!errors.isEmpty()) {

            try {
                JspWriter out = pageContext.getOut();
                out.println("<div style=\"margin-bottom:10px\">");

                String messageKey = (String) TagUtils.evaluate("messageKey", _messageKey, String.class, this, pageContext);
                if (!StringUtils.isEmpty(messageKey)) {
                    out.print("<em class=\"" + STYLE_ERRORS_PRESENT + "\">");
                    out.print(LocaleSupport.getLocalizedMessage(pageContext, messageKey));
                    out.println("</em>");
                }

                // Only the global-message property is iterated, but multipleErrors counts messages
                // under every property. For example, one global and one field error give a size of
                // 2, so list markup is used even though one item prints.
                Iterator<?> iter = errors.get(ActionMessages.GLOBAL_MESSAGE);
                boolean multipleErrors = errors.size() > 1;
                // The opening ul is printed lazily, just before the first non-empty message.
                boolean startList = true;

                while (iter.hasNext()) {
                    ActionMessage error = (ActionMessage) iter.next();
                    // Argument values pass through ErrorTag.escapeValues before being placed into
                    // the message text.
                    Object[] values = ErrorTag.escapeValues(error.getValues());
                    String msg = LocaleSupport.getLocalizedMessage(pageContext, error.getKey(), values);
                    // JSTL LocaleSupport returns "???key???" for a key it cannot find. In that
                    // case the lookup is retried against the LOGGING bundle's base name.
                    if ((msg.startsWith("???")) && (msg.endsWith("???"))) {
                        msg = LocaleSupport.getLocalizedMessage(pageContext, error.getKey(), values,
                            ResourceBundleWrapper.LOGGING.getBaseName());
                    }

                    // Messages that resolve to empty text are skipped entirely.
                    if (!StringUtils.isEmpty(msg)) {
                        if ((multipleErrors) && (startList)) {
                            out.println("<ul>");
                            startList = false;
                        }
                        out.print("<em class=\"inputErrorMessage\" style=\"display:block\">");
                        if (multipleErrors) {
                            out.print("<li>");
                        }
                        out.print(msg);
                        if (multipleErrors) {
                            out.print("</li>");
                        }
                        out.print("<br />");
                        out.println("</em>");
                    }
                }

                if (multipleErrors) {
                    out.print("</ul>");
                }

                // The body is included only in the errors-present case, so nested content shows
                // only alongside the error block.
                return EVAL_BODY_INCLUDE;
            } catch (IOException e) {
                e.printStackTrace();
                throw new JspException(e);
            }
        }

        return SKIP_BODY;

    }

    @Override
    public int doEndTag() throws JspException {

        // Errors are read again so the closing div is printed exactly when doStartTag opened one.
        // This holds as long as the messages do not change between the two calls.
        ActionMessages errors = TAG_UTILS.getActionMessages(pageContext, "org.apache.struts.action.ERROR");

        if (!errors.isEmpty()) {
            try {
                JspWriter out = pageContext.getOut();
                out.println("</div>");
            } catch (IOException e) {
                e.printStackTrace();
                throw new JspException(e);
            }
        }

        return EVAL_PAGE;
    }
}
