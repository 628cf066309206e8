/*
 * Keeps the licence message key from the page's activation context so the page can render it and
 * put it back into its own links.
 */
package com.ralreza.web.tapestry.pages.license;

import org.apache.tapestry5.annotations.Property;

/**
 * The licence page the web admin's session filter sends every request to while the licence does
 * not validate: /webadmin/license/&lt;key&gt;, where the key says why (license.notFound,
 * license.expired, license.invalid). It shows the reason and the licence form.
 */
public class Index {

    @Property
    private String messageKey;

    /**
     * The first context value, as in /webadmin/license/license.expired, becomes the key.
     */
    void onActivate(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * Returning the key puts it back into the URLs this page builds, so it survives a form submit.
     */
    String onPassivate() {
        return messageKey;
    }
}
