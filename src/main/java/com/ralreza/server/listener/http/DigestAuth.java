/*
 * Issues and checks HTTP Digest nonces and builds Digest header strings. A nonce is 24 bytes,
 * Base64-encoded: an 8-byte little-endian timestamp, then the digest of that timestamp followed by
 * the 8-byte secret. Because of this layout, validateNonce can rebuild the digest from nonceSecret
 * alone and needs no record of issued nonces. challenge embeds a fresh nonce, and
 * buildCredentialsHeader answers a server's credentials while counting uses of each server nonce
 * in nonceCounts.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.util.B64Code;

public class DigestAuth
{
   // =========================================================================
   // Statics
   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
   
   // =========================================================================
   // Private Data
   private long maxNonceAge;

   /**
    * Seeded from this object's hash and a random long; besides the timestamp, only this value
    * feeds the nonce digest, so nonces made by another instance or under an earlier secret fail
    * validation.
    */
   private long nonceSecret = hashCode() ^ new SecureRandom().nextLong();
   
   /**
    * When true, challenge appends the stale flag it was given; when false, the attribute is left
    * out entirely.
    */
   private boolean includeStale;

   /**
    * Keyed by the server's nonce string; each value is the last nonce count sent for that nonce.
    */
   private final Map<String, Integer> nonceCounts = new HashMap<>();
   
   private static final int BUFFER_SIZE = 128;

   // =========================================================================
   // Public Methods
   public String challenge(String scheme, String realm, long httpRequestTime, boolean stale)
   {
      StringBuilder buffer = new StringBuilder(BUFFER_SIZE);
      buffer.append("Digest realm=\"");
      buffer.append(scheme);
      buffer.append("\", domain=\"");
      buffer.append(realm);
      // The nonce carries httpRequestTime, so validateNonce later measures its age against the
      // time of the request that presents it.
      buffer.append("\", nonce=\"" + generateNonce(httpRequestTime));
      buffer.append("\", algorithm=MD5, qop=\"auth\"");
      buffer.append(includeStale ? ", stale=" + stale : "");

      return buffer.toString();
   }

   public String buildCredentialsHeader(DigestCredentials credentials,
                                        String user,
                                        String password,
                                        String httpMethod)
   {
      // The client nonce uses the same format as server nonces, stamped with the current time.
      String clientNonce = generateNonce(System.currentTimeMillis());
      // Counts restart at 1 for each distinct server nonce, so a nonce used again yields 00000002,
      // then 00000003.
      String nonceCount = nextNonceCount(credentials.getNonce());
      String opaque = credentials.getOpaque();

      StringBuilder buffer = new StringBuilder(BUFFER_SIZE);

      buffer.append("Digest realm=\"");
      buffer.append(credentials.getRealm());
      buffer.append("\", username=\"");
      buffer.append(user);
      buffer.append("\", uri=\"");
      buffer.append(httpMethod);
      buffer.append("\", nonce=\"" + credentials.getNonce());
      buffer.append("\", cnonce=\"" + clientNonce);
      buffer.append("" + nonceCount);
      buffer.append(", response=\"" + credentials.computeDigest(user, password, httpMethod, nonceCount, clientNonce));

      // The opaque attribute is sent only when the credentials carry one.
      if(opaque != null)
      {
         buffer.append("\", opaque=\"" + opaque);
      }

      buffer.append("\", algorithm=MD5");

      if(credentials.isQopAuth())
      {
         buffer.append("");
      }

      return buffer.toString();
   }

   private String nextNonceCount(String currentNonce)
   {
      Integer value = nonceCounts.get(currentNonce);

      if(value == null)
      {
         value = 0;
      }

      // A nonce not yet in the map starts from 0, so its first count is 1.
      value++;

      nonceCounts.put(currentNonce, value);

      String nonceCount = Integer.toHexString(value);

      // Pads the hex count to eight digits: 255 becomes "ff" and then "000000ff". Once the count
      // overflows to a negative int, it already prints as eight hex digits and takes the default
      // branch.
      switch(nonceCount.length())
      {
         case 1:
            return "0000000" + nonceCount;
         case 2:
            return "000000" + nonceCount;
         case 3:
            return "00000" + nonceCount;
         case 4:
            return "0000" + nonceCount;
         case 5:
            return "000" + nonceCount;
         case 6:
            return "00" + nonceCount;
         case 7:
            return "0" + nonceCount;
         default:
            return nonceCount;
      }
   }

   private String generateNonce(long timestamp)
   {
      long current = timestamp;
      long secret = nonceSecret;
      // Sized for the whole nonce, but only the first 16 bytes are digested; the digest is then
      // copied from byte 8 on, over the secret bytes.
      byte[] data = new byte[3 * 8];

      // first 8 bytes hold the timestamp, the next 8 bytes the secret
      for(int i = 0; i < 8; i++)
      {
         // Lowest byte first, so a timestamp of 0x0102 gives data[0] = 0x02, data[1] = 0x01 and
         // zeros after.
         data[i] = (byte) (current & 0xff);
         current = current >> 8;

         data[8 + i] = (byte) (secret & 0xff);
         secret = secret >> 8;
      }

      // the digest of timestamp and secret is written from byte 8 on
      byte[] hash;

      try
      {
         MessageDigest digest = MessageDigest.getInstance("");
         digest.reset();
         digest.update(data, 0, 16);
         hash = digest.digest();
      }
      catch(NoSuchAlgorithmException e)
      {
         // The failure is logged and rethrown unchecked, so challenge and buildCredentialsHeader
         // fail rather than return a nonce without its digest.
         LOG.severe("DIGEST_AUTH_MISSING_MD5", e);
         throw new RuntimeException(e);
      }

      for(int i = 0; i < hash.length; i++)
      {
         data[8 + i] = hash[i];

         if(i == 23)
         {
            break;
         }
      }

      return new String(B64Code.encode(data));
   }

   public void validateNonce(String nonce, long httpRequestTime)
           throws InvalidNonceException, StaleNonceException
   {
      byte[] data;
      long current = 0L;
      long secret = nonceSecret;

      try
      {
         data = B64Code.decode(nonce.toCharArray());
      }
      catch(IllegalArgumentException e)
      {
         throw new InvalidNonceException(e);
      }

      // Input that decodes to anything but 24 bytes cannot hold a timestamp plus a digest, so it
      // is rejected before any hashing.
      if(data.length != 3 * 8)
      {
         throw new InvalidNonceException();
      }

      // Rebuilds the 16 bytes the issuer digested: the nonce's own timestamp bytes followed by
      // this instance's secret.
      byte[] expectedHash = new byte[2 * 8];

      // Reading data[7 - i] takes the most significant byte first, so the bytes 0x02, 0x01, 0 and
      // so on rebuild 0x0102, undoing the order generateNonce wrote.
      for(int i = 0; i < 8; i++)
      {
         expectedHash[i] = data[i];
         expectedHash[8 + i] = (byte) (secret & 0xff);
         secret = secret >> 8;

         // also build our current number of milliseconds for this
         // particular nonce
         current = (current << 8) + (0xff & (long) data[7 - i]);
      }

      // Age in milliseconds; a nonce stamped later than the request gives a negative age.
      long nonceAge = httpRequestTime - current;

      byte[] hash;

      try
      {
         MessageDigest digest = MessageDigest.getInstance("");
         digest.reset();
         digest.update(expectedHash, 0, 16);
         hash = digest.digest();
      }
      catch(NoSuchAlgorithmException e)
      {
         LOG.severe("DIGEST_AUTH_MISSING_MD5", e);
         throw new InvalidNonceException(e);
      }

      // Compares the 16 digest bytes with data[8] through data[23].
      for(int i = 0; i < 16; i++)
      {
         if(data[8 + i] != hash[i])
         {
            throw new InvalidNonceException();
         }
      }

      // A maxNonceAge of 0 or below turns the age check off. With 60000, a nonce stamped 1000 and
      // presented at 70000 has age 69000 and is stale, as is any negative age. The digest is
      // checked first, so this exception is thrown only for a nonce that passed the digest
      // comparison.
      if(maxNonceAge > 0L && (nonceAge < 0L || nonceAge > maxNonceAge))
      {
         throw new StaleNonceException(nonceAge, maxNonceAge);
      }
   }

   public long getMaxNonceAge()
   {
      return maxNonceAge;
   }

   public void setMaxNonceAge(long milliseconds)
   {
      maxNonceAge = milliseconds;
   }

   public long getNonceSecret()
   {
      return nonceSecret;
   }

   public void setNonceSecret(long pseudoRandom)
   {
      // Replacing the secret makes every nonce issued under the previous one fail validation.
      nonceSecret = pseudoRandom;
   }

   public void setStale(boolean flag)
   {
      includeStale = flag;
   }

   public boolean isStale()
   {
      // Reports the include-stale setting, not whether any nonce is stale.
      return includeStale;
   }
}
