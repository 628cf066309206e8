/*
 * Hands a request body, response body or raw stream on as a decoded, buffered stream rather than
 * reading it into memory, and sets the data funnel's bypass flag each time. Each process hook
 * stores the Content-Encoding it decoded with in a field. decodeContent encodes the output again
 * with that same value, and reset clears it. This means one instance carries state from processing
 * through to encoding. Mime messages are not supported.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

public class StreamingRequestFilter extends BaseRequestFilter
{



   /**
    * Content-Encoding of the most recently processed content.
    */
   private String contentEncoding;



   /**
    * {@inheritDoc}
    */
   @Override
   protected void processRequest( HttpServletRequest request, ProcessState requestState, DataFunnel dataFunnel )
      throws RequestManagerException
   {
      // Stored before decoding so that decodeContent can apply the same encoding to the output
      // later.
      contentEncoding = request.getHeader( "Content-Encoding" );
      try
      {
         InputStream requestStream = ContentEncoder.decode( request.getInputStream(), contentEncoding );
         dataFunnel.setStream( new BufferedInputStream( requestStream, LogUtils.MAX_PREVIEW_BYTES ) );
         dataFunnel.setBypass( true );
         // The request is marked ready at once only when HttpUtil counts its method as one without
         // a body; otherwise ready is set to false.
         requestState.setReady( HttpUtil.isNoBodyMethod( request.getMethod() ) );
      }
      catch ( IOException e )
      {
         throw new RequestManagerException( ResourceBundleWrapper.LOGGING.getString(
            "STREAM_FILTER_IO_ERR", e.getMessage() ), e );
      }
   }



   /**
    * {@inheritDoc}
    */
   @Override
   protected void processConnection( HttpURLConnection connection, ProcessState requestState, DataFunnel dataFunnel )
      throws RequestManagerException
   {
      try
      {
         InputStream stream;
         // For an error status the body comes from getErrorStream, because
         // HttpURLConnection.getInputStream throws for such codes.
         if ( HttpUtil.isErrorStatus( connection.getResponseCode() ) )
         {
            stream = connection.getErrorStream();
         }
         else
         {
            stream = connection.getInputStream();
         }
         contentEncoding = connection.getContentEncoding();
         InputStream responseStream = ContentEncoder.decode( stream, contentEncoding );
         dataFunnel.setStream( new BufferedInputStream( responseStream, LogUtils.MAX_PREVIEW_BYTES ) );
         dataFunnel.setBypass( true );
      }
      catch ( IOException e )
      {
         throw new RequestManagerException( ResourceBundleWrapper.LOGGING.getString(
            "STREAM_FILTER_IO_ERR", e.getMessage() ), e );
      }
   }



   /**
    * The base SMTP_REQUEST case reaches this, and the exception leaves process without being
    * wrapped.
    */
   @Override
   protected void processMessage( MimeMessage mimeMessage, ProcessState requestState, DataFunnel dataFunnel )
   {
      throw new UnsupportedOperationException();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void processStream( InputStream stream, ProcessState requestState, DataFunnel dataFunnel )
      throws RequestManagerException
   {
      // The encoding comes from the state's session id. The base JMS case sets this to the
      // message's Content-Encoding before calling here and restores it afterwards; the SFTP and
      // FTP cases leave it unchanged.
      contentEncoding = requestState.getSessionId();
      try
      {
         InputStream requestStream = ContentEncoder.decode( stream, contentEncoding );
         dataFunnel.setStream( new BufferedInputStream( requestStream, LogUtils.MAX_PREVIEW_BYTES ) );
         dataFunnel.setBypass( true );
      }
      catch ( IOException e )
      {
         throw new RequestManagerException( ResourceBundleWrapper.LOGGING.getString(
            "STREAM_FILTER_IO_ERR", e.getMessage() ), e );
      }
   }



   /**
    * {@inheritDoc}
    */
   @Override
   public void decodeContent( ProcessState requestState, DataFunnel dataFunnel )
      throws RequestManagerException
   {
      try
      {
         // Encodes with the encoding recorded in contentEncoding.
         dataFunnel.setOutput( ContentEncoder.encode( dataFunnel.getOutput(), contentEncoding ) );
         // Bypass is set again after the output stream has been replaced.
         dataFunnel.setBypass( true );
      }
      catch ( IOException e )
      {
         throw new RequestManagerException( ResourceBundleWrapper.LOGGING.getString(
            "STREAM_FILTER_IO_ERR_ENCODE", e.getMessage() ), e );
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void reset()
   {
      // After this, a decodeContent call with no new process call passes a null encoding to the
      // encoder.
      contentEncoding = null;
   }

   @Override
   public RequestHandlerType getType()
   {
      return RequestHandlerType.STREAMING;
   }

   /**
    * No parameter applies to streamed content, so the name is discarded.
    */
   @Override
   public void setParameterName( String name )
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public long getMemoryUsage( long contentLength )
   {
      // A fixed estimate of 10 megabytes whatever contentLength is, zero or negative included. It
      // replaces the base estimate of four times the length capped at MAX_IN_MEMORY_LENGTH.
      return BinaryDataUnit.MEGABYTES.toKilobytes( 10 );
   }
}
