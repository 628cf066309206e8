package com.ralreza.server.security.pgp;

import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocumentWrapper;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.util.ArmoredOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Static helper that PGP-encrypts a cleartext stream for the key aliases named in a
 * {@code PgpPolicy}, optionally with ASCII armor.
 * </p>
 */
public final class PgpEncryptor {

   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
   private static final PgpStatistics helper = PgpStatistics.getInstance();
   /**
    * 8 kilobytes, used for both buffered wrappers and the copy buffer.
    */
   private static final int BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes( 8L );
   /**
    * Serializes every compatible-format encryption in the JVM, so at most one message is buffered
    * in memory at a time.
    */
   private static final Object LOCK = new Object();

   protected static final String CLEARTEXT_UNREADABLE_MESSAGE = ResourceBundleWrapper.LOGGING.getString( "OPGP_CLEARTEXT_STREAM_UNREADABLE" );
   protected static final String WRITE_ERROR_MESSAGE = ResourceBundleWrapper.LOGGING.getString( "OPGP_ERR_WRITING_TO_OUTPUTSTREAM" );

   protected static final int ONE_PASS = 1;
   protected static final int TWO_PASS = 2;


   /** Disallow instantiation. */
   private PgpEncryptor() {
   }


   /**
    * <p>
    * Encrypts the cleartext message in the specified input stream into the specified
    * output stream using the PGP public keys named by the specified policy.
    * </p>
    * @param input the cleartext message to encrypt
    * @param output the {@code OutputStream} to encrypt into
    * @param policy the policy used to encrypt the message
    * @param ftpMode whether or not to use FTP mode
    * @return the number of cleartext bytes read from the {@code input} stream
    * @throws PgpException if there is an error processing the message
    */
   public static long encrypt( final InputStream input, final OutputStream output, final PgpPolicy policy, 
      final boolean ftpMode, final ProcessState state ) throws PgpException {
      // Uses no literal name and a new funnel over an empty byte array.
      return encrypt( input, output, policy, ftpMode, null, state, new DataFunnel( new byte[0], null ) );
   }


   /**
    * <p>
    * Encrypts the cleartext message in the specified input stream into the specified
    * output stream using the PGP public keys named by the specified policy.
    * </p>
    * @param input the cleartext message to encrypt
    * @param output the {@code OutputStream} to encrypt into
    * @param policy the policy used to encrypt the message
    * @param ftpMode whether or not to use FTP mode
    * @param literalName the literal name to associate
    * @return the number of cleartext bytes read from the {@code input} stream
    * @throws PgpException if there is an error processing the message
    */
   public static long encrypt( final InputStream input, final OutputStream output, final PgpPolicy policy, 
      final boolean ftpMode, final String literalName, final ProcessState state, final DataFunnel argFunnel ) throws PgpException {
      final boolean fineEnabled = LOG.isFineEnabled();
      final PgpManager manager = PgpManager.getInstance();
      final boolean useAsciiArmor = policy.isUseAsciiArmor();
      final boolean generateCompatibleFormat = policy.getGenerateCompatibleFormat();
      final String keyAliases = policy.getKeyAliases();
      final String[] keyAliasArray = policy.getKeyAliasArray();
      // Key ring ids are resolved outside the try. A failure here propagates unwrapped and is
      // neither logged nor recorded as failed.
      final String[] keyRingIds = manager.getKeyRingIds( keyAliasArray );
      ByteArrayOutputStream buffer = null;
      OutputStream encryptedOutputStream = null;
      OutputStream compressedOutputStream = null;
      OutputStream namedLiteralOutputStream = null;
      InputStream cleartextStream = input;
      OutputStream encryptedStream = output;
      long encryptedBytes = 0L;
      try {
         // Stream and mode checks run inside the try, so their exceptions are recorded as failures
         // and wrapped in PgpException.
         checkStreams( ftpMode, useAsciiArmor, cleartextStream, encryptedStream );
         final PGPKeyBundle[] bundles = manager.getKeyRingStore().getPublicKeyBundles( keyRingIds );
         // Expired keys abort before any output is written and before key usage is updated.
         PgpKeyUtils.checkNotExpired( bundles );
         // Usage is recorded before any data is written, so it counts even if encryption fails
         // later.
         manager.updateKeysUsage( keyAliasArray );
         if ( fineEnabled ) {
            LOG.fine( "OPGP_ENCRYPT_BEGIN", new Object[]{ keyAliases, PgpPolicy.boolToString( generateCompatibleFormat )} );
         }

         // always use just the buffered streams
         if ( !( cleartextStream instanceof BufferedInputStream ) ) {
            cleartextStream = new BufferedInputStream( cleartextStream, BUFFER_SIZE );
         }
         if ( !( encryptedStream instanceof BufferedOutputStream ) ) {
            encryptedStream = new BufferedOutputStream( encryptedStream, BUFFER_SIZE );
         }

         // only wrap the output in an ArmoredOutputStream if ascii 
         // armor was specified in the policy
         if ( useAsciiArmor ) {
            encryptedStream = new ArmoredOutputStream( encryptedStream );
         }
         // Layers run encryption outermost, then compression, with the literal packet innermost.
         // Data is written to the literal stream, and closing must go inner to outer.
         encryptedOutputStream = PgpMessages.createEncryptedMessageForBundles( encryptedStream, bundles, generateCompatibleFormat ).setupOutputStream();
         compressedOutputStream = PgpMessages.createCompressedMessage( encryptedOutputStream, 1,
            generateCompatibleFormat ).setupOutputStream();
         namedLiteralOutputStream = PgpMessages.createNamedLiteralMessage( compressedOutputStream, generateCompatibleFormat,
            literalName ).setupOutputStream();
         int written;
         final byte[] buf = new byte[BUFFER_SIZE];
         if ( generateCompatibleFormat ) {
            // the compatible format buffers the message before writing it out
            synchronized ( LOCK ) {
               boolean stored = false;
               try {
                  buffer = new ByteArrayOutputStream();
                  while ( ( written = cleartextStream.read( buf ) ) != -1 ) {
                     buffer.write( buf, 0, written );
                     encryptedBytes += written;
                     // Once more than the limit has been read, buffering stops. The buffered
                     // prefix plus the unread rest of the input are handed to the funnel as one
                     // document.
                     if ( encryptedBytes > IdpManager.DEFAULT_MAX_XML_SIZE ) {
                        stored = true;
                        final LimitedInputStream limit = new LimitedInputStream( cleartextStream );
                        // Closing the limited stream must leave cleartextStream open; it is closed
                        // explicitly in the finally block below.
                        limit.setCloseUnderlying( false );
                        final DocumentWrapper wrapper = new DocumentWrapper( buffer.toByteArray(), limit );
                        wrapper.setUseDocument( true );
                        argFunnel.setSource( wrapper );
                        argFunnel.setStream( wrapper.openBodyStream() );
                        break;
                     }
                  }
                  if ( stored ) {
                     // pump the buffer to the destination
                     argFunnel.setOutput( namedLiteralOutputStream );
                     argFunnel.writeOut();
                     // The reported count becomes the funnel's size instead of the bytes read
                     // here.
                     encryptedBytes = argFunnel.getSize();
                  }
                  else {
                     buffer.writeTo( namedLiteralOutputStream );
                  }
               }
               finally {
                  // now clean up buffers
                  if ( buffer != null ) {
                     buffer.close();
                  }
                  if ( namedLiteralOutputStream != null ) {
                     namedLiteralOutputStream.close();
                     namedLiteralOutputStream = null;
                  }
                  if ( compressedOutputStream != null ) {
                     compressedOutputStream.close();
                     compressedOutputStream = null;
                  }
                  if ( encryptedOutputStream != null ) {
                     encryptedOutputStream.close();
                     encryptedOutputStream = null;
                  }
                  if ( useAsciiArmor ) {
                     // Armor is closed to end the armored block. Otherwise the output is only
                     // flushed and left open for the caller.
                     encryptedStream.close();
                  }
                  else {
                     encryptedStream.flush();
                  }
                  encryptedStream = null;
                  // The input is closed only when the funnel took it over. Otherwise it is left
                  // open.
                  if ( stored ) {
                     cleartextStream.close();
                  }
               }
            }
         }
         else {
            // The plain format streams directly, with no lock and no size threshold. Its streams
            // are closed by the outer finally.
            while ( ( written = cleartextStream.read( buf ) ) != -1 ) {
               namedLiteralOutputStream.write( buf, 0, written );
               encryptedBytes += written;
            }
         }
      }
      catch ( final Throwable t ) {
         // Any failure is recorded in the statistics before being rethrown. If closeStreams also
         // fails, its PgpException replaces this one.
         logFailure( keyAliases, t, generateCompatibleFormat, state );
         throw new PgpException( ResourceBundleWrapper.LOGGING.getString( "OPGP_ERR_ENCRYPT_EXCEPTION" ), t );
      }
      finally {
         try {
            closeStreams( useAsciiArmor, namedLiteralOutputStream, compressedOutputStream, encryptedOutputStream, encryptedStream );
         }
         catch ( final Exception e ) {
            LOG.warning( "OPGP_ERR_ENCRYPT_EXCEPTION", e );
            throw new PgpException( ResourceBundleWrapper.LOGGING.getString( "OPGP_ERR_ENCRYPT_EXCEPTION" ), e );
         }
      }
      // Success is logged and counted only after every stream closed without error.
      logSuccess( keyAliases, generateCompatibleFormat, encryptedBytes );
      finishEncryption( encryptedBytes, state );
      return encryptedBytes;
   }


   private static void closeStreams( final boolean useAsciiArmor, final OutputStream namedLiteralOutputStream, final OutputStream compressedOutputStream, final OutputStream encryptedOutputStream, final OutputStream encryptedStream ) throws IOException {
      if ( namedLiteralOutputStream != null ) {
         namedLiteralOutputStream.close();
      }
      if ( compressedOutputStream != null ) {
         compressedOutputStream.close();
      }
      if ( encryptedOutputStream != null ) {
         encryptedOutputStream.close();
      }
      if ( encryptedStream != null ) {
         if ( useAsciiArmor ) {
            encryptedStream.close();
         }
         else {
            encryptedStream.flush();
         }
      }
   }


   private static void checkStreams( final boolean ftpMode, final boolean useAsciiArmor, final InputStream cleartextStream, final OutputStream encryptedStream ) throws PgpException, IOException {
      // FTP mode requires ASCII armor.
      if ( ftpMode && !useAsciiArmor ) {
         throw new PgpException( ResourceBundleWrapper.LOGGING.getString( "OPGP_ERR_FTP_TRANSFER_MODE" ) );
      }
      if ( cleartextStream == null ) {
         throw new IOException( ResourceBundleWrapper.LOGGING.getString( "OPGP_ERR_DECRYPT", CLEARTEXT_UNREADABLE_MESSAGE ) );
      }
      if ( encryptedStream == null ) {
         throw new IOException( ResourceBundleWrapper.LOGGING.getString( "OPGP_ERR_DECRYPT", WRITE_ERROR_MESSAGE ) );
      }
   }


   private static void logFailure( final String keyAliases, final Throwable t, final boolean generateCompatibleFormat, final ProcessState state ) {
      // Records the document and element as failed before logging.
      cleanupState( state );
      logFailureNoState( keyAliases, generateCompatibleFormat );
      LOG.warning( "OPGP_ERR_ENCRYPT_EXCEPTION", t );
   }


   private static void logSuccess( final String keyAliases, final boolean generateCompatibleFormat, final long encryptedBytes ) {
      if ( LOG.isFineEnabled() ) {
         LOG.fine( "OPGP_ENCRYPT_OK", new Object[]{ keyAliases, PgpPolicy.boolToString( generateCompatibleFormat ),
            encryptedBytes} );
      }
   }


   private static void logFailureNoState( final String keyAliases, final boolean generateCompatibleFormat ) {
      if ( LOG.isFineEnabled() ) {
         LOG.fine( "OPGP_ENCRYPT_FAIL", new Object[]{ keyAliases, PgpPolicy.boolToString( generateCompatibleFormat )} );
      }
   }


   private static void finishEncryption( final long encryptedBytes, final ProcessState state ) {
      helper.recordDocumentProcessed( encryptedBytes, state );
      helper.recordElementEncrypted( state );
   }


   private static void cleanupState( final ProcessState state ) {
      helper.recordDocumentFailed( state );
      helper.recordElementEncryptFailed( state );
   }

}
