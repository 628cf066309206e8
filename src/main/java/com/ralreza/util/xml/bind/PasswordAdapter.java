/*
 * Any non-empty password marshals to StringUtils.PASSWORD_MASK, while null and empty text go out
 * as they are, so a reader can tell whether a password is set. unmarshal passes its input through
 * unchanged, including the mask text itself.
 */
package com.ralreza.util.xml.bind;

import com.ralreza.util.StringUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Keeps a password out of what is shown: a set value is written as the password mask, and a
 * value read in is taken as it is.
 */
public class PasswordAdapter extends XmlAdapter<String, String> {

    @Override
    public String unmarshal(String v) {
        return v;
    }

    @Override
    public String marshal(String v) {
        return StringUtils.isEmpty(v) ? v : StringUtils.PASSWORD_MASK;
    }
}
