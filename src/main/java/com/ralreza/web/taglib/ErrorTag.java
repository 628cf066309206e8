/*
 * Looks up the Struts error messages stored under the standard error key and prints each one
 * recorded for the evaluated input name as a block-styled em element. Each message is localized
 * through JSTL after its arguments are HTML-escaped. When the page's bundle lacks the key, the
 * logging resource bundle is used instead.
 */
package com.ralreza.web.taglib;

import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Writes the errors that the action recorded for one input, under the input's name. Nothing is
 * written when the input has none.
 */
public class ErrorTag extends TagSupport {
    private static final long serialVersionUID = 1L;
    /**
     * The Struts TagUtils singleton, named in full because this package has its own TagUtils.
     */
    private static final org.apache.struts.taglib.TagUtils TAG_UTILS = org.apache.struts.taglib.TagUtils.getInstance();

    private String _inputName;

    public void setInputName(String inputName) {
        _inputName = inputName;
    }

    @Override
    public int doStartTag() throws JspException {
        String inputName = (String) TagUtils.evaluate("inputName", _inputName, String.class, this, pageContext);
        ActionMessages errors = TAG_UTILS.getActionMessages(pageContext, "org.apache.struts.action.ERROR");
        // A null input name, no messages or an empty set writes nothing, and the tag still skips
        // its body.
        if (inputName != null && errors != null && !errors.isEmpty()) {
            try {
                JspWriter out = pageContext.getOut();
                // Only messages filed under this input's property are printed; messages for other
                // inputs are left to their own tags.
                Iterator<?> iter = errors.get(inputName);
                while (iter.hasNext()) {
                    ActionMessage error = (ActionMessage) iter.next();
                    Object[] values = escapeValues(error.getValues());
                    String msg = LocaleSupport.getLocalizedMessage(pageContext, error.getKey(), values);
                    // JSTL returns ???key??? for a missing key; the logging bundle is tried next.
                    if (msg.startsWith("???") && msg.endsWith("???")) {
                        msg = LocaleSupport.getLocalizedMessage(pageContext, error.getKey(), values,
                                ResourceBundleWrapper.LOGGING.getBaseName());
                    }
                    out.print("<em class=\"inputErrorMessage\" style=\"display:block\">");
                    // The message text is printed without escaping, so bundle texts can carry
                    // markup; only the arguments were escaped.
                    out.print(msg);
                    out.println("</em>");
                }
            } catch (IOException e) {
                throw new JspException(e);
            }
        }
        return SKIP_BODY;
    }

    /**
     * A copy of the message arguments with the strings HTML-escaped, since they may hold user
     * input. Other values are kept; null gives null.
     */
    public static Object[] escapeValues(Object[] values) {
        if (values == null) {
            return null;
        }
        Object[] escaped = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // For example, an argument a<b becomes a&lt;b, while an Integer count passes through
            // as it is.
            escaped[i] = values[i] instanceof String ? StringEscapeUtils.escapeHtml((String) values[i]) : values[i];
        }
        return escaped;
    }
}
