package com.ralreza.util;

import java.io.IOException;

/**
 * Provides byte-order marks that are used in connection with the encoding of
 * XML documents. The BOM is defined as 2 bytes for UTF-16LE, UTF-16BE or 3
 * bytes for UTF-8. A BOM is a series of bytes at the start of the document.
 */
public final class ByteOrderMarks {
    // constants and properties...................................................
    public static final int MAX_BOM_LENGTH = 4;

    /** UTF-8 BOM: byte 1 */
    public static final byte UTF8_BOM_0 = (byte) 0xEF;
    /** UTF-8 BOM: byte 2 */
    public static final byte UTF8_BOM_1 = (byte) 0xBB;
    /** UTF-8 BOM: byte 3 */
    public static final byte UTF8_BOM_2 = (byte) 0xBF;
    /** UTF-8 BOM: the 3 BOM bytes */
    public static final byte[] UTF8_BOM = new byte[] { UTF8_BOM_0, UTF8_BOM_1,
            UTF8_BOM_2 };

    //UTF-16BE
    /** UTF-16BE BOM: byte 1 */
    public static final byte UTF16BE_BOM_1 = (byte) 0xFE;
    /** UTF-16BE BOM: byte 2 */
    public static final byte UTF16BE_BOM_0 = (byte) 0xFF;
    /** UTF-16BE BOM: the 2 BOM bytes */
    public static final byte[] UTF16BE_BOM = new byte[] { UTF16BE_BOM_1,
            UTF16BE_BOM_0 };

    //UTF-16LE
    /** UTF-16LE BOM: byte 1 */
    public static final byte UTF16LE_BOM_0 = (byte) 0xFF;
    /** UTF-16LE BOM: byte 2 */
    public static final byte UTF16LE_BOM_1 = (byte) 0xFE;
    /** UTF-16LE BOM: the 2 BOM bytes */
    public static final byte[] UTF16LE_BOM = new byte[] { UTF16LE_BOM_0,
            UTF16LE_BOM_1 };
    /**
     * A constant for an unknown or unrecognized encoding. Returned by the
     * encoding detection if it can't figure out the encoding
     */
    public static final String UNKNOWN_ENCODING = "unknownEncoding";

    /**
     * Private constructor prevents construction outside of this class.
     */
    private ByteOrderMarks() {
        super();
    }

    /**
     * strips the BOM from the incoming byte array and returns the rest
     * 
     * @param input document bytes, at least 3 of them
     * @return the bytes following the BOM, or input itself if the encoding is unknown
     * @throws IOException
     */
    public static byte[] stripBom(byte[] input) throws IOException {
        // Inputs shorter than three bytes are rejected with IllegalArgumentException, even though
        // a UTF-16 BOM takes only two.
        if (input.length < 3)
            throw new IllegalArgumentException();
        String encoding = EncodingDetector.detect(input);
        // An unknown encoding returns the caller's own array, not a copy.
        if (encoding.equals(UNKNOWN_ENCODING)) {
            return input;
        }
        // Any encoding without a case in getBomLength gives 0, and the result is then a full copy
        // of the input.
        int bomLength = getBomLength(encoding);
        // Example: a 10-byte input detected as UTF-8 gives a 7-byte array holding input bytes 3 to
        // 9.
        byte[] result = new byte[input.length - bomLength];
        System.arraycopy(input, bomLength, result, 0, result.length);
        return result;
    }
    
    public static int getBomLength(String encoding) {
        // Matching is exact and case-sensitive. A null encoding throws NullPointerException from
        // the String switch.
        switch (encoding) {
        case "UTF-8":
            return UTF8_BOM.length;
        case "UTF-16BE":
            return UTF16BE_BOM.length;
        case "UTF-16LE":
            return UTF16LE_BOM.length;
        default:
            return 0;
        }
    }
}
