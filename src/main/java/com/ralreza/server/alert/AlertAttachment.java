/*
 * Holder with final fields for one mail attachment, set by the constructor and read through the
 * getters. The byte array is kept and returned as the same reference, so changes either side makes
 * to it show through.
 */
package com.ralreza.server.alert;

/**
 * A file attached to an alert mail: its name, content type and bytes.
 */
public final class AlertAttachment
{
    private final String name;

    private final String contentType;

    private final byte[] data;

    public AlertAttachment(String name, String contentType, byte[] data)
    {
        this.name = name;
        this.contentType = contentType;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getData()
    {
        return data;
    }
}
