package com.ralreza.web.tapestry.components.fs;

/**
 * The radio group of the web admin's forms: a Tapestry radio group whose radios the template
 * lays out.
 */
public class RadioGroup extends org.apache.tapestry5.corelib.components.RadioGroup {
}
