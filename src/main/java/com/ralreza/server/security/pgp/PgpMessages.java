/*
 * Static factories that wrap Cryptix message generators, each building one OpenPGP message layer
 * (literal, compressed or encrypted) over a caller's output stream. Every method constructs a
 * generator, calls build and casts the result to the expected message type. Any exception during
 * that is logged with its cause and replaced by a PgpException carrying only the localized message
 * text, so callers handle one checked exception type. The class is final with a private
 * constructor, so its protected methods are reachable only from this package.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.CompressedMessage;
import cryptix.message.EncryptedMessage;
import cryptix.message.LiteralMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.provider.CompressedMessageGenerator;
import cryptix.openpgp.provider.EncryptedMessageGenerator;
import cryptix.openpgp.provider.LiteralMessageGenerator;

import java.io.OutputStream;

/*
 * This class builds PGP messages given a set of data
 */
public final class PgpMessages {

  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

  private PgpMessages() {

  }

  /**
   * Passes a null file name, in contrast to createNamedLiteralMessage; the armor flag goes to the
   * generator unchanged.
   */
  protected static LiteralMessage createLiteralMessage(final OutputStream _os, final boolean _armor) throws PgpException {
    LiteralMessage res = null;

    try {
      res = (LiteralMessage)new LiteralMessageGenerator( _os, _armor, null ).build();
    } catch (Exception e) {
      logger.warning("OPGP_ERR_BUILD_LITERAL_MSG", e);
      // The caught exception is not attached to the PgpException, so its details survive only in
      // the warning logged above.
      throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_BUILD_LITERAL_MSG"));
    }

    return res;
  }

  protected static LiteralMessage createNamedLiteralMessage(final OutputStream _os, final boolean _armor, String _filename) throws PgpException {
    LiteralMessage res = null;

    try {
      res = (LiteralMessage)new LiteralMessageGenerator( _os, _armor, _filename ).build();
    } catch (Exception e) {
      logger.warning("OPGP_ERR_BUILD_LITERAL_MSG", e);
      throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_BUILD_LITERAL_MSG"));
    }

    return res;
  }

  /**
   * algo is passed to the generator without checking; an unsupported value surfaces as the generic
   * compressed-message failure.
   */
  protected static CompressedMessage createCompressedMessage(final OutputStream os, final int algo, final boolean armor) throws PgpException
  {
    CompressedMessage message = null;

    try {
      message = (CompressedMessage) new CompressedMessageGenerator( os, algo, armor ).build();
    } catch( Exception ex ) {
      logger.warning("OPGP_ERR_BUILD_COMPRESSED_MSG", ex);
      throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_BUILD_COMPRESSED_MSG"));
    }

    return message;
  }

  protected static EncryptedMessage createEncryptedMessage(final OutputStream os, final PGPKeyBundle bundle, final boolean armor) throws PgpException  {
    EncryptedMessage message = null;

    try {
      message = (EncryptedMessage) new EncryptedMessageGenerator( os, bundle, armor ).build();
    } catch( Exception ex ) {
      logger.warning("OPGP_ERR_BUILD_ENCRYPTED_MSG", ex);
      throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_BUILD_ENCRYPTED_MSG"));
    }

    return message;
  }

  /**
   * Same as createEncryptedMessage but hands the generator an array of key bundles instead of a
   * single one.
   */
  protected static EncryptedMessage createEncryptedMessageForBundles(final OutputStream os, final PGPKeyBundle[] bundles, final boolean armor) throws PgpException  {
    EncryptedMessage message = null;

    try {
      message = (EncryptedMessage) new EncryptedMessageGenerator( os, bundles, armor ).build();
    } catch( Exception ex ) {
      logger.warning("OPGP_ERR_BUILD_ENCRYPTED_MSG", ex);
      throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_BUILD_ENCRYPTED_MSG"));
    }

    return message;
  }

}
