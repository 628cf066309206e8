/*
 * Converts byte arrays to and from text for JAXB using UTF-8, keeping null as null in both
 * directions. Bytes that are not valid UTF-8 come out with replacement characters and do not come
 * back as the same bytes.
 */
package com.ralreza.util.xml.bind;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Shows document bytes as their UTF-8 text and reads text back as its UTF-8 bytes.
 */
public class ByteAdapter extends XmlAdapter<String, byte[]> {

    @Override
    public byte[] unmarshal(String v) {
        return v == null ? null : v.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String marshal(byte[] v) {
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }
}
