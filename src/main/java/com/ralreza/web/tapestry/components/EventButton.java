/*
 * Renders an event link as a button whose label emphasizes an access key; setupRender defaults the
 * key to the label's first character before the label is emphasized.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.util.StringUtils;
import com.ralreza.web.taglib.TagUtils;

import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.annotations.BeginRender;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.EventLink;

public class EventButton extends EventLink {

    @Parameter(required = true, defaultPrefix = BindingConstants.MESSAGE)
    @Property
    private String _label;

    @Parameter(defaultPrefix = BindingConstants.MESSAGE)
    @Property
    private String _accessKey;

    public String getEmphasizedLabel() {
        // Only the first character of _accessKey is used, and this relies on setupRender having
        // filled it in.
        return TagUtils.emphasizeAccessKey(_label, _accessKey.charAt(0));
    }

    @SetupRender
    void setupRender() {
        if (StringUtils.isEmpty(_accessKey) )
        {
            // The label "Cancel" with no access key yields "C".
            _accessKey = Character.toString(_label.charAt(0));
        }
    }

    @BeginRender
    void beginRender(MarkupWriter writer) {
        // Adds the no-text-decoration CSS class to the element the link renders.
        writer.attributes("class", "no-text-decoration");
    }

}
