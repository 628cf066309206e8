package com.ralreza.web.tapestry.components;

import org.apache.tapestry5.corelib.components.TextField;

/**
 * The text field of the web admin's forms: a Tapestry text field, styled by the admin's
 * stylesheets through its element.
 */
public class FsTextField extends TextField {
}
