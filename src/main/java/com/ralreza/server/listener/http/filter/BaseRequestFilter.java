package com.ralreza.server.listener.http.filter;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.ftp.FtpRequest;
import com.ralreza.server.listener.ftp.FtpRequestMatcher;
import com.ralreza.server.listener.http.JmsRequestSource;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocumentWrapper;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.jms.JMSException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;

/**
 * Shared implementation for request filters.
 */
public abstract class BaseRequestFilter implements RequestHandler
{


   /**
    * Initial capacity of readFully's output buffer; it grows past this as needed.
    */
   protected static final int DEFAULT_BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes( 8 );
   /**
    * Boundary between reading a declared length into one array and passing the body on as a
    * DocumentWrapper.
    */
   protected static final int MAX_IN_MEMORY_LENGTH = IdpManager.DEFAULT_MAX_XML_SIZE;


   public static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();


   /**
    * {@inheritDoc}
    */
   @Override
   public void process( RequestContext context, ProcessState requestState,
                        DataFunnel dataFunnel )
      throws AbortException, ConstraintException
   {
      try
      {
         // The payload's class must match the matchable type, or the casts below throw
         // ClassCastException.
         switch ( context.getMatchableType() )
         {
            case HTTP_REQUEST:
               processRequest( (HttpServletRequest) context.getPayload(), requestState,
                               dataFunnel );
               break;
            case HTTP_RESPONSE:
               processConnection( (HttpURLConnection) context.getPayload(),
                                  requestState, dataFunnel );
               break;
            case SMTP_REQUEST:
               processMessage( (MimeMessage) context.getPayload(), requestState, dataFunnel );
               break;
            case SFTP_REQUEST:
               @SuppressWarnings("unchecked") InputStream requestStream = (InputStream) context.getPayload();
               // With no SFTP stream the funnel gets at least an empty body; bytes already present
               // are kept.
               if ( requestStream == null )
               {
                  if ( !dataFunnel.hasBytes() )
                  {
                     dataFunnel.setBytes( new byte[ 0 ] );
                  }
               }
               else
               {
                  // -1 goes where the SFTP response and JMS branches store a byte count.
                  requestState.setTimestamp( -1 );
                  processStream( requestStream, requestState, dataFunnel );
               }
               break;
            case SFTP_RESPONSE:
               // The SFTP response payload is a content-type string whose UTF-8 bytes become the
               // content; a null payload leaves the funnel untouched.
               @SuppressWarnings("unchecked") String contentType = (String) context.getPayload();
               if ( contentType != null )
               {
                byte[] contentTypeBytes = StringUtils.getUtf8Bytes( contentType );
                  dataFunnel.setBytes( contentTypeBytes );
                  requestState.setTimestamp( contentTypeBytes.length );
               }
               break;
            case FTP_REQUEST:
               // Here the context itself must be an FtpRequestMatcher to reach the FtpRequest.
               @SuppressWarnings("unchecked") FtpRequest ftpRequest = (FtpRequest) ((FtpRequestMatcher) context).getPayload();
               requestState.setTimestamp( -1 );
               processStream( ftpRequest.getStream(), requestState, dataFunnel );
               break;
            case JMS:
               JmsRequestSource jms = (JmsRequestSource) context;
               byte[] body = jms.getBody();
               // The session id field temporarily carries the message's Content-Encoding, which
               // processStream implementations read; finally restores the previous value even when
               // processing throws.
               String tmpEncoding = requestState.getSessionId();
               try
               {
                  requestState.setTimestamp( body.length );
                  requestState.setSessionId( jms.resolveValue( "Content-Encoding" ) );
                  processStream( new ByteArrayInputStream( body ), requestState, dataFunnel );
               }
               finally
               {
                  requestState.setSessionId( tmpEncoding );
               }
               break;
            default:
               // Any other matchable type aborts without error details.
               throw new AbortException();
         }
      }
      catch ( RequestManagerException e )
      {
         LOG.fine( "BASEREQ_EXCEPTION", e );
         // The failure is recorded against EVT_NO_HTTP_FILTER_MATCH before aborting. If recording
         // runs low on memory the abort carries no decode error; a ConstraintException is rethrown
         // with the filter failure as its cause.
         try
         {
            IdpManager
               .getInstance()
               .recordNamedValue(
                                  IdpCriterion.EVT_NO_HTTP_FILTER_MATCH.getId(),
                                  e.getMessage(), "", requestState );
         }
         catch ( LowMemoryException e2 )
         {
            throw new AbortException( e2 );
         }
         catch ( ConstraintException e2 )
         {
            e2.initCause( e );
            throw e2;
         }
         ErrorInfo errorInfo = ErrorInfo.decodeFailed( e.getMessage() );
         // Abort this request
         throw new AbortException( errorInfo, e );
      }
      catch ( JmsProxyException e )
      {
         throw new AbortException(
                                   ErrorInfo.serverFault( ResourceBundleWrapper.LOGGING.getString(
                                     "JMS_PROXY_UNMARSHALL", e ) ) );
      }
      catch ( JMSException e )
      {
         // Reports the linked exception when one is set, else the JMSException itself.
         Exception linkedException = e.getLinkedException();
         if ( linkedException == null )
         {
            linkedException = e;
         }
         throw new AbortException(
                                   ErrorInfo.serverFault( ResourceBundleWrapper.LOGGING.getString(
                                     "JMS_PROXY_UNMARSHALL",
                                     linkedException ) ) );
      }
   }

   /**
    * Reads a stream of unknown length in its entirety, holding the result in memory if it stays below the handler's
    * memory threshold, or handing the content on as a document wrapper otherwise.
    *
    * @param stream the stream to read.
    *
    * @throws IOException              if stream operations fail.
    * @throws DataFunnelExportException if storing the content fails.
    */
   @SuppressWarnings("resource")
   public static void readFully( InputStream stream, DataFunnel dataFunnel, BodyHandler handler )
      throws IOException, DataFunnelExportException
   {
      boolean loggingEnabled = LOG.isFineEnabled();
      if ( loggingEnabled )
      {
         LOG.fine( "SIM_READ_LENGTH_UNKNOWN" );
      }
      // Some protection against reading huge volumes of data
      LimitedInputStream limited = handler.createLimited( stream );
      // Closing the wrapper, including through the try-with-resources below, must not close the
      // caller's stream: the fallback path may still wrap and read it.
      limited.setCloseUnderlying( false );
      try
      {
         byte[] bytes;
         try ( InputStream limitInputs = limited )
         {
            try ( ByteArrayOutputStream outputs = new ByteArrayOutputStream( DEFAULT_BUFFER_SIZE ) )
            {
               // Reads only as far as the limited stream allows, so bytes holds at most that much.
               StreamUtils.copy( limitInputs, outputs );
               bytes = outputs.toByteArray();
            }
         }
         // Below the threshold the whole body was read. Otherwise the bytes read so far are paired
         // with a stream for the remainder in a DocumentWrapper.
         if ( limited.getConsumed() < handler.getMemoryThreshold() )
         {
            // Didn't hit the limit, so it's safe to close
            limited.close();
            handler.storeBytes( dataFunnel, bytes );
         }
         else
         {
            LimitedInputStream bodyStream = handler.getFallbackStream();
            if ( bodyStream == null )
            {
               // Without a handler fallback, the still-open original stream is wrapped.
               bodyStream = new LimitedInputStream( stream );
            }
            DocumentWrapper document = new DocumentWrapper( bytes, bodyStream );
            document.setUseDocument( true );
            handler.storeBody( dataFunnel, document );
         }
         if ( loggingEnabled )
         {
            LOG.fine( "SIM_READ_SUCCESS_LENGTH_UNKNOWN",
                      dataFunnel.getSize() );
         }
      }
      finally
      {
         // Runs on every exit, including failures in copying or storing.
         limited.closeIfBelowMinimum();
      }
   }

   /**
    * Reads a given number of bytes from a stream.
    *
    * @param input         the stream to read.
    * @param length        the number of bytes that should be read.
    * @param encoding      request's content type.
    * @param dataFunnel    the data funnel that will receive the bytes.
    * @param reportLengths whether an empty form body is still treated as incomplete content.
    * @param handler       the handler that stores the content.
    *
    * @throws IOException              if stream operations fail.
    * @throws RequestManagerException if fewer than {@code length} bytes can be read from {@code input}.
    */
   private static void readWithLength( InputStream input, long length, String encoding,
                                       DataFunnel dataFunnel, boolean reportLengths, BodyHandler handler )
      throws IOException, RequestManagerException
   {
      boolean finerEnabled = LOG.isFinerEnabled();
      long startTime = 0;
      if ( LOG.isFineEnabled() )
      {
         LOG.fine( "SIM_READING", length );
      }
      // Some protection against reading huge volumes of data
      LimitedInputStream limited = handler.tryWrap( input );
      // The handler may decline to wrap, in which case the raw input is read.
      InputStream in = limited == null ? (InputStream) input : limited;
      // Declared lengths up to MAX_IN_MEMORY_LENGTH, an int, go into an exact-size array, which
      // keeps the (int) casts below exact.
      if ( length <= MAX_IN_MEMORY_LENGTH )
      {
         // Just do it the easy way
         byte[] data = new byte[ (int) length ];
         int start = 0;
         long remaining = length;
         long read = 0;
         readBody:
         {
            try
            {
               BufferedInputStream stream = new BufferedInputStream( in );
               do
               {
                  // The only way out with a complete body: the break skips the incomplete-content
                  // check below.
                  if ( remaining <= 0 )
                  {
                     break readBody;
                  }
                  if ( finerEnabled )
                  {
                     startTime = System.currentTimeMillis();
                  }
                  read = stream.read( data, start, (int) remaining );
                  if ( read > 0 )
                  {
                     start += read;
                     remaining -= read;
                  }
               }
               while ( read >= 0 );
               // Reached only when the stream ended early. This is accepted solely as an empty
               // form: form-urlencoded type, no bytes read and reportLengths false. E.g. length 20
               // with EOF after 5 bytes fails as "5 of 20".
               if ( !FORM_CONTENT_TYPE.match( encoding ) || remaining != length || reportLengths )
               {
                  // Missing data
                  String[] args = new String[]{ Long.toString( length - remaining ),
                                                Long.toString( length ) };
                  throw new RequestManagerException(
                                                     ResourceBundleWrapper.LOGGING.getString(
                                                       "SIM_INCOMPLETE_CONTENT", args ) );
               }
               // Assume an Empty form
               dataFunnel.setBytes( new byte[ 0 ] );
               return;
            }
            catch ( IOException e )
            {
               // startTime is set only when finer logging is on, so elapsed is logged only then.
               long elapsed = System.currentTimeMillis() - startTime;
               Object[] args = new Object[]{ Long.toString( read ),
                                             Long.toString( remaining ),
                                             Long.toString( length ) };
               LOG.warning( "SIM_REQ_RESP_ERR", args, e );
               if ( finerEnabled )
               {
                  LOG.finer( "Most recent read operation took "
                             + elapsed + " ms" );
               }
               throw e;
            }
         }
         if ( LOG.isFineEnabled() )
         {
            LOG.fine( "SIM_READ_SUCCEEDED" );
         }
         handler.storeBytes( dataFunnel, data );
      }
      else
      {
         // Too large to hold in memory
         if ( limited == null )
         {
            limited = new LimitedInputStream( in );
         }
         // The body is not read here; the wrapper carries the declared length and the stream.
         DocumentWrapper document = new DocumentWrapper( length, limited );
         handler.storeBody( dataFunnel, document );
      }
   }

   /**
    * Read the content utilizing a content encoding (if needed).
    *
    * @param inputStream        the stream with the content.
    * @param contentLength      the length of the stream. If negative, the stream's length is presumed unknown.
    * @param contentEncoding    the content encoding, may be null.
    * @param contentType        mime type of the request
    * @param dataFunnel         the data funnel that will receive the content.
    * @param reportMissingBytes whether an empty form body is still treated as incomplete content.
    * @param handler            the handler that stores the content.
    *
    * @throws IOException              if there is an error reading the content from the stream.
    * @throws RequestManagerException if fewer than {@code contentLength} bytes can be read from {@code inputStream}.
    * @throws DataFunnelExportException if storing the content fails.
    */
   @SuppressWarnings("resource")
   public static void readContent( InputStream inputStream, long contentLength, String contentEncoding,
                                   String contentType, DataFunnel dataFunnel, boolean reportMissingBytes, BodyHandler handler )
      throws IOException, RequestManagerException, DataFunnelExportException
   {
      InputStream input = inputStream;
      // Without a content encoding the raw bytes are the content: a non-negative length is read
      // exactly, an unknown (negative) one until the stream ends.
      if ( contentEncoding == null
           || contentEncoding.equalsIgnoreCase( "identity" ) )
      {
         InputStream in = input;
         if ( contentLength >= 0 )
         {
            readWithLength( in, contentLength, contentType, dataFunnel, reportMissingBytes,
                            handler );
         }
         else
         {
            readFully( in, dataFunnel, handler );
         }
         return;
      }
      LimitedInputStream limited = null;
      // With an encoding, contentLength counts encoded bytes, so it limits the raw stream while
      // the decoded size stays unknown and readFully is used.
      if ( contentLength >= 0 )
      {
         limited = new LimitedInputStream( input, contentLength );
         input = limited;
      }
      readFully( ContentEncoder.decode( input, contentEncoding ), dataFunnel, handler );
      // A body handed on as a document is still partly unread, so only in-memory bodies are checked.
      if ( limited != null && dataFunnel.hasBytes() )
      {
         // Encoded bytes left unread mean the body ended short of contentLength; e.g. 100 declared
         // with 30 remaining reports "70 of 100".
         long remaining = limited.getRemaining();
         if ( remaining > 0 )
         {
            // We haven't reached the limit, so the request is malformed
            String[] args = new String[]{ Long.toString( contentLength
                                                         - remaining ),
                                          Long.toString( contentLength ) };
            throw new RequestManagerException(
                                               ResourceBundleWrapper.LOGGING.getString(
                                                 "SIM_INCOMPLETE_CONTENT",
                                                 args ) );
         }
      }

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean requiresContentLength()
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String transformValue( String value )
   {
      // Return the value, unmodified
      return value;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public long getMemoryUsage( long contentLength )
   {
      // Allows four bytes of memory per content byte, capped at MAX_IN_MEMORY_LENGTH content
      // bytes; e.g. 2,048 content bytes count as 8,192 bytes before conversion.
      long byteNeeded = Math.min( contentLength, MAX_IN_MEMORY_LENGTH ) * 4;
      // Byte values gets converted to Kilobytes
      return BinaryDataUnit.BYTES.toKilobytes( byteNeeded );
   }


   protected abstract void processRequest( HttpServletRequest request, ProcessState requestState,
                                           DataFunnel dataFunnel ) throws RequestManagerException, ConstraintException;

   protected abstract void processConnection( HttpURLConnection connection, ProcessState requestState,
                                              DataFunnel dataFunnel ) throws RequestManagerException, ConstraintException;

   protected abstract void processMessage( MimeMessage mimeMessage, ProcessState requestState,
                                           DataFunnel dataFunnel ) throws RequestManagerException, ConstraintException;

   /**
    * Receives SFTP, FTP and JMS content; during the JMS call the session id field holds the
    * message's Content-Encoding.
    */
   protected abstract void processStream( InputStream stream, ProcessState requestState,
                                          DataFunnel dataFunnel ) throws RequestManagerException, ConstraintException;

   protected static final ContentType FORM_CONTENT_TYPE;

   static
   {
      // ParseException is checked, so the static final field is assigned through a temporary
      // inside a static block.
      ContentType tempType = null;
      try
      {
         tempType = new ContentType( "application/x-www-form-urlencoded" );
      }
      catch ( ParseException e )
      {
         e.printStackTrace();
      }
      FORM_CONTENT_TYPE = tempType;
   }

}
