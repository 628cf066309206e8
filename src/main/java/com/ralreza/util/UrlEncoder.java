/*
 * URL-encodes strings either with java.net.URLEncoder, which applies form encoding, or with
 * Tapestry's URLEncoderImpl when that class can be loaded.
 */
package com.ralreza.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.tapestry5.internal.services.URLEncoderImpl;

/**
 * Provides URL encoding helpers.
 */

public final class UrlEncoder {
  private UrlEncoder() {
  }

  private static final String UTF8_NAME = "UTF-8";

  /**
   * Encodes a string for inclusion in an HTTP URL.
   *
   * @param string
   *          the string to encode
   *
   * @return the encoded string
   */
  public final static String encodeUtf8(String string) {
    String result;
    try {
      // Form encoding turns a space into + and a slash into %2F.
      result = URLEncoder.encode(string, UTF8_NAME);
    }
    catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("JVM does not support " + UTF8_NAME + " encoding", ex);
    }
    return result;
  }

  public final static String encode(String string, String charSet) {
    String result;
    try {
      result = URLEncoder.encode(string, charSet);
    }
    catch (UnsupportedEncodingException ex) {
      // An unknown charset name falls back to UTF-8 instead of failing.
      result = encodeUtf8(string);
    }
    return result;
  }

  public static String[] encodeAll(String[] values) {
    if (values == null) {
      return null;
    }
    for (int idx = 0; idx < values.length; ++idx) {
      // Encodes in place and returns the same array.
      values[idx] = encodeUtf8(values[idx]);
    }
    return values;
  }

  public final static URLEncoderImpl ENCODER;

  static {
    URLEncoderImpl encoder;
    try {
    encoder = new URLEncoderImpl();
    }
    catch (NoClassDefFoundError ncdfe) {
     // Without Tapestry on the classpath ENCODER stays null, and encodeForUrl then returns its
     // input unchanged.
     encoder = null;
    }
    ENCODER = encoder;
  }

  public static String encodeForUrl(String value) {
    if (ENCODER == null) {
      return value;
    }
    return ENCODER.encode(value);
  }
}
