package com.ralreza.cobol;

import java.nio.charset.StandardCharsets;

/**
 * The bytes of a record, read from the start field by field (one byte per character).
 */
public final class ByteInput
{
    private final byte[] bytes;
    private int position;

    public ByteInput(final byte[] bytes)
    {
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    /**
     * Reads the next field: as many bytes as the item is long, trailing blanks removed. Past the end
     * of the record the item's default value is given.
     */
    public String readValue(final CobolItem item)
    {
        if (position >= bytes.length)
        {
            return item.getDefaultValue();
        }
        final int end = Math.min(bytes.length, position + item.getLength());
        final String text = new String(bytes, position, end - position, StandardCharsets.ISO_8859_1);
        position = end;
        int last = text.length();
        while (last > 0 && text.charAt(last - 1) == ' ')
        {
            last--;
        }
        return text.substring(0, last);
    }
}
