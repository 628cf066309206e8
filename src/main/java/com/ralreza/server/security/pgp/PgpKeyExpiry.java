/*
 * Reads creation and expiry dates from an OpenPGP key bundle once, in the constructor, and then
 * reports them as formatted strings or as an expired flag. For version 2 and 3 keys the expiry is
 * a day count taken from the main key packet. For version 4 keys the constructor re-parses the
 * bundle's encoding and scans each signature's date subpackets, routing key-expiry values to
 * master or subkey fields by signature type. The has* flags record which subpackets were seen, and
 * the loaded flag gates the string getters so that a failed read yields UNKNOWN_DATE. Expiry
 * values are kept as millisecond offsets and added to the matching creation date when formatted or
 * compared.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.openpgp.PGPDataFormatException;
import cryptix.openpgp.PGPFatalDataFormatException;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.algorithm.PGPAlgorithmFactory;
import cryptix.openpgp.packet.PGPKeyPacket;
import cryptix.openpgp.packet.PGPPacket;
import cryptix.openpgp.packet.PGPPacketFactory;
import cryptix.openpgp.packet.PGPSignaturePacket;
import cryptix.openpgp.signature.PGPDateSP;
import cryptix.openpgp.signature.PGPSignatureSubPacket;
import cryptix.pki.KeyBundleException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/*
 * Handle expiration dates for OpenPGP keys.
 *
 * Refer to RFC4880 for a detailed explanation of data structures and concepts.
 */
public class PgpKeyExpiry {

  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  /**
   * Subpacket type numbers from RFC4880 for signature creation time, signature expiration time and
   * key expiration time; applyDateSubPacket switches on them.
   */
  private static final int SIG_CREATION_ID = 2;
  private static final int SIG_EXPIRATION_ID = 3;
  private static final int KEY_EXPIRATION_ID = 9;

  /**
   * Localized strings returned in place of a date: NEVER_EXPIRES when no expiry applies or the
   * date is null, UNKNOWN_DATE when loading failed or the version is unsupported.
   */
  public static final String NEVER_EXPIRES = ResourceBundleWrapper.LOGGING.getString("OPGP_KEY_NEVER_EXPIRES");
  public static final String UNKNOWN_DATE = ResourceBundleWrapper.LOGGING.getString("OPGP_KEY_DATE_UNKNOWN");

  /**
   * Creation date of the last public subkey; stays null when the bundle has no subkey, and
   * isExpired then returns false for a subkey expiry.
   */
  private Date subKeyCreationDate;

  /**
   * Millisecond offset from subKeyCreationDate, meaningful only when hasSubKeyExpiry is set; zero
   * is treated as no expiry.
   */
  private long subKeyExpiryMillis;

  private Date sigCreationDate;

  private long sigExpiryMillis;

  private Date creationDate;

  private long masterKeyExpiryMillis;

  /**
   * Expiry of a version 2 or 3 key in days after creationDate; 0 means the key never expires.
   */
  private long v3ExpirationDays;

  private boolean hasSigExpiry;

  private boolean hasSubKeyExpiry;

  private boolean hasMasterKeyExpiry;

  private int version;

  /**
   * Gates every string getter; false after a PgpException in the constructor.
   */
  private boolean loaded;

  public PgpKeyExpiry() {
    throw new RuntimeException("Not yet implemented");
  }

  /**
   * loaded ends up true on every path that completes without a caught PgpException, including an
   * unknown version. After that, the getters format whatever fields were set instead of returning
   * UNKNOWN_DATE.
   */
  public PgpKeyExpiry(final PGPKeyBundle keyBundle) {

    PGPPublicKey publicKey = null;
    PGPPublicKey lastPublicSubKey = null;
    PGPKeyPacket keyPacket = null;
    boolean failed = false;

    try {
      publicKey = PgpKeyUtils.getMainPublicKey(keyBundle);
      lastPublicSubKey = PgpKeyUtils.getLastPublicSubKey(keyBundle);
      keyPacket = publicKey.getPacket();

      if (lastPublicSubKey != null) {
        subKeyCreationDate = lastPublicSubKey.getPacket().getCreationDate();
      }

      version = keyPacket.getVersion();
      creationDate = keyPacket.getCreationDate();

      // Version 2 falls through into the version 3 branch, so both read the same day count;
      // version 4 reads signatures instead.
      switch (version) {

        case 2:
          if (logger.isFinerEnabled()) {
            logger.finer("V2 key material received");
          }
          /* fallthrough */

        case 3:

          if (logger.isFinerEnabled()) {
            logger.finer("V3 key material received");
          }

          v3ExpirationDays = keyPacket.getV23ExpirationDate();

          if (logger.isFinerEnabled()) {
            logger.finer("V3 masterKeyExpirationTime = " + v3ExpirationDays);
          }

          loaded = true;

          break;

        case 4:

          if (logger.isFinerEnabled()) {
            logger.finer("V4 key material received");
          }

          readSignatures(keyBundle);

          break;

        default:

          logger.warning("OPGP_INVALID_PUBKEY_VERSION");

          break;
      }

    } catch (PgpException pe) {
      logger.warning("OPGP_ERR_KEY_DATES", pe);
      failed = true;
    }
    finally {
      // Runs on every exit from the try, so loaded reflects only whether a PgpException was
      // caught.
      loaded = !failed;
    }
  }

  /**
   * Hands each date subpacket of one signature to applyDateSubPacket and ignores other kinds.
   * Fields are overwritten, so across all signatures the last matching subpacket wins.
   */
  protected void processDateSubPackets(final Vector<?> subPackets, final boolean isMasterKey) {

    PGPDateSP pgpDateSP = null;
    PGPSignatureSubPacket subPacket = null;

    for (int i = 0; i < subPackets.size(); i++) {
      subPacket = (PGPSignatureSubPacket) subPackets.elementAt(i);
      if (subPacket instanceof PGPDateSP) {
        pgpDateSP = (PGPDateSP) subPacket;
        if (logger.isFinerEnabled()) {
          logger.finer("instanceof PGPDateSP found");
        }
        applyDateSubPacket(pgpDateSP, isMasterKey);
      }
    }
  }

  protected void applyDateSubPacket(final PGPDateSP dateSP, final boolean isMasterKey) {

    final Date dateValue = dateSP.getValue();

    switch (dateSP.getPacketID()) {

      case SIG_CREATION_ID:
        sigCreationDate = dateValue;
        break;

      case SIG_EXPIRATION_ID:
        hasSigExpiry = true;
        sigExpiryMillis = dateValue.getTime();
        break;

      // A key expiry on a subkey binding signature goes to the subkey fields; on any other
      // signature type it is treated as the master key's.
      case KEY_EXPIRATION_ID:
        if (isMasterKey) {
          hasMasterKeyExpiry = true;
          masterKeyExpiryMillis = dateValue.getTime();
        }
        else {
          hasSubKeyExpiry = true;
          subKeyExpiryMillis = dateValue.getTime();
        }
        break;

      default:
        if (logger.isFinerEnabled()) {
          logger.finer("Unrecognized PGPDateSP packet found");
        }
        break;
    }
  }

  /**
   * Serializes the whole bundle and re-reads it packet by packet until the stream is drained,
   * acting only on signature packets.
   */
  protected void readSignatures(final PGPKeyBundle keyBundle) throws PgpException {

    final PGPPacketFactory packetFactory = PGPPacketFactory.getDefaultInstance();
    final PGPAlgorithmFactory algorithmFactory = PGPAlgorithmFactory.getDefaultInstance();

    PGPSignaturePacket signaturePacket = null;
    PGPPacket packet = null;

    try
      (ByteArrayInputStream bais = new ByteArrayInputStream(keyBundle.getEncoded()))
    {
      while (bais.available() > 0) {
        packet = packetFactory.readPacket(bais, algorithmFactory);

        if (packet instanceof PGPSignaturePacket) {

          signaturePacket = (PGPSignaturePacket) packet;

          // A version 3 signature ends the scan at once, so date subpackets in any later
          // signatures are never read.
          if (signaturePacket.getVersion() == 3) {
            return;
          }

          // signature type 24 (0x18) is a subkey binding signature
          final boolean isMasterKeySig = signaturePacket.getType() != 24;

          final Vector<?> subPackets = extractSubPackets(signaturePacket);

          processDateSubPackets(subPackets, isMasterKeySig);

        }
      }
    } catch (KeyBundleException | PGPFatalDataFormatException | PGPDataFormatException | IOException e) {
      // Every parse or I/O failure is wrapped so that the constructor's single catch marks the
      // object as not loaded.
      throw new PgpException(e);
    }
  }

  /**
   * Subpackets must be parsed before getAllSubPackets is called; parse errors surface as
   * PgpException.
   */
  private Vector<?> extractSubPackets(final PGPSignaturePacket signatureP) throws PgpException {

    Vector<?> allSubPackets = null;

    try {

      signatureP.parseSignatureSubPackets();

      allSubPackets = signatureP.getAllSubPackets();

    } catch (PGPDataFormatException | PGPFatalDataFormatException e) {
      throw new PgpException(e);
    }

    return allSubPackets;
  }

  /**
   * A null date is treated as no expiry, so a missing creationDate also prints as NEVER_EXPIRES.
   * Uses the default locale's short date style.
   */
  public static String formatDate(final Date date) {
    if (date == null) {
      return NEVER_EXPIRES;
    }
    final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    return df.format(date);
  }

  /**
   * For version 4 keys only the subkey and signature expiries are checked, the subkey taking
   * precedence; the master key expiry does not enter the result. Any missing piece yields false
   * rather than expired.
   */
  public boolean isExpired() {

    if (version == 2 || version == 3) {
      return hasV3Expired();
    }

    if (!(hasSubKeyExpiry || hasSigExpiry)) {
      return false;
    }

    // If the subkey flag is set but its value is zero, the subkey branch below still returns false
    // even when a signature expiry exists.
    if (subKeyExpiryMillis == 0 && sigExpiryMillis == 0) {
      return false;
    }

    final Date now = new Date();
    Date expirationDate;

    if (hasSubKeyExpiry) {

      if (subKeyCreationDate == null || subKeyExpiryMillis == 0) {
        return false;
      }

      // Example: a subkey created at 1,000,000 ms with an offset of 86,400,000 ms expires at
      // 87,400,000 ms, and isExpired turns true once the clock passes that.
      expirationDate = new Date(subKeyExpiryMillis + subKeyCreationDate.getTime());

      if (logger.isFinerEnabled()) {
        logger.finer("subKey expiration date = " + expirationDate);
      }

    }
    else if (hasSigExpiry) {

      expirationDate = new Date(sigExpiryMillis + sigCreationDate.getTime());

      if (logger.isFinerEnabled()) {
        logger.finer("subKey sig expiration date = " + expirationDate);
      }

    }
    else {
      return false; /* undefined situation */
    }

    return expirationDate.before(now);
  }

  private boolean hasV3Expired() {
    // Zero or negative day counts count as not expired.
    if (v3ExpirationDays > 0) {
      final Date now = new Date();
      return computeV3ExpirationDate().before(now);
    }
    return false;
  }

  public String getCreationDate() {
    if (!loaded) {
      return UNKNOWN_DATE;
    }
    return formatDate(creationDate);
  }

  /**
   * For version 4 this delegates to getExpiration, so it may report a subkey or signature expiry
   * when the master key has none.
   */
  public String getMasterKeyExpiration() {
    if (!loaded) {
      return UNKNOWN_DATE;
    }

    if (version == 4) {
      return getExpiration();
    }
    else if (version == 3  || version == 2) {
      return getV3Expiration();
    }

    logger.warning("OPGP_INVALID_MASTERKEY_VERSION");

    return UNKNOWN_DATE;
  }

  /**
   * Unlike getMasterKeyExpiration, a version 4 key reports only the master key's own expiry, and
   * an unsupported version returns an empty string rather than UNKNOWN_DATE.
   */
  public String getMasterKeyExpirationDate() {
    if (!loaded) {
      return UNKNOWN_DATE;
    }

    if (version == 4) {
      return formatExpiration(hasMasterKeyExpiry, creationDate, masterKeyExpiryMillis);
    }
    else if (version == 3  || version == 2) {
      return getV3Expiration();
    }

    logger.warning("OPGP_INVALID_MASTERKEY_VERSION");

    return "";
  }

  public String getSubKeyExpiration() {
    return formatExpiration(hasSubKeyExpiry, subKeyCreationDate, subKeyExpiryMillis);
  }

  public String getSignatureExpiration() {
    return formatExpiration(hasSigExpiry, sigCreationDate, sigExpiryMillis);
  }

  /**
   * A missing flag or a zero offset both print NEVER_EXPIRES; otherwise the offset is added to the
   * given creation date, which must be non-null by then.
   */
  private String formatExpiration(final boolean hasDateExp,
                                  final Date createDate,
                                  final long expiryMilliseconds)
  {
    if (!loaded) {
      return UNKNOWN_DATE;
    }

    final Date expirationDate;

    if (!hasDateExp) {
      return NEVER_EXPIRES;
    }

    if (expiryMilliseconds == 0) {
      if (logger.isFinerEnabled()) {
        logger.finer("signature expiration time == 0");
      }
      return NEVER_EXPIRES;
    }

    expirationDate = new Date(expiryMilliseconds + createDate.getTime());

    return formatDate(expirationDate);
  }

  /**
   * Picks the first expiry present in the order master key, subkey, signature; when none is
   * flagged the signature path returns NEVER_EXPIRES.
   */
  public String getExpiration() {

    if (!loaded) {
      return UNKNOWN_DATE;
    }

    if (hasMasterKeyExpiry) {
      return getMasterKeyExpirationDate();
    }
    else if (hasSubKeyExpiry) {
      return getSubKeyExpiration();
    }

    return getSignatureExpiration();
  }

  private String getV3Expiration() {
    if (!loaded) {
      return UNKNOWN_DATE;
    }
    // Example: a 30-day key yields creationDate plus 2,592,000,000 ms; a negative count falls
    // through to UNKNOWN_DATE.
    if (v3ExpirationDays > 0) {
      return formatDate(computeV3ExpirationDate());
    } else if (v3ExpirationDays == 0) {
      return NEVER_EXPIRES;
    }
    return UNKNOWN_DATE;
  }

  private Date computeV3ExpirationDate() {
    return new Date(creationDate.getTime() + v3ExpirationMillis());
  }

  private long v3ExpirationMillis() {
    return TimeUnit.DAYS.toMillis(v3ExpirationDays);
  }

}
