/*
 * Renders a coloured light image with its localized label, choosing the colour from two boolean
 * expressions tested in order. The yellow test is evaluated only when the green one fails, so when
 * both hold the light is green.
 */
package com.ralreza.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A status light: green when the green test holds, else yellow when the yellow test holds, else
 * red, each with its message as the text beside it.
 */
public class StatusLightTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    private String _greenTest;
    private String _yellowTest;
    private String _greenMessageKey;
    private String _yellowMessageKey;
    private String _redMessageKey;

    public void setGreenTest(String greenTest) {
        _greenTest = greenTest;
    }

    public void setYellowTest(String yellowTest) {
        _yellowTest = yellowTest;
    }

    public void setGreenMessageKey(String greenMessageKey) {
        _greenMessageKey = greenMessageKey;
    }

    public void setYellowMessageKey(String yellowMessageKey) {
        _yellowMessageKey = yellowMessageKey;
    }

    public void setRedMessageKey(String redMessageKey) {
        _redMessageKey = redMessageKey;
    }

    @Override
    public int doStartTag() throws JspException {
        String color;
        String key;
        if (TagUtils.toBoolean("greenTest", _greenTest, this, pageContext)) {
            color = "green";
            key = _greenMessageKey;
        } else if (TagUtils.toBoolean("yellowTest", _yellowTest, this, pageContext)) {
            color = "yellow";
            key = _yellowMessageKey;
        } else {
            color = "red";
            key = _redMessageKey;
        }
        // A colour without a message key shows an empty label and an empty alt text rather than a
        // JSTL missing-key marker.
        String text = key == null ? "" : LocaleSupport.getLocalizedMessage(pageContext, key);
        try {
            // The colour picks the image file, for example yellow gives
            // /static/images/yellowLight.gif; the label is written again after a non-breaking
            // space so it shows as visible text as well as alt text.
            pageContext.getOut().print("<img " + TagUtils.attribute("src", "/static/images/" + color + "Light.gif")
                    + TagUtils.attribute("alt", text) + "/>&nbsp;" + text);
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }
}
