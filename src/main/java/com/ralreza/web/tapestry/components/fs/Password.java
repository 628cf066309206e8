package com.ralreza.web.tapestry.components.fs;

import org.apache.tapestry5.corelib.components.PasswordField;

/**
 * The password field of the web admin's forms: a Tapestry password field, which never renders
 * the stored value back to the page.
 */
public class Password extends PasswordField {
}
