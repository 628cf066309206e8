/*
 * Static helpers that the tags call while rendering. They evaluate expressions and read attribute
 * values as booleans, build quoted attribute text, look up and underline access keys, read
 * form-bean properties through bean introspection, and build checkbox, script and stylesheet
 * markup. isChecked and checkboxOrIcon rest on getBeanProperty, and the boolean evaluator rests on
 * evaluate, so a rule changed in one of these carries through to every tag that uses it.
 */
package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * Helpers shared by the fs tags: EL evaluation of attributes, reading the form bean, and writing
 * attributes, access keys, checkboxes and script or style links.
 */
public final class TagUtils {
    /**
     * Private so that the class is used only through its static methods.
     */
    private TagUtils() {
    }

    /**
     * Evaluates an attribute value as a JSTL expression. A value that is not a String (already an
     * object) is returned as it is; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T evaluate(String attributeName, Object expression, Class<T> type, Tag tag,
                                 PageContext pageContext) throws JspException {
        if (expression == null) {
            return null;
        }
        if (!(expression instanceof String)) {
            // Lets a caller pass an object it already holds without it being parsed.
            return (T) expression;
        }
        // The JSTL evaluator parses the string, including any ${...} parts, and coerces the result
        // to the requested type, so asking for String gives a String for the caller's cast.
        return (T) ExpressionEvaluatorManager.evaluate(attributeName, (String) expression, type, tag, pageContext);
    }

    /**
     * "true", "yes" and "on" are true, without regard to case; anything else, null included, is
     * false.
     */
    public static boolean toBoolean(String value) {
        // The value is trimmed before each comparison, so " Yes " counts as true while "1" and "y"
        // do not.
        return value != null
                && ("true".equalsIgnoreCase(value.trim()) || "yes".equalsIgnoreCase(value.trim())
                || "on".equalsIgnoreCase(value.trim()));
    }

    /**
     * Evaluates the attribute expression and reads the result as toBoolean(String) does.
     */
    public static boolean toBoolean(String attributeName, String expression, Tag tag, PageContext pageContext)
            throws JspException {
        Object value = evaluate(attributeName, expression, Object.class, tag, pageContext);
        // An expression such as ${row.active} yields a Boolean, which is used directly; any other
        // result goes through its string form.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && toBoolean(value.toString());
    }

    /**
     * Writes name="value" followed by a space, the value's double quotes escaped. A null value
     * gives an empty string, so optional attributes can be appended unconditionally.
     */
    public static String attribute(String name, Object value) {
        if (value == null) {
            return "";
        }
        // For example, the name title with the value Say "hi" gives title="Say &quot;hi&quot;"
        // plus a trailing space; only double quotes are replaced.
        return name + "=\"" + value.toString().replace("\"", "&quot;") + "\" ";
    }

    /**
     * An element id made from a message key: the part after its last dot.
     */
    public static String getId(String messageKey) {
        if (messageKey == null) {
            return null;
        }
        // lastIndexOf gives -1 for a key without a dot, so the whole key is returned; for example,
        // menu.user.save gives save.
        return messageKey.substring(messageKey.lastIndexOf('.') + 1);
    }

    /**
     * The access key character. A one-character value is the key itself; a longer one is a
     * message key whose text gives the key. Null or empty gives null.
     */
    public static Character resolveAccessKey(PageContext pageContext, String accessKey) {
        if (StringUtils.isEmpty(accessKey)) {
            return null;
        }
        // Any one-character value is taken as the key itself, so a single-character message key
        // cannot be used here.
        String key = accessKey.length() == 1 ? accessKey : LocaleSupport.getLocalizedMessage(pageContext, accessKey);
        // An empty localized text gives null; a longer text gives only its first character, for
        // example Save gives S.
        return StringUtils.isEmpty(key) ? null : key.charAt(0);
    }

    /**
     * Underlines the first occurrence of the access key in the text, without regard to case. Text
     * without it, or a null key, is returned unchanged.
     */
    public static String emphasizeAccessKey(String text, Character accessKey) {
        if (text == null || accessKey == null) {
            return text;
        }
        // The index found in the lower-cased text is applied to the original text, so the letter
        // keeps its case: key s in Save gives <u>S</u>ave.
        int index = text.toLowerCase().indexOf(Character.toLowerCase(accessKey));
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + "<u>" + text.charAt(index) + "</u>" + text.substring(index + 1);
    }

    /**
     * The property of the bean, nested and indexed names allowed. A null bean or name gives null.
     */
    public static Object getBeanProperty(Object bean, String property) throws JspException {
        if (bean == null || StringUtils.isEmpty(property)) {
            return null;
        }
        try {
            // PropertyUtils reads nested and indexed paths such as items[2].name; any failure, a
            // missing property included, is wrapped in a JspException that names the property and
            // the bean class.
            return PropertyUtils.getProperty(bean, property);
        } catch (Exception e) {
            throw new JspException("Cannot read property " + property + " of " + bean.getClass().getName(), e);
        }
    }

    /**
     * The value of the named property of the form bean of the enclosing form tag, found under the
     * form's name in any scope. Without a form or a bean the value is null.
     */
    public static Object getInputValue(FormTag form, String name, PageContext pageContext) throws JspException {
        if (form == null || form.getName() == null) {
            return null;
        }
        // An input that the bean has no property for (a page's own master check box) starts empty.
        Object bean = pageContext.findAttribute(form.getName());
        // Checking readability first means a missing property gives null here instead of the
        // exception that getBeanProperty would throw.
        return bean == null || !PropertyUtils.isReadable(bean, name) ? null : getBeanProperty(bean, name);
    }

    /**
     * True when the form bean's property of that name holds the value: equal to it, containing it
     * (array or collection, compared as strings), or a Boolean true.
     */
    public static boolean isChecked(String name, String value, Object form) throws JspException {
        if (name == null || value == null || form == null) {
            return false;
        }
        Object selected = getBeanProperty(form, name);
        if (selected == null) {
            return false;
        }
        // A Boolean property decides on its own, whatever the value attribute says.
        if (selected instanceof Boolean) {
            return (Boolean) selected;
        }
        // Arrays of primitives are covered too, since Array.get boxes each element before it is
        // compared by its string form.
        if (selected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(selected); i++) {
                Object o = Array.get(selected, i);
                if (o != null && value.equals(o.toString())) {
                    return true;
                }
            }
            return false;
        }
        if (selected instanceof Collection) {
            for (Object o : (Collection<?>) selected) {
                if (o != null && value.equals(o.toString())) {
                    return true;
                }
            }
            return false;
        }
        // A single value is compared by its string form, so an Integer 5 checks the box whose
        // value is 5.
        return value.equals(selected.toString());
    }

    /**
     * A checkbox for the name and value, checked when isChecked says so. With an image source the
     * image stands in its place instead, for items that cannot be chosen again.
     */
    public static String checkboxOrIcon(String name, String value, Object form, String onClick, String title,
                                        String id, boolean disabled, String imageSrc) throws JspException {
        StringBuilder buffer = new StringBuilder();
        // The image replaces the checkbox completely, so no name, value or checked state is
        // written and nothing is submitted for that item.
        if (imageSrc != null) {
            buffer.append("<img ");
            buffer.append(attribute("src", imageSrc));
            buffer.append(attribute("id", id));
            buffer.append(attribute("title", title));
            buffer.append("/>");
        } else {
            buffer.append("<input type=\"checkbox\" ");
            buffer.append(attribute("name", name));
            buffer.append(attribute("value", value));
            buffer.append(attribute("id", id));
            buffer.append(attribute("title", title));
            if (!StringUtils.isEmpty(onClick)) {
                buffer.append(attribute("onclick", onClick));
            }
            if (isChecked(name, value, form)) {
                buffer.append(attribute("checked", "checked"));
            }
            if (disabled) {
                buffer.append(attribute("disabled", "disabled"));
            }
            buffer.append("/>");
        }
        return buffer.toString();
    }

    /**
     * Opens an inline script element; the caller writes the script and closes it.
     */
    public static void addScriptTag(JspWriter out) throws IOException {
        out.println("<script type=\"text/javascript\">");
    }

    public static String getScriptTag(String src) {
        return "<script type=\"text/javascript\" " + attribute("src", src) + "></script>";
    }

    public static String getLinkTag(String href) {
        return "<link rel=\"stylesheet\" type=\"text/css\" " + attribute("href", href) + "/>";
    }
}
