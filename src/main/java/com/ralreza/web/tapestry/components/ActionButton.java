/*
 * Renders a submit link as a labeled button that emphasizes an access key and can be hidden from
 * users without write access. setupRender fills in the access key before getEmphasizedLabel reads
 * its first character. getButtonId supplies the element id, taken from a given client id or from
 * the label.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.taglib.TagUtils;

import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.annotations.BeginRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.LinkSubmit;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class ActionButton extends LinkSubmit {

    @Parameter(required = true, defaultPrefix = BindingConstants.MESSAGE)
    @Property
    private String label;

    @Parameter(defaultPrefix = BindingConstants.LITERAL)
    private String clientId;

    @Parameter
    private boolean ensureClientIdUnique;

    @Environmental
    private JavaScriptSupport javaScriptSupport;

    @Parameter(defaultPrefix = BindingConstants.MESSAGE)
    @Property
    private String accessKey;

    @Property
    @Parameter(defaultPrefix = BindingConstants.LITERAL, value = "true")
    private boolean needWriteAccess;

    public String getEmphasizedLabel() {
        // Only the first character of accessKey is used, and this relies on setupRender having set
        // it.
        return TagUtils.emphasizeAccessKey(label, accessKey.charAt(0));
    }

    @SetupRender
    void setupRender() {
        if (StringUtils.isEmpty(accessKey)) {
            // With no access key given, the label's first character is used; the label "Save"
            // gives "S".
            accessKey = Character.toString(label.charAt(0));
        }
    }

    @BeginRender
    void beginRender(MarkupWriter writer) {
        writer.attributes("class", "no-text-decoration");
    }

    public String getButtonId() {
        // Without a clientId, the lower-cased label becomes the id, so "Save" gives "save". With
        // ensureClientIdUnique set, JavaScriptSupport allocates a variant of clientId that is
        // unique on the page.
        return (clientId == null) ? label.toLowerCase() : (ensureClientIdUnique ? javaScriptSupport.allocateClientId(clientId) : clientId);
    }

    public boolean canDisplay() {
        // needWriteAccess defaults to true, so the button shows only when WebUtils reports write
        // access, unless the template sets the flag to false.
        return !needWriteAccess || WebUtils.hasWriteAccess();
    }


}
