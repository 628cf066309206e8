/*
 * Holds constant texts for the OAuth server. FORM_POST_PAGE is a template whose placeholders are
 * inserted as given, so the caller supplies the action and inputs in their final HTML form.
 */
package com.ralreza.server.security.oauth;

/**
 * Fixed texts of the OAuth server.
 */
public final class OAuthConstants {

    /**
     * The page of the form_post response mode: it posts the response parameters to the client's
     * redirect URI as soon as it loads. {Action} is replaced by the redirect URI, {Parameters} by
     * the hidden inputs.
     */
    public static final String FORM_POST_PAGE =
            "<!DOCTYPE html>\n"
            + "<html><head><title>Submit This Form</title></head>\n"
            + "<body onload=\"javascript:document.forms[0].submit()\">\n"
            + "<form method=\"post\" action=\"{Action}\">{Parameters}</form>\n"
            + "</body></html>\n";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private OAuthConstants() {
    }
}
