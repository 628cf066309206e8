/*
 * Writes the unexpired entries of a cache whose keys are strings and whose values can describe
 * themselves as XML, and reads such XML back into caches of mutable ints or longs. Output has an
 * expiringCache root with one cacheEntry element per entry, holding key, value text and expiry
 * time in milliseconds. Both read methods hand the stream to XmlParserPool.parseStream with a
 * handler. Each handler subclass supplies only parseValue, which converts the value text to a
 * number.
 */
package com.ralreza.util;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public final class CacheXml {
   public static final String TAG_EXPIRATION_TIME = "expirationTime";
   public static final String TAG_KEY = "key";
   public static final String TAG_CACHE_ENTRY = "cacheEntry";
   public static final String TAG_VALUE = "value";
   public static final String TAG_EXPIRING_CACHE = "expiringCache";

   private CacheXml() {
   }

   /** Serializes all non-expired entries of the cache as XML. */
   public static final String toXml(ExpiringCache<String, Describable> cache) {
      StringBuilder builder = new StringBuilder();
      XmlUtils.appendOpenTag(builder, TAG_EXPIRING_CACHE);

      // Each entry's expiry is checked as it is reached, so expired entries leave no element at
      // all.
      for (ExpiringCache.CacheEntry entry : cache.snapshotEntries()) {
         if (!entry.isExpired()) {
            XmlUtils.appendOpenTag(builder, TAG_CACHE_ENTRY);
            XmlUtils.appendTextElement(TAG_KEY, (String)entry.getKey(), builder);
            // The readers below parse value text as a decimal int or long, so XML written here
            // reads back into those caches only when describe() returns such text.
            XmlUtils.appendTextElement(TAG_VALUE, ((Describable)entry.getValue()).describe(), builder);
            // The expiry is written as raw milliseconds, for example 1700000000000, not as a
            // duration.
            XmlUtils.appendTextElement(TAG_EXPIRATION_TIME, Long.toString(entry.getExpiryMillis()), builder);
            XmlUtils.appendEndTag(builder, TAG_CACHE_ENTRY);
         }
      }

      XmlUtils.appendEndTag(builder, TAG_EXPIRING_CACHE);
      return builder.toString();
   }

   public static void readLongEntries(ExpiringCache<String, MutableLong> cache, InputStream xml) throws IOException, SAXException {
      CacheXml.LongEntryReader handler = new CacheXml.LongEntryReader(cache);
      XmlParserPool.parseStream(xml, handler, true);
   }

   public static void readIntEntries(ExpiringCache<String, MutableInt> cache, InputStream xml) throws IOException, SAXException {
      CacheXml.IntEntryReader handler = new CacheXml.IntEntryReader(cache);
      XmlParserPool.parseStream(xml, handler, true);
   }

   private static class IntEntryReader extends CacheEntryXmlHandler<MutableInt> {
      public IntEntryReader(ExpiringCache<String, MutableInt> cache) {
         super(cache);
      }

      @Override
      public MutableInt parseValue(String value) {
         // Integer.parseInt throws NumberFormatException for non-numeric text or for values
         // outside the int range, such as "3000000000"; the Long reader would accept that value.
         return new MutableInt(Integer.parseInt(value));
      }
   }

   public static class LongEntryReader extends CacheEntryXmlHandler<MutableLong> {
      public LongEntryReader(ExpiringCache<String, MutableLong> cache) {
         super(cache);
      }

      @Override
      public MutableLong parseValue(String value) {
         return new MutableLong(Long.parseLong(value));
      }
   }
}
